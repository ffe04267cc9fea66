/*
 * Fetches a push registration token for the project's sender id, posts it with the user's phone
 * number to the server, and reports the outcome to the UI by local broadcast. A token failure
 * broadcasts "fail" at once; otherwise the listener broadcasts "end" on status 200 and "fail" on
 * any other status.
 */
package tk.oblebex.developers;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "ObleBexDebug";
    /**
     * Kept as a field because the listener reads its message after the send.
     */
    private HttpUtils mHttpUtils = null;

    public RegistrationIntentService() {
        super(TAG);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (TAG) {
                String senderId = this.getString(R.string.gcm_defaultSenderId);
                String scope = "GCM";
                token = instanceID.getToken(senderId, scope, null);
                Log.i(TAG, "GCM Registration Token: " + token);

            }
        } catch (IOException e) {
            e.printStackTrace();
            // Without a token there is nothing to post: the screen is told to allow a retry.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("fail"));
            return;
        }

        mHttpUtils = new HttpUtils();
        mHttpUtils.ListInitialize();

        ObleBexOAuth mObleBexOAuth = ObleBexOAuth.getInstance(getApplicationContext());

        mHttpUtils.addList("Token", token);
        mHttpUtils.addList("Phone", mObleBexOAuth.getUser_phone());

        mHttpUtils.SendDataToServer("https://api.auth-service.example/gcm", listener);

    }

    HttpUtils.ConnectionServerListener listener = new HttpUtils.ConnectionServerListener() {
        @Override
        public void OnResumed() {
        }

        @Override
        public void OnFinished(int eventstatus) {

            Log.d(TAG, mHttpUtils.getMessage());
            String rspString = "end";
            // Only exactly 200 counts as success; a 201, say, broadcasts "fail".
            if (eventstatus == 200) {

            } else {
                rspString = "fail";
            }

            // The action string is the outcome itself, so receivers register for "end" and "fail".
            LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (new Intent ( rspString));
        }
    };


}
