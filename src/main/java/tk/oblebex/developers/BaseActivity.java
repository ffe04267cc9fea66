package tk.oblebex.developers;

import android.app.Activity;
import android.graphics.Typeface;

/**
 * Base of the app's screens: hands out the activity itself and the typeface the screens draw their
 * text in.
 */
public class BaseActivity extends Activity {

    public BaseActivity getbaseActivity() {
        return this;
    }

    public Typeface getTypeface() {
        return Typeface.SANS_SERIF;
    }
}
