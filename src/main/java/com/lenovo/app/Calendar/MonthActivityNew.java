/*
 * Shows one calendar month with a ViewSwitcher of two MonthView pages, a year-month title, a
 * weekday header, a weather line and a list for one day. The shown month lives in mYear and mMonth
 * (0-based month), taken from saved state, intent extras or today's date. onResume redraws
 * everything through updateUI. Arrow and date-picker moves all pass through gotoYearMonth, which
 * clamps the year, fills and flips to the hidden page, then refreshes the title and list.
 * DayEventListAdapter writes the listed day into mCurYear, mCurMonth, mCurDay and mEventIDs, which
 * mClickListener reads back, so a click always refers to the most recently built adapter.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lenovo.app.Calendar.Theme.ThemeUtils;
import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves as the switcher's view factory, so makeView builds both pages the switcher alternates
 * between.
 */
public class MonthActivityNew extends Activity implements ViewSwitcher.ViewFactory
{
    /**
     * Keys for keeping the shown year and month across recreation; onCreate restores only when
     * both keys are present.
     */
    private static final String BUNDLE_KEY_YEAR = "BundKeyYear";
    private static final String BUNDLE_KEY_MONTH = "BundKeyMonth";

    /**
     * Limits enforced by gotoYearMonth; a year outside them is clamped together with its month.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    /**
     * Seven header cells in display order; updateWeekdayText indexes the chosen string array with
     * the same i, so that array needs at least seven entries.
     */
    private static final int[] DAY_OF_WEEK_TEXT_IDS = new int[] {
        R.id.Day1Text,  R.id.Day2Text,  R.id.Day3Text,  R.id.Day4Text,
        R.id.Day5Text,  R.id.Day6Text,  R.id.Day7Text,
    };

    /**
     * Shown year and month, the month 0-based as in java.util.Calendar (0 = January, 11 =
     * December); changed by gotoYearMonth and saved in onSaveInstanceState.
     */
    private int mYear = 0;
    private int mMonth = 0;
    /**
     * Day the event list currently shows, set by the DayEventListAdapter constructor and read by
     * mClickListener for the header row.
     */
    private int mCurYear = 0;
    private int mCurMonth = 0;
    private int mCurDay = 0;

    private ImageView mIVEventList = null;
    private ImageView mIVPrev = null;
    private ImageView mIVNext = null;
    private TextView  mTVCity = null;
    private TextView  mTVTemperature = null;
    private TextView  mTVYearMonth = null;

    private ViewSwitcher mViewSwitcher = null;
    private ListView mDayEventList = null;

    /**
     * Event IDs for the listed day, replaced whenever a DayEventListAdapter is built; list
     * position p above 0 maps to index p - 1.
     */
    private ArrayList<Integer> mEventIDs = new ArrayList<Integer>();
    /**
     * Built on first use and reused afterwards, with its date reset before each show.
     */
    private DatePickerDialogEx mMyDatePicker = null;

    /**
     * The left pair is used when moving forward, the right pair when moving back.
     */
    private Animation mLeftInAnim = null;
    private Animation mLeftOutAnim = null;
    private Animation mRightInAnim = null;
    private Animation mRightOutAnim = null;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        Log.i("MonthActivityNew -- onCreate");

        setContentView(R.layout.month_layout);

        // The two services start only when the activity is launched with ACTION_MAIN, not when
        // another screen opens it with a date.
        Intent intent = getIntent();
        final String action = intent.getAction();

        if(Intent.ACTION_MAIN.equals(action))
        {
            Intent i = new Intent(this, InitAlertsService.class);
            startService(i);

            i = new Intent(this, ContentObserverService.class);
            startService(i);
        }

        // Priority is saved state, then both YEAR and MONTH intent extras, then today's date.
        // MONTH goes straight into mMonth, so it is read as 0-based.
        if((savedInstance != null) 
            && savedInstance.containsKey(BUNDLE_KEY_YEAR)
            && savedInstance.containsKey(BUNDLE_KEY_MONTH))
        {
            mYear = savedInstance.getInt(BUNDLE_KEY_YEAR);
            mMonth = savedInstance.getInt(BUNDLE_KEY_MONTH);
        }
        else if((intent != null) && (intent.hasExtra("YEAR")) && (intent.hasExtra("MONTH")))
        {
            mYear = intent.getIntExtra("YEAR", 2011);
            mMonth = intent.getIntExtra("MONTH", 1);
        }
        else if(mYear == 0 && mMonth == 0)
        {
            Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
        }
        
        // Only the divider is set now; the list content is filled in onResume.
        mDayEventList = (ListView)findViewById(R.id.DayEventListInMonth);
        if(mDayEventList != null)
        {
            Resources res = getResources();
            mDayEventList.setDivider(res.getDrawable(R.drawable.devide_line));
        }
        
        mIVEventList = (ImageView) findViewById(R.id.IVEventList);
        mIVPrev = (ImageView) findViewById(R.id.IVPrevMonth);
        mIVNext = (ImageView) findViewById(R.id.IVNextMonth);
        mTVYearMonth = (TextView) findViewById(R.id.TVYearMonth);

        mViewSwitcher = (ViewSwitcher)findViewById(R.id.VSMonth);
        if(mViewSwitcher != null)
        {
            // setFactory makes the switcher call makeView for both pages using the current mYear
            // and mMonth, so the date has to be settled before this line.
            mViewSwitcher.setFactory(this);
            mViewSwitcher.getCurrentView().requestFocus();
        }

        // Loaded once here; switchMonthGrid picks a pair for each move.
        mLeftInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        mLeftOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        mRightInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        mRightOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("MonthActivityNew -- onResume");

        // Redrawing on every resume picks up theme, first-weekday and weather preference changes
        // on return; listeners are attached again each time.
        updateUI();
        setClickListener();

        TitleOperationBar opBar = new TitleOperationBar(this);
        opBar.updateTitleOperationBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.i("MonthActivityNew -- onSaveInstanceState");
        // Clearing drops everything super stored, including view hierarchy state, so only the year
        // and month survive recreation.
        outState.clear();
        outState.putInt(BUNDLE_KEY_YEAR, mYear);
        outState.putInt(BUNDLE_KEY_MONTH, mMonth);
    }

    /**
     * Order matters: the grid is built using the current page's focus day, and the list then reads
     * the focus day again from the newly shown page; weather comes last.
     */
    private void updateUI()
    {
        updateBG();
        updateWeekdayText();
        updateYearAndMonth();
        updateMonthGrid();
        updateListViewInMonth();
        updateWeatherInfo();
    }

    private void updateBG()
    {
        // When the theme has no "month_bg" drawable, the layout keeps its existing background.
        LinearLayout ll = (LinearLayout)findViewById(R.id.IdMonthLayout);
        if (ll != null) {
            Drawable drawable = ThemeUtils.getCurrentThemeDrawableByName(this, "month_bg");
            if (drawable != null) {
                ll.setBackgroundDrawable(drawable);
            }
        }
    }

    private void setClickListener()
    {
        if(mIVEventList != null)
        {
            mIVEventList.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(MonthActivityNew.this, EventsList.class);
                    startActivity(intent);
                }
            });
        }

        // Both arrows go through gotoNextMonth; the next arrow passes true, which also selects the
        // left slide.
        if(mIVPrev != null)
        {
            mIVPrev.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    gotoNextMonth(false);
                }
            });
        }

        if(mIVNext != null)
        {
            mIVNext.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)  {
                    gotoNextMonth(true);
                }
            });
        }

        if(mDayEventList != null)
        {
            mDayEventList.setOnItemClickListener(mClickListener);
        }

        // Tapping the year-month title opens the date picker.
        if(mTVYearMonth != null)
        {
            mTVYearMonth.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showDatePickerDialog();
                }
            });
        }
    }

    /**
     * Rebuilds the grid for the shown month without animation, carrying the current page's focus
     * day onto the next page; a zero focus day leaves the next page's own focus as it is.
     */
    private void updateMonthGrid()
    {
        if(mViewSwitcher != null)
        {
            gotoYearMonth(mYear, mMonth, getFocusDay(), false, false);
        }
    }

    /**
     * The picker opens on day 1 of the shown month; the chosen date replaces the view without
     * animation.
     */
    protected void showDatePickerDialog()
    {
        if(mMyDatePicker == null)
        {
            mMyDatePicker = new DatePickerDialogEx(this, new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker dp, int year, int month, int day) {
                    onDatePickerSelected(year, month, day);
                }
            }, mYear, mMonth, 1);
        }
        else
        {
            mMyDatePicker.updateDate(mYear, mMonth, 1);
        }

        mMyDatePicker.show();
    }

    /**
     * The picked day becomes the focus day of the new page, since it is non-zero.
     */
    private void onDatePickerSelected(int year, int month, int day) {
        gotoYearMonth(year, month, day, false, false);
    }

    /**
     * Builds a new adapter instead of refreshing the old one, which also reloads mEventIDs and the
     * mCur fields. Focus day 0 means nothing is selected, so the list falls back to today's date
     * even when another month is shown. Example: showing March with no focus while today is 5 May
     * lists 5 May with bToday true.
     */
    public void updateListViewInMonth()
    {
        int focusDay = getFocusDay();
        int year = 0;
        int month = 0;
        int day = 0;
        boolean bToday = false;

        if(focusDay == 0)
        {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DATE);
            bToday = true;
        }
        else
        {
            year = mYear;
            month = mMonth;
            day = focusDay;
            bToday = false;
        }

        DayEventListAdapter adapter = new DayEventListAdapter(MonthActivityNew.this, year, month, day, bToday);
        if(mDayEventList != null)
        {
            mDayEventList.setAdapter(adapter);
        }
    }

    /**
     * The header starts on Monday only when the stored preference equals Calendar.MONDAY; any
     * other value uses the Sunday-first array.
     */
    private void updateWeekdayText()
    {
        SharedPreferences p = getSharedPreferences("LenovoCalendarPreferences", Context.MODE_PRIVATE);
        int firstDayInWeek = p.getInt("PreferenceFirstDayInWeek", Calendar.SUNDAY);
        String[] dayArray = null;

        if(firstDayInWeek == Calendar.MONDAY)
        {
            dayArray = getResources().getStringArray(R.array.str_array_weekday_begin_mon);
        }
        else
        {
            dayArray = getResources().getStringArray(R.array.str_array_weekday_begin_sun);
        }

        for(int i=0; i<DAY_OF_WEEK_TEXT_IDS.length; i++)
        {
            TextView tv = (TextView)findViewById(DAY_OF_WEEK_TEXT_IDS[i]);
            // Weekend colors follow the start day: Monday-first puts Saturday at index 5 and
            // Sunday at 6, Sunday-first puts Sunday at 0 and Saturday at 6. A stored first day
            // that is neither gives every cell the plain color.
            if((firstDayInWeek == Calendar.MONDAY) && (i == 5) || ((firstDayInWeek == Calendar.SUNDAY) && (i == 6)))
            {
                tv.setTextColor(getResources().getColor(R.color.color_solar_day_text_saturday));
            }
            else if(((firstDayInWeek == Calendar.MONDAY) && (i == 6)) || ((firstDayInWeek == Calendar.SUNDAY) && (i == 0)))
            {
                tv.setTextColor(getResources().getColor(R.color.color_solar_day_text_sunday));
            }
            else
            {
                tv.setTextColor(getResources().getColor(R.color.color_solar_day_text));
            }

            if(tv != null)
            {
                tv.setText(dayArray[i]);
            }
        }
    }

    /**
     * Title is the year, " - " and the 1-based month padded to two digits: mYear 2012 with mMonth
     * 2 gives "2012 - 03".
     */
    private void updateYearAndMonth()
    {
        if(mTVYearMonth != null) 
        {
            String str = String.valueOf(mYear) + " - ";
            if(mMonth + 1 < 10) 
            {
                str += "0";
            }
            str += String.valueOf(mMonth + 1);
            mTVYearMonth.setText(str); 
        }
    }
    
    /**
     * Weather shows only when the resource flag allows it and the stored preference is on;
     * otherwise both views are hidden.
     */
    private void updateWeatherInfo()
    {
        SharedPreferences p = getSharedPreferences("LenovoCalendarPreferences", Context.MODE_PRIVATE);
        int showWeatherOn = p.getInt("ShowWeather", PreferenceDef.PREF_WEATHER_ON);

        if(getResources().getBoolean(R.bool.show_weather_info) && (showWeatherOn == PreferenceDef.PREF_WEATHER_ON))
        {
            if(mTVCity != null)
            {
                mTVCity.setVisibility(View.VISIBLE);
            }

            if(mTVTemperature != null)
            {
                mTVTemperature.setVisibility(View.VISIBLE);
            }

            // The cursor is closed in finally whether reading succeeds, finds no rows or throws.
            Cursor cursor = null;
            try 
            {
                cursor = Weather.getWeatherInfoCursor(this);
                if((cursor != null) && (cursor.getCount() > 0))
                {
                    if(mTVCity != null)
                    {
                        String strCity = Weather.getWeatherCity(cursor);
                        if(strCity != null)
                        {
                            mTVCity.setText(strCity);
                        }
                    }

                    // Temperature text is low then high, each followed by the unit string: low
                    // "12" and high "20" give "12", unit, "-20", unit. If either value is null the
                    // previous text stays.
                    String strHighTemp = Weather.getTodayHighTemperature(cursor);
                    String strLowTemp = Weather.getTodayLowTemperature(cursor);
                    String strCelsiur = getResources().getString(R.string.str_celsiur);
                    if((mTVTemperature != null) && (strHighTemp != null) && (strLowTemp != null))
                    {
                        StringBuffer strBuf = new StringBuffer();
                        strBuf.append(strLowTemp);
                        strBuf.append(strCelsiur);
                        strBuf.append("-");
                        strBuf.append(strHighTemp);
                        strBuf.append(strCelsiur);

                        mTVTemperature.setText(strBuf.toString());
                    }
                }
                else
                {
                    // An empty or missing weather record shows the update prompt in the city view;
                    // any exception while reading does the same.
                    if(mTVCity != null)
                    {
                        mTVCity.setText(R.string.str_pls_update_weather);
                    }               
                }
            }
            catch(Exception e)
            {
                if(mTVCity != null)
                {
                    mTVCity.setText(R.string.str_pls_update_weather);
                }
            }
            finally
            {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }
        else
        {
            if(mTVCity != null)
            {
                mTVCity.setVisibility(View.GONE);
            }
            
            if(mTVTemperature != null)
            {
                mTVTemperature.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Steps one month with year rollover and animates the change. Example: December 2011 forward
     * gives January 2012, January 2011 back gives December 2010.
     */
    public void gotoNextMonth(boolean forward)
    {
        int month = 0;
        int year = 0;

        if(forward)
        {
            if(mMonth == Calendar.DECEMBER)
            {
                month = Calendar.JANUARY;
                year = mYear + 1;
            }
            else
            {
                month = mMonth + 1;
                year = mYear;
            }
        }
        else
        {
            if(mMonth == Calendar.JANUARY)
            {
                month = Calendar.DECEMBER;
                year = mYear - 1;
            }
            else
            {
                month = mMonth - 1;
                year = mYear;
            }
        }

        // Day 0 leaves the next page's focus day untouched; forward doubles as the slide
        // direction.
        gotoYearMonth(year, month, 0, true, forward);
    }

    /**
     * Single entry for changing month; the state is set and clamped first so grid, title and list
     * all read the same values. Out-of-range years snap to the end month: 1899 becomes January
     * 1900, 2101 becomes December 2100. The month itself is not range-checked here.
     */
    public void gotoYearMonth(int year, int month, int day, boolean showAnimate, boolean slideLeft)
    {
        mYear = year;
        mMonth = month;
        if(mYear < MIN_YEAR)
        {
            mYear = MIN_YEAR;
            mMonth = Calendar.JANUARY; // If want to go to 1900-1-1 , or year = MIN_YEAR, month must be 0. 
        }
        else if(mYear > MAX_YEAR)
        {
            mYear = MAX_YEAR;
            mMonth = Calendar.DECEMBER; // If want to go to 2100-12-1 , or year = MAX_YEAR, month must be 11.
        }

        switchMonthGrid(day, showAnimate, slideLeft);

        updateYearAndMonth();
        updateListViewInMonth();
    }

    /**
     * Reuses the hidden page: sets its month, optionally its focus day, then flips to it.
     * Animations are set on every call, so a move without animation does not reuse those of an
     * earlier animated move.
     */
    private void switchMonthGrid(int day, boolean showAnimate, boolean slideLeft)
    {
        if(showAnimate)
        {
            if(slideLeft)
            {
                mViewSwitcher.setInAnimation(mLeftInAnim);
                mViewSwitcher.setOutAnimation(mLeftOutAnim);
            }
            else
            {
                mViewSwitcher.setInAnimation(mRightInAnim);
                mViewSwitcher.setOutAnimation(mRightOutAnim);
            }
        }
        else
        {
            mViewSwitcher.setInAnimation(null);
            mViewSwitcher.setOutAnimation(null);
        }

        if(mViewSwitcher != null)
        {
            // Every page is a MonthView because makeView builds only MonthView instances.
            MonthView nextView = (MonthView)mViewSwitcher.getNextView();
            nextView.setYearMonth(mYear, mMonth);

            if(day != 0)
            {
                nextView.setFocusDay(day);
            }

            // showNext plays the animations set above and makes this page current, so getFocusDay
            // afterwards reads it.
            mViewSwitcher.showNext();
            nextView.requestFocus();
        }
    }

    /**
     * Focus day of the shown page, or 0 when it has none.
     */
    protected int getFocusDay()
    {
        int day = 0;
        if ((mViewSwitcher != null) && (mViewSwitcher.getCurrentView() != null))
        {
            MonthView mv = (MonthView) mViewSwitcher.getCurrentView();
            day = mv.getFocusDay();
        }

        return day;
    }

    /**
     * Millisecond time of the focused day in the shown month with minutes, seconds and
     * milliseconds cleared; the hour stays as the current hour from getInstance. Returns 0 when no
     * day is focused.
     */
    protected long getEventBeginTime()
    {
        if ((mViewSwitcher != null) && (mViewSwitcher.getCurrentView() != null))
        {
            MonthView mv = (MonthView)mViewSwitcher.getCurrentView();
            int day = mv.getFocusDay();

            if(day != 0)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, mYear);
                calendar.set(Calendar.MONTH, mMonth);
                calendar.set(Calendar.DATE, day);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                return calendar.getTimeInMillis();
            }
        }

        return 0;
    }

    /**
     * Row 0 is the day header; other rows open the event at mEventIDs index position - 1, which
     * relies on the adapter having filled mEventIDs for this same list.
     */
    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick (AdapterView<?> adapterView, View v, int position, long id)
        {
            if(position == 0)
            {
                long[] lunarDateArray = LunarDate.calculateLunarDate(mCurYear, mCurMonth, mCurDay);
                int iEvents = EventManager.getEventsCountInDay(MonthActivityNew.this, mCurYear, mCurMonth, mCurDay);
                int iLunarFestivalID = FestivalClass.GetFestivalFromLunarDate((int)lunarDateArray[0], (int)lunarDateArray[1], (int)lunarDateArray[2], mCurYear, mCurMonth, mCurDay);
                int iSoloarFestivalID = FestivalClass.GetFestivalFromSolarDate(mCurYear, mCurMonth, mCurDay);
                int iSolarTermID = FestivalClass.GetSolarTermID(mCurYear, mCurMonth, mCurDay);

                // A day with no events, festivals or solar term opens a new-event screen;
                // otherwise the day detail screen opens and this activity finishes.
                if((iEvents == 0) &&(iLunarFestivalID == 0) && (iSoloarFestivalID == 0) && (iSolarTermID == 0))
                {
                    Calendar calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);

                    // The new event starts on that day at the current hour with minutes and
                    // seconds zeroed.
                    calendar.set(mCurYear, mCurMonth, mCurDay, hour, 0, 0);
                    long time = calendar.getTimeInMillis();
                    ActivityUtils.startAddNewEventActivity(MonthActivityNew.this, time);
                }
                else
                {
                    ActivityUtils.startDayDetailActiviy(MonthActivityNew.this, mCurYear, mCurMonth, mCurDay);
                    finish();
                }
            }
            else
            {          
                int eventID = mEventIDs.get(position - 1);
                ActivityUtils.startEventDetailActiviy(MonthActivityNew.this, eventID);          
            }
        }
    };

    /**
     * Lists one day: a header row with the date, plus one row per event in the window from that
     * midnight to the next.
     */
    private class DayEventListAdapter extends BaseAdapter
    {
        private Context mContext;
        private boolean mIsToday;

        /**
         * Besides storing the day in the activity's mCur fields, it loads the event IDs between
         * that midnight and the next and replaces mEventIDs, so just creating an adapter changes
         * state the click listener depends on.
         */
        public DayEventListAdapter(Context c, int year, int month, int day, boolean isToday)
        {
            mContext = c;

            mCurYear = year;
            mCurMonth = month;
            mCurDay = day;
            mIsToday = isToday;

            Calendar calendar = Calendar.getInstance();
            calendar.set(mCurYear, mCurMonth, mCurDay, 0, 0, 0);
            // set with six fields keeps the current milliseconds, so they are cleared to make the
            // start an exact midnight.
            calendar.set(Calendar.MILLISECOND, 0);

            long startTime = calendar.getTimeInMillis();
            // The next midnight, 23 or 25 hours on when the clocks change that day.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            long endTime = calendar.getTimeInMillis();

            mEventIDs = EventManager.getEventsInTimeDuration(mContext, startTime, endTime);            
        }

        /**
         * One header row plus one row per event, so a day with no events still lists one row.
         */
        public int getCount()
        {
            return mEventIDs.size() + 1; 
        }

        /**
         * Items and IDs go unused; clicks are resolved by position.
         */
        public Object getItem(int pos)
        {            
            return null;
        }

        public long getItemId(int pos)
        {             
            return 0;
        }

        /**
         * The same row layout serves both the header and event rows, so any recycled view fits any
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = LayoutInflater.from(mContext);
                if(vi != null)
                {
                    v = vi.inflate(R.layout.list_item_in_month_activity, null);
                }
            }

            if(v != null)
            {
                TextView tvTime = (TextView) v.findViewById(R.id.TVEventTime);
                TextView tvTitle = (TextView) v.findViewById(R.id.TVEventTitle);

                // If the layout lacks either text view the row is returned unfilled.
                if((tvTime == null) || (tvTitle == null))
                {
                    return v;
                }

                setListItemText(tvTime, tvTitle, position);           
            }

            return v;
        }

        /**
         * Header row: the "MM-dd" date plus, unless the overseas flag is set and the language is
         * not "zh", the lunar year name, lunar date and any festival. Event rows: the all-day
         * string or the begin time in 24-hour "kk:mm", then the title.
         */
        private void setListItemText(TextView tvTime, TextView tvTitle, int position)
        {
            StringBuffer timeBuf = new StringBuffer();
            StringBuffer titleBuf = new StringBuffer();

            if(position == 0)
            {
                String strLunar = null;

                Calendar calendar = Calendar.getInstance();
                calendar.set(mCurYear, mCurMonth, mCurDay);
                timeBuf.append(android.text.format.DateFormat.format("MM-dd", calendar.getTimeInMillis()));
                timeBuf.append(" ");

                if((!getResources().getBoolean(R.bool.for_oversea_version)) || (Locale.getDefault().getLanguage().equals("zh")))
                {
                    long [] lunarDateArray = LunarDate.calculateLunarDate(mCurYear, mCurMonth, mCurDay);
                    // A zero lunar year from calculateLunarDate skips the year-name part.
                    if(lunarDateArray[0] != 0)
                    {
                        String strYearGanzhi = LunarDate.getYearGanzhi(mContext, (int)lunarDateArray[0]);
                        strYearGanzhi += getResources().getString(R.string.str_year);

                        strYearGanzhi += " ";
                        titleBuf.append(strYearGanzhi);
                    }

                    strLunar = LunarDate.getLunarDateBySolarDate(mContext, mCurYear, mCurMonth, mCurDay);
                    if(strLunar != null)
                    {
                        titleBuf.append(strLunar);
                    }

                    String strFestival = FestivalClass.getFestivalText(MonthActivityNew.this, mCurYear, mCurMonth, mCurDay);
                    if(strFestival != null)
                    {
                        titleBuf.append(" ");
                        titleBuf.append(strFestival);
                    }
                }
            }
            else
            {           
                // A fresh Event is built from its ID each time the row is drawn.
                Event event = new Event(mContext, mEventIDs.get(position - 1));
                if(event.getIsAllDay())
                {
                    timeBuf.append(getResources().getString(R.string.str_all_day));
                }
                else
                {
                    timeBuf.append(android.text.format.DateFormat.format("kk:mm", event.getBeginTime()).toString());
                }
                timeBuf.append(" ");

                titleBuf.append(event.getTitle());
            }

            tvTime.setText(timeBuf.toString());
            tvTitle.setText(titleBuf.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The menu is built and handled by OptionMenuHelper; items it does not handle fall through
        // to the default handling.
        OptionMenuHelper.createOptionMenu(this, menu);
        return true; 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (OptionMenuHelper.onOptionItemSelected(this, item))
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        return super.onSearchRequested();
    }

    /**
     * Search queries arrive here; with no matching events a toast appears, otherwise SearchResult
     * opens with the query under "SearchString", and the found ID list is not passed on.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.i("MonthActivityNew -- onNewIntent");
        
        final String action = intent.getAction();

        if (Intent.ACTION_SEARCH.equals(action)) {
            String strQuery = intent.getStringExtra(SearchManager.QUERY);
            Log.i("Search events , strQuery = " + strQuery);

            ArrayList<Integer> idArray = EventManager.getEventsContainsStr(this, strQuery);            
            if(idArray.size() == 0) {
                Toast.makeText(getApplication(), getResources().getString(R.string.str_search_result_nothing), Toast.LENGTH_LONG).show();
            }
            else {
                Intent nIntent = new Intent();
                nIntent.setClass(this, SearchResult.class);
                nIntent.putExtra("SearchString", strQuery);
                startActivity(nIntent);
            }
        }
    }

    /**
     * Called by the switcher for each page; the month comes from mYear and mMonth at that moment
     * and the page fills its parent.
     */
    public View makeView()
    {
        Log.i("MonthActivityNew -- makeView");
        MonthView mv = new MonthView(this, mYear, mMonth);
        mv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        return mv;
    }
}
