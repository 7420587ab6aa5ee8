/*
 * Runs a short-break countdown screen: a Handler loop started in onCreateView re-posts itself
 * every 250 ms, shows the remaining milliseconds as mm:ss, subtracts 250 while running, updates
 * the notification and checks for expiry. Start, stop and reset clicks flip the running and
 * isPaused flags and acquire or release a partial wake lock, so the countdown can keep ticking
 * with the screen off. durationSetting reads the length from shared preferences and
 * getAudioPreference reads the tone and repeat count; both rerun in onStart, so changes made in
 * SettingsActivity apply on return. On expiry playAudio plays the loaded tone through SoundPool
 * and stops the timer. Timer state and the wake-lock flag go into the saved-state bundle and are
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

public class ShortBreakFragment extends Fragment implements View.OnClickListener {
    /**
     * Remaining time in milliseconds, saved under the key "seconds"; playAudio sets it to 0 once
     * it reaches zero or below while running.
     */
    private long milliSecs; // minus by 250
    /**
     * Full length of the chosen preset; reset restores milliSecs to it, and a stopped timer
     * sitting at this value gets its notification cancelled.
     */
    private long milliSetting;
    private boolean running;
    /**
     * Only read from and written to the bundle here; a true value restored in onCreate makes the
     * recreated timer run again.
     */
    private boolean wasRunning;
    /**
     * Re-read from preferences on every tick, so switching the setting takes effect while the
     * timer runs.
     */
    boolean toggleNotification;

    private SharedPreferences prefs;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    /**
     * Decides the notification text: remaining time is shown only when this is false and milliSecs
     * is not 0.
     */
    boolean isPaused = true;
    /**
     * True while this fragment holds the wake lock from a Start click; saved so a recreated
     * fragment can take the lock again.
     */
    boolean wakelockActive = false;

    AudioManager audioManager;
    Vibrator vibe;
    MainActivity mainActivity;
    Handler handler;
    private SoundPool sp;
    String time;

    /**
     * SoundPool id of the loaded tone, its kind, and the repeat count passed to play; all three
     * are set by getAudioPreference.
     */
    int soundId;
    boolean isRing3;
    int loopCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the countdown after recreation, for example after rotation, so it resumes from
        // the saved remaining time.
        if (savedInstanceState != null) {
            milliSecs = savedInstanceState.getLong("seconds");
            milliSetting = savedInstanceState.getLong("milliSetting");
            running = savedInstanceState.getBoolean("running");
            wasRunning = savedInstanceState.getBoolean("wasRunning");
            toggleNotification = savedInstanceState.getBoolean("toggleNotification");
            isPaused = savedInstanceState.getBoolean("isPaused");
            wakelockActive = savedInstanceState.getBoolean("wakelockActive");

            if (wasRunning) {
                running = true;
            }
        }

        if (wakeLock == null) {
            powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the Handler ticks
            // continue during a break.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        }
        // A restored running timer holds this instance's lock; onDestroy released the old one.
        if (wakelockActive) {
            wakeLock.acquire();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shortbreak_fragment, container, false);
        // A separately constructed MainActivity object, used in this class only for the
        // pager-position query in the tick loop.
        mainActivity = new MainActivity();

        // Must run before the tick loop starts, since it assigns prefs, which every tick reads.
        durationSetting();
        runTimer(view);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Up to 3 simultaneous streams on the ring stream; the tone is loaded later by
        // getAudioPreference in onStart, which runs after this.
        sp = new SoundPool(3,AudioManager.STREAM_RING, 0);

        CardView startButton = view.findViewById(R.id.shortbreak_start_button);
        startButton.setOnClickListener(this);
        CardView stopButton = view.findViewById(R.id.shortbreak_stop_button);
        stopButton.setOnClickListener(this);
        CardView resetButton = view.findViewById(R.id.shortbreak_reset_button);
        resetButton.setOnClickListener(this);
        ImageView settingsButton = view.findViewById(R.id.shortbreak_settings_btn);
        settingsButton.setOnClickListener(this);
        ImageView aboutButton = view.findViewById(R.id.shortbreak_about_btn);
        aboutButton.setOnClickListener(this);

        return view;
    }

    // method that runs the countdown timer
    private void runTimer(View view) {
        final TextView timeText = view.findViewById(R.id.shortbreak_time);
        handler = new Handler();

        // Posts itself again every 250 ms, until onDestroyView removes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // For example, 300000 ms gives 300 s, shown as "05:00".
                long minutes = (milliSecs / 1000) / 60;
                long seconds = (milliSecs / 1000) % 60;

                time = String.format("%02d:%02d", minutes, seconds);
                timeText.setText(time);

                // Each tick takes 250 ms, so a 300000 ms break takes 1200 ticks while running.
                if (running) {
                    milliSecs -= 250;
                }

                toggleNotification = prefs.getBoolean("shortbreakDisplayNotification", true);
                // The notification is refreshed only while the pager's current item is 1 and the
                // fragment is still attached to a context.
                if (mainActivity.getViewPagerCurrentItem() == 1 && getContext() != null) {
                    displayNotification();
                }

                // Called every tick but acts only when the running countdown has reached or passed
                // zero.
                playAudio();

                handler.postDelayed(this, 250);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Every handled button gives the same 50 ms vibration after its action.
        switch (view.getId()) {
            case R.id.shortbreak_start_button:
                startButtonClicked(view);
                vibe.vibrate(50);
                break;

            case R.id.shortbreak_stop_button:
                stopButtonClicked(view);
                vibe.vibrate(50);
                break;

            case R.id.shortbreak_reset_button:
                resetButtonClicked(view);
                vibe.vibrate(50);
                break;

            case R.id.shortbreak_settings_btn:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                vibe.vibrate(50);
                break;

            case R.id.shortbreak_about_btn:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                vibe.vibrate(50);
                break;

            default:
                break;
        }
    }

    // notification displays when timer is running
    private void displayNotification() {
        // Before Android O no channel is needed; the builder's channel id is then ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // gets a reference to notification service
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // creates notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "notifId");
            builder.setSmallIcon(R.mipmap.tomatoicon);
            builder.setContentTitle("Productivity Timer");
            // Paused midway with time left, neither branch sets a text, so the notification
            // carries only the title.
            if (milliSecs != 0 && !isPaused) {
                builder.setContentText("Short Break time remaining: " + time);
            } else if (!running && milliSecs ==0) {
                builder.setContentText("Short Break is up!");
            }

            // launches app when clicked
            Intent intent = new Intent(getContext(), MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            // notification is displayed when running or when finished if setting is true;
            if ((running && toggleNotification) || (!running && milliSecs == 0 && toggleNotification)) {
                manager.notify(1, builder.build());
            } else if (!running && milliSecs == milliSetting || !toggleNotification) {
                manager.cancel(1);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = "Channel name";
            String description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Created on every tick; re-creating a channel with an existing id does not add a
            // second one. Low importance keeps the per-tick updates silent.
            NotificationChannel mChannel = new NotificationChannel("default", name, importance);
            mChannel.setDescription(description);
            manager.createNotificationChannel(mChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "default");
            builder.setChannelId("default");
            builder.setSmallIcon(R.drawable.tomatoicon);
            builder.setContentTitle("Productivity Timer");
            // Same text rules as the pre-O branch above.
            if (milliSecs != 0 && !isPaused) {
                builder.setContentText("Short Break time remaining: " + time);
            } else if (!running && milliSecs ==0) {
                builder.setContentText("Short Break is up!");
            }

            // launches app when clicked
            Intent intent = new Intent(getContext(), MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            // notification is displayed when running or when finished if setting is true;
            if ((running && toggleNotification) || (!running && milliSecs == 0 && toggleNotification)) {
                manager.notify(1, builder.build());
            } else if (!running && milliSecs == milliSetting || !toggleNotification) {
                manager.cancel(1);
            }
        }
    }

    // method that sets the time from user's setting, default = 5 minutes
    public void durationSetting() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Unknown choices match no case, leaving both milliSetting and milliSecs unchanged.
        String timeChoice = prefs.getString("shortbreakTimeChoice", "1");

        switch (timeChoice) {
            case "1":
                milliSetting = 300000;
                // milliSecs is overwritten only when it is zero or below, or equals another
                // preset's full length, so an untouched timer switches presets while a partly run
                // one keeps its time. Example: switching "1" to "2" turns 300000 into 600000, but
                // 180000 left stays 180000.
                if (milliSecs <= 0 || milliSecs == 600000 || milliSecs == 900000 || milliSecs == 5000) {
                    milliSecs = milliSetting;
                }
                break;
            case "2":
                milliSetting = 600000;
                if (milliSecs <= 0 || milliSecs == 300000 || milliSecs == 900000 || milliSecs == 5000) {
                    milliSecs = milliSetting;
                }
                break;
            case "3":
                milliSetting = 900000;
                if (milliSecs <= 0 || milliSecs == 600000 || milliSecs == 300000 || milliSecs == 5000) {
                    milliSecs = milliSetting;
                }
                break;
            case "4":
                milliSetting = 5000;
                if (milliSecs <= 0 || milliSecs == 600000 || milliSecs == 900000 || milliSecs == 300000) {
                    milliSecs = milliSetting;
                }
                break;
        }
    }

    // plays audio on timer over
    private void playAudio() {
        if (milliSecs <= 0 && running) {
            maxVolumeSetting();
            // During a call the tone is skipped, but the timer is still stopped below.
            if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                sp.play(soundId, 1, 1, 0, loopCount, 1);
            }
            // Clamping lets the display read 00:00 and makes the notification's milliSecs == 0
            // checks match.
            milliSecs = 0;
            // Stops as the Stop button does, which also releases the wake lock.
            stopButtonClicked(null);
            Log.d("TAG","Milli to 0");
        }
    }

    // checks for max volume setting and raises the ring stream volume if it's checked.
    private void maxVolumeSetting() {
        if (prefs.getBoolean("shortbreakMaxVolumeCheck", true)) {
            // Sets ring-stream volume index 15 with no flags, so no volume UI is shown; the
            // SoundPool plays on this stream.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 15, 0);
        }
    }

    // sets tone and loop setting according to user's settings
    private void getAudioPreference() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults are tone "2" and loop choice "2" when nothing is saved.
        String toneChoice = prefs.getString("shortbreakToneChoice", "2");
        String loopChoice = prefs.getString("shortbreakLoopChoice", "2");

        // The previous tone is unloaded before the chosen one is loaded.
        sp.unload(soundId);
        switch (toneChoice) {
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

        // Stays -1 for an unknown choice, so no case below matches and loopCount keeps its
        // previous value.
        int loopIndex = -1;
        switch (loopChoice) {
            case "1":
                loopIndex = 0;
                break;
            case "2":
                loopIndex = 1;
                break;
            case "3":
                loopIndex = 2;
                break;
            case "4":
                loopIndex = 3;
                break;
            case "5":
                loopIndex = 4;
                break;
        }

        // SoundPool's loop argument counts repeats after the first play, so 0 plays once. ring3
        // uses 2n+1 instead of n: the "thrice" choice gives 5, that is six plays of ring3.
        switch (loopIndex) {
            case 0:
                // runs once
                loopCount = 0;
                if (isRing3) {
                    loopCount = 1;
                }
                break;
            case 1:
                // runs twice
                loopCount = 1;
                if (isRing3) {
                    loopCount = 3;
                }
                break;
            case 2:
                // runs thrice
                loopCount = 2;
                if (isRing3) {
                    loopCount = 5;
                }
                break;
            case 3:
                // 4 times
                loopCount = 3;
                if (isRing3) {
                    loopCount = 7;
                }
                break;
            case 4:
                // 5 times
                loopCount = 4;
                if (isRing3) {
                    loopCount = 9;
                }
                break;
        }
    }

    // handles start button
    private void startButtonClicked(View view) {
        // Clearing isPaused lets the notification show the remaining time on the next tick.
        running = true;
        isPaused = false;

        // The flag stops a second Start click from acquiring the lock twice; it is acquired
        // without a timeout and held until stop, reset, expiry or onDestroy.
        if (!wakelockActive) {
            wakeLock.acquire();
            wakelockActive = true;
        }
    }

    // handles stop button
    private void stopButtonClicked(View view) {
        running = false;
        isPaused = true;

        // Releases only a lock this fragment recorded taking that is still held, so a stop with no
        // lock held changes only the flags.
        if (wakelockActive && wakeLock.isHeld()) {
            wakeLock.release();
            wakelockActive = false;
        }
    }

    // handles reset button
    private void resetButtonClicked(View view) {
        running = false;
        // Back at milliSetting and stopped, the next tick's notification check cancels the
        // notification.
        milliSecs = milliSetting;
        isPaused = true;

        if (wakelockActive && wakeLock.isHeld()) {
            wakeLock.release();
            wakelockActive = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key is "seconds" but the value stored is milliseconds, matching the read in
        // onCreate.
        savedInstanceState.putLong("seconds", milliSecs);
        savedInstanceState.putLong("milliSetting", milliSetting);
        savedInstanceState.putBoolean("running", running);
        savedInstanceState.putBoolean("wasRunning", wasRunning);
        savedInstanceState.putBoolean("toggleNotification", toggleNotification);
        savedInstanceState.putBoolean("isPaused", isPaused);
        savedInstanceState.putBoolean("wakelockActive", wakelockActive);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs the expiry check once more as the fragment stops, in case the countdown ended
        // between ticks.
        playAudio();
    }

    @Override
    public void onStart() {
        // Both preference reads run here so values changed in SettingsActivity apply on return;
        // getAudioPreference needs the SoundPool created in onCreateView.
        durationSetting();
        getAudioPreference();
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends this view's tick loop and SoundPool; onCreateView starts new ones.
        handler.removeCallbacksAndMessages(null);
        sp.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lock is released without clearing wakelockActive, so a saved true flag makes the
        // next instance's onCreate acquire its own lock.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
