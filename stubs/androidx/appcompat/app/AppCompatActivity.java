/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the
 * framework Activity does all that the app asks of it.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
