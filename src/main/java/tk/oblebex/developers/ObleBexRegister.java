/*
 * Activity that shows a layout with a FingerRegister button whose click only logs. Fingerprint
 * enrollment through SpassFingerprint.registerFinger is started by calling RegisteredFingerprint,
 * and its listener finishes the activity when enrollment ends.
 */
package tk.oblebex.developers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.samsung.android.sdk.pass.SpassFingerprint;

public class ObleBexRegister extends Activity {

    private SpassFingerprint mSpassFingerprint;
    private Button FingerRegister;
    private String TAG = "kiyoons";

    private void toast(String text) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
    }

    private SpassFingerprint.RegisterListener mRegisterListener =
            new SpassFingerprint.RegisterListener() {
                @Override
                public void onFinished() {
                    Log.d(TAG, "Fingerprint Regist finish");
                    finish();
                }
            };

    /**
     * registerFinger is given the caller's context rather than this activity. finish is called as
     * soon as registerFinger returns, whether or not mRegisterListener has fired yet.
     */
    public void RegisteredFingerprint(Context context) {
        mSpassFingerprint = new SpassFingerprint(context);
        mSpassFingerprint.registerFinger(context, mRegisterListener);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oblebex_register);

        FingerRegister = (Button) findViewById( R.id.FingerRegister );
        FingerRegister.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d( TAG, "Finger" );
            }
        });
    }
}
