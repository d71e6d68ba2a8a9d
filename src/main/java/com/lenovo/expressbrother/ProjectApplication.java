/*
 * Application subclass that exposes itself through a static accessor, sets up the image loader
 * once at process start, and holds the logged-in user as JSON in private preferences, the
 * process-wide beginRobOrder flag and the device's last known coordinates.
 */
package com.lenovo.expressbrother;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.vo.UserVo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用：登录用户的缓存、抢单状态、当前位置
 */
public class ProjectApplication extends Application {
    private static ProjectApplication instance;
    //是否正在抢单
    private static boolean beginRobOrder;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Returns null until the platform has run onCreate.
     */
    public static ProjectApplication context() {
        return instance;
    }

    /**
     * 登录用户，保存在SharedPreferences "user"中，退出登录时被清空
     */
    public UserVo getUserInfoCache() {
        // Parses the stored JSON on every call, so a value saved by setUserInfoCache is seen at
        // once; LoginActivity treats a null result as not logged in.
        return ResultParserUtil.parseJSON(getSharedPreferences("user", Context.MODE_PRIVATE).getString("userInfo", null), UserVo.class);
    }

    public void setUserInfoCache(String userJson) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an immediate read sees the new value.
        getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("userInfo", userJson).apply();
    }

    public static boolean isBeginRobOrder() {
        return beginRobOrder;
    }

    public static void setBeginRobOrder(boolean beginRobOrder) {
        ProjectApplication.beginRobOrder = beginRobOrder;
    }

    public double getLongitude() {
        Location location = getLastLocation();
        // Returns 0 when no location is known, the same value as a real zero longitude.
        return location == null ? 0 : location.getLongitude();
    }

    public double getLatitude() {
        Location location = getLastLocation();
        return location == null ? 0 : location.getLatitude();
    }

    //最后一次定位的位置，没有定位权限或者没有定位时为null
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is tried first and the network provider only when GPS has no last fix; each call
            // reads the cached fixes again and never requests a new one.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
