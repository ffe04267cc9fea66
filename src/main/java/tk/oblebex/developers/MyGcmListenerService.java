/*
 * Sets state on the shared ObleBexOAuth singleton by one of three paths. A cancel request marks
 * the singleton canceled. An authenticate request records the decoded URLs, client id, web state
 * and receive time, then wakes the screen and launches ObleBexListenerService. Any other uri
 * stores the access token and client id and sends a local "gcm_arrive" broadcast. The state flag
 * is set true on the cancel path and false on the other two.
 */
package tk.oblebex.developers;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives GCM pushes and updates the shared ObleBexOAuth singleton according to the message's
 * "uri" field.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "ObleBexDebug";

    /**
     * Static so the latest lock outlives the call that made it; each launch attempt replaces it
     * with a new one.
     */
    private static PowerManager.WakeLock sCpuWakeLock;
    private static KeyguardManager.KeyguardLock mKeyguardLock;
    private static boolean isScreenLock = false;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        ObleBexOAuth mObleBexOAuth = ObleBexOAuth.getInstance();

        // On the authenticate path this id is stored as callback_string; on the token path
        // callback_string gets the access token instead and the id goes to
        // Responsecallback_client.
        String Client_id = data.getString("client_id");
        String uri = data.getString("uri");

        Log.d(TAG, uri);
        Log.d(TAG, "Data : " + data.keySet());

        // Read for every message but used only on the token path.
        String access_token = data.getString("access_token");

        // 취소요청
        if(uri.equals("/oauth2.0/cancelAuth")){
            mObleBexOAuth.setCanceled(true);
            mObleBexOAuth.setstate(true);

        }else{
            mObleBexOAuth.setstate(false);
            if (uri.equals("/oauth2.0/authenticate")) {
                String title = data.getString("application");
                String callback_url = data.getString("redirect_uri");
                String image_url = data.getString("image_uri");
                String response_type = data.getString("response_type");
                String state = data.getString("state");

                try {
                    // Both URIs arrive URL-encoded, so "%2F" becomes "/" and "+" a space. If the
                    // charset were refused, any value not yet decoded would be stored as received.
                    callback_url = URLDecoder.decode(callback_url, "utf-8");
                    image_url = URLDecoder.decode(image_url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                mObleBexOAuth.setCallback_url(callback_url);
                mObleBexOAuth.setImage_url(image_url);

                mObleBexOAuth.setCallback_string(Client_id);
                mObleBexOAuth.setWebState(state);
                // Clears a cancel left by an earlier request, so each new request starts
                // uncanceled.
                mObleBexOAuth.setCanceled(false);
                mObleBexOAuth.setWebAccessTime(mObleBexOAuth.getCurrentTime());

                sendNotification(title, callback_url);
            } else {
                mObleBexOAuth.setCallback_string(access_token);
                mObleBexOAuth.setResponsecallback_client(Client_id);

                Log.d(TAG, "Set Token");

                // The broadcast carries no extras; receivers read the token back from the
                // singleton.
                LocalBroadcastManager.getInstance(getApplicationContext ()).sendBroadcast(new Intent("gcm_arrive"));
            }
        }
    }

    /**
     * Launches ObleBexListenerService through a one-shot PendingIntent with the screen woken for
     * the request's 60 s. A notification is posted only if sending fails because the PendingIntent
     * was canceled.
     */
    private void sendNotification(String title, String callback_url) {
        Intent call_intent = new Intent(this, ObleBexListenerService.class);
        ObleBexOAuth mObleBexOAuth = ObleBexOAuth.getInstance();
        // The title goes onto the singleton as well as into the intent extra, so it can be read
        // from either place.
        mObleBexOAuth.setTitleText(title);
        call_intent.putExtra("title", title);
        call_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT allows a single send. The catch path gives the notification a new one, as
        // this one is canceled.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, call_intent, PendingIntent.FLAG_ONE_SHOT);

        try {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // The screen turns on bright when the lock is acquired and stays on briefly after
            // release, so the request shows even on a sleeping device.
            sCpuWakeLock = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "S-Finger");
            // 60 * 1000 ms is one minute; after that the lock lapses by itself, as nothing here
            // calls release.
            sCpuWakeLock.acquire(60 * 1000);
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.sfingermain)
                    .setContentTitle(title)
                    .setContentText("S-Finger에서 지문을 요청합니다")
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(PendingIntent.getActivity(this, 0, call_intent, PendingIntent.FLAG_ONE_SHOT));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id of 0 means a later fallback replaces this notification instead of adding
            // a second one.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sCpuWakeLock = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "S-Finger");
            // Acquires a second lock with the same flags and timeout; the static field then points
            // at this one.
            sCpuWakeLock.acquire(60 * 1000);

        }

    }

}
