/*
 * Hosts the three timer tabs (Pomodoro, Short Break and Long Break, in that order) in a ViewPager
 * linked to a TabLayout. onCreate records the orientation, applies the Pomodoro preference
 * defaults, builds the pager's adapter and keeps every page loaded. The pager is kept in a static
 * field, so getViewPagerCurrentItem works on any instance, including ones made with new by
 * SettingsActivity and the fragments, provided some onCreate has already run. The remaining
 * lifecycle overrides only log under the tag "TAG".
 */
package com.ixvovio.productivitytimer.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.ixvovio.productivitytimer.R;
import com.ixvovio.productivitytimer.adapter.SectionsPageAdapter;
import com.ixvovio.productivitytimer.fragments.LongBreakFragment;
import com.ixvovio.productivitytimer.fragments.PomodoroFragment;
import com.ixvovio.productivitytimer.fragments.ShortBreakFragment;

public class MainActivity extends AppCompatActivity{


    SectionsPageAdapter sectionsPageAdapter;
    /**
     * Static so that instances which never ran onCreate can read the page index. It holds the
     * pager of the most recently created activity.
     */
    static ViewPager viewPager;
    /**
     * Set from Configuration.orientation on each onCreate and not read in this file.
     */
    static int display_mode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        display_mode = this.getResources().getConfiguration().orientation;
        setContentView(R.layout.activity_main);
        sectionsPageAdapter = new SectionsPageAdapter(getSupportFragmentManager());
        // With false, values the user has already stored are kept, and only missing keys receive
        // the XML defaults.
        PreferenceManager.setDefaultValues(this, R.xml.pomodoro_preferences, false);


        // Setup the view pager that will host the 3 sections.
        viewPager = findViewById(R.id.container);
        setupViewPager(viewPager);
        // With three pages, each fragment's view, and with it its own tick loop, stays alive while
        // another tab is shown.
        viewPager.setOffscreenPageLimit(3);
        //to keep 3 fragments loaded no matter what.

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);


        Log.d("TAG", "MainActivity.onCreate");

    }


    /**
     * Returns 0, 1 or 2 for the Pomodoro, Short Break and Long Break tabs. It throws if no
     * onCreate has set viewPager yet.
     */
    public int getViewPagerCurrentItem(){

        return viewPager.getCurrentItem();


    }


    private void setupViewPager(ViewPager viewPager){

        SectionsPageAdapter adapter = new SectionsPageAdapter(getSupportFragmentManager());

        // This insertion order fixes the page indexes 0, 1 and 2 that SettingsActivity and
        // LongBreakFragment test.
        adapter.addFragment(new PomodoroFragment(), "Pomodoro");
        adapter.addFragment(new ShortBreakFragment(), "Short Break");
        adapter.addFragment(new LongBreakFragment(), "Long Break");


        viewPager.setAdapter(adapter);


    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(name, mode);
    }

    @Override
    protected void onStart() {

        super.onStart();
        Log.d("TAG", "MainActivity.onStart");

    }

    @Override
    protected void onStop() {

        super.onStop();

        Log.d("TAG", "MainActivity.onStop");

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.d("TAG", "MainActivity.onDestroy");

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);



        Log.d("TAG", "MainActivity.onSaveInstanceState");

    }

    @Override
    protected void onPause() {

        super.onPause();
        Log.d("TAG", "MainActivity.onPause");

    }

    @Override
    protected void onResume() {

        super.onResume();

        Log.d("TAG", "MainActivity.onResume");

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Log.d("TAG", "MainActivity.onResumeFragments");

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        Log.d("TAG", "MainActivity.onRestart");

    }

}
