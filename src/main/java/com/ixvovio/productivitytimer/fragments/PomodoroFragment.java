/*
 * Runs a Pomodoro countdown inside a fragment. A Handler loop, reposted every 250 ms, subtracts
 * 250 from milliSecs while running, redraws the mm:ss text, refreshes or cancels a status-bar
 * notification, and at zero rings a SoundPool tone and stops. The button clicks flip running and
 * isPaused and acquire or release a partial wake lock, tracked by wakelockActive, so ticks
 * continue with the screen off. Preferences set the duration in durationSetting and the tone and
 * loop count in getAudioPreference; onStart reapplies both. The fields are saved to the Bundle and
 * restored in onCreate.
 */
package com.ixvovio.productivitytimer.fragments;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvovio.productivitytimer.R;
import com.ixvovio.productivitytimer.activities.AboutActivity;
import com.ixvovio.productivitytimer.activities.MainActivity;
import com.ixvovio.productivitytimer.activities.SettingsActivity;

public class PomodoroFragment extends Fragment implements View.OnClickListener {
    /**
     * Only when this is true does each tick subtract time; playAudio and the stop and reset
     * handlers clear it.
     */
    private boolean running;
    private boolean wasRunning;
    /**
     * Remaining time in milliseconds; it is saved under the key "seconds" even though it holds
     * milliseconds.
     */
    private long milliSecs;
    /**
     * Full length of the chosen duration; reset restores milliSecs to it, and the notification is
     * cancelled while a stopped timer still equals it.
     */
    private long milliSetting;

    /**
     * Last formatted mm:ss text, reused in the notification body and saved across recreation.
     */
    String time;

    /**
     * Starts true and differs from running only in which notification text is chosen.
     */
    boolean isPaused = true;

    boolean toggleNotification;
    private SharedPreferences prefs;
    private SoundPool sp;
    int soundId;
    AudioManager audioManager;
    Vibrator vibe;
    MainActivity mainActivity;
    Handler handler;

    /**
     * Passed to SoundPool.play as the loop argument, so the tone plays loopCount extra times after
     * the first.
     */
    int loopCount;
    /**
     * Set when tone 3 is chosen, which raises each loop count to 2n+1.
     */
    boolean isRing3;

    /*Wakelock Instance Variables*/
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    /**
     * Records that this fragment holds one acquire on the lock, so start acquires at most once and
     * stop releases only what was taken.
     */
    boolean wakelockActive = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Keys here must match those written in onSaveInstanceState.
        if(savedInstanceState != null) {
            milliSecs = savedInstanceState.getLong("seconds");
            milliSetting = savedInstanceState.getLong("milliSetting");
            running = savedInstanceState.getBoolean("running");
            wasRunning = savedInstanceState.getBoolean("wasRunning");
            toggleNotification = savedInstanceState.getBoolean("toggleNotification");
            isPaused = savedInstanceState.getBoolean("isPaused");
            time = savedInstanceState.getString("time");
            wakelockActive= savedInstanceState.getBoolean("wakelockActive");
            if(wasRunning) {
                running = true;
            }
        }

        // A fresh instance has no lock, so one partial wake lock is created per instance; it keeps
        // the CPU awake, not the screen.
        if(wakeLock == null) {
            powerManager = (PowerManager)this.getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        }
        // A restored running timer holds this instance's lock; onDestroy released the old one.
        if(wakelockActive) {
            wakeLock.acquire();
        }

        Log.d("TAG", "PomFrag.onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pomodoro_fragment, container, false);

        mainActivity = new MainActivity();



        /*Ensures Settings are applied*/
        durationSetting();


        runTimer(view);

        audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        vibe = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Up to three ring-stream sounds; the tone itself is loaded in onStart, which runs after
        // this, so sp exists when getAudioPreference unloads and loads.
        sp = new SoundPool(3, AudioManager.STREAM_RING, 0);


        CardView start = view.findViewById(R.id.start_button);
        CardView stop = view.findViewById(R.id.stop_button);
        CardView reset = view.findViewById(R.id.reset_button);

        ImageView settings = view.findViewById(R.id.pomodoro_settings_btn);
        ImageView about = view.findViewById(R.id.pomodoro_about_btn);

        start.setOnClickListener(this);
        stop.setOnClickListener(this);
        reset.setOnClickListener(this);

        settings.setOnClickListener(this);
        about.setOnClickListener(this);

        Log.d("TAG", "PomFrag.OnCreateView");

        return view;
    }

    /**
     * Starts the tick loop bound to this view's TextView; the first run is posted, not run inline.
     */
    private void runTimer(View view) {

        final TextView timeText = view.findViewById(R.id.pomodoro_time);

        /*Handles all RunTimer Logic*/
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Integer division truncates: 1234567 ms gives 1234 s, so 20 minutes and 34
                // seconds, shown as "20:34"; anything under 1000 ms shows "00:00".
                long seconds = (milliSecs / 1000) % 60;
                long minutes = (milliSecs / 1000) / 60;
                time = String.format("%02d:%02d", minutes, seconds);

                timeText.setText(time);

                if(running) {
                    // Elapsed time is counted in ticks of 250 ms, matching the repost delay, not
                    // read from a clock, so late ticks make the countdown run slow.
                    milliSecs = milliSecs - 250;
                }

                // Read on every tick, so a changed notification setting takes effect within a
                // quarter second.
                toggleNotification = prefs.getBoolean("pomodoroDisplayNotification", true);

                // The pager check runs first; the context check keeps a detached fragment from
                // building a notification.
                if(mainActivity.getViewPagerCurrentItem() == 0 && getContext() != null) {
                    displayNotification();
                }

                // Runs after the decrement so the zero check sees this tick's value.
                playAudio();

                /*Runs the handler again after a quarter second*/
                handler.postDelayed(this, 250);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each handled button gives a 50 ms vibration after its action.
        switch (v.getId()) {
            case R.id.start_button:
                startButtonClicked(v);
                vibe.vibrate(50);
                break;

            case R.id.stop_button:
                stopButtonClicked(v);
                vibe.vibrate(50);
                break;

            case R.id.reset_button:
                resetButtonClicked(v);
                vibe.vibrate(50);
                break;

            case R.id.pomodoro_settings_btn:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                vibe.vibrate(50);
                break;

            case R.id.pomodoro_about_btn:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                vibe.vibrate(50);
                break;
        }

    }

    /**
     * Both branches build the same notification with id 1, so each tick replaces the previous one;
     * Android O and later also need the "default" channel, and creating an existing channel again
     * leaves it in place.
     */
    private void displayNotification() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "notifId");

            builder.setSmallIcon(R.mipmap.tomatoicon);
            builder.setContentTitle("Productivity Timer");

            // The body is the remaining time while counting, a completion line once stopped at
            // zero, and empty otherwise.
            if(milliSecs != 0 && !isPaused) {
                builder.setContentText("Pomodoro time remaining: " + time);
            }
            else if(!running && milliSecs == 0){
                builder.setContentText("Pomodoro completed!");
            }

            Intent notifIntent = new Intent(getContext(), MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; tapping the
            // notification opens MainActivity.
            PendingIntent notifPendingIntent = PendingIntent.getActivity(getContext(), 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(notifPendingIntent);

            // Posted while running or finished; cancelled when stopped at the full duration or
            // when disabled. A timer stopped partway matches none of these, so the last posted
            // notification stays.
            if(running && toggleNotification) {
                notificationManager.notify(1, builder.build());
            }
            else if(!running && milliSecs == 0 && toggleNotification) {
                notificationManager.notify(1, builder.build());
            }
            else if((!running && milliSecs == milliSetting) || !toggleNotification) {
                notificationManager.cancel(1);
            }
        }

        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Channel description");
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "default");
            builder.setChannelId("default");
            builder.setSmallIcon(R.drawable.tomatoicon);
            builder.setContentTitle("Productivity Timer");

            if(milliSecs != 0 && !isPaused)
            {
                builder.setContentText("Pomodoro time remaining: " + time);
            }
            else if(!running && milliSecs == 0)
            {
                builder.setContentText("Pomodoro Completed!");
            }

            Intent notifIntent = new Intent(getContext(), MainActivity.class);
            PendingIntent notifPendingIntent = PendingIntent.getActivity(getContext(), 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(notifPendingIntent);

            if(running && toggleNotification) {
                notificationManager.notify(1, builder.build());
            }
            else if(!running && milliSecs == 0 && toggleNotification) {
                notificationManager.notify(1, builder.build());
            }
            else if((!running && milliSecs == milliSetting) || !toggleNotification) {
                notificationManager.cancel(1);
            }
        }
    }

    /*Determine Duration from Preferences*/
    public void durationSetting() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        /*Determines length of timer*/
        switch (prefs.getString("timeChoice", "2")) {
           case "1":
               milliSetting = 1200000;
               if(milliSecs <= 0 || milliSecs == 1500000 || milliSecs == 1800000 || milliSecs == 5000) {
                   milliSecs = milliSetting;
               }
               break;

           case "2":
               milliSetting = 1500000;
               if(milliSecs <= 0 || milliSecs == 1200000 || milliSecs == 1800000 || milliSecs == 5000) {
                   milliSecs = milliSetting;
               }
               break;

           case "3":
               milliSetting = 1800000;
               if(milliSecs <= 0 || milliSecs == 1500000 || milliSecs == 1200000 || milliSecs == 5000) {
                   milliSecs = milliSetting;
               }
               break;

            case "4":
                milliSetting = 5000;
                if(milliSecs <= 0 || milliSecs == 1500000 || milliSecs == 1800000 || milliSecs == 1200000) {
                    milliSecs = milliSetting;
                }
                break;
       }
    }

    /**
     * Applied only just before the tone plays; the setting defaults to on.
     */
    private void maxVolumeSetting() {
        /*Max Volume Setting*/
        boolean maxVolumeCheck = prefs.getBoolean("maxVolumeCheck", true);
        if(maxVolumeCheck) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 15, 0);
        }
    }

    private void playAudio() {
        // Needing running makes this fire once per finish, because stopButtonClicked clears
        // running. onStop also calls it.
        if((milliSecs <= 0) && running) {

            maxVolumeSetting();

            // The tone is skipped during a call, but the timer still stops.
            if(audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                sp.play(soundId, 1, 1, 0, loopCount, 1);
            }

            // Clamps any overshoot below zero so the display reads 00:00 and the notification's
            // milliSecs == 0 branches match.
            milliSecs = 0;

            // Stops as the Stop button does, which also releases the wake lock.
            stopButtonClicked(null);

            Log.d("TAG", "Milli to 0");
        }
    }

    private void getAudioPreference() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // soundId is replaced on each onStart, after the previous tone is unloaded. SoundPool loads
        // asynchronously, so a play right after the load may be silent.
        sp.unload(soundId);
        // toneChoice "1" to "3" picks a raw tone, defaulting to "2".
        switch (prefs.getString("toneChoice", "2")) {
            case "1":
                soundId = sp.load(getContext(), R.raw.ring, 1);
                isRing3 = false;
                break;

            case "2":
                soundId = sp.load(getContext(), R.raw.ring2, 1);
                isRing3 = false;
                break;

            case "3":
                soundId = sp.load(getContext(), R.raw.ring3, 1);
                isRing3 = true;
                break;
        }

        int loopChoice = -1;

        // Choices "1" to "5" become 0 to 4; an unknown value leaves -1, which matches no case
        // below, so loopCount keeps its earlier value, 0 at first.
        switch (prefs.getString("pomodoroLoopChoice", "2")) {
            case "1":
                loopChoice = 0;
                break;

            case "2":
                loopChoice = 1;
                break;

            case "3":
                loopChoice = 2;
                break;

            case "4":
                loopChoice = 3;
                break;

            case "5":
                loopChoice = 4;
                break;
        }

        // Plain tones loop n times; tone 3 loops 2n+1 times, so choice "3" gives 2 normally and 5
        // with tone 3.
        switch (loopChoice) {
            case 0:
                loopCount = 0;
                if(isRing3) {
                    loopCount = 1;
                }
                break;

            case 1:
                loopCount = 1;
                if(isRing3) {
                    loopCount = 3;
                }
                break;

            case 2:
                loopCount = 2;
                if(isRing3) {
                    loopCount = 5;
                }
                break;

            case 3:
                loopCount = 3;
                if(isRing3) {
                    loopCount = 7;
                }
                break;

            case 4:
                loopCount = 4;
                if(isRing3) {
                    loopCount = 9;
                }
                break;
        }
    }

    /**
     * Leaves milliSecs alone, so after a stop this resumes from where it stopped.
     */
    private void startButtonClicked(View v) {

        running = true;
        isPaused = false;

        // The lock is acquired with no timeout and held until stop, reset or onDestroy releases
        // it.
        if(!wakelockActive) {
            wakeLock.acquire();
            wakelockActive = true;
        }
    }

    private void stopButtonClicked(View v) {
        running = false;
        isPaused = true;

        // Checking isHeld avoids releasing a lock that is no longer held, which PowerManager
        // rejects with an exception.
        if(wakelockActive && wakeLock.isHeld()){
            wakeLock.release();
            wakelockActive = false;
        }

    }

    private void resetButtonClicked(View v) {
        running = false;
        // Returning to milliSetting makes the next tick hit the notification cancel branch.
        milliSecs = milliSetting;
        isPaused = true;

        if(wakelockActive && wakeLock.isHeld()){
            wakeLock.release();
            wakelockActive = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("seconds", milliSecs);
        outState.putLong("milliSetting", milliSetting);
        outState.putBoolean("running", running);
        outState.putBoolean("wasRunning", wasRunning);
        outState.putBoolean("toggleNotification", toggleNotification);
        outState.putBoolean("isPaused", isPaused);
        outState.putString("time", time);
        outState.putBoolean("wakelockActive", wakelockActive);
        Log.d("TAG", "PomFrag.onSaveInstanceState");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("TAG", "PomFrag.onAttach");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("TAG", "PomFrag.onActivityCreated");
    }

    @Override
    public void onStart() {
        // Rereads settings on return from SettingsActivity, so a changed duration or tone applies
        // before the next tick.
        super.onStart();
        durationSetting();
        getAudioPreference();
        Log.d("TAG", "PomFrag.onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "PomFrag.onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("TAG", "PomFrag.onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Rings and stops if time ran out while still running as the fragment leaves view.
        playAudio();
        Log.d("TAG", "PomFrag.onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends this view's tick loop and SoundPool; onCreateView starts new ones.
        handler.removeCallbacksAndMessages(null);
        sp.release();
        Log.d("TAG", "PomFrag.onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // wakelockActive is not cleared here, so the saved value lets a recreated instance acquire
        // its own lock.
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
        Log.d("TAG", "PomFrag.onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("TAG", "PomFrag.onDetach");
    }
}
