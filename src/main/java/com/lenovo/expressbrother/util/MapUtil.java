/*
 * Converts a coordinate between two map coordinate systems with a fixed formula.
 */
package com.lenovo.expressbrother.util;

/**
 * 地图坐标工具类
 */
public class MapUtil {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * 百度坐标(BD-09)转高德/腾讯坐标(GCJ-02)
     *
     * @return {纬度, 经度}
     */
    public static double[] bdToGaoDe(double bdLat, double bdLng) {
        // Removes a fixed offset, then adjusts the polar radius z and the angle theta by small
        // sine and cosine terms. z·sin(theta) and z·cos(theta) give the result as latitude, then
        // longitude.
        double x = bdLng - 0.0065;
        double y = bdLat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }
}
