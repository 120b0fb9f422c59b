/*
 * Starts the launcher activity once. It checks the page shown inside the fragment container, that
 * the application records the activity as its only one, and that the default uncaught-exception
 * handler is a ForceCloseHandler after startup.
 */
package com.example.bledonglesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.example.bledonglesettings.ui.activity.MainActivity;
import com.example.bledonglesettings.utils.ForceCloseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheDongleAddPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View container = activity.findViewById(R.id.fragment_container);
        assertNotNull(container.findViewById(R.id.btn_connect_device));
        DsApp app = (DsApp) activity.getApplication();
        // Exactly one entry: creating the first activity adds it to the application's list and
        // adds nothing else.
        assertEquals(1, app.getActivityList().size());
        assertEquals(activity, app.getActivityList().get(0));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ForceCloseHandler);
    }
}
