/*
 * Stand-in for the phone's fingerprint sensor (not served here, and a device). Enrolled fingers
 * belong to the device: they are kept in the device's settings, shared by every instance. Enrolling
 * adds a finger at once; identifying matches whenever a finger is enrolled.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.SharedPreferences;

public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 1;

    private static final String FINGERS = "enrolled_fingers";

    private final SharedPreferences mDevice;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
        mDevice = context.getApplicationContext().getSharedPreferences("spass_device", Context.MODE_PRIVATE);
    }

    public boolean hasRegisteredFinger() {
        return mDevice.getInt(FINGERS, 0) > 0;
    }

    public void registerFinger(Context context, RegisterListener listener) {
        mDevice.edit().putInt(FINGERS, mDevice.getInt(FINGERS, 0) + 1).commit();
        listener.onFinished();
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean backup) {
        listener.onReady();
        listener.onStarted();
        listener.onFinished(hasRegisteredFinger() ? STATUS_AUTHENTIFICATION_SUCCESS : STATUS_AUTHENTIFICATION_FAILED);
    }

    /** The stand-in shows no dialog, so its title and background have nothing to change. */
    public void setDialogTitle(String title, int color) {
    }

    public void setDialogBgTransparency(int transparency) {
    }
}
