/*
 * Converts a date between the solar and lunar calendars. mDate is the single stored date, shown in
 * mTVDate either as yyyy-MM-dd or as its lunar rendering, depending on the radio mode held in
 * mIsSolarToLunar. Tapping the date opens the matching picker, and the calc button writes the
 * converted text to mTVResult. Each picker dialog is created on first use, then reused and
 * reloaded with mDate every time it opens.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.R;
import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;
import com.lenovo.app.Calendar.UIComponent.LunarDatePicker;
import com.lenovo.app.Calendar.UIComponent.LunarDatePickerDialog;

import java.util.Calendar;

public class SolarToLunarActivity extends Activity {
    /**
     * Limits the solar picker to 1 January 1901 through 31 December 2049.
     */
    private static final int MIN_YEAR = 1901;          
    private static final int MAX_YEAR = 2049;
        
    /**
     * Milliseconds of the selected date; starts at the current time and is replaced by each picker
     * choice.
     */
    private long mDate            = 0;
    /**
     * Shared working calendar that the picker callbacks, showLunarDatePicker and updateResult each
     * set before reading, so its value between calls is not relied on.
     */
    private Calendar mCalendar      = null;
    private TextView mTVDate        = null;
    private Button mBtnCalc         = null;
    private TextView mTVResult      = null;
    
    private RadioGroup mRGSelectType = null;
    private RadioButton mRBSolarToLunar = null;
    private RadioButton mRBLunarToSolar = null;
    
    private DatePickerDialogEx  mMyDatePicker   = null;
    private LunarDatePickerDialog   mLunarDatePicker    = null;
    /**
     * true shows and picks the date as solar, false as lunar; the radio group listener keeps it in
     * sync with mRBSolarToLunar.
     */
    private boolean     mIsSolarToLunar = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.solar_to_lunar);
        
        mCalendar = Calendar.getInstance();
        mDate = mCalendar.getTimeInMillis();
        
        mTVDate = (TextView)findViewById(R.id.TVDate);
        mBtnCalc = (Button)findViewById(R.id.BtnCalc);
        mTVResult = (TextView)findViewById(R.id.TVResult);
        mRGSelectType = (RadioGroup)findViewById(R.id.RGSelectType);
        mRBSolarToLunar = (RadioButton)findViewById(R.id.RBSolarToLunar);
        mRBLunarToSolar = (RadioButton)findViewById(R.id.RBLunarToSolar);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        updateUI();
        setOnClickListener();
    }
    
    private void updateUI() {
        updateTypeSelect();
        updateDate(mTVDate, mDate);
    }
    
    private void updateDate(TextView tv, long date) {
        if (tv != null) {
            if (mIsSolarToLunar) {
                tv.setText(DateFormat.format("yyyy-MM-dd", date).toString());
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mDate);
                
                int year    = calendar.get(Calendar.YEAR);
                int month   = calendar.get(Calendar.MONTH);
                int day     = calendar.get(Calendar.DATE);
                Resources res = getResources();
                // Lunar mode: the lunar year from index 0 of the conversion, then the year label,
                // then the lunar month and day text for the same solar date.
                long[] lunarDate = LunarDate.calculateLunarDate(year, month, day);
                String strLunar = lunarDate[0] + res.getString(R.string.year_text) + LunarDate.getLunarDateBySolarDate(SolarToLunarActivity.this, year, month, day);
                tv.setText(strLunar);
            }
        }
    }
    
    private void updateTypeSelect() {
        // Restores the mode on resume; mRBSolarToLunar is used without a null check, so the layout
        // must contain it.
        mRBSolarToLunar.setChecked(mIsSolarToLunar);
        if (mRGSelectType != null) {
            mRGSelectType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup rg, int checkId) {
                    // The mode follows the solar button alone, and any other checked button means
                    // lunar mode. Only the display changes; mDate is kept.
                    mIsSolarToLunar = mRBSolarToLunar.isChecked();
                    updateDate(mTVDate, mDate);
                }
            });
        }
    }
    
    private void setOnClickListener() {
        if (mTVDate != null) {
            mTVDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker matches the display mode, so in lunar mode the user picks a lunar
                    // date.
                    if (mIsSolarToLunar) {
                        showDatePicker(mDate);
                    } else {
                        showLunarDatePicker(mDate);
                    }
                }
            });
        }
        
        if (mBtnCalc != null) {
            mBtnCalc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateResult();
                }
            });
        }
    }
    
    private void showDatePicker(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        
        try {
            // Built once with the current date; later opens only move the existing dialog to
            // mDate.
            if (mMyDatePicker == null)
                mMyDatePicker = new DatePickerDialogEx(SolarToLunarActivity.this, 
                                                        new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker,
                            int year, int month, int day) {
                        onDateSelected(year, month, day);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            else
                mMyDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            
            // 限定日期范围
            Calendar minDate = Calendar.getInstance();
            // The range is set on each open, before show. The bounds use 00:00 and 23:59 so the
            // whole first and last day can be picked.
            minDate.set(MIN_YEAR, Calendar.JANUARY, 1, 0, 0);
            mMyDatePicker.getDatePicker().setMinDate(minDate.getTimeInMillis());
            
            Calendar maxDate = Calendar.getInstance();
            maxDate.set(MAX_YEAR, Calendar.DECEMBER, 31, 23, 59);
            mMyDatePicker.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
            
            mMyDatePicker.show();
        }catch (Exception e){
        
        }
    }
    
    private void onDateSelected(int year, int month, int day) {
        // The picked fields go into mCalendar, whose time of day is left over from earlier use;
        // only the date part is shown.
        mCalendar.set(year, month, day);
        mDate = mCalendar.getTimeInMillis();
        updateDate(mTVDate, mDate);
    }
    
    private void showLunarDatePicker(long date) {
        // Loads mDate into mCalendar so its fields can seed the lunar dialog.
        mCalendar.setTimeInMillis(date);
    
        if (mLunarDatePicker == null) {
            mLunarDatePicker = new LunarDatePickerDialog(SolarToLunarActivity.this,
                                                new LunarDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(LunarDatePicker view, int year, int month, int day) {
                        Log.i("LunarDatePickerSelect year = " + year + " month = " + month + " day = " + day );
                        onLunarDateSelected(year, month, day);
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
        } else {
            mLunarDatePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
        }
        mLunarDatePicker.show();
    }
    
    private void onLunarDateSelected(int year, int month, int day) {
        // The lunar picker's year, month and day are stored as calendar fields of mCalendar, the
        // same way as a solar pick.
        mCalendar.set(year, month, day);
        mDate = mCalendar.getTimeInMillis();
        updateDate(mTVDate, mDate);
    }
    
    private void updateResult() {
        // Re-reads mDate so the fields reflect the latest pick, whatever mCalendar last held.
        mCalendar.setTimeInMillis(mDate);
        
        int year    = mCalendar.get(Calendar.YEAR);
        int month   = mCalendar.get(Calendar.MONTH);
        int day     = mCalendar.get(Calendar.DATE);
        
        StringBuffer strResult = new StringBuffer();
        if (mIsSolarToLunar) {
            // Solar mode result: the lunar year, then the str_year label, then the lunar month and
            // day text.
            long[] lunarDate = LunarDate.calculateLunarDate(year, month, day);
            strResult.append(lunarDate[0]);
            strResult.append(getResources().getString(R.string.str_year));
            strResult.append(LunarDate.getLunarDateBySolarDate(SolarToLunarActivity.this, year, month, day));
        } else {
            // Lunar mode: the stored mDate is formatted as yyyy-MM-dd.
            strResult.append(DateFormat.format("yyyy-MM-dd", mDate).toString());
        }

        if (mTVResult != null) {
            mTVResult.setText(strResult);
        }
    }
}
