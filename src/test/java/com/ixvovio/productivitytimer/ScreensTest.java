package com.ixvovio.productivitytimer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvovio.productivitytimer.activities.AboutActivity;
import com.ixvovio.productivitytimer.activities.MainActivity;
import com.ixvovio.productivitytimer.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings and About screens, reached by each tab's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final int[] SETTINGS = {R.id.pomodoro_settings_btn, R.id.shortbreak_settings_btn, R.id.longbreak_settings_btn};
    private static final int[] ABOUT = {R.id.pomodoro_about_btn, R.id.shortbreak_about_btn, R.id.longbreak_about_btn};
    /** Per tab: the length, tone and loop lists, then the notification and max-volume check boxes. */
    private static final String[][] KEYS = {
            {"timeChoice", "toneChoice", "pomodoroLoopChoice", "pomodoroDisplayNotification", "maxVolumeCheck"},
            {"shortbreakTimeChoice", "shortbreakToneChoice", "shortbreakLoopChoice", "shortbreakDisplayNotification", "shortbreakMaxVolumeCheck"},
            {"longbreakTimeChoice", "longbreakToneChoice", "longbreakLoopChoice", "longbreakDisplayNotification", "longbreakMaxVolumeCheck"}};

    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    /** Presses a button on the given tab and returns the screen it starts. */
    private Intent press(int tab, int button) {
        ((ViewPager) main.get().findViewById(R.id.container)).setCurrentItem(tab);
        main.get().findViewById(button).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Opens the settings of the given tab and returns the fragment SettingsActivity shows. */
    private PreferenceFragmentCompat openSettings(int tab) {
        Intent intent = press(tab, SETTINGS[tab]);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Chooses a value in a list as its dialog does. */
    private static void choose(PreferenceFragmentCompat fragment, String key, String value) {
        ListPreference list = (ListPreference) fragment.findPreference(key);
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    /** Each tab's settings button opens its own screen with its keys; a new length shows on return. */
    @Test
    public void settingsButtonOpensTheTabsScreenAndItsChoiceApplies() {
        Class<?>[] screens = {PomodoroSettingsFrag.class, ShortbreakSettingsFrag.class, LongbreakSettingsFrag.class};
        for (int tab = 0; tab < 3; tab++) {
            PreferenceFragmentCompat fragment = openSettings(tab);
            assertEquals(screens[tab], fragment.getClass());
            for (int i = 0; i < 3; i++) {
                assertNotNull(KEYS[tab][i], (ListPreference) fragment.findPreference(KEYS[tab][i]));
            }
            for (int i = 3; i < 5; i++) {
                assertTrue(KEYS[tab][i], ((CheckBoxPreference) fragment.findPreference(KEYS[tab][i])).isChecked());
            }
        }

        choose(openSettings(1), "shortbreakTimeChoice", "3");
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertEquals("15:00", ((TextView) main.get().findViewById(R.id.shortbreak_time)).getText().toString());
    }

    /** A settings screen restored after the process died, with no MainActivity behind it, shows its tab's settings again. */
    @Test
    public void restoredSettingsScreenNeedsNoMainScreen() throws Exception {
        Intent intent = press(1, SETTINGS[1]);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Bundle saved = new Bundle();
        settings.saveInstanceState(saved);
        Field viewPager = MainActivity.class.getDeclaredField("viewPager");
        viewPager.setAccessible(true);
        viewPager.set(null, null);
        SettingsActivity restored = Robolectric.buildActivity(SettingsActivity.class, intent).setup(saved).get();
        assertEquals(ShortbreakSettingsFrag.class,
                restored.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
    }

    /** Choosing a length on each settings screen confirms it with a toast. */
    @Test
    public void choosingALengthShowsItsToast() {
        choose(openSettings(0), "timeChoice", "3");
        assertEquals("Timer set to 30:00", ShadowToast.getTextOfLatestToast());
        choose(openSettings(1), "shortbreakTimeChoice", "2");
        assertEquals("Timer set to 10:00", ShadowToast.getTextOfLatestToast());
        choose(openSettings(2), "longbreakTimeChoice", "3");
        assertEquals("Timer set to 20:00", ShadowToast.getTextOfLatestToast());
    }

    /** Each tab's about button opens AboutActivity, which names the app and what it does. */
    @Test
    public void aboutButtonOpensAbout() {
        for (int tab = 0; tab < 3; tab++) {
            Intent intent = press(tab, ABOUT[tab]);
            assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        }
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, press(0, ABOUT[0])).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Productivity Timer", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals(about.getString(R.string.about_text), ((TextView) layout.getChildAt(1)).getText().toString());
    }
}
