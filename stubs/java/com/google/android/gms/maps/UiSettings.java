// Stand-in for Google Maps' UiSettings: Google Maps needs Google Play services, which this host lacks.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
