/*
 * Drives the client SDK, ObleBexManager, against the app's own ObleBexOAuthService through real
 * Binder parcels, with AppTestBase's local AuthServer answering HTTP. bind() connects the service,
 * and init() runs the authorization window the service opens and returns the listener's status.
 * The other tests check token queries, refusals and the app manager screen that lists authorized
 * projects. Listener results are recorded as decimal strings in events, so most assertions read
 * the last entry.
 */
package tk.oblebex.developers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest extends AppTestBase {

    private static final String PACKAGE = "bssm.lkyproject.oblebex";

    /** A client app's listener. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Plays the client app's callback; each method appends to events, with OnFinished adding the
     * status number in decimal.
     */
    private final ObleBexListener listener = new ObleBexListener.Stub() {
        @Override
        public void OnFinished(int eventstatus) {
            events.add(String.valueOf(eventstatus));
        }

        @Override
        public void OnConnected() {
            events.add("connected");
        }

        @Override
        public void OnDisconneted() {
            events.add("disconnected");
        }
    };
    /**
     * One manager drives every call in a test; one test reaches its mObleBexService directly to
     * call the service as another app would.
     */
    private final ObleBexManager manager = ObleBexManager.getInstance();

    /**
     * The host's part of bindService: it creates ObleBexOAuthService and hands its binder to the
     * client app as from another process, so that calls cross as parcels.
     */
    private void bind() throws Exception {
        Intent bindIntent = new Intent("bssm.lkyproject.oblebex.OBLEBEX").setPackage(PACKAGE);
        // setupService runs the service's create step, and onBind returns the Stub the service
        // exposes.
        IBinder service = Robolectric.setupService(ObleBexOAuthService.class).onBind(bindIntent);
        // A plain Binder with no attached interface makes Stub.asInterface build a Proxy, so every
        // call is marshalled and unmarshalled as across processes.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // Robolectric's bindService answers this intent with the forwarding binder under the
        // service's component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(PACKAGE, ObleBexOAuthService.class.getName()), remote);
        assertTrue(manager.CheckObleBexService(app, listener));
        // The connection callback arrives through the main looper, so the looper is idled until
        // the listener logs it.
        idleUntil(() -> events.contains("connected"));
    }

    /**
     * Calls init on a binder thread of its own, runs the window it opens on the main looper until
     * the authorize post is answered, then presses the given button; returns the listener's result.
     */
    private String init(String clientId, int button) throws Exception {
        // Enrols a finger so the window can go on to its buttons.
        new SpassFingerprint(app).registerFinger(app, () -> { });
        // Cleared so that the last entry afterwards belongs to this init.
        events.clear();
        // init runs off the test thread because the window it starts needs the main looper, which
        // only the test thread idles.
        Thread binderThread = new Thread(() -> manager.init(clientId, CLIENT_SECRET, "Demo App"));
        binderThread.start();
        // Waits until init has asked for the window.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        try {
            ObleBexListenerService window = openStartedWindow();
            // Stops once the progress dialog has closed after the server answered, or once init
            // has already returned.
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() || !binderThread.isAlive());
            // A refused window shows its message for 1.5 s before it ends the app.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            window.findViewById(button).performClick();
        } catch (SecurityException exit) {
            // The window ends the app after a refused authorization.
        }
        // Waits at most 5 s for init to return before the last event is read.
        binderThread.join(5000);
        // Throws IndexOutOfBoundsException if init reported nothing.
        return events.get(events.size() - 1);
    }

    private List<String> storedTitles() throws Exception {
        // A fresh connection reads what is stored, not what a screen has only staged.
        return new ObleBexDB(app).open().getTitleList();
    }

    @Test
    public void bindsServiceOrOpensStorePage() throws Exception {
        // Checks the bind path and one recorded unbind, that a null context is refused, and that
        // once the app's package is gone a VIEW intent for the store listing opens in a new task.
        bind();
        assertEquals(Arrays.asList("connected"), events);
        manager.UnBind_ObleBex();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        assertFalse(manager.CheckObleBexService(null, listener));
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
        assertFalse(manager.CheckObleBexService(app, listener));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags());
        assertTrue(store.getDataString().endsWith("?id=" + PACKAGE));
    }

    @Test
    public void initAuthorizesProjectAndReportsSuccess() throws Exception {
        bind();
        // OK on a known client reports 200 and stores the project's title.
        assertEquals("200", init(CLIENT_ID, R.id.okbtn));
        assertEquals(Arrays.asList("Demo App"), storedTitles());
    }

    @Test
    public void initReportsEachFailure() throws Exception {
        bind();
        // Cancel gives 212, an unknown client id 204, a token query with no token 202, an
        // unreachable server 201 and a null secret 213.
        assertEquals("212", init(CLIENT_ID, R.id.cancelBtn));
        assertEquals("204", init("unknown-id", R.id.okbtn));
        assertNull(manager.getAccessToken());
        assertEquals("202", events.get(events.size() - 1));
        // From here the authorize post cannot reach the server.
        server.stop();
        assertEquals("201", init(CLIENT_ID, R.id.okbtn));
        // Called on the test thread: with a null secret init reports without opening a window, so
        // nothing waits on the looper.
        manager.init(CLIENT_ID, null, "Demo App");
        assertEquals("213", events.get(events.size() - 1));
    }

    @Test
    public void queriesAfterInit() throws Exception {
        bind();
        init(CLIENT_ID, R.id.okbtn);
        assertTrue(manager.isRegistered(CLIENT_ID, CLIENT_SECRET));
        String token = manager.getAccessToken();
        // The token the manager returns is the one stored for the client.
        assertEquals(new ObleBexDB(app).open().getAccessToken(CLIENT_ID), token);
        ContentValues values = manager.getValue(token);
        // Values come from the account and line number that AppTestBase sets up.
        assertEquals(EMAIL, values.getAsString(ObleBexManager.E_MAIL));
        assertEquals(PHONE, values.getAsString(ObleBexManager.PHONE_NUMBER));
        events.clear();
        manager.DeleteToken(token);
        // Deletion reports exactly one event, 200.
        assertEquals(Arrays.asList("200"), events);
        manager.getValue(token);
        // A query with the deleted token reports 210.
        assertEquals("210", events.get(events.size() - 1));
        manager.UnBind_ObleBex();
    }

    @Test
    public void unknownClientOrWrongSecretIsRefused() throws Exception {
        bind();
        init(CLIENT_ID, R.id.okbtn);
        assertFalse(manager.isRegistered("unknown-id", CLIENT_SECRET));
        assertNull(manager.getAccessToken());
        // An unknown client id is not registered, and the token request that follows reports 213.
        assertEquals("213", events.get(events.size() - 1));
        assertFalse(manager.isRegistered(CLIENT_ID, "wrong-secret"));
        // Another bound app that knows only the client id.
        assertNull(manager.mObleBexService.getAccessToken(listener, CLIENT_ID, "wrong-secret"));
        assertEquals("202", events.get(events.size() - 1));
    }

    @Test
    public void appManagerListsInitializedApps() throws Exception {
        bind();
        init(CLIENT_ID, R.id.okbtn);
        ObleBexAppManager screen = Robolectric.buildActivity(ObleBexAppManager.class).setup().get();
        assertEquals(Arrays.asList("Demo App"), shownTitles(screen));
        // The empty-list view is hidden once one project exists.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.no_list).getVisibility());
    }

    /**
     * Children of area alternate a trash button and a title view, so titles sit at odd indices:
     * with two rows, children 1 and 3 are the titles.
     */
    private List<String> shownTitles(ObleBexAppManager screen) {
        ViewGroup area = screen.findViewById(R.id.area);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < area.getChildCount(); i += 2) {
            titles.add(((TextView) area.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private ObleBexAppManager tapTrash(String title) {
        ObleBexAppManager screen = Robolectric.buildActivity(ObleBexAppManager.class).setup().get();
        ViewGroup area = screen.findViewById(R.id.area);
        // Title number i has its trash button at child 2i; for "App B" at position 1 that is child
        // 2.
        area.getChildAt(2 * shownTitles(screen).indexOf(title)).performClick();
        // A tap only removes the row from the screen; the database keeps it until OK.
        assertFalse(shownTitles(screen).contains(title));
        return screen;
    }

    @Test
    public void appManagerStagesDeletesDiscardsAndReloads() throws Exception {
        ObleBexDB db = new ObleBexDB(app).open();
        db.insertColumn("a", "App A", "token-a", 1, "refresh-a", null);
        db.insertColumn("b", "App B", "token-b", 1, "refresh-b", null);

        ObleBexAppManager screen = tapTrash("App A");
        // Another connection adds an app and closes; refresh shows the rows as they are now.
        ObleBexDB other = new ObleBexDB(app).open();
        other.insertColumn("c", "App C", "token-c", 1, "refresh-c", null);
        other.close();
        // Refresh reloads from the database, dropping the staged removal and showing the row the
        // other connection added.
        screen.findViewById(R.id.refreshbutton).performClick();
        assertEquals(Arrays.asList("App A", "App B", "App C"), shownTitles(screen));

        screen = tapTrash("App A");
        // Cancel closes the screen and leaves all three rows stored.
        screen.findViewById(R.id.cancelbutton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("App A", "App B", "App C"), storedTitles());

        screen = tapTrash("App A");
        // OK deletes the staged row.
        screen.findViewById(R.id.okbutton).performClick();
        assertEquals(Arrays.asList("App B", "App C"), storedTitles());
    }
}
