/*
 * Starts the app under Robolectric, checks that its application class is MivorioApplication, then
 * opens Activity000 with the package's launch intent and checks that its list holds six entries.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIntentStartsTheAppAndListsTheSixScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        // Resolves the launch intent the package manager reports for this package, which is the
        // intent a launcher would send to open the app.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev659582.app668617");
        Activity launcher = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        // Index 5 is the sixth and last entry, so the Audio195463 screen's title must be at the
        // end of the list.
        assertEquals(launcher.getString(R.string.Audio195463_activity_title), list.getAdapter().getItem(5));
    }
}
