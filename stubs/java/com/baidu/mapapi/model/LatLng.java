// Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLng (not served by any Maven registry):
// only the members the app uses (the two coordinates and the constructor).
package com.baidu.mapapi.model;

/**
 * A geographic point in degrees.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
