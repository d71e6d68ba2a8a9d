package cn.com.ralvivan.sdkdefault.helper;

import android.util.Log;

import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

/**
 * Logs what kills a socket thread, so that the app itself is not brought down.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        DeviceLog.d("SENTER.DEVICE_LOG", "线程异常退出: " + thread.getName() + "\n" + Log.getStackTraceString(ex));
    }
}
