/*
 * Checks that the package's launch intent opens MonthActivityNew, and that the month screen,
 * started from that intent, is titled with the current year and month in the form "yyyy - MM".
 */
package com.lenovo.app.Calendar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        TestProviders.install();
    }

    @Test
    public void launcherStartsOnThisMonth() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric resolves the launch intent from the app manifest's launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MonthActivityNew.class.getName(), launch.getComponent().getClassName());
        MonthActivityNew month = Robolectric.buildActivity(MonthActivityNew.class, launch).setup().get();
        TextView title = month.findViewById(R.id.TVYearMonth);
        // The expected title is formatted with the default locale and time zone at the moment of
        // the assertion.
        assertEquals(new SimpleDateFormat("yyyy - MM").format(new Date()), title.getText().toString());
    }
}
