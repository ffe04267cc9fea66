/*
 * Runs a dimmed confirmation window that gates an authorization on a fingerprint match. onCreate
 * gets the shared ObleBexOAuth singleton, opens its database and builds a local receiver. With a
 * "Mode" extra it posts the client id and secret and switches to app mode; otherwise a background
 * thread loads the project image and an age check on the web access time may finish the window. OK
 * opens the fingerprint dialog. A match either reports SUCCESS in app mode or posts the token to
 * the callback endpoint and then waits up to 10 s for a "gcm_arrive" broadcast, whose handler
 * sends the user's email and phone. Static fields such as dialog, AppMode, state and ClientId are
 * shared by every instance and callback.
 */
package tk.oblebex.developers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Confirmation window that runs a fingerprint check on OK. If the launching intent carries a
 * "Mode" extra, it runs in app mode: it authorizes the client project and reports result codes
 * through ObleBexOAuth. Otherwise it runs the web flow: it downloads the project image and posts
 * the token after a match.
 */
public class ObleBexListenerService extends BaseActivity {

    private static String TAG = "ObleBexManager";
    private TextView mTextView;
    private HttpUtils mHttpUtils;
    private Context mContext;
    /**
     * Shown either in onCreate (app mode) or in Httplistener.OnResumed. The listeners and the
     * receiver call setMessage and cancel on whichever dialog was shown last.
     */
    private static ProgressDialog dialog = null;
    /**
     * Reset to false on each onCreate and set true only after the authorize request is sent. The
     * image thread, the fingerprint listener and the cancel button each branch on it.
     */
    private static boolean AppMode = false;
    /**
     * False while waiting for the token broadcast after the callback post. The 10 s timeout only
     * fires its toast while this is still false; the receiver sets it back to true.
     */
    private static boolean state = true;
    private String title;
    private String message;
    private SpassFingerprint mSpassFingerprint;
    private static String access_token = null;
    private static ObleBexOAuth mObleBexOAuth = null;
    /**
     * Written by the image thread and read on the UI thread. It stays null in app mode or after a
     * failed download, so the ImageView is given null.
     */
    private Bitmap bmp = null;
    private static String ClientId = null;
    private ImageButton OKBtn;
    private ImageButton CancelBtn;
    /**
     * Rebuilt on every onCreate by registBroadcastReceiver and registered again on every onResume.
     */
    private static BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Result of the project authorize request sent from onCreate in app mode. On 200 the project
     * is stored with the client's secret and the database is closed and reopened. Any other
     * status shows its message and ends the process 1.5 s later.
     */
    private HttpUtils.ConnectionServerListener CertificateProjectListener = new HttpUtils.ConnectionServerListener() {
        @Override
        public void OnResumed() {
        }

        @Override
        public void OnFinished(int eventstatus) {
            if (eventstatus == 200) {
                mObleBexOAuth.AddProject(ClientId, title, getIntent().getStringExtra("CLIENT_SECRET"));
                mObleBexOAuth.Database_Close();
                mObleBexOAuth.Database_Initialize(mContext);
                dialog.cancel();
            } else if (eventstatus == 204) {
                dialog.setMessage("유효하지 않은 프로젝트 입니다");
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        System.exit(1);
                    }
                }, 1500);
                // The result code and state are set at once; only the dialog cancel and the
                // process exit wait for the 1.5 s delay.
                mObleBexOAuth.setLastCallbackCode(ObleBexOAuthService.INVALID_PROJECT);
                mObleBexOAuth.setstate(true);
            } else {
                dialog.setMessage("인터넷 연결을 확인해주세요");
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        System.exit(1);
                    }
                }, 1500);
                // Every status other than 200 and 204 is reported as INTERNET_DISCONNECTED, so
                // server errors look like a lost connection.
                mObleBexOAuth.setLastCallbackCode(ObleBexOAuthService.INTERNET_DISCONNECTED);
                mObleBexOAuth.setstate(true);
            }
        }
    };
    /**
     * Result of the profile post made by the receiver. On 200 it shows a sent message, and 1.5 s
     * later it marks the state done and ends the process with status 1. Any other status shows a
     * failure message and, after 1.5 s, cancels the dialog and marks the state done without
     * exiting, so the window stays open.
     */
    private HttpUtils.ConnectionServerListener DataSend = new HttpUtils.ConnectionServerListener() {
        @Override
        public void OnResumed() {
            Log.d(TAG, "TOKEN AND USERINFO SEND");
        }

        @Override
        public void OnFinished(int eventstatus) {
            if (eventstatus == 200) {
                dialog.setMessage("정보를 전송하였습니다");
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mObleBexOAuth.setstate(true);
                        dialog.cancel();
                        System.exit(1);
                    }
                }, 1500);
            } else {
                dialog.setMessage("정보 전송에 실패하였습니다");
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        mObleBexOAuth.setstate(true);
                    }
                }, 1500);


            }
        }
    };
    /**
     * Listener for the token callback post. OnResumed opens the progress dialog, clears state and
     * schedules a 10 s check that toasts a timeout and cancels the dialog unless the receiver has
     * set state back to true. OnFinished marks the OAuth state done for any status.
     */
    private HttpUtils.ConnectionServerListener Httplistener = new HttpUtils.ConnectionServerListener() {
        @Override
        public void OnResumed() {
            dialog = ProgressDialog.show(mContext, "", "인증 하는 중입니다", true);
            setState(false);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!state) {
                        toast("시간초과");
                        dialog.cancel();
                    }
                }
            }, 10000);
        }

        @Override
        public void OnFinished(int eventstatus) {
            mObleBexOAuth.setstate(true);
        }
    };
    /**
     * Only the success status is handled. Any other fingerprint result does nothing, leaving the
     * window open for another OK press.
     */
    private SpassFingerprint.IdentifyListener FingerprintListener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                // App mode reports SUCCESS and closes without any network call.
                if (AppMode == true) {
                    mObleBexOAuth.setLastCallbackCode(ObleBexOAuthService.SUCCESS);
                    mObleBexOAuth.setstate(true);
                    finish();
                } else {

                    mHttpUtils = new HttpUtils();
                    mHttpUtils.ListInitialize();
                    mObleBexOAuth.initialize();

                    // The body sent to the callback endpoint carries client_id, access_token,
                    // phone, state and a fixed bearer token_type.
                    mHttpUtils.addList("client_id", mObleBexOAuth.getCallback_string());
                    // The callback string serves as both client_id and the project key stored by
                    // AddProject. A web request has no client secret.
                    ClientId = mObleBexOAuth.getCallback_string();
                    mObleBexOAuth.AddProject(ClientId, mObleBexOAuth.getTitleText(), null);
                    mHttpUtils.addList("access_token", mObleBexOAuth.getAccess_token());
                    mHttpUtils.addList("phone", mObleBexOAuth.getUser_phone());
                    mHttpUtils.addList("state", mObleBexOAuth.getWebState());
                    mHttpUtils.addList("token_type", "bearer");
                    mHttpUtils.SendDataToServer("https://api.auth-service.example/oauth2.0/authCallback", Httplistener);
                }
            }

        }

        @Override
        public void onReady() {
            Log.d(TAG, " 지문 인식 준비 끝");
        }

        @Override
        public void onStarted() {
            Log.d(TAG, "지문 접촉");
        }
    };


    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Left empty so the back key is ignored. The window closes only through the cancel button, the
     * success paths, an expiry or the delayed exits.
     */
    @Override
    public void onBackPressed() {

    }

    private void setState(boolean state) {
        this.state = state;
    }

    /**
     * The img argument is not used. The title gets a fixed suffix, and the dialog background
     * transparency is set to 100.
     */
    public void setFingerprintMessage(String title, String img) {
        mSpassFingerprint.setDialogTitle(title + " 에서 지문인식을 요청합니다", 0);
        mSpassFingerprint.setDialogBgTransparency(100);
    }

    /**
     * If no finger is registered on the device, it shows a toast and starts the registration flow
     * through ObleBexRegister, while the window stays open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("gcm_arrive"));
        if (!mSpassFingerprint.hasRegisteredFinger()) {
            toast("등록된 지문이 없습니다");
            getObleBexRegister();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void getObleBexRegister() {
        ObleBexRegister mOblebexRegister = new ObleBexRegister();
        mOblebexRegister.RegisteredFingerprint(this);
    }

    /**
     * The window dims what lies behind it at 0.8 and takes the full display width and 90% of its
     * height. For example, a 1080×1920 display gives a 1080×1728 window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        mContext = this;


        mSpassFingerprint = new SpassFingerprint(mContext);
        mObleBexOAuth = ObleBexOAuth.getInstance(mContext);
        mObleBexOAuth.Database_Initialize(mContext);
        // Creates the receiver object that onResume registers, so it has to run before onResume.
        registBroadcastReceiver();
        setContentView(R.layout.activity_oblebex_listener_service);
        Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = (int) (mDisplay.getWidth() * 1.0);
        int height = (int) (mDisplay.getHeight() * 0.9);
        getWindow().getAttributes().width = width;
        getWindow().getAttributes().height = height;
        Log.d("LayoutDebug", width + " " + height);
        // The cancel flag is consumed once so the next launch proceeds. finish() does not return,
        // so onCreate returns here itself.
        if (mObleBexOAuth.isCanceled() == true) {
            toast("사용자가 인증을 취소하였습니다");
            mObleBexOAuth.setCanceled(false);
            this.finish();
            return;
        }

        AppMode = false;
        Intent intent = new Intent(getIntent());
        if (intent != null) {
            title = intent.getExtras().getString("title");
            String Check = intent.getExtras().getString("Mode");
            // Any non-null Mode value selects app mode. The value itself is never read.
            if (Check != null) {
                mHttpUtils = new HttpUtils();

                mHttpUtils.ListInitialize();

                mHttpUtils.addList("client_id", intent.getExtras().getString("CLIENT_ID"));
                ClientId = intent.getExtras().getString("CLIENT_ID");
                mHttpUtils.addList("client_secret", intent.getExtras().getString("CLIENT_SECRET"));
                // CertificateProjectListener cancels this dialog on 200, or 1.5 s after an error.
                dialog = ProgressDialog.show(mContext, "", "S Finger 와 연결 중입니다", true);

                mHttpUtils.SendDataToServer("https://api.auth-service.example/m/oauth2.0/authorize", CertificateProjectListener);
                // AppMode is set before the image thread starts below, so in app mode the thread
                // skips the download.
                AppMode = true;

            }

        }

        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // Load the project image off the main thread, and show it once it arrives
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (AppMode == false) {
                    try {
                        // A malformed URL or failed read is only printed. bmp then stays null and
                        // the UI post still runs with it.
                        URL url = new URL(mObleBexOAuth.getImage_url());
                        try (InputStream in = url.openConnection().getInputStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bmp);
                    }
                });
            }
        };
        thread.start();
        if (AppMode == false) {
            // The window expires once the access time plus 60 is below the current time. For
            // example, an access time of 1000 expires at a current time of 1061 but not at 1060.
            // finish() does not stop onCreate, so the buttons below are still wired.
            if (mObleBexOAuth.getWebAccessTime() + 60 < mObleBexOAuth.getCurrentTime()) {
                toast("인증 시간이 만료되었습니다");
                finish();
            }
        }
        OKBtn = (ImageButton) findViewById(R.id.okbtn);
        OKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Ok Btn");
                setFingerprintMessage(title, "sample");
                // Starts identification with FingerprintListener. The message is set first so the
                // dialog shows the project title.
                mSpassFingerprint.startIdentifyWithDialog(mContext, FingerprintListener, true);
            }
        });
        CancelBtn = (ImageButton) findViewById(R.id.cancelBtn);
        CancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the OAuth state done. Only app mode reports USER_CANCELED; the web flow
                // closes without a result code.
                mObleBexOAuth.setstate(true);
                if (AppMode == true)
                    mObleBexOAuth.setLastCallbackCode(ObleBexOAuthService.USER_CANCELED);
                finish();
            }
        });
    }


    /**
     * Handles only the "gcm_arrive" action, and only while the OAuth state is false. Setting both
     * flags to true first stops the 10 s timeout from firing and makes repeated broadcasts no-ops.
     */
    public void registBroadcastReceiver() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("gcm_arrive")) {
                    if (mObleBexOAuth.getstate() == false) {
                        mObleBexOAuth.setstate(true);
                        setState(true);
                        Log.d(TAG, "GET TOKEN");
                        // Matching the stored access token against the callback string decides the
                        // branch. On a match, the email, the response callback client and the
                        // phone are posted to the profile endpoint with DataSend. Otherwise a
                        // warning is shown and the dialog closes 1.5 s later.
                        if (mObleBexOAuth.getAccess_token().equals(mObleBexOAuth.getCallback_string())) {
                            dialog.setMessage("정보를 전송하는 중입니다");
                            mHttpUtils = new HttpUtils();
                            mHttpUtils.ListInitialize();
                            mHttpUtils.addList("email", mObleBexOAuth.getUser_email());
                            mHttpUtils.addList("client_id", mObleBexOAuth.getResponsecallback_client());
                            mHttpUtils.addList("phone", mObleBexOAuth.getUser_phone());
                            mHttpUtils.SendDataToServer("https://api.auth-service.example/oauth2.0/profileCallback", DataSend);
                        } else {
                            dialog.setMessage("부적절한 접근이 감지되었습니다");
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                }
                            }, 1500);
                            Log.d(TAG, mHttpUtils.getMessage());
                        }
                    }
                }

            }
        };
    }
}
