/*
 * Exercises the app's server-facing paths against AppTestBase's local AuthServer. These are the
 * first-registration screen that posts the phone's push token, and the push messages to
 * MyGcmListenerService that open, cancel and complete a web sign-in in the ObleBexListenerService
 * window. Results are read from broadcasts collected in broadcasts, from toasts, from the latest
 * progress dialog and from the stored ObleBexOAuth request. Work on other threads is awaited with
 * idleUntil, and timed steps pass by idling the main looper for a set duration.
 */
package tk.oblebex.developers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppTestBase {

    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Adds one receiver per action; the base class resets LocalBroadcastManager before each test,
     * so no receiver outlives its test.
     */
    private void listenFor(String... actions) {
        for (String action : actions) {
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent.getAction());
                }
            }, new IntentFilter(action));
        }
    }

    /** Taps the register button and runs the service that it starts, as Android would. */
    private void tapRegister(mFirstRegist screen) {
        screen.findViewById(R.id.imageButton).performClick();
        // Robolectric records a started service without running it, so it is built and started
        // here by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void registrationPostsPushTokenAndCloses() throws Exception {
        listenFor("AppRegist");
        mFirstRegist screen = Robolectric.buildActivity(mFirstRegist.class).setup().pause().resume().get();
        tapRegister(screen);
        idleUntil(() -> broadcasts.contains("AppRegist"));
        // The server keeps the posted push token under the phone's line number.
        assertNotNull(server.pushToken(PHONE));
        assertEquals("계정 등록이 완료되었습니다", dialogMessage());
        // The screen finishes 1.5 s after showing its completion message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(screen.isFinishing());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void emptyLineNumberPostsDefaultPhone() throws Exception {
        // With an empty line number, the registration is posted under the fallback number asserted
        // below.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("");
        tapRegister(Robolectric.buildActivity(mFirstRegist.class).setup().get());
        idleUntil(() -> server.pushToken("01012345678") != null);
        assertNotNull(server.pushToken("01012345678"));
    }

    @Test
    public void refusedRegistrationAllowsRetry() throws Exception {
        // With the server down, the registration post fails.
        server.stop();
        mFirstRegist screen = Robolectric.buildActivity(mFirstRegist.class).setup().get();
        // A result for a registration that this screen did not start is let pass.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("fail"));
        shadowOf(Looper.getMainLooper()).idle();
        tapRegister(screen);
        // A failure shows the retry toast and leaves the screen open.
        idleUntil(() -> "다시 시도해 주십시오".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("다시 시도해 주십시오", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // A second tap starts a new attempt, shown by a second toast.
        tapRegister(screen);
        idleUntil(() -> ShadowToast.shownToastCount() > 1);
    }

    @Test
    public void closeAndDoubleBackExit() {
        listenFor("AppExit");
        mFirstRegist screen = Robolectric.buildActivity(mFirstRegist.class).setup().get();
        // One back press leaves the screen open; the second closes it.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        mFirstRegist other = Robolectric.buildActivity(mFirstRegist.class).setup().get();
        // This button closes a screen in one tap.
        other.findViewById(R.id.imageButton2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        // Two closes in all give two AppExit broadcasts.
        assertEquals(2, broadcasts.size());
    }

    /**
     * The path is relative to the module directory, where the tests run.
     */
    private static final File IMAGE = new File("src/main/res/drawable/sfingermain.png");
    /**
     * An instance field, so each test starts with the file URI; JUnit makes a new instance per
     * test method.
     */
    private String imageUri = IMAGE.toURI().toString();

    private void authenticatePush() throws Exception {
        // Push values arrive URL-encoded, and the stored request holds them decoded.
        push("/oauth2.0/authenticate", "client_id", CLIENT_ID, "application", "Demo Web",
                "redirect_uri", URLEncoder.encode("https://demo.example/cb?a=1", "utf-8"),
                "image_uri", URLEncoder.encode(imageUri, "utf-8"),
                "response_type", "code", "state", "xyz");
    }

    @Test
    public void authenticatePushStoresRequestAndOpensWindow() throws Exception {
        authenticatePush();
        ObleBexOAuth request = ObleBexOAuth.getInstance();
        assertEquals("https://demo.example/cb?a=1", request.getCallback_url());
        assertEquals(imageUri, request.getImage_url());
        assertEquals(CLIENT_ID, request.getCallback_string());
        assertEquals("xyz", request.getWebState());
        assertEquals(request.getCurrentTime(), request.getWebAccessTime(), 1);
        Intent started = shadowOf(app).peekNextStartedActivity();
        assertEquals(ObleBexListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals("Demo Web", started.getStringExtra("title"));
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        // The wake lock taken for the window is released within 61 s of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void windowOpensBeforeSlowImageArrives() throws Exception {
        CountDownLatch windowOpen = new CountDownLatch(1);
        // Starts true and turns false only if the image server saw the window open within 5 s.
        AtomicBoolean servedLate = new AtomicBoolean(true);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            try {
                // The image response is held until the window is open, so opening cannot wait for
                // the image.
                servedLate.set(!windowOpen.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, IMAGE.length());
            Files.copy(IMAGE.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        images.start();
        imageUri = "http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png";
        authenticatePush();
        ObleBexListenerService window = openStartedWindow();
        windowOpen.countDown();
        ImageView image = window.findViewById(R.id.imageView);
        idleUntil(() -> image.getDrawable() != null);
        images.stop(0);
        // False shows the window opened while the image was still pending.
        assertFalse(servedLate.get());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void cancelPushClosesNextWindow() throws Exception {
        authenticatePush();
        push("/oauth2.0/cancelAuth", "client_id", CLIENT_ID);
        ObleBexListenerService window = openStartedWindow();
        // The window opened after a cancel push shows the cancel message, closes at once, and the
        // cancel flag is cleared.
        assertTrue(ShadowToast.showedToast("사용자가 인증을 취소하였습니다"));
        assertTrue(window.isFinishing());
        assertFalse(ObleBexOAuth.getInstance().isCanceled());
    }

    @Test
    public void tokenPushBroadcastsArrival() {
        listenFor("gcm_arrive");
        push("/oauth2.0/token", "client_id", CLIENT_ID, "access_token", "pushed-token-abc");
        shadowOf(Looper.getMainLooper()).idle();
        // The pushed token is kept as the callback string and the client as the response-callback
        // client.
        assertEquals("pushed-token-abc", ObleBexOAuth.getInstance().getCallback_string());
        assertEquals(CLIENT_ID, ObleBexOAuth.getInstance().getResponsecallback_client());
        assertEquals(1, broadcasts.size());
        // The token must not reach the log.
        assertFalse(ShadowLog.getLogs().toString().contains("pushed-token-abc"));
    }

    /** An enrolled finger, an authenticate push and OK: the token is issued and posted. */
    private ObleBexListenerService approve() throws Exception {
        new SpassFingerprint(app).registerFinger(app, () -> { });
        authenticatePush();
        ObleBexListenerService window = openStartedWindow();
        window.findViewById(R.id.okbtn).performClick();
        // The answer to the token post has been handled once the request's state is set again.
        idleUntil(() -> ObleBexOAuth.getInstance().getstate());
        return window;
    }

    @Test
    public void webApprovalSendsTokenThenProfile() throws Exception {
        // The client's app registered it earlier under another title.
        new ObleBexDB(app).open().insertColumn(CLIENT_ID, "Demo App", "old-token", 1, "old-refresh", CLIENT_SECRET);
        ObleBexListenerService window = approve();
        ImageView image = window.findViewById(R.id.imageView);
        idleUntil(() -> image.getDrawable() != null);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        String token = ObleBexOAuth.getInstance().getAccess_token();
        // The token in the request equals the one the server issued.
        assertEquals(token, server.issuedToken(CLIENT_ID));
        ObleBexDB db = new ObleBexDB(app).open();
        assertEquals(token, db.getAccessToken(CLIENT_ID));
        // The stored row takes the web request's title in place of the earlier one, and keeps the
        // earlier secret.
        assertEquals(Arrays.asList("Demo Web"), db.getTitleList());
        assertTrue(db.validSecret(CLIENT_ID, CLIENT_SECRET));
        // A token push with the issued token completes the exchange and shows the sent-information
        // message.
        push("/oauth2.0/token", "client_id", CLIENT_ID, "access_token", token);
        idleUntil(() -> "정보를 전송하였습니다".equals(dialogMessage()));
        assertEquals("정보를 전송하였습니다", dialogMessage());
    }

    @Test
    public void webApprovalAnswerBranches() throws Exception {
        approve();
        // A token push whose token differs from the issued one shows the improper-access message.
        push("/oauth2.0/token", "client_id", CLIENT_ID, "access_token", "forged");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("부적절한 접근이 감지되었습니다", dialogMessage());

        approve();
        // With no token push after the second approval, the timeout toast appears within 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("시간초과", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void windowChecksExpiryFingerAndCancel() throws Exception {
        authenticatePush();
        ObleBexListenerService window = openStartedWindow();
        assertTrue(ShadowToast.showedToast("등록된 지문이 없습니다"));
        assertTrue(new SpassFingerprint(app).hasRegisteredFinger());
        // Tapping the register screen's finger button does not close the waiting window.
        Robolectric.buildActivity(ObleBexRegister.class).setup().get().findViewById(R.id.FingerRegister).performClick();
        assertFalse(window.isFinishing());
        window.findViewById(R.id.cancelBtn).performClick();
        assertTrue(window.isFinishing());

        authenticatePush();
        ObleBexOAuth request = ObleBexOAuth.getInstance();
        // Back-dating the access time by 61 makes the next window report expiry and close.
        request.setWebAccessTime(request.getCurrentTime() - 61);
        window = openStartedWindow();
        assertTrue(ShadowToast.showedToast("인증 시간이 만료되었습니다"));
        assertTrue(window.isFinishing());
    }
}
