/*
 * Shows the Pomodoro length preferences from R.xml.pomodoro_preferences and confirms each new
 * choice with a short toast. The fragment listens on its preference manager's shared preferences
 * between onCreate and onDestroy. A change to "timeChoice" goes through onSharedPreferenceChanged
 * into preferenceSettings, which reads the stored value back and picks the message. MainActivity
 * applies this same XML's defaults at startup.
 */
package com.ixvovio.productivitytimer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

public class PomodoroSettingsFrag extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reassigned on each preferenceSettings call and read only there.
     */
    private SharedPreferences prefs;

    public PomodoroSettingsFrag() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Confirms a newly chosen length with the toast of preferenceSettings().
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if("timeChoice".equals(key)) {
            preferenceSettings();
        }

    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.pomodoro_preferences, rootKey);

    }

    /**
     * Choices "1", "2" and "3" give the 20:00, 25:00 and 30:00 toasts. A missing key counts as
     * "1", and any other value shows nothing.
     */
    public void preferenceSettings(){

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        String timeChoice = prefs.getString("timeChoice", "1");

        switch(timeChoice){
            case "1":
                Toast.makeText(this.getActivity(), "Timer set to 20:00", Toast.LENGTH_SHORT).show();

                break;

            case "2":
                Toast.makeText(this.getActivity(), "Timer set to 25:00", Toast.LENGTH_SHORT).show();

                break;

            case "3":
                Toast.makeText(this.getActivity(), "Timer set to 30:00", Toast.LENGTH_SHORT).show();

                break;
        }
    }

}
