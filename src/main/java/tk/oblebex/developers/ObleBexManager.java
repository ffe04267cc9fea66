package tk.oblebex.developers;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Process-wide singleton that binds to the ObleBex app's AIDL service. Context, listener and
 * client id are static and shared by all callers. Calls through mObleBexService need the
 * connection to be established first, because mObleBexService is null until onServiceConnected.
 */
public class ObleBexManager {

    private static ObleBexManager instance = new ObleBexManager();
    private static Context mContext;
    private static ObleBexListener mIMyAidlcallback;
    IMyAidlInterface mObleBexService = null;
    private static String mCLIENT_ID;
    private static String mCLIENT_SECRET;
    public static final String PHONE_NUMBER = "phone";
    public static final String E_MAIL = "e-mail";
    public static final String REFRESH_TOKEN = "refresh_token";
    // Return value codes
    public static final int SUCCESS = 200;
    public static final int INTERNET_DISCONNECTED = 201;
    public static final int INVALID_CLIENT_ID = 202;
    public static final int EXPIRED_ACCESS_TOKEN = 203;
    public static final int INVALID_PROJECT = 204;
    public static final int ISSUE_TOKEN = 205;
    public static final int INVALID_ACCESS_TOKEN = 210;
    public static final int INVALID_REFRESH_TOKEN = 211;
    public static final int USER_CANCELED = 212;
    public static final int INPUT_DATA_NULL = 213;

    private ObleBexManager() {

    }

    public static ObleBexManager getInstance() {
        return instance;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * The listener is notified before it and the client id are cleared.
     */
    ServiceConnection mSrvConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mObleBexService = null;
            try {
                mIMyAidlcallback.OnDisconneted();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIMyAidlcallback = null;
            mCLIENT_ID = null;
            mCLIENT_SECRET = null;
            Log.d("ObleBexManager", "onServiceDisCon");

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mObleBexService = IMyAidlInterface.Stub.asInterface(service);
            Log.d("ObleBexManager", "onServiceConnected");

            try {
                mIMyAidlcallback.OnConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns null on a RemoteException. Uses the client id and secret set by isRegistered or init.
     */
    public String getAccessToken() {
        String temp = null;
        try {
            temp = mObleBexService.getAccessToken(mIMyAidlcallback, mCLIENT_ID, mCLIENT_SECRET);
        } catch (RemoteException e) {
            return null;
        }

        return temp;
    }

    /**
     * Returns null rather than a partly filled map if either remote call fails.
     */
    public ContentValues getValue(String access_token) {
        ContentValues mContentValue = new ContentValues();
        try {
            mContentValue.put(E_MAIL, mObleBexService.getUserAdress(mIMyAidlcallback, access_token));
            mContentValue.put(PHONE_NUMBER, mObleBexService.getUserPhone(mIMyAidlcallback, access_token));
        } catch (RemoteException e) {
            mContentValue = null;
        }
        return mContentValue;
    }

    /**
     * Returns false for a null context, when the bind is refused, or when the ObleBex app is
     * missing, in which case its store page is opened. True only means the bind was requested;
     * the listener's OnConnected signals that the service is ready.
     */
    public boolean CheckObleBexService(Context mContext, ObleBexListener cb) {
        boolean getService = false;
        setContext(mContext);

        if (mContext != null) {
            final Intent i = new Intent();
            PackageManager pm = mContext.getPackageManager();

            try {
                pm.getPackageInfo("bssm.lkyproject.oblebex", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("ObleBexManager", "ObleBex NOT INSTALL");
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=bssm.lkyproject.oblebex");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return getService;
            }

            i.setAction("bssm.lkyproject.oblebex.OBLEBEX");
            i.setPackage("bssm.lkyproject.oblebex");
            try {
                if (!mContext.bindService(i, mSrvConn, Context.BIND_AUTO_CREATE))
                    return getService;

            } catch (NullPointerException e) {
                Log.d("ObleBexManager", "ObleBex NOT INSTALL");
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=bssm.lkyproject.oblebex");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return getService;
            }
            // Stored after bindService. The connection callback that reads it arrives later
            // through the main thread's message queue.
            mIMyAidlcallback = cb;
            getService = true;

        }
        return getService;
    }

    /**
     * Unlike the other calls, this passes a RemoteException to the caller. A false result clears
     * the remembered client id and secret.
     */
    public boolean isRegistered(String cLIENT_ID, String CLIENT_SECRET) throws RemoteException {
        boolean getRegistered = mObleBexService.getInstance(cLIENT_ID, CLIENT_SECRET);
        if (getRegistered == true) {
            mCLIENT_ID = cLIENT_ID;
            mCLIENT_SECRET = CLIENT_SECRET;
        } else {
            mCLIENT_ID = null;
            mCLIENT_SECRET = null;
        }
        return getRegistered;
    }

    public void DeleteToken(String ACCESS_TOKEN) {
        try {
            mObleBexService.DeleteToken(mIMyAidlcallback, ACCESS_TOKEN);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void init(String CLIENT_ID, String CLIENT_SECRET, String TITLE) {

        try {
            // Set before the remote call, so they stay set even if registration throws.
            mCLIENT_ID = CLIENT_ID;
            mCLIENT_SECRET = CLIENT_SECRET;
            mObleBexService.ObleBexClientRegist(mIMyAidlcallback, CLIENT_ID, CLIENT_SECRET, TITLE);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void UnBind_ObleBex() {
        // Unbinds from the context passed to the last CheckObleBexService.
        mContext.unbindService(mSrvConn);
    }
}
