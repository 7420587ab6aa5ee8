/*
 * Runs the long-break countdown shown in one tab of MainActivity's pager. preferenceSettings turns
 * "longbreakTimeChoice" into a length in milliseconds. runTimer ticks every 250 ms on the main
 * thread: it redraws mm:ss, counts down while running, refreshes the notification when the Long
 * Break tab is current, and calls playAudio, which rings and stops the timer once time runs out.
 * Start, Stop and Reset change the running flags and take or release a partial wake lock so
 * counting can continue with the screen off. State goes through the instance bundle, and onStart
 * reloads the length and tone.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class LongBreakFragment extends Fragment implements View.OnClickListener{

    /**
     * running drives the countdown. wasRunning is only saved and restored, and when it is restored
     * as true it forces running back on.
     */
    private boolean running, wasRunning;
    /**
     * milliSecs is the remaining time and milliSetting is the full length of the current preset,
     * both in milliseconds. Reset copies milliSetting into milliSecs.
     */
    private long milliSecs, milliSetting;
    private SharedPreferences prefs;
    /**
     * isRing3 marks the third tone, which gets more loops. toggleNotification mirrors
     * "longbreakDisplayNotification" and is re-read on every tick.
     */
    boolean isRing3, toggleNotification;
    Vibrator vibe;
    /**
     * The last formatted mm:ss string, reused as the notification's remaining-time text.
     */
    String time;

    /**
     * A fresh instance used only to call getViewPagerCurrentItem, which reads MainActivity's
     * static pager.
     */
    MainActivity mainActivity;
    Handler handler;

    AudioManager audioManager;
    private SoundPool sp;
    /**
     * soundId is the SoundPool id of the loaded tone, and loopCount is the number of extra repeats
     * passed to SoundPool.play.
     */
    int soundId;
    int loopCount;


    /**
     * Starts as true, so a new timer counts as paused. The "time remaining" notification text
     * needs it to be false.
     */
    boolean isPaused = true;
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    /**
     * Records whether this fragment took the wake lock, so the lock is taken once and released
     * only after it was taken.
     */
    boolean wakelockActive = false;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the saved countdown. On a fresh start, milliSecs stays 0 until
        // preferenceSettings sets it.
        if(savedInstanceState !=null){

            milliSecs = savedInstanceState.getLong("seconds");
            milliSetting = savedInstanceState.getLong("milliSetting");
            running = savedInstanceState.getBoolean("running");
            wasRunning = savedInstanceState.getBoolean("wasRunning");
            toggleNotification = savedInstanceState.getBoolean("toggleNotification");
            isPaused = savedInstanceState.getBoolean("isPaused");
            wakelockActive = savedInstanceState.getBoolean("wakelockActive");

            if (wasRunning){

                running = true;

            }
        }

        // Made once per instance. A partial wake lock keeps the CPU running while the screen may
        // turn off.
        if (wakeLock==null){

            powerManager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MyWakelockTag");
        }

        // A restored running timer holds this instance's lock; onDestroy released the old one.
        if (wakelockActive){

            wakeLock.acquire();

        }

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.longbreak_fragment, container, false);

        // Assigns prefs and milliSecs, which the first tick reads.
        preferenceSettings();
        // The first tick is only posted, so it runs after this method returns, by which time
        // mainActivity, audioManager and sp below are set.
        runTimer(layout);
        mainActivity = new MainActivity();

        audioManager =(AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);


        vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);


            // Plays up to three streams on the ring stream. getAudioPreference loads the tone
            // during onStart, and onDestroyView releases the pool.
            sp = new SoundPool(3, AudioManager.STREAM_RING,0);


            final CardView startButton, stopButton, resetButton;

            startButton = layout.findViewById(R.id.longbreak_start_button);
            startButton.setOnClickListener(this);

            stopButton = layout.findViewById(R.id.longbreak_stop_button);
            stopButton.setOnClickListener(this);

            resetButton = layout.findViewById(R.id.longbreak_reset_button);
            resetButton.setOnClickListener(this);

            ImageView settingsButton, aboutButton;
            settingsButton = layout.findViewById(R.id.longbreak_settings_btn);
            settingsButton.setOnClickListener(this);

            aboutButton = layout.findViewById(R.id.longbreak_about_btn);
            aboutButton.setOnClickListener(this);


        return layout;
    }

    private void runTimer(View view){

        final TextView timeView = view.findViewById(R.id.longbreak_time);

        handler = new Handler();

        // Ticks every 250 ms: updates the display, counts down, notifies and rings
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Integer division truncates. For example, 599_750 ms gives 599 s, which shows as
                // 09:59.
                long seconds = milliSecs/1000;
                long minutes = seconds/60;
                seconds = seconds % 60;


                time = String.format("%02d:%02d", minutes, seconds);
                timeView.setText(time);

                if(running) {

                    // Time is counted in ticks, not read from a clock: each tick removes exactly
                    // 250 ms, matching the repost delay below.
                    milliSecs = milliSecs - 250;

                }

                toggleNotification = prefs.getBoolean("longbreakDisplayNotification", true);

                // Index 2 is the Long Break tab. The null check skips the notification while the
                // fragment is detached.
                if(mainActivity.getViewPagerCurrentItem()==2 && getContext()!=null ) {

                    displayNotification();

                }

                // Runs on every tick, running or not, but acts only once milliSecs has reached
                // zero while running.
                playAudio();

                // Reschedules itself. Each onCreateView call starts a loop on a new Handler, which
                // onDestroyView stops.
                handler.postDelayed(this, 250);

            }
        });

    }

    @Override
    public void onClick(View v) {

        // Each branch vibrates for 50 ms after its action.
        switch(v.getId()){
            case R.id.longbreak_start_button:

                startButtonClicked(v);
                vibe.vibrate(50);

                break;

            case R.id.longbreak_stop_button:

                stopButtonClicked(v);
                vibe.vibrate(50);

                break;

            case R.id.longbreak_reset_button:

                resetButtonClicked(v);
                vibe.vibrate(50);

                break;

            case R.id.longbreak_settings_btn:

                // SettingsActivity chooses which settings fragment to show from the pager's
                // current tab, not from this fragment.
                Intent intentSettings = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intentSettings);
                vibe.vibrate(50);

                break;

            case R.id.longbreak_about_btn:

                Intent intentAbout = new Intent(getActivity(), AboutActivity.class);
                startActivity(intentAbout);
                vibe.vibrate(50);

                break;

        }

    }

    private void displayNotification(){

        // Both branches build the same notification with id 1. From Android O on, a low-importance
        // "default" channel is created first, because notifications there need a channel. Before
        // O, NotificationCompat ignores the "notifId" channel id.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);



                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(getContext(), "notifId");





                    notificationBuilder.setSmallIcon(R.mipmap.tomatoicon);
                    notificationBuilder.setContentTitle("Productivity Timer");
                    // The text is "remaining" while counting and unpaused, and "is up" when
                    // stopped at zero. A paused timer with time left gets no text.
                    if (milliSecs != 0 && !isPaused) {

                        notificationBuilder.setContentText("Long Break time remaining: " + time);

                    } else if (!running && milliSecs == 0) {
                        notificationBuilder.setContentText("Long Break is up!");

                    }



                // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT reuses the
                // PendingIntent for request code 0 and updates it with this intent's extras.
                Intent notificationIntent = new Intent(getContext(), MainActivity.class);
                PendingIntent intent = PendingIntent.getActivity(getContext(), 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(intent);

                // Posts while running, or once finished, when notifications are enabled. Cancels
                // after a reset to the full length or when notifications are off. A timer paused
                // partway keeps its last posted notification.
                if((running && toggleNotification)||(!running && milliSecs==0 && toggleNotification)) {

                    notificationManager.notify(1, notificationBuilder.build());

                }else if((!running && milliSecs==milliSetting) || (!toggleNotification)){


                    notificationManager.cancel(1);



                }




        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            NotificationManager notificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // This runs on every tick. Creating a channel with an existing id does not add a
            // second channel.
            NotificationChannel channel = new NotificationChannel("default",
                    "Channel name", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Channel description");
            notificationManager.createNotificationChannel(channel);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(getContext(), "default");

                notificationBuilder.setChannelId("default");

                    notificationBuilder.setSmallIcon(R.drawable.tomatoicon);
                    notificationBuilder.setContentTitle("Productivity Timer");
                    if (milliSecs != 0 && !isPaused) {

                        notificationBuilder.setContentText("Long Break time remaining: " + time);

                    } else if (!running && milliSecs == 0) {
                        notificationBuilder.setContentText("Long Break is up!");

                    }


                Intent notificationIntent = new Intent(getContext(), MainActivity.class);
                PendingIntent intent = PendingIntent.getActivity(getContext(), 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(intent);

                if((running && toggleNotification)||(!running && milliSecs==0 && toggleNotification)) {

                    notificationManager.notify(1, notificationBuilder.build());

                }else if((!running && milliSecs==milliSetting) || (!toggleNotification)){


                    notificationManager.cancel(1);



                }

            }


        }


        /**
         * Called from onCreateView and from each onStart, so a length chosen in SettingsActivity
         * takes effect when this fragment starts again. A missing key counts as "1", and an
         * unknown value leaves both fields unchanged.
         */
        public void preferenceSettings(){

            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The remaining time is only reset when it is unset or still equals another preset
        switch(prefs.getString("longbreakTimeChoice", "1")){

            case "1":
                // Example: with milliSecs at 900_000, an untouched 15-minute preset, choosing "1"
                // sets both values to 600_000. With milliSecs at 612_250 mid-countdown, only
                // milliSetting changes, so a later Reset restores 10:00.
                milliSetting = 600_000;

                if (milliSecs <=0 || milliSecs == 900_000 || milliSecs==1_200_000 || milliSecs == 5000) {

                    milliSecs = milliSetting;

                }
                        break;

            case "2":
                milliSetting = 900_000;

                if(milliSecs <=0 || milliSecs == 600_000 || milliSecs==1_200_000 || milliSecs == 5000) {
                    milliSecs = milliSetting;
                }
                break;

            case "3":
                milliSetting = 1_200_000;

                if (milliSecs<=0 || milliSecs == 900_000 ||  milliSecs == 600_000 || milliSecs == 5_000) {
                    milliSecs = milliSetting;
                }
                break;

            case "4":
                milliSetting = 5_000;

                if(milliSecs<=0||milliSecs==900_000 ||milliSecs==1_200_000||milliSecs ==  600_000) {
                    milliSecs = milliSetting;
                }
                break;
        }
    }



        private void maxVolumeSetting() {


            // When "longbreakMaxVolumeCheck" is on (the default), sets the ring stream's volume
            // index to 15. Flags 0 means no volume UI is shown.
            if (prefs.getBoolean("longbreakMaxVolumeCheck", true)) {

                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                        15 , 0);
            }


        }

        private void playAudio() {


            // Only the first tick at or below zero while running rings the tone: the stop call
            // below clears running, so later ticks skip this block.
            if (milliSecs <= 0 ) {
                if(running) {

                    maxVolumeSetting();
                    // The tone is skipped during a call, but the timer still stops.
                    if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {

                        sp.play(soundId, 1, 1, 0, loopCount, 1);

                    }

                    // Clamps any negative remainder to 0, because the display and the
                    // notification's "is up" test need exactly 0.
                    milliSecs = 0;
                    // Stops as the Stop button does, which also releases the wake lock.
                    stopButtonClicked(null);
                    Log.d("TAG", "Milli to 0");
                }

            }

        }



        /**
         * Called from each onStart, so the chosen tone is loaded into sp again every time, after the
         * previous one is unloaded.
         */
        private void getAudioPreference(){
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            String toneChoice = prefs.getString("longbreakToneChoice", "2");


            sp.unload(soundId);

            // Defaults to "2". An unknown choice leaves soundId unchanged, though unloaded.
            switch (toneChoice){

                case "1":

                    soundId = sp.load(getContext(),  R.raw.ring, 1);
                    isRing3=false;
                    break;

                case "2":
                    soundId = sp.load(getContext(), R.raw.ring2, 1);
                    isRing3=false;
                    break;

                case "3":
                    soundId = sp.load(getContext(), R.raw.ring3, 1);
                    isRing3=true;
                    break;

            }

            // Loop choices "1" to "5" become indexes 0 to 4. Any other value leaves -1, which
            // matches no case and keeps the previous loopCount.
            String loopChoice = prefs.getString("longbreakLoopChoice", "2");

            int loopIndex = -1;

            switch (loopChoice){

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

            // loopCount is the number of repeats after the first play, and ring3 gets 2 × index +
            // 1. For example, choice "3" plays ring3 six times and the other tones three times.
            switch (loopIndex){

                case 0:

                    loopCount = 0;

                    if (isRing3){

                        loopCount = 1;

                    }

                    break;

                case 1:

                    loopCount = 1;
                    if (isRing3){

                        loopCount = 3;

                    }

                    break;

                case 2:

                    loopCount = 2;

                    if (isRing3){

                        loopCount = 5;

                    }

                    break;

                case 3:

                    loopCount = 3;

                    if (isRing3){

                        loopCount = 7;

                    }

                    break;

                case 4:

                    loopCount = 4;

                    if (isRing3){

                        loopCount = 9;

                    }

                    break;
            }


        }



        /**
         * Takes the wake lock only if this fragment does not already hold it, so repeated Start
         * presses don't stack acquisitions.
         */
        private void startButtonClicked(View view) {
            running = true;
            isPaused = false;
            if (!wakelockActive) {
                wakeLock.acquire();
                wakelockActive = true;
            }

        }

        /**
         * Also called by playAudio with a null view when time runs out. The view argument is never
         * read.
         */
        private void stopButtonClicked(View view){

            running = false;

            isPaused = true;
            // The isHeld check guards release, which throws when the lock is not held.
            if (wakelockActive && wakeLock.isHeld()) {
                wakeLock.release();
                wakelockActive = false;
            }

        }

        private void resetButtonClicked(View view){
            running = false;
            // Restores the full preset. While this tab is shown, the next tick then sees milliSecs
            // == milliSetting and cancels the notification.
            milliSecs = milliSetting;
            isPaused = true;

            if (wakelockActive && wakeLock.isHeld()) {
                wakeLock.release();
                wakelockActive = false;
            }

        }


        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {

            // These keys must match the ones read in onCreate. "seconds" holds milliseconds.
            savedInstanceState.putLong("seconds", milliSecs);
            savedInstanceState.putLong("milliSetting", milliSetting);
            savedInstanceState.putBoolean("running", running);
            savedInstanceState.putBoolean("wasRunning", wasRunning);
            savedInstanceState.putBoolean("toggleNotification", toggleNotification);
            savedInstanceState.putBoolean("isPaused", isPaused);
            savedInstanceState.putBoolean("wakelockActive",wakelockActive);

        }

        @Override
        public void onStop() {
            super.onStop();

            // Gives the countdown one last check, ringing and stopping if time is already up when
            // the fragment stops.
            playAudio();
        }

        @Override
        public void onStart() {

            // Re-reads the length and tone on every start, so changes made in SettingsActivity
            // apply on return. getAudioPreference needs the sp created in onCreateView, which runs
            // before onStart.
            preferenceSettings();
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
            // Only the isHeld check guards this release. wakelockActive keeps its value, so a
            // saved true makes the next instance's onCreate take its own lock.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

}
