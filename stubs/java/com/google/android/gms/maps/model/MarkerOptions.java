// Stand-in for Google Maps' MarkerOptions: Google Maps needs Google Play services, which this host lacks.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions draggable(boolean draggable) { return this; }
    public MarkerOptions title(String title) { return this; }

    public LatLng getPosition() { return position; }
}
