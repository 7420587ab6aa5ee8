/*
 * Checks that the package's launch intent resolves to MainActivity, and that a fresh start shows
 * the three tabs in order, a 25:00 Pomodoro and a stored length choice.
 */
package com.ixvovio.productivitytimer;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.ixvovio.productivitytimer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher starts MainActivity with three tabs, the defaults and 25:00. */
    @Test
    public void launcherShowsThreeTabsAndTheDefaultPomodoro() {
        // The launch intent comes from the package manager, so the test fails if the manifest's
        // launcher entry names another activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixvovio.productivitytimer");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so the tabs and the time text exist before they
        // are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Pomodoro", tabs.getTabAt(0).getText());
        assertEquals("Short Break", tabs.getTabAt(1).getText());
        assertEquals("Long Break", tabs.getTabAt(2).getText());
        assertEquals("25:00", ((TextView) activity.findViewById(R.id.pomodoro_time)).getText().toString());
        // With null as the fallback, this fails unless launch stored the key; "2" is the choice
        // that goes with the 25:00 shown.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("timeChoice", null));
    }
}
