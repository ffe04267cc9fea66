package tk.oblebex.developers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import authserver.AuthServer;

/**
 * The phone as its owner set it up, the auth server replacement, and the host's part in running
 * the app's screens and services. System.exit, the app's own way to end, is refused to the app's
 * code so that the test JVM goes on.
 */
public abstract class AppTestBase {

    static final String EMAIL = "owner@gmail.com";
    static final String PHONE = "01055556666";
    static final String CLIENT_ID = "demo-id";
    static final String CLIENT_SECRET = "demo-secret";

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getClassName().startsWith("tk.oblebex.developers.ObleBex")) {
                        throw new SecurityException("System.exit(" + status + ")");
                    }
                }
            }
        });
    }

    Application app;
    AuthServer server;

    @Before
    public void setUpPhoneAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: no receivers left from an earlier test's screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        server = AuthServer.start(0, CLIENT_ID + ":" + CLIENT_SECRET);
        System.setProperty("oblebex.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("oblebex.server");
    }

    /** Runs the main looper until the condition holds, as answers arrive from other threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers one push to MyGcmListenerService, as the push service starts it. */
    void push(String uri, String... extras) {
        Bundle data = new Bundle();
        data.putString("uri", uri);
        for (int i = 0; i < extras.length; i += 2) {
            data.putString(extras[i], extras[i + 1]);
        }
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtras(data);
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Opens the window that the app last started. */
    ObleBexListenerService openStartedWindow() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ObleBexListenerService.class, started).setup().get();
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
