// Stand-in for Google Maps' Marker: Google Maps needs Google Play services, which this host lacks.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() { owner.remove(this); }
    public LatLng getPosition() { return options.getPosition(); }
}
