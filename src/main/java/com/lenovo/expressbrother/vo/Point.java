/*
 * A mutable pair of double pixel coordinates. Its public fields are set by the constructor and
 * read directly by callers.
 */
package com.lenovo.expressbrother.vo;

/**
 * 像素坐标（double），供 SphericalMercatorProjection 使用
 */
public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
