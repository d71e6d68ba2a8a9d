/*
 * Converts between Baidu LatLng values and a Mercator plane scaled by the world width, where x
 * runs from 0 to the width across longitudes -180 to 180; toLatLng inverts toPoint.
 */
package com.lenovo.expressbrother.vo;

import com.baidu.mapapi.model.LatLng;

public class SphericalMercatorProjection {
    final double mWorldWidth;

    /**
     * @param worldWidth 要使用的 x 最大值。这可以介于 0 和 + inf 之间，以将创建的坐标范围。
     */
    public SphericalMercatorProjection(double worldWidth) {
        mWorldWidth = worldWidth;
    }

    //经纬度对应到到像素坐标
    public Point toPoint(LatLng latLng) {
        // Longitudes -180, 0 and 180 give 0, 0.5 and 1 before scaling.
        double x = latLng.longitude / 360 + .5;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5;

        return new Point(x * mWorldWidth, y * mWorldWidth);
    }

    //像素坐标对应到经纬度
    public LatLng toLatLng(Point point) {
        double x = point.x / mWorldWidth - 0.5;
        double lng = x * 360;

        double y = .5 - (point.y / mWorldWidth);
        // Inverts the y formula: point.y at half the width gives y 0, and atan(1) times 2 is 90
        // degrees, so the latitude is 0.
        double lat = 90 - Math.toDegrees(Math.atan(Math.exp(-y * 2 * Math.PI)) * 2);

        return new LatLng(lat, lng);
    }
}
