package zenmenix.shiqu;

import android.app.Activity;

/**
 * The parent of the app's screens.
 */
public class BaseActivity extends Activity {
}
