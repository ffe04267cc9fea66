/*
 * Starts the two screens a user can open without a server. The launcher entry must resolve to
 * mFirstRegist and show its register button. ObleBexAppManager, on an empty database, shows its
 * empty-list view.
 */
package tk.oblebex.developers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherOpensRegistrationScreen() {
        // The launch intent is looked up by the app's package name, which differs from the Java
        // package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bssm.lkyproject.oblebex");
        assertEquals(mFirstRegist.class.getName(), launch.getComponent().getClassName());
        mFirstRegist activity = Robolectric.buildActivity(mFirstRegist.class, launch).setup().get();
        assertNotNull((ImageButton) activity.findViewById(R.id.imageButton));
    }

    @Test
    public void appManagerOpens() {
        ObleBexAppManager activity = Robolectric.buildActivity(ObleBexAppManager.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_list).getVisibility());
    }
}
