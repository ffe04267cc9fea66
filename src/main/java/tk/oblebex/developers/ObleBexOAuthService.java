/*
 * Exposes the OAuth store to other apps through a bound AIDL interface. onBind fetches the shared
 * ObleBexOAuth instance, and the stub methods open the database, run one check, lookup or delete,
 * and close it again. The token and user lookups report failures through the caller's
 * ObleBexListener with one of the codes below and return null. Registration works differently: it
 * clears the shared state flag, starts the ObleBexListenerService screen with the client details,
 * waits until the flag is true again, then reports the stored LastCallbackCode. Stub calls rely on
 * onBind having set mObleBexOAuth, and onDestroy sets it back to null.
 */
package tk.oblebex.developers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class ObleBexOAuthService extends Service {

    /**
     * These are the raw ints that clients receive through ObleBexListener.OnFinished, so changing
     * a value changes what every client sees.
     */
    public final static int SUCCESS = 200; // 성공
    public final static int INTERNET_DISCONNECTED = 201; // 인터넷 연결 해제
    public final static int INVALID_CLIENT_ID = 202; // 유효하지 않은 client id 또는 client secret
    public final static int EXPIRED_ACCESS_TOKEN = 203; // 만료된 토큰
    public final static int INVALID_PROJECT = 204; // 등록이 해제된 프로젝트
    public final static int ISSUE_TOKEN = 205; // "발급" 버튼을 클릭한 경우
    public final static int INVALID_ACCESS_TOKEN = 210;
    public final static int INVALID_REFRESH_TOKEN = 211;
    public final static int USER_CANCELED = 212;
    public final static int INPUT_DATA_NULL = 213;

    /**
     * Static, so it holds the reference set by the most recent onBind until onDestroy clears it.
     */
    private static ObleBexOAuth mObleBexOAuth = null;
    private Context mContext = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d( "kiyoons", "onBind" );

        mObleBexOAuth = ObleBexOAuth.getInstance();

        return mAidl;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        Log.d("kiyoons", "Start" + Integer.toString(startid));
    }

    @Override
    public void onDestroy() {
        Log.d( "kiyoons", "onDestroy" );

        mObleBexOAuth = null;

        super.onDestroy();
    }

    /**
     * onBind returns this same stub for every bind. Its methods are called on the binder thread
     * pool, so a call that blocks holds only that thread.
     */
    IMyAidlInterface.Stub mAidl = new IMyAidlInterface.Stub() {

        @Override
        public boolean getInstance(String CLIENT_ID, String CLIENT_SECRET) throws RemoteException {
            boolean result;

            mObleBexOAuth.Database_Initialize(getApplicationContext());
            result = mObleBexOAuth.checkProject(CLIENT_ID, CLIENT_SECRET);
            mObleBexOAuth.Database_Close();
            // DB에 등록 되어있고 client secret이 맞으면 계정 허용
            return result;
        }

        @Override
        public void ObleBexClientRegist(ObleBexListener callback, String CLIENT_ID, String CLIENT_SECRET, String PROJECT_NAME) throws RemoteException {

            // 구성 요소 중에 Null이 있으면 리턴
            mObleBexOAuth.setstate(false);
            // The reset means a code left over from an earlier flow is not reported, and state
            // false marks this flow as running.
            mObleBexOAuth.setLastCallbackCode(0);
            if( CLIENT_ID != null && CLIENT_SECRET != null && PROJECT_NAME != null ) {
                // The loop after this call blocks this binder thread until setstate(true) is
                // called on the shared instance. OnFinished then receives whatever
                // LastCallbackCode holds at that moment, which is 0 if nothing stored a code.
                showObleBex(CLIENT_ID, CLIENT_SECRET, PROJECT_NAME);

                while (!mObleBexOAuth.getstate());

                mObleBexOAuth.Database_Close();

                callback.OnFinished(mObleBexOAuth.getLastCallbackCode());
            } else {
                callback.OnFinished(INPUT_DATA_NULL);
                return;
            }

        }

        @Override
        public String getAccessToken(ObleBexListener callback, String CLIENT_ID, String CLIENT_SECRET) throws RemoteException {

            String access_token;
            if( CLIENT_ID != null ) {

                mObleBexOAuth.Database_Initialize( getApplicationContext() );

                access_token = mObleBexOAuth.checkProject( CLIENT_ID, CLIENT_SECRET ) ? mObleBexOAuth.getAccess_Token( CLIENT_ID ) : null;

                if( access_token != null ) {
                    mObleBexOAuth.Database_Close();
                } else {
                    mObleBexOAuth.Database_Close();
                    callback.OnFinished( INVALID_CLIENT_ID );
                    return null;
                }

            } else {
                callback.OnFinished( INPUT_DATA_NULL );
                return null;
            }
            return access_token;
        }

        @Override
        public String getUserAdress(ObleBexListener callback, String access_token) throws RemoteException {

            String email=null;

            if( access_token == null ) {
                callback.OnFinished( INPUT_DATA_NULL );
            } else {
                mObleBexOAuth.Database_Initialize(getApplicationContext());
                //토큰 유효한지 아닌지 확인
                if(mObleBexOAuth.Valid_token(access_token)) {
                    email = mObleBexOAuth.getUser_email();
                } else {
                    callback.OnFinished( INVALID_ACCESS_TOKEN );
                }
                mObleBexOAuth.Database_Close();
            }

            return email;
        }

        @Override
        public String getUserPhone(ObleBexListener callback, String access_token) throws RemoteException {

            String phone=null;

            if( access_token == null ) {
                callback.OnFinished( INPUT_DATA_NULL );
            } else {
                mObleBexOAuth.Database_Initialize(getApplicationContext());
                if(mObleBexOAuth.Valid_token(access_token)) {
                    phone = mObleBexOAuth.getUser_phone();
                } else {
                    callback.OnFinished(INVALID_ACCESS_TOKEN);
                }
                mObleBexOAuth.Database_Close();
            }

            return phone;
        }

        @Override
        public void DeleteToken(ObleBexListener callback, String access_token) throws RemoteException {

            if( access_token == null ) {
                callback.OnFinished( INPUT_DATA_NULL );
            } else {
                mObleBexOAuth.Database_Initialize(getApplicationContext());
                if(mObleBexOAuth.Valid_token(access_token)) {
                    mObleBexOAuth.DeleteToken(access_token);
                    callback.OnFinished(SUCCESS);
                } else {
                    callback.OnFinished( INVALID_ACCESS_TOKEN );
                }
                mObleBexOAuth.Database_Close();
            }
        }
    };


    /**
     * Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK. The extras carry
     * the client credentials, the project name under "title", and Mode "App".
     */
    void showObleBex( String CLIENT_ID, String CLIENT_SECRET, String PROJECT_NAME ) {
        Intent inHelp = new Intent( this, ObleBexListenerService.class ); //OAuth 인증요청

        inHelp.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        //using in App & Web
        inHelp.putExtra("CLIENT_ID", CLIENT_ID);
        inHelp.putExtra("CLIENT_SECRET", CLIENT_SECRET);
        inHelp.putExtra("title", PROJECT_NAME );
        inHelp.putExtra("Mode", "App");

        //Start Fingerprint screen
        startActivity(inHelp);
    }

}
