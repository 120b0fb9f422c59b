/*
 * Stand-in for the support library's FragmentActivity (the registries serve only
 * support-annotations). Its fragment manager hands on to the framework's.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * Unlike the support library, this gives a new wrapper on each call.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
