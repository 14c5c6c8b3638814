/*
 * Starts the app from the package's launch intent, the way the launcher would, and checks that
 * Global is the application class. It also checks that the launched activity is ActivityMain and
 * that it shows the stored last file name.
 */
package net.galrinia.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host starts the app the way the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsActivityMainWithLastFileName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Global);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LastFileName", "route.gpx").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The launch intent comes from the manifest, so no activity class is named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named in the launch intent is loaded by reflection and must be an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        assertTrue(activity instanceof ActivityMain);
        // The button label is "View " followed by the name stored under LastFileName.
        assertEquals("View route.gpx", ((TextView) activity.findViewById(R.id.ExternalGPXViewName)).getText().toString());
    }
}
