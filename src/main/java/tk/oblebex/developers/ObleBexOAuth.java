/*
 * Keeps one process-wide set of OAuth values in static fields behind a single eagerly created
 * instance, and wraps an ObleBexDB database that maps client ids to secrets and issued tokens.
 * Callers get the instance through getInstance; the Context overload also captures the device's
 * first com.google account name and its phone number. Call Database_Initialize before any project
 * or token query and Database_Close afterwards, because each of those methods dereferences
 * mObleBexDatabase. issue_token writes a fresh access/refresh pair into the static fields, and
 * AddProject calls it before storing that pair with the current epoch second.
 */
package tk.oblebex.developers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.impl.crypto.MacProvider;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Date;

/*
 * ObleBex OAuth 저장 형식
 */
public class ObleBexOAuth {

    private static final String TAG = "kiyoons";

    /**
     * Created when the class loads. Both getInstance overloads return this one object, and almost
     * all of its values are static, so every holder sees the same state.
     */
    private static ObleBexOAuth instance = new ObleBexOAuth();

    /**
     * Set false by ObleBexOAuthService before it launches a registration flow, which then waits
     * until setstate(true) is called. volatile makes a write from another thread visible to that
     * waiting loop.
     */
    private static volatile boolean state = true; // SQlite 데이터베이스 이용의 동기화를 위한 변수

    private static String access_token = null; // 사용자 토큰
    private static String refresh_token = null;
    private static String message = null; // 개발사 지정 문장
    private static String title = null; // 개발사 지정 제목
    private static int token_issue_time = 0; // 토큰 발급 시간
    /**
     * Reset to 0 when a registration starts and read back after the wait, so whatever was stored
     * here by then is what the client's listener receives.
     */
    private static int LastCallbackCode = 0; // 마지막 콜백 코드
    private static int web_access_time = 0; // 서비스시간 지정

    private static String callback_url = null; // 개발사 지정 콜백 주소
    private static String callback_string = null; // 개발사 지정 콜백 string

    // public keys for Oblebex data
    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "e-mail";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String MESSAGE = "message";
    public static final String CALLBACK_URL = "callback_url";
    public static final String CALLBACK_STRING = "callback_string";

    private static String image_url = null; //이미지 url 지정
    private static String uri = null; //이미지 url 지정
    private static String WebState=null; // 연결상태 체크
    private static boolean Canceled=false;

    private ObleBexOAuth() {}

    public boolean isCanceled() {
        return Canceled;
    }

    public int getWebAccessTime() { return web_access_time; }

    private static String responsecallback_client=null;

    public String getResponsecallback_client() {
        return responsecallback_client;
    }

    public String getUri(){
        return uri;
    }

    public String getWebState() {return WebState;}

    public String getImage_url(){
        return image_url;
    }

    public String getAccess_token(){
        return access_token;
    }

    public String getCallback_string(){ return callback_string; }

    public String getCallback_url(){ return callback_url; }

    public String getMessage(){
        return message;
    }

    public String getTitleText(){
        return title;
    }

    public String getRefresh_token(){
        return refresh_token;
    }

    public boolean getstate(){return state;}

    /**
     * Whole seconds since the epoch, truncated to int; for example 12,345,678 ms gives 12,345.
     * AddProject stores this value as the token issue time.
     */
    public int getCurrentTime(){ return (int)(System.currentTimeMillis() / 1000.0); }

    private ObleBexDB mObleBexDatabase = null;

    public String getUser_email() {
        return user_email;
    }

    public String getUser_phone() {
        return user_phone;
    }


    private static Cursor mCursor;

    public int getLastCallbackCode(){
        return LastCallbackCode;
    }


    // Set Method
    public void setWebAccessTime(int wat) { web_access_time = wat; }
    public void setResponsecallback_client(String cli) { responsecallback_client = cli; }
    public void setCanceled(boolean cac) {Canceled = cac;}
    public void setWebState(String wst) {WebState = wst;}
    public void setUri(String Wuri){uri=Wuri;}
    public void setstate(boolean type){ state = type; }
    public void setMessage(String msg){ message = msg; }
    public void setTitleText(String titleText){ title = titleText; }
    public void setCallback_url( String cbu ) { callback_url = cbu; }
    public void setCallback_string( String cbs ) { callback_string = cbs; }
    public void setLastCallbackCode( int lcbc ) { LastCallbackCode = lcbc; }
    public void setImage_url( String img_url ) { image_url = img_url; }

    /**
     * Private so that only issue_token replaces the token pair; other code reads it through the
     * getters, and initOAuth clears access_token directly.
     */
    private void setAccess_token(String act) {
        access_token = act;
    }

    private void setRefresh_token(String rft){
        refresh_token = rft;
    }

    //Singleton Method
    protected static ObleBexOAuth getInstance() {
        return instance;
    }

    private static String user_email = "";
    private static String user_phone = "";

    /**
     * Accounts are scanned in the order AccountManager returns them, and the first one of type
     * com.google supplies user_email; if none matches, user_email is left as it was.
     */
    protected static ObleBexOAuth getInstance(Context context) {
        //1. 계정 정보 가져오기
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccounts();
        int count = accounts.length;
        for(int i=0;i<count;i++) {
            Account account = accounts[i];
            if(account.type.equals("com.google")) {
                user_email = account.name;
                break;
            }
        }

        //2. 연락처 정보 가져오기
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // getLine1Number can return null or an empty string, and both cases fall back to a fixed
        // string, so user_phone is not null after this call.
        user_phone = mTelephonyManager.getLine1Number();

        if(user_phone==null || user_phone.isEmpty())
            user_phone = "01012345678";
        else {
            // The first three characters, the plus sign and two digits, are dropped and replaced
            // by 0; for example "+441234" becomes "01234".
            if(user_phone.charAt(0)=='+')
                user_phone = "0" + user_phone.substring(3);
            Log.d("test",user_phone);
        }

        return instance;
    }

    /**
     * Only refreshes the token pair in the static fields; the database is not touched.
     */
    public void initialize() {
        this.issue_token();
    }

    /**
     * Replaces any earlier handle and keeps the object that open returns; if open throws
     * java.sql.SQLException, the constructed but unopened ObleBexDB stays assigned.
     */
    public void Database_Initialize( Context context ) {
        mObleBexDatabase = new ObleBexDB( context );
        try {
            mObleBexDatabase = mObleBexDatabase.open();
        } catch( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Throws NullPointerException if Database_Initialize has not been called on this instance.
     */
    public void Database_Close() {
        mObleBexDatabase.close();
    }

    //Add project(SQLite), return true if success. if failed, return false => ALREADY
    protected boolean AddProject( String CLIENT_ID, String CLIENT_PACKAGE_TITLE, String CLIENT_SECRET ) {
        // CLIENT_ID(key) 중복이면 실패, 중복 아니면 성공 => database에 입력하기
        boolean result = true;
        // exist Package in database => update
        if( mObleBexDatabase.existPackage( CLIENT_ID ) ) {
            this.issue_token();
            mObleBexDatabase.updateColumn( CLIENT_ID, CLIENT_PACKAGE_TITLE, this.getAccess_token(), this.getCurrentTime(), this.getRefresh_token(), CLIENT_SECRET );
            result = false;
        } else { // try to insert new Package into database
            try {
                this.issue_token();
                mObleBexDatabase.insertColumn( CLIENT_ID, CLIENT_PACKAGE_TITLE, this.getAccess_token(), this.getCurrentTime(), this.getRefresh_token(), CLIENT_SECRET );
            } catch( android.database.SQLException e ) {
                e.printStackTrace();
                Log.d( "kiyoons", "SQL Exception ( add failed )" );
                result = false;
            }
        }
        return result;
    }

    // Check Project (SQLite), return true if exist with this secret
    protected boolean checkProject( String CLIENT_ID, String CLIENT_SECRET ) {
        return mObleBexDatabase.validSecret( CLIENT_ID, CLIENT_SECRET );
    }

    // Get Access Token
    protected String getAccess_Token( String CLIENT_ID ) {
        return mObleBexDatabase.getAccessToken( CLIENT_ID );
    }

    // Get Refresh Token
    protected String getRefresh_token( String CLIENT_ID ) {
        return mObleBexDatabase.getRefreshToken( CLIENT_ID );
    }

    // Get Token issue time
    protected int getToken_issue_time( String CLIENT_ID ) {
        return mObleBexDatabase.getTokenissueTime(CLIENT_ID);
    }

    //check if valid token
    protected boolean Valid_token(String ACT) {
        return mObleBexDatabase.validtoken(ACT);
    }

    // DeleteToken
    protected void DeleteToken(String ACT) {
        mObleBexDatabase.deleteColumn(ACT);
    }

    // Init OAuth Method
    protected void initOAuth() {

        // Clears the values of one flow. refresh_token, image_url, uri, WebState, Canceled and
        // LastCallbackCode are not reset here.
        this.title = null;
        this.message = null;
        this.callback_string = null;
        this.callback_url = null;

        this.access_token = null;

        this.token_issue_time = 0;

        this.web_access_time = 0;
    }
    /**
     * Signs two compact JWS strings with subjects access_token and refresh_token and a not-before
     * of now, using one HS512 key generated fresh on each call. Each string is then parsed back
     * with that same key, and only its signature part is kept as the token.
     */
    public void issue_token() {

        MacProvider.generateKey();

        // If the SHA1PRNG algorithm is not available, the empty catch leaves the default
        // SecureRandom in use for key generation.
        SecureRandom rng = new SecureRandom();
        try {
            rng = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (NoSuchAlgorithmException e) {
        }

        Key key = MacProvider.generateKey(SignatureAlgorithm.HS512, rng);

        String compactJws = Jwts.builder()
                .setSubject("access_token")
                .setNotBefore(new Date())
                .signWith(SignatureAlgorithm.HS512, key)
                .compact();

        String compactJwt = Jwts.builder()
                .setSubject("refresh_token")
                .setNotBefore(new Date())
                .signWith(SignatureAlgorithm.HS512, key)
                .compact();

        // Both strings are parsed with the key that just signed them. If the first parse throws,
        // neither token changes; if the second throws, only access_token has been replaced.
        try {
            Jws<Claims>claims = Jwts.parser().setSigningKey(key).parseClaimsJws(compactJws);
            setAccess_token(claims.getSignature());

            Jws<Claims> claimst = Jwts.parser().setSigningKey(key).parseClaimsJws(compactJwt);
            setRefresh_token(claimst.getSignature());
        }
        catch(SignatureException e) {
            e.printStackTrace();
        }
    }
}
