/*
 * Fronts a card reader whose real implementation is found at runtime through SdkLoader and built
 * by reflection with the caller's Handler and Context. Every INFCardReader call is then passed on
 * to that instance. Server address and port changes go to both the implementation and an
 * SdkUpdateLauncher, so both talk to the same server. isNFC first asks the implementation
 * reflectively and only checks the intent's action itself when that call cannot be made. Each
 * method reads impl, so none can be used before the constructor has finished.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;
import cn.com.ralvivan.sdkupdate.SdkLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NFCardReader implements INFCardReader {
    private final SdkUpdateLauncher sdkLauncher;

    /**
     * Set once in the constructor from the loaded class; if any reflective step there throws, the
     * exception is only printed and this stays null.
     */
    private INFCardReader impl;

    public NFCardReader(Handler handler, Context context) {
        this.sdkLauncher = new SdkUpdateLauncher();
        // The loaded class needs a public (Handler, Context) constructor, since getConstructor
        // below only finds public ones.
        Class implClass = SdkLoader.getInstance().findImplementation(context, INFCardReader.class);

        try {
            impl = (INFCardReader) implClass.getConstructor(new Class[]{Handler.class, Context.class}).newInstance(new Object[]{handler, context});
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // The launcher gets its Context only after impl is built; server settings reach it later
        // through setServerAddress and setServerPort.
        sdkLauncher.setContext(context);
    }

    @Override
    public void DisableSystemNFCMessage() {
        impl.DisableSystemNFCMessage();
    }

    @Override
    public boolean EnableSystemNFCMessage() {
        return impl.EnableSystemNFCMessage();
    }

    @Override
    public void OnDestroy() {
        impl.OnDestroy();
    }

    @Override
    public String getApplicationPath() {
        return impl.getApplicationPath();
    }

    @Override
    public String getCardInfo() {
        return impl.getCardInfo();
    }

    @Override
    public String getServerAddress() {
        return impl.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return impl.getServerPort();
    }

    @Override
    public boolean isNFC(Intent intent) {
        // Locks this object, the same monitor readCardWithIntent_Sync holds, so a check never runs
        // during a synchronous read.
        synchronized (this) {
            boolean isNfc = false;
            // This lookup passes a null Context. The implementation's isNFC is called on impl; if
            // that fails, the action check below decides.
            Class implClass = SdkLoader.getInstance().findImplementation(null, INFCardReader.class);
            if (implClass != null) {
                try {

                    Method method = implClass.getMethod("isNFC", new Class[]{Intent.class});
                    // Returns the implementation's answer directly; each reflective failure below
                    // is printed, and control falls through to the action check.
                    return (Boolean) method.invoke(impl, new Object[]{intent});
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

            String action = intent.getAction();
            // For example, an intent with action android.nfc.action.TAG_DISCOVERED gives true,
            // while one with no action gives false, because equals with a null argument is false.
            if ("android.nfc.action.NDEF_DISCOVERED".equals(action) || "android.nfc.action.TECH_DISCOVERED".equals(action) || "android.nfc.action.TAG_DISCOVERED".equals(action)) {
                isNfc = true;
            }

            return isNfc;
        }
    }

    @Override
    public void readCardWithIntent(Intent intent) {
        impl.readCardWithIntent(intent);
    }

    @Override
    public synchronized String readCardWithIntent_Sync(Intent intent) {
        return impl.readCardWithIntent_Sync(intent);
    }

    @Override
    public void setKey(String key) {
        impl.setKey(key);
    }

    @Override
    public void setServerAddress(String serverAddress) {
        impl.setServerAddress(serverAddress);
        sdkLauncher.setServerAddress(serverAddress);
    }

    @Override
    public void setServerPort(int port) {
        impl.setServerPort(port);
        sdkLauncher.setServerPort(port);
    }

    public enum READER_STATUS {
        READ_START,
        READ_SUCCESS,
        READ_FAILED
    }
}
