package com.example.mfs_2.absen;

public class BaseRoute {
    public String getURL() {
        return System.getProperty("absen.server", "http://127.0.0.1:8080/");
    }
}
