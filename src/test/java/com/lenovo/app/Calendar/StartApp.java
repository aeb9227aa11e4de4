/*
 * Starts the app as a launcher would, by resolving the package's launch intent and building that
 * activity, then prints the month screen's title, weekday header and day-list rows. Afterwards it
 * lays out the window at 480x800, draws it into a bitmap and saves it as a PNG under target for
 * inspection. The test only fails if launching or drawing throws, since it makes no assertions.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app as a user does and prints what the month screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        new File("/sdcard").mkdirs();
        TestProviders.install();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the start screen, so the class is loaded from its component name
        // instead of being fixed in the test.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> screen = Class.forName(launch.getComponent().getClassName());
        android.app.Activity month = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), launch).setup().get();

        System.out.println("Started " + screen.getSimpleName());
        System.out.println("Title: " + ((TextView) month.findViewById(R.id.TVYearMonth)).getText());
        StringBuilder header = new StringBuilder();
        // The seven weekday labels are joined with spaces, in the order the layout shows them.
        for (int id : new int[] {R.id.Day1Text, R.id.Day2Text, R.id.Day3Text, R.id.Day4Text, R.id.Day5Text, R.id.Day6Text, R.id.Day7Text}) {
            header.append(((TextView) month.findViewById(id)).getText()).append(' ');
        }
        System.out.println("Weekdays: " + header.toString().trim());
        ListView list = month.findViewById(R.id.DayEventListInMonth);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("Day list: " + texts(list.getAdapter().getView(i, null, list)));
        }

        // Idling first lets pending posts update the views before the fixed-size measure, layout
        // and draw.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = month.getWindow().getDecorView();
        // Exact 480 by 800 specs force that size regardless of the Robolectric display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/month-screen.png");
        // The parent directory is created first so that the stream can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first: a TextView yields its text, and a group joins its
     * children's non-empty trimmed texts with " | ". Any other view yields the empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i)).trim();
                if (text.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
