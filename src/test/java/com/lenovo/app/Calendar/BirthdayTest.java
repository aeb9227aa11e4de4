/*
 * Exercises birthdays under Robolectric. Rows reach the Birthday provider from contacts data
 * written by addContactData, from the AddBirthday screen, or directly through insertBirthday. The
 * tests read them back through the list, detail and alert screens and the alarms those screens
 * arm. The daily GET_BIRTHDAY alarm and the boot broadcast re-arm every row's alert. firstListRow
 * asserts that exactly one row is listed, so any test that uses it keeps a single birthday. The
 * remaining tests cover the solar/lunar picker, days-left counting across a daylight saving shift
 * and the alert's wake lock.
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.app.Calendar.Tool.AddBirthday;
import com.lenovo.app.Calendar.Tool.Birthday;
import com.lenovo.app.Calendar.Tool.BirthdayActivity;
import com.lenovo.app.Calendar.Tool.BirthdayAlert;
import com.lenovo.app.Calendar.Tool.BirthdayDetail;
import com.lenovo.app.Calendar.Tool.BirthdayUtils;
import com.lenovo.app.Calendar.UIComponent.LunarDatePicker;
import com.lenovo.app.Calendar.UIComponent.SolarLunarDatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {
    private Application app;

    @Before
    public void setUp() {
        TestProviders.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes one ContactsContract.Data row for the raw contact. data1 holds the value (a name,
     * number or date) and data2 the type, with null where the kind needs none.
     */
    private void addContactData(long rawId, String mimetype, int primary, String data1, String data2) {
        ContentValues cv = new ContentValues();
        cv.put("raw_contact_id", rawId);
        cv.put("mimetype", mimetype);
        cv.put("is_primary", primary);
        cv.put("data1", data1);
        cv.put("data2", data2);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
    }

    /** Adds a birthday through the add screen and returns the list screen's first row. */
    private View addThroughScreen(String name) {
        // Started without extras, the add screen creates a new birthday rather than editing one.
        AddBirthday add = Robolectric.buildActivity(AddBirthday.class).setup().get();
        ((EditText) add.findViewById(R.id.ETName)).setText(name);
        add.findViewById(R.id.BtnSave).performClick();
        // Finishing shows the save went through; with an empty name the screen stays open.
        assertTrue(add.isFinishing());
        return firstListRow();
    }

    /**
     * Builds a fresh list screen on every call, so it re-reads the provider and imports contacts
     * again.
     */
    private View firstListRow() {
        BirthdayActivity list = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.LVBirthdayList);
        assertEquals(1, lv.getAdapter().getCount());
        // A null convertView makes the adapter inflate and fill a new row view.
        return lv.getAdapter().getView(0, null, lv);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private BirthdayDetail openDetailFromList() {
        BirthdayActivity list = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.LVBirthdayList);
        // performItemClick needs the row view, position and id, and the list's click handler
        // starts the detail screen.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
        // The detail intent is queued on the list activity that started it.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(BirthdayDetail.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(BirthdayDetail.class, detail).setup().get();
    }

    @Test
    public void contactBirthdayIsImportedWhenTheListOpens() {
        // Raw contact 7 gets a name row, a primary phone row and a birthday event row.
        addContactData(7, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 0, "Alice", null);
        addContactData(7, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, 1, "5550100", "2");
        addContactData(7, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, 0, "1990-05-20", "3");

        View row = firstListRow();

        assertEquals("Alice", text(row, R.id.TVName));
        // The month passed is 0-based, so 4 means May, matching 1990-05-20.
        assertEquals("1990-05-20 " + LunarDate.getLunarDateBySolarDate(app, 1990, 4, 20), text(row, R.id.TVBirthday));
        // The imported row is found by the contact's raw id 7, and its number comes from the
        // primary phone row.
        Cursor c = BirthdayUtils.getBirthdayCursorById(app, BirthdayUtils.getBirthdayIdByRawId(app, 7));
        assertEquals("5550100", c.getString(c.getColumnIndex("PhoneNum")));
        c.close();
        // Opening the list again updates the linked row instead of adding a second one.
        firstListRow();
    }

    @Test
    public void addRefusesAnEmptyNameThenSavesAndLists() {
        AddBirthday add = Robolectric.buildActivity(AddBirthday.class).setup().get();
        // Saving with an empty name shows the prompt toast and keeps the screen open.
        add.findViewById(R.id.BtnSave).performClick();
        assertEquals(app.getString(R.string.str_please_input_name), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        View row = addThroughScreen("Bob");

        assertEquals("Bob", text(row, R.id.TVName));
        // The days-left text begins with the str_have prefix.
        assertTrue(text(row, R.id.TVToDateDays).startsWith(app.getString(R.string.str_have)));
    }

    @Test
    public void detailShowsTheTappedBirthday() {
        addThroughScreen("Carol");

        BirthdayDetail detail = openDetailFromList();

        assertEquals("Carol", text(detail, R.id.TVName));
        assertTrue(text(detail, R.id.TVToDate).startsWith(app.getString(R.string.str_to_date)));
        // A birthday saved with the screen's defaults shows str_ahead followed by 0.
        assertTrue(text(detail, R.id.TVAlertTime).startsWith(app.getString(R.string.str_ahead) + "0"));
    }

    @Test
    public void editFromDetailUpdatesTheRow() {
        addThroughScreen("Dan");
        BirthdayDetail detail = openDetailFromList();

        // Edit starts AddBirthday with an intent that loads this row, so the name field arrives
        // filled in.
        detail.findViewById(R.id.BtnEdit).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        AddBirthday add = Robolectric.buildActivity(AddBirthday.class, edit).setup().get();
        EditText name = (EditText) add.findViewById(R.id.ETName);
        assertEquals("Dan", name.getText().toString());
        name.setText("Daniel");
        add.findViewById(R.id.BtnSave).performClick();

        // The same row is renamed; firstListRow still finds exactly one row, so no second row was
        // added.
        assertEquals("Daniel", text(firstListRow(), R.id.TVName));
    }

    @Test
    public void deleteFromDetailRemovesTheRowAndItsAlarm() {
        addThroughScreen("Eve");
        BirthdayDetail detail = openDetailFromList();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One alarm is armed for the single birthday.
        assertEquals(1, alarms.getScheduledAlarms().size());

        detail.findViewById(R.id.BtnDelete).performClick();
        // Delete first asks for confirmation, and the positive button confirms it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(detail.isFinishing());
        Cursor c = app.getContentResolver().query(Birthday.BirthdayCols.URI, null, null, null, null);
        // The provider holds no rows after the delete.
        assertEquals(0, c.getCount());
        c.close();
        // The birthday's alarm was cancelled together with the row.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * AlarmTest's dialog shadow makes sure BirthdayAlert's dialog has its content views before it
     * is prepared.
     */
    @Test
    @Config(shadows = AlarmTest.PlatformManagedDialogs.class)
    public void birthdayAlarmOpensTheAlert() throws Exception {
        addThroughScreen("Frank");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Silent is chosen; the phone's default alarm could play
        app.getSharedPreferences(PreferenceDef.PREFERENCE_NAME, 0).edit().putString(PreferenceDef.PREF_RINGTONE, "").commit();
        // The default alarm sound is registered so a player on it could prepare. The create
        // listener records every MediaPlayer built, and the test later expects none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // getNextScheduledAlarm also removes the alarm from the shadow's list. Sending its
        // PendingIntent delivers the birthday alert broadcast.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(BirthdayAlert.class.getName(), alert.getComponent().getClassName());
        BirthdayAlert screen = Robolectric.buildActivity(BirthdayAlert.class, alert).setup().get();
        // With silent chosen, no MediaPlayer was created.
        assertTrue(players.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_birthday), shadowOf(dialog).getTitle().toString());
        // The content string is filled with the birthday's month-day and the name; here that is
        // 01-01 Frank.
        assertEquals(app.getString(R.string.str_birthday_alert_content, "01-01 Frank"),
                ((TextView) dialog.findViewById(R.id.TVContent)).getText().toString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The alert vibrates even though it plays no sound.
        assertTrue(shadowOf(vibrator).isVibrating());

        // The neutral button closes the alert and stops the vibration.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /**
     * Writes a row straight to the Birthday provider and returns its id. Birthday and AlertTime
     * are epoch milliseconds.
     */
    private long insertBirthday(String name, long birthday, int alertDays, long alertTime) {
        ContentValues cv = new ContentValues();
        cv.put("Name", name);
        cv.put("Birthday", birthday);
        cv.put("AlertDays", alertDays);
        cv.put("AlertTime", alertTime);
        return ContentUris.parseId(app.getContentResolver().insert(Birthday.BirthdayCols.URI, cv));
    }

    /** The armed alarm whose broadcast has the action (and, for birthday alerts, the row id). */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action, long id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && i.getIntExtra("id", 0) == id) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void bootAndTheDailyRefreshReArmEveryBirthdayAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar birth = Calendar.getInstance();
        // The birthday falls 10 days from today, 28 years back.
        birth.add(Calendar.DATE, 10);
        birth.add(Calendar.YEAR, -28);
        Calendar at = Calendar.getInstance();
        // Only the time of day, 09:30, is expected to matter; the date in the year 2000 does not
        // show up in the alarm times.
        at.set(2000, 0, 1, 9, 30, 0);
        long ann = insertBirthday("Ann", birth.getTimeInMillis(), 3, at.getTimeInMillis());
        // AlertDays -1 means Ben gets no alert.
        long ben = insertBirthday("Ben", birth.getTimeInMillis(), -1, at.getTimeInMillis());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Calendar alert = Calendar.getInstance();
        alert.add(Calendar.DATE, 10);
        alert.set(Calendar.HOUR_OF_DAY, 9);
        alert.set(Calendar.MINUTE, 30);
        alert.set(Calendar.SECOND, 0);
        alert.set(Calendar.MILLISECOND, 0);
        // Ann's alert is 3 days before the birthday at 09:30. 3 * 24 * 3600000 = 259200000 ms is
        // taken off the birthday's 09:30.
        long annAt = alert.getTimeInMillis() - 3 * 24 * 3600000L;
        assertEquals(annAt, alarm(alarms, BirthdayUtils.ACTION_BIRTHDAY_ALERT, ann).triggerAtTime);
        assertNull(alarm(alarms, BirthdayUtils.ACTION_BIRTHDAY_ALERT, ben));
        Calendar refresh = Calendar.getInstance();
        long now = refresh.getTimeInMillis();
        // The daily refresh is due at the next 07:58: today if that time is still ahead, otherwise
        // tomorrow.
        refresh.set(Calendar.HOUR_OF_DAY, 7);
        refresh.set(Calendar.MINUTE, 58);
        refresh.set(Calendar.SECOND, 0);
        refresh.set(Calendar.MILLISECOND, 0);
        if (refresh.getTimeInMillis() <= now) {
            refresh.add(Calendar.DATE, 1);
        }
        // The refresh alarm is matched with id 0 because its intent has no id extra.
        ShadowAlarmManager.ScheduledAlarm daily = alarm(alarms, "lenovo.intent.action.GET_BIRTHDAY", 0);
        assertEquals(refresh.getTimeInMillis(), daily.triggerAtTime);

        // Ben asks for an alert on the day; the next daily refresh arms it.
        ContentValues onTheDay = new ContentValues();
        onTheDay.put("AlertDays", 0);
        app.getContentResolver().update(Uri.parse(Birthday.BirthdayCols.URI + "/" + ben), onTheDay, null, null);
        // Firing the refresh reads the updated AlertDays and re-arms every row, itself included.
        daily.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Ben is now armed for 09:30 on the birthday itself, Ann keeps her time, and the refresh
        // keeps the same next 07:58.
        assertEquals(alert.getTimeInMillis(), alarm(alarms, BirthdayUtils.ACTION_BIRTHDAY_ALERT, ben).triggerAtTime);
        assertEquals(annAt, alarm(alarms, BirthdayUtils.ACTION_BIRTHDAY_ALERT, ann).triggerAtTime);
        assertEquals(refresh.getTimeInMillis(), alarm(alarms, "lenovo.intent.action.GET_BIRTHDAY", 0).triggerAtTime);
    }

    @Test
    public void birthDatePickedOnTheLunarPickerShowsItsSolarDate() {
        AddBirthday add = Robolectric.buildActivity(AddBirthday.class).setup().get();
        add.findViewById(R.id.TVBirthDate).performClick();
        SolarLunarDatePickerDialog dialog = (SolarLunarDatePickerDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.RBLunar)).performClick();
        LunarDatePicker lunar = (LunarDatePicker) dialog.findViewById(R.id.lunar_picker);
        assertEquals(View.VISIBLE, lunar.getVisibility());

        // The 15th of the 8th lunar month of 1990 (Mid-Autumn) fell on 3 October 1990.
        DatePickerTest.spin(lunar, 0, "1990");
        // The array is 0-based, so index 7 is the 8th lunar month.
        DatePickerTest.spin(lunar, 1, app.getResources().getStringArray(R.array.lunar_month_text)[7]);
        DatePickerTest.spin(lunar, 2, LunarDate.getChinaDate(app, 15));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The month passed is 0-based, so 9 is October, matching 1990-10-03.
        assertEquals("1990-10-03 " + LunarDate.getLunarDateBySolarDate(app, 1990, 9, 3), text(add, R.id.TVBirthDate));
    }

    @Test
    public void daysLeftCountAMidnightBirthdayFromTheStartOfToday() {
        // The default zone is saved so the finally block can restore it for the other tests.
        TimeZone zone = TimeZone.getDefault();
        // Clocks go forward at 02:00 two days from now and back 200 days later.
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.add(Calendar.DATE, 2);
        int month = gmt.get(Calendar.MONTH), day = gmt.get(Calendar.DATE);
        gmt.add(Calendar.DATE, 200);
        // Day-of-week 0 makes both rules exact dates, and 7200000 ms puts each change at 02:00.
        // The raw offset is 0 and one hour is saved.
        TimeZone.setDefault(new SimpleTimeZone(0, "Spring", month, day, 0, 7200000,
                gmt.get(Calendar.MONTH), gmt.get(Calendar.DATE), 0, 7200000));
        try {
            Calendar birth = Calendar.getInstance();
            // The birthday is midnight today, 28 years back.
            birth.set(Calendar.HOUR_OF_DAY, 0);
            birth.set(Calendar.MINUTE, 0);
            birth.set(Calendar.SECOND, 0);
            birth.set(Calendar.MILLISECOND, 0);
            birth.add(Calendar.YEAR, -28);
            // AlertDays -1 keeps alarms out of the test; only the day count is checked.
            long id = insertBirthday("Ivy", birth.getTimeInMillis(), -1, 0);
            Intent open = new Intent().putExtra("id", (int) id);

            // The first pass expects 0 days, for today. The second pass moves the birthday 3 days
            // ahead, across the spring-forward day, so the span is 72 - 1 = 71 hours. Dividing
            // milliseconds by a full day would give 2 instead of 3.
            for (int days : new int[] {0, 3}) {
                ContentValues cv = new ContentValues();
                cv.put("Birthday", birth.getTimeInMillis());
                app.getContentResolver().update(Uri.parse(Birthday.BirthdayCols.URI + "/" + id), cv, null, null);
                assertEquals(app.getString(R.string.str_have) + days + app.getString(R.string.str_day),
                        text(firstListRow(), R.id.TVToDateDays));
                // The detail screen is opened straight from an intent with the row id, without
                // going through the list.
                BirthdayDetail detail = Robolectric.buildActivity(BirthdayDetail.class, open).setup().get();
                assertEquals(String.valueOf(days), text(detail, R.id.TVDayNum));
                birth.add(Calendar.DATE, 3);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dailyRefreshImportsNewContactBirthdaysWithOrWithoutAYear() {
        addContactData(7, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 0, "Gil", null);
        // A birthday with no year, given as --MM-dd.
        addContactData(7, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, 0, "--05-20", "3");
        addContactData(8, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, 0, "Hal", null);
        addContactData(8, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, 0, "1990-06-01", "3");

        // The refresh broadcast is sent directly instead of waiting for its alarm.
        app.sendBroadcast(new Intent("lenovo.intent.action.GET_BIRTHDAY"));
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = BirthdayUtils.getBirthdayCursorById(app, BirthdayUtils.getBirthdayIdByRawId(app, 7));
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(c.getLong(c.getColumnIndex("Birthday")));
        c.close();
        // A birthday without a year is stored in the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), birth.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birth.get(Calendar.MONTH));
        assertEquals(20, birth.get(Calendar.DAY_OF_MONTH));
        // A non-zero id shows that the dated contact was imported as well.
        assertTrue(BirthdayUtils.getBirthdayIdByRawId(app, 8) != 0);
    }

    @Test
    public void alertLeftWithHomeLetsGoOfTheWakeLockUntilItResumes() {
        app.getSharedPreferences(PreferenceDef.PREFERENCE_NAME, 0).edit().putString(PreferenceDef.PREF_RINGTONE, "").commit();
        // Releases any wake lock left from earlier, so the held checks reflect only this alert.
        AlertWakeLock.releaseWakeLock();
        ActivityController<BirthdayAlert> alert = Robolectric.buildActivity(BirthdayAlert.class).setup();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Pausing and stopping is how the alert is left with Home.
        alert.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Coming back to the alert takes the wake lock again, and Back lets it go.
        alert.restart().start().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        alert.get().onBackPressed();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
