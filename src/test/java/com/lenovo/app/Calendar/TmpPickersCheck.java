package com.lenovo.app.Calendar;

import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.lenovo.app.Calendar.Tool.AddBirthday;
import com.lenovo.app.Calendar.UIComponent.LunarDatePicker;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TmpPickersCheck {
    @Test
    public void birthday() {
        TestProviders.install();
        AddBirthday a = Robolectric.buildActivity(AddBirthday.class).setup().get();
        a.findViewById(R.id.TVBirthDate).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.RBLunar).performClick();
        LunarDatePicker p = d.findViewById(R.id.lunar_picker);
        System.out.println("vis " + p.getVisibility() + " " + p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
        for (int i = 0; i < 3; i++) { NumberPicker s = (NumberPicker) p.getChildAt(i);
            System.out.println(s.getMinValue() + ".." + s.getMaxValue() + " v=" + s.getValue() + " " + (s.getDisplayedValues() == null ? "" : Arrays.toString(s.getDisplayedValues()))); }
        NumberPicker y = (NumberPicker) p.getChildAt(0);
        int old = y.getValue(); y.setValue(2023); p.onValueChange(y, old, 2023);
        NumberPicker m = (NumberPicker) p.getChildAt(1);
        System.out.println(Arrays.toString(m.getDisplayedValues()) + " v=" + m.getValue());
        old = m.getValue(); m.setValue(2); p.onValueChange(m, old, 2);
        System.out.println("after leap " + p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
        old = y.getValue(); y.setValue(1900); p.onValueChange(y, old, 1900);
        System.out.println("1900 -> " + p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth() + " months " + Arrays.toString(m.getDisplayedValues()));
        old = y.getValue(); y.setValue(2049); p.onValueChange(y, old, 2049);
        System.out.println("2049 -> " + p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth() + " months " + Arrays.toString(m.getDisplayedValues()));
        NumberPicker dd = (NumberPicker) p.getChildAt(2);
        old = m.getValue(); m.setValue(m.getMaxValue()); p.onValueChange(m, old, m.getMaxValue());
        System.out.println("last -> " + p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth() + " days " + dd.getMinValue()+".."+dd.getMaxValue());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TV " + ((TextView) a.findViewById(R.id.TVBirthDate)).getText());
    }
}
