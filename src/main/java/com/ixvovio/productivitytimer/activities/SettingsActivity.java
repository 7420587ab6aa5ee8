/*
 * Opens the settings screen for whichever timer tab MainActivity's pager is showing. Index 0, 1 or
 * 2 puts PomodoroSettingsFrag, ShortbreakSettingsFrag or LongbreakSettingsFrag in place of the
 * whole content view. The fragment is added only on a fresh start, because a restored activity
 * gets its fragment back from the fragment manager.
 */
package com.ixvovio.productivitytimer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.ixvovio.productivitytimer.LongbreakSettingsFrag;
import com.ixvovio.productivitytimer.PomodoroSettingsFrag;
import com.ixvovio.productivitytimer.ShortbreakSettingsFrag;

public class SettingsActivity extends AppCompatActivity{


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A restored screen already has its settings fragment back, and MainActivity may not exist.
        if(savedInstanceState != null) {
            return;
        }

        // The current tab is read through MainActivity's static view pager
        MainActivity mainActivity = new MainActivity();

        // The three tests are independent, but at most one matches because the index does not
        // change during onCreate. An index outside 0 to 2 leaves the screen empty.
        if(mainActivity.getViewPagerCurrentItem() == 0) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PomodoroSettingsFrag())
                    .commit();
        }

        if(mainActivity.getViewPagerCurrentItem() == 1) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ShortbreakSettingsFrag())
                    .commit();
        }

        if(mainActivity.getViewPagerCurrentItem() == 2) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LongbreakSettingsFrag())
                    .commit();
        }

    }

}
