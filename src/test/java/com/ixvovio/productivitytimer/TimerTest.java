/*
 * Drives MainActivity's three timers under Robolectric by paging the view pager to a tab, clicking
 * its Start, Stop and Reset views, and advancing the main looper's clock so the countdowns tick.
 * Preferences are written before launch, or between steps, to pick lengths, tones, loop counts,
 * volume and notification rules. Results are read from the time text, from notification 1, and
 * from the tab fragments' private fields through reflection. Every helper reads controller, which
 * only launch sets, so each test must call launch first.
 */
package com.ixvovio.productivitytimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.ixvovio.productivitytimer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three timers as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /** Per tab: the time view, then the Start, Stop and Reset cards. */
    private static final int[][] VIEWS = {
            {R.id.pomodoro_time, R.id.start_button, R.id.stop_button, R.id.reset_button},
            {R.id.shortbreak_time, R.id.shortbreak_start_button, R.id.shortbreak_stop_button, R.id.shortbreak_reset_button},
            {R.id.longbreak_time, R.id.longbreak_start_button, R.id.longbreak_stop_button, R.id.longbreak_reset_button}};
    /**
     * Column indices into a VIEWS row; column 0 is the time view.
     */
    private static final int START = 1, STOP = 2, RESET = 3;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same default preferences file the app reads, so edits here act as the user's
     * settings.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ActivityController<MainActivity> controller;

    private void launch(int tab) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show(tab);
    }

    private void show(int tab) {
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(tab);
    }

    /**
     * Each tab has its own time view id, so the text is found in the activity without switching
     * pages.
     */
    private String shown(int tab) {
        return ((TextView) controller.get().findViewById(VIEWS[tab][0])).getText().toString();
    }

    private void press(int tab, int button) {
        // performClick runs the click listener directly, without a touch event.
        controller.get().findViewById(VIEWS[tab][button]).performClick();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the messages that come due, which is
        // what makes the countdown ticks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Notification notification() {
        // Returns the notification posted with id 1, or null once it is cancelled or never shown.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static String text(Notification notification) {
        // EXTRA_TEXT holds the content text, the line the assertions compare.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A field of the tab's fragment, such as its wake lock or the SoundPool its tone plays on. */
    private Object field(int tab, String name) throws Exception {
        // Assumes the fragment manager lists the tab fragments in pager order, so index tab is
        // that tab's fragment.
        Fragment fragment = controller.get().getSupportFragmentManager().getFragments().get(tab);
        // getDeclaredField sees only fields declared on the fragment's own class; a renamed field
        // throws NoSuchFieldException.
        Field field = fragment.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(fragment);
    }

    /** Start counts down, Stop holds, Reset restores; each vibrates, and the wake lock is held while running. */
    private void startStopReset(int tab, String preset, String afterTwoSeconds) throws Exception {
        launch(tab);
        assertEquals(preset, shown(tab));

        press(tab, START);
        // Start must vibrate for 50 ms, read from the Vibrator the fragment holds.
        assertEquals(50, shadowOf((Vibrator) field(tab, "vibe")).getMilliseconds());
        // The same lock object is kept so it can be checked again after Stop.
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) field(tab, "wakeLock");
        assertTrue(wakeLock.isHeld());
        // Two seconds of ticks take, for example, 25:00 to 24:58.
        idle(2000);
        assertEquals(afterTwoSeconds, shown(tab));

        press(tab, STOP);
        assertFalse(wakeLock.isHeld());
        // Three more seconds pass while stopped, and the text must not move.
        idle(3000);
        assertEquals(afterTwoSeconds, shown(tab));

        press(tab, RESET);
        // A short idle lets the update posted by Reset run before the text is read.
        idle(250);
        assertEquals(preset, shown(tab));
    }

    /**
     * The presets 25:00, 05:00 and 10:00 are each tab's length when no choice is stored.
     */
    @Test
    public void pomodoroStartStopReset() throws Exception {
        startStopReset(0, "25:00", "24:58");
    }

    @Test
    public void shortBreakStartStopReset() throws Exception {
        startStopReset(1, "05:00", "04:58");
    }

    @Test
    public void longBreakStartStopReset() throws Exception {
        startStopReset(2, "10:00", "09:58");
    }

    @Test
    public void storedLengthChoiceSetsEachPreset() {
        // Choice "3" maps to a different length on each tab: 30:00, 15:00 and 20:00.
        prefs.edit().putString("timeChoice", "3").putString("shortbreakTimeChoice", "3")
                .putString("longbreakTimeChoice", "3").commit();
        launch(0);
        assertEquals("30:00", shown(0));
        assertEquals("15:00", shown(1));
        assertEquals("20:00", shown(2));
    }

    /** A length changed while a timer is partly run keeps the time left; Reset then gives the new length. */
    @Test
    public void newLengthKeepsAPartlyRunTimerUntilReset() {
        launch(0);
        press(0, START);
        idle(2000);
        press(0, STOP);
        // commit writes synchronously, so the new choice is stored before the restart reads it.
        prefs.edit().putString("timeChoice", "1").commit();
        // Takes the activity through stop and back to resume without recreating it.
        controller.pause().stop().restart().start().resume();
        idle(250);
        // The partly run time survives the new choice "1".
        assertEquals("24:58", shown(0));
        press(0, RESET);
        idle(250);
        // Only Reset applies the new choice: "1" is 20:00.
        assertEquals("20:00", shown(0));
    }

    /** A 00:05 countdown ends at 00:00 and stops, raises the ring volume and plays the chosen tone once. */
    @Test
    public void countdownEndsWithTheChosenTone() throws Exception {
        // Length "4" runs 00:05 and tone "3" selects ring3; the loop choice is checked against the
        // SoundPool below.
        prefs.edit().putString("timeChoice", "4").putString("toneChoice", "3").putString("pomodoroLoopChoice", "3").commit();
        launch(0);
        AudioManager audio = (AudioManager) field(0, "audioManager");
        // Drops the ring volume to 1 so that raising it at the end can be seen.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        press(0, START);
        // Seven seconds covers the five-second countdown plus the handling at its end.
        idle(7000);
        assertEquals("00:00", shown(0));
        // ring3 plays twice as often: choice "3" repeats it 5 times.
        assertEquals(5, shadowOf((SoundPool) field(0, "sp")).getResourcePlaybacks(R.raw.ring3).get(0).loop);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        // field returns a boxed Boolean, so it is compared with assertEquals rather than
        // assertFalse.
        assertEquals(false, field(0, "running"));
        assertFalse(((PowerManager.WakeLock) field(0, "wakeLock")).isHeld());
    }

    /** Each break ends with its own tone and loop keys; max volume off leaves the volume, and a call silences the tone. */
    @Test
    public void breaksEndByTheirOwnToneVolumeAndCallRules() throws Exception {
        // Short break: 00:05, tone "1" (ring), loop "1", max volume off. Long break: 00:05, with
        // its other keys left at their defaults.
        prefs.edit().putString("shortbreakTimeChoice", "4").putString("shortbreakToneChoice", "1")
                .putString("shortbreakLoopChoice", "1").putBoolean("shortbreakMaxVolumeCheck", false)
                .putString("longbreakTimeChoice", "4").commit();
        launch(1);
        AudioManager audio = (AudioManager) field(1, "audioManager");
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        press(1, START);
        idle(7000);
        // Loop "1" plays ring once; in SoundPool a loop count of 0 means no repeats.
        assertEquals(0, shadowOf((SoundPool) field(1, "sp")).getResourcePlaybacks(R.raw.ring).get(0).loop);
        // With max volume off, the ring stream stays at the 1 set above.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));

        ((AudioManager) field(2, "audioManager")).setMode(AudioManager.MODE_IN_CALL);
        // With the long break's AudioManager in call mode, the countdown still ends and stops, but
        // ring2 must not play.
        press(2, START);
        idle(7000);
        assertEquals("00:00", shown(2));
        assertEquals(false, field(2, "running"));
        assertFalse(shadowOf((SoundPool) field(2, "sp")).wasResourcePlayed(R.raw.ring2));
        assertFalse(((PowerManager.WakeLock) field(2, "wakeLock")).isHeld());
    }

    /** Notification 1 shows the time left, then the end; tapping it opens MainActivity; Reset cancels it. */
    @Test
    public void notificationFollowsTheRunningTimer() {
        // A 00:05 Pomodoro, so the end notification arrives within the idle time below.
        prefs.edit().putString("timeChoice", "4").commit();
        launch(0);
        press(0, START);
        idle(1000);
        // After one second, 00:05 has ticked to 00:04.
        assertEquals("Pomodoro time remaining: 00:04", text(notification()));
        // The PendingIntent's saved intent is what a tap would start.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        idle(6000);
        assertEquals("Pomodoro Completed!", text(notification()));
        press(0, RESET);
        idle(250);
        // Reset cancels notification 1, so the lookup returns null.
        assertNull(notification());
    }

    /** The breaks' notifications name their break, and each break's own key turns its notification off. */
    @Test
    public void breakNotificationsUseTheirNamesAndKeys() {
        // Only the long break is shortened; the short break keeps 05:00, so one second in it shows
        // 04:59.
        prefs.edit().putString("longbreakTimeChoice", "4").commit();
        launch(1);
        press(1, START);
        idle(1000);
        assertEquals("Short Break time remaining: 04:59", text(notification()));
        // Turning the short break's own key off while it runs removes the notification within a
        // quarter second.
        prefs.edit().putBoolean("shortbreakDisplayNotification", false).commit();
        idle(250);
        assertNull(notification());

        // The long break's notifications are also read as id 1.
        show(2);
        press(2, START);
        idle(7000);
        // The end text for this break reads "is up!", where the Pomodoro's reads "Completed!".
        assertEquals("Long Break is up!", text(notification()));
        prefs.edit().putBoolean("longbreakDisplayNotification", false).commit();
        idle(250);
        assertNull(notification());
    }

    /** A recreated screen keeps each running timer, with one tick loop, and moves its wake lock to the new screen. */
    @Test
    public void recreationKeepsTheCountdown() throws Exception {
        // All three tabs run 00:05 and are started one after another below.
        prefs.edit().putString("timeChoice", "4").putString("shortbreakTimeChoice", "4")
                .putString("longbreakTimeChoice", "4").commit();
        launch(0);
        // The pools and locks from before recreation are kept, to check that the old screen's
        // objects stop acting.
        SoundPool[] oldPools = new SoundPool[3];
        PowerManager.WakeLock[] oldLocks = new PowerManager.WakeLock[3];
        for (int tab = 0; tab < 3; tab++) {
            press(tab, START);
            oldPools[tab] = (SoundPool) field(tab, "sp");
            oldLocks[tab] = (PowerManager.WakeLock) field(tab, "wakeLock");
        }
        idle(2000);
        // recreate destroys and rebuilds the activity, which gives new fragments with their own
        // fields.
        controller.recreate();
        idle(1000);
        // Two seconds before recreation and one after take 00:05 to 00:02; a second tick loop
        // would show less.
        assertEquals("00:02", shown(0));
        for (int tab = 0; tab < 3; tab++) {
            // Each old lock is released and the new fragment holds its own.
            assertFalse(oldLocks[tab].isHeld());
            assertTrue(((PowerManager.WakeLock) field(tab, "wakeLock")).isHeld());
        }
        press(0, RESET);
        idle(250);
        // Reset on the rebuilt screen restores the 00:05 preset.
        assertEquals("00:05", shown(0));
        // Seven seconds lets every countdown finish; none of the old pools may have played ring2.
        idle(7000);
        for (int tab = 0; tab < 3; tab++) {
            assertFalse(shadowOf(oldPools[tab]).wasResourcePlayed(R.raw.ring2));
        }
    }
}
