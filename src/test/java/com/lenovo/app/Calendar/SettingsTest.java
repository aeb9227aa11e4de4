/*
 * Checks that choices made on the settings screen reach the month screen, the alarm notification
 * and the event alert, and checks the About screen. setUp installs the test providers, gives the
 * host a default alarm sound the shadow media player accepts, and opens SettingActivity; tap and
 * choose click preference rows and dialog entries, and ringtone picks come back through
 * receiveResult. fireAlarmOfNewEvent inserts an event, arms its alarm, fires it and returns
 * whatever notification was posted. The theme lives in static state, so tearDown restores the
 * default theme.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.app.Calendar.Theme.ThemeConstants;
import com.lenovo.app.Calendar.Theme.ThemeUtils;
import com.lenovo.lps.sus.SUS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The settings screen's choices as the other screens and the alarms see them, and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SettingActivity settings;

    /** A sound the phone's media player can play. */
    private Uri sound(int id) {
        // ShadowMediaPlayer only opens data sources that have registered media info, so every URI
        // a test hands to the app is registered through this helper.
        Uri uri = Uri.parse("content://media/internal/audio/media/" + id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo());
        return uri;
    }

    @Before
    public void setUp() {
        TestProviders.install();
        app = RuntimeEnvironment.getApplication();
        // Like a phone, the host has a default alarm sound.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, sound(1));
        // The system's default-alarm alias is registered as well, since code may open it instead
        // of the concrete sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo());
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // ThemeUtils keeps the theme in static fields; leave the default for other tests.
        ThemeUtils.setCalendarTheme(app, ThemeConstants.DEFAULT_THEME);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the setting's row in the list. */
    private void tap(String key) {
        // Finds the row by the identity of the preference object and clicks the on-screen child at
        // the same index, which assumes that row is laid out.
        Preference pref = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /** Taps the setting, then the given entry of its choice dialog. */
    private void choose(String key, int entry) {
        tap(key);
        // Picks an entry by index in the most recent alert dialog, which is the one the tap just
        // opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    private Notification fireAlarmOfNewEvent() {
        // The alarm is armed explicitly and then fired through the shadow; the result is null when
        // no notification was posted.
        int id = AlarmTest.insertEvent(app, "Dentist", System.currentTimeMillis() + 3600000L, 10);
        EventManager.updateEventAlarmById(app, id);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(EventManager.CALENDAR_NOTIFICATION_ID);
    }

    @Test
    public void mondayFirstStartsTheMonthScreenWeekOnMonday() {
        // Entry 1 of the first-day choice makes Monday the first column of a newly opened month
        // screen.
        choose("week_first_day", 1);

        MonthActivityNew month = Robolectric.buildActivity(MonthActivityNew.class).setup().get();
        assertEquals("Monday", ((TextView) month.findViewById(R.id.Day1Text)).getText().toString());
    }

    @Test
    public void themeChangesTheMonthBackground() {
        choose("key_theme_setting", 1);

        MonthActivityNew month = Robolectric.buildActivity(MonthActivityNew.class).setup().get();
        // Theme entry 1 is expected to give the month layout the month_bg_2 drawable.
        assertEquals(R.drawable.month_bg_2,
                shadowOf(month.findViewById(R.id.IdMonthLayout).getBackground()).getCreatedFromResId());
    }

    @Test
    @Config(instrumentedPackages = "com.lenovo.app.Calendar.Theme")
    public void missingThemePackageShowsTheDefaultMonthBackground() {
        // A config of its own gives this test its own sandbox, so this is the process's first
        // theme lookup. The stored theme names a theme package that is no longer installed.
        app.getSharedPreferences(ThemeConstants.THEME_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ThemeConstants.THEME_NAME, ThemeConstants.THEME_PACKAGE_1).commit();

        MonthActivityNew month = Robolectric.buildActivity(MonthActivityNew.class).setup().get();
        assertEquals(R.drawable.month_bg,
                shadowOf(month.findViewById(R.id.IdMonthLayout).getBackground()).getCreatedFromResId());
    }

    @Test
    @Config(shadows = AlarmTest.PlatformManagedDialogs.class)
    public void alertWindowNotifyTypeOpensEventAlert() {
        // Entry 1 of the notify type selects the alert window rather than a notification.
        choose("key_notify_type", 1);
        // Silent: the picker gives back no sound, and the alert window plays none
        tap("key_ring_select");
        // A picked URI of null means silent.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        idle();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // With the alert-window type no notification is posted; EventAlert is started instead and
        // must create no media player.
        assertNull(fireAlarmOfNewEvent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EventAlert.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(EventAlert.class, started).setup();
        assertTrue(players.isEmpty());
    }

    @Test
    public void chosenRingtoneAndNoVibrationShapeTheNotification() {
        // One tap toggles the vibration setting; the test expects the result to be off.
        tap("key_vibration");
        tap("key_ring_select");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri chime = sound(7);
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        idle();

        Notification n = fireAlarmOfNewEvent();
        assertEquals(chime, n.sound);
        // The notification must carry the picked URI as its sound and leave the vibrate default
        // bit clear.
        assertFalse((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }

    @Test
    public void aboutShowsTheVersionAndItsButtonStartsAnUpdate() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The label shows only the version name up to its first '(', inside the fixed surrounding
        // text.
        assertEquals("Calendar (Version " + version.split("\\(")[0] + ")",
                ((TextView) about.findViewById(R.id.AboutInfo)).getText().toString());

        about.findViewById(R.id.about_update).performClick();
        // The update button must have started the SUS version update.
        assertTrue(SUS.isVersionUpdateStarted());
    }

    @Test
    public void chosenRingtoneIsLookedUpWithoutKeepingAPlayer() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        tap("key_ring_select");
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound(7)));
        Preference ring = settings.findPreference("key_ring_select");
        // The summary reads the loading string until the background lookup finishes, so the test
        // idles repeatedly, within the bound of 200, until it changes.
        TestLooper.idleUntil(() -> !app.getString(R.string.str_load_ringtone).equals(String.valueOf(ring.getSummary())), 200);

        assertEquals("7", String.valueOf(ring.getSummary()));
        // The lookup only opens the sound to test it; a player left opened but neither prepared nor
        // released is a leak.
        for (MediaPlayer player : players) {
            // A player left INITIALIZED was opened but neither prepared nor released.
            assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.INITIALIZED);
        }
    }

    @Test
    public void settingsOpenOnAPhoneWithoutADefaultAlarmSound() {
        // With no default alarm sound, the screen must still open and show the silent label.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, null);

        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(app.getString(R.string.str_silent),
                String.valueOf(settings.findPreference("key_ring_select").getSummary()));
    }
}
