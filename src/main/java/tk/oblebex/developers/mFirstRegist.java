/*
 * Activity for first-time account registration. Its register button starts
 * RegistrationIntentService behind a progress dialog, and a local broadcast receiver listening for
 * "end" and "fail" closes the flow. On "end" it broadcasts "AppRegist" and finishes after a short
 * pause. On "fail" it dismisses the dialog and lets the user tap again. The close button and a
 * double back press both broadcast "AppExit" before finishing.
 */
package tk.oblebex.developers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

public class mFirstRegist extends Activity{

    private ImageButton imgBtn;
    private ImageButton imgBtn2;
    /**
     * Static, so it is shared by every instance of this activity. onCreate and the "fail" path set
     * it back to true.
     */
    private static boolean state=true;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private ProgressDialog dialog;

    private void toast(String text) {
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //타이틀바 없애기
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_m_fisrt_regist);
        // The receiver object has to exist before onResume registers it, and onResume runs after
        // onCreate.
        registBroadcastReceiver();

        state = true;

        //계정 발급 버튼
        imgBtn = (ImageButton) findViewById(R.id.imageButton);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstanceIdToken();
            }
        });
        //닫기 버튼
        imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);
        imgBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("AppExit"));
                finish();
            }
        });
    }
    // 등록 버튼 클릭시 동작
    public void getInstanceIdToken() {
        // While a registration is running, state is false, so further taps start neither a second
        // dialog nor a second service.
        if (state) {
            state = false;
            dialog = ProgressDialog.show(this,"S-Finger","계정을 등록하는 중입니다",true);
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered once: a receiver left from an earlier resume would handle each result twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("end"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("fail"));
    }

    //더블 백버튼 이벤트
    private long backkeyPressedTime = 0;

    @Override
    public void onBackPressed() { //2초이내에 백버튼 두번 클릭시 어플리케이션 종료
        // The first press records its time and shows a toast, and a press within 2000 ms of it
        // exits. For example, presses at 10,000 and 11,500 ms exit. Presses at 10,000 and 12,500
        // ms do not, because 12,500 is past 12,000, so the second press only records a new time.
        if (System.currentTimeMillis() > backkeyPressedTime + 2000) {
            backkeyPressedTime = System.currentTimeMillis();
            toast("한번 더 누르면 종료 됩니다");
            return;
        }
        // 2초이내 발생한 두번째 백버튼
        if (System.currentTimeMillis() <= backkeyPressedTime + 2000) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("AppExit"));
            finish();
        }
    }

    //등록 완료 broadcast
    public void registBroadcastReceiver(){
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            //서비스로부터 받은 응답 체크
                String action = intent.getAction();
                // Only "end" and "fail" pass the registered filters, so the else branch handles
                // "fail".
                if(action.equals("end"))
                {
                    // dialog is null if the broadcast arrives before any tap in this instance, and
                    // then the event is ignored.
                    if( dialog==null ) { return; } else {
                        //작업 완료 후
                        dialog.setMessage("계정 등록이 완료되었습니다");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("AppRegist"));

                        //작업 완료 메세지를 보여주기 위해 일부러 delay 사용
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                finish();
                            }
                        }, 1500);
                    }
                }
                else
                {
                    if(dialog == null) { return; } else {
                        dialog.dismiss();
                        toast("다시 시도해 주십시오");
                        // Setting state back to true lets the register button start a new attempt.
                        state=true;
                    }
                }
            }
        };
    }

}
