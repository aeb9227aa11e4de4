/*
 * Shows one week as an expandable list of seven day groups, each holding festival and solar-term
 * rows followed by the day's event rows. The week is held as mYear, mWeek and mStartTime, the
 * local midnight that starts the week on the preferred first day. resetWeekDateTime and
 * gotoNextWeek change that state, and updateUI then rebuilds the title and list; getEventsIDInWeek
 * must fill mEventIDs before the adapter reads it. Buttons, horizontal flings and the date picker
 * move between weeks, and a two-finger pinch leaves for the day or month view.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * onCreate only computes the week; the list is first filled in onResume, which also applies any
 * change to the first-day preference made while the activity was hidden.
 */
public class WeekActivity extends Activity {
    private static final int DAY_IN_A_WEEK = 7;

    /**
     * Only the week start is saved across recreation, and onCreate prefers it over the launching
     * intent's extra.
     */
    private static final String BUNDLE_KEY_WEEK_STARTTIME = "BundleKeyWeekStartTime";

    /**
     * Minimum horizontal travel, in pixels, before a fling changes the week.
     */
    private static final int MIN_FLING_MOVE = 50;

    /**
     * Week-based year: it can be one more than the calendar year of mStartTime when week 1 begins
     * in December.
     */
    private int mYear = 0;

    private int mWeek = 0;

    /**
     * Milliseconds of local midnight on the first day of the shown week; 0 only before
     * resetWeekDateTime first runs.
     */
    private long mStartTime = 0;

    private TextView mTVWeekText = null;

    private ImageView mIVPrevWeek = null;

    private ImageView mIVNextWeek = null;

    private ImageView mIVAddNew = null;

    private ExpandableListView mList = null;

    private DatePickerDialogEx mMyDatePicker = null;

    /**
     * One list per day of the shown week, index 0 being the first day; each holds the IDs of
     * events that fall on that day.
     */
    ArrayList<ArrayList<Integer>> mEventIDs = new ArrayList<ArrayList<Integer>>();

    /**
     * Child ID of the row whose context menu was last built; 0 means a festival or solar-term row.
     */
    private int mCurSelectID = 0;

    /**
     * A Calendar day-of-week constant read from preferences; used both as the week's first day and
     * as the target of DAY_OF_WEEK when snapping to the week start.
     */
    private int mFirstDayOfWeek = 0;

    /**
     * With a value of 1, week 1 is the week that contains January 1, so it can begin in the
     * previous December.
     */
    private static final int MIN_DAY_IN_FIRST_WEEK = 1;

    /**
     * Navigation is limited to week 2 of MIN_YEAR through the last week of MAX_YEAR.
     */
    private static final int MIN_YEAR = 1900;

    private static final int MAX_YEAR = 2100;

    private GestureDetector mGestureDetector = null;

    /**
     * True from the first two-pointer event until the next single-pointer event; while set, child
     * clicks are ignored.
     */
    private boolean mIsDoubleFinger = false;

    /**
     * First sampled finger distance of a pinch; mNewDistance holds the latest later sample, and
     * both stay 0 until sampled.
     */
    private int mOldDistance = 0;

    private int mNewDistance = 0;

    /**
     * Counts two-pointer events so that only every fifth one is sampled.
     */
    private int mEventCount = 0;

    private boolean mIsSinglePress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.week_activity_layout);

        mTVWeekText = (TextView) findViewById(R.id.WeekTitleText);
        mIVPrevWeek = (ImageView) findViewById(R.id.PrevWeekBtn);
        mIVNextWeek = (ImageView) findViewById(R.id.NextWeekBtn);

        mIVAddNew = (ImageView) findViewById(R.id.BtnAddNewEvent);
        mList = (ExpandableListView) findViewById(R.id.WeekEventList);

        Intent intent = getIntent();
        // A missing extra gives 0, which resetWeekDateTime treats as the current time.
        long startTime = intent.getLongExtra("WeekStartTime", 0);

        SharedPreferences preferences = getSharedPreferences(
                "LenovoCalendarPreferences",
                Context.MODE_MULTI_PROCESS);
        mFirstDayOfWeek = preferences.getInt(
                "PreferenceFirstDayInWeek",
                PreferenceDef.DEF_FIRST_DAY_IN_WEEK);

        // A saved week start wins over the intent's one, so rotation keeps the week the user
        // navigated to.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(BUNDLE_KEY_WEEK_STARTTIME)) {
            startTime = savedInstanceState.getLong(BUNDLE_KEY_WEEK_STARTTIME);
        }

        resetWeekDateTime(startTime);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = getSharedPreferences(
                "LenovoCalendarPreferences",
                Context.MODE_MULTI_PROCESS);
        int changeFirst = preferences.getInt(
                "PreferenceFirstDayInWeek",
                PreferenceDef.DEF_FIRST_DAY_IN_WEEK);
        // A changed first day shifts the week boundaries, so the start is snapped again from the
        // old start time.
        if (changeFirst != mFirstDayOfWeek) {
            mFirstDayOfWeek = changeFirst;
            resetWeekDateTime(mStartTime);
        }

        // The listeners are attached again on every resume.
        updateUI();
        setButtonClickListener();

        TitleOperationBar opBar = new TitleOperationBar(this);
        opBar.updateTitleOperationBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing drops whatever the superclass stored, so only the week start survives
        // recreation.
        outState.clear();
        outState.putLong(BUNDLE_KEY_WEEK_STARTTIME, mStartTime);
    }

    /**
     * Snaps the given time to the start of its week and derives mWeek and mYear, then clamps the
     * result into the supported range.
     */
    private void resetWeekDateTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setMinimalDaysInFirstWeek(MIN_DAY_IN_FIRST_WEEK);
        calendar.setFirstDayOfWeek(mFirstDayOfWeek);

        // A time of 0 keeps the calendar at the current time, which is how gotoToday selects this
        // week.
        if (time != 0) {
            calendar.setTimeInMillis(time);
            time = calendar.getTimeInMillis();
        }

        // Setting DAY_OF_WEEK stays within the current week as defined by the first-day setting,
        // so this moves back to that week's first day.
        calendar.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        mStartTime = calendar.getTimeInMillis();

        // These fields are read after the snap, so they describe the week that starts at
        // mStartTime.
        mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        mYear = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        // The first week of a year may start in December of the previous year
        if ((mWeek == 1) && (month != Calendar.JANUARY)) {
            mYear += 1;
        }

        // Past the upper bound, the view sticks at the last week of MAX_YEAR, found with
        // getActualMaximum on that year.
        if (mYear > MAX_YEAR) {
            mYear = MAX_YEAR;
            Calendar cald = Calendar.getInstance();
            cald.setMinimalDaysInFirstWeek(MIN_DAY_IN_FIRST_WEEK);
            cald.setFirstDayOfWeek(mFirstDayOfWeek);

            cald.set(Calendar.YEAR, mYear);
            mWeek = cald.getActualMaximum(Calendar.WEEK_OF_YEAR);
            cald.set(Calendar.WEEK_OF_YEAR, mWeek);
            cald.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeek);
            cald.set(Calendar.HOUR_OF_DAY, 0);
            cald.set(Calendar.MINUTE, 0);
            cald.set(Calendar.SECOND, 0);
            cald.set(Calendar.MILLISECOND, 0);

            mStartTime = cald.getTimeInMillis();
        } else if (mYear < MIN_YEAR || mYear == MIN_YEAR && mWeek == 1) {
            mYear = MIN_YEAR;
            Calendar cald = Calendar.getInstance();
            cald.setMinimalDaysInFirstWeek(MIN_DAY_IN_FIRST_WEEK);
            cald.setFirstDayOfWeek(mFirstDayOfWeek);

            cald.set(Calendar.YEAR, mYear);
            long time2 = cald.getTimeInMillis();
            mWeek = 2;
            cald.set(Calendar.WEEK_OF_YEAR, mWeek);
            time2 = cald.getTimeInMillis();
            cald.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeek);
            cald.set(Calendar.HOUR_OF_DAY, 0);
            cald.set(Calendar.MINUTE, 0);
            cald.set(Calendar.SECOND, 0);
            cald.set(Calendar.MILLISECOND, 0);

            mStartTime = cald.getTimeInMillis();
        }
    }

    private void updateUI() {
        updateTitleWeekText();
        updateWeekList();
    }

    /**
     * Builds the title from the year, a resource prefix, the two-digit week number and a resource
     * suffix; week 5 is written as 05, week 12 as 12.
     */
    private void updateTitleWeekText() {
        if (mTVWeekText != null) {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(mYear);
            strBuf.append(" ");
            strBuf.append(getResources().getString(R.string.str_week_th));
            if (mWeek < 10) {
                strBuf.append("0");
            }
            strBuf.append(mWeek);
            strBuf.append(getResources().getString(R.string.str_week));
            mTVWeekText.setText(strBuf.toString());
        }
    }

    protected void updateWeekActivityEventsList() {
        updateWeekList();
    }

    /**
     * Reloads the event IDs and sets a fresh adapter, so every list row is rebuilt from the
     * current mStartTime.
     */
    private void updateWeekList() {
        getEventsIDInWeek();

        if (mList != null) {
            mList.setAdapter(new WeekListAdapter(this));
            mList.setGroupIndicator(null);

            // All seven days are expanded because the group indicator is hidden, leaving no
            // visible control for expanding a day.
            for (int i = 0; i < DAY_IN_A_WEEK; i++) {
                mList.expandGroup(i);
            }

            mList
                    .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(
                                ExpandableListView parent, View v,
                                int position, int childPosition, long id) {
                            // A pinch can also raise a child click; skipping it here keeps a zoom
                            // from also opening an item.
                            if (!mIsDoubleFinger) {
                                handleListItemClick(position, childPosition);
                            }
                            return true;
                        }
                    });

            mList
                    .setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                        public void onCreateContextMenu(ContextMenu menu,
                                View view, ContextMenu.ContextMenuInfo menuInfo) {
                            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                            // The child ID comes from getChildId: an event ID for event rows, 0
                            // for festival rows, so festival rows get no context menu.
                            mCurSelectID = (int) info.id;
                            if (mCurSelectID != 0) {   
                            	EventContextMenuHelper.onCreateContextMenu(
                                    WeekActivity.this, menu);
                            }
                        }
                    });

            if (mGestureDetector == null) {
                mGestureDetector = new GestureDetector(this,
                        new GestureDetector.SimpleOnGestureListener() {
                            public boolean onFling(MotionEvent e1,
                                    MotionEvent e2, float velocityX,
                                    float velocityY) {
                                // Only the start and end points count, not the velocity. For a
                                // start x of 300 and an end x of 200 with little vertical motion,
                                // MoveX is 100, above 50, and the negative difference selects the
                                // next week.
                                int MoveX = (int) Math.abs(e1.getX()
                                        - e2.getX());
                                int MoveY = (int) Math.abs(e1.getY()
                                        - e2.getY());
                                // A fling that is mostly vertical returns false and does not
                                // change the week.
                                if (MoveX > MoveY) {
                                    if (MoveX > MIN_FLING_MOVE) {
                                        if (e2.getX() - e1.getX() < 0) {
                                            gotoNextWeek(true);
                                        } else {
                                            gotoNextWeek(false);
                                        }
                                        return true;
                                    }
                                }  
                                return false;
                            }
                        });
            }
            mList.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    int tempCount = event.getPointerCount();                    
                    // The gesture detector only sees single-pointer streams; once a pinch has
                    // begun, the first single-pointer event after it ends the pinch instead.
                    if (tempCount == 1) {
                        if (!mIsDoubleFinger) {
                            return mGestureDetector.onTouchEvent(event);
                        } else {
                            // Two-finger pinch finished: zoom in to day view or out to month view
                            mIsDoubleFinger = false;
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(mStartTime);

                            int nY = calendar.get(Calendar.YEAR);
                            int nM = calendar.get(Calendar.MONTH);

                            // Fingers moving apart open the day view for the week's first date;
                            // otherwise the month view opens. If only one distance was sampled,
                            // mNewDistance is still 0 and the month view is chosen.
                            if (mOldDistance < mNewDistance) {
                                Log.i("finger distance -- turn big");
                                int nD = calendar.get(Calendar.DATE);
                                ActivityUtils
                                        .startDayDetailActiviy(WeekActivity.this, nY, nM, nD);

                                WeekActivity.this.finish();
                            } else {
                                Log.i("finger distance -- turn small");
                                ActivityUtils.startMonthActivity(
                                        WeekActivity.this, nY, nM);
                                WeekActivity.this.finish();
                            }

                        }
                    } else if (tempCount == 2) {
                        // Counters reset only when a pinch begins, so samples from an earlier
                        // pinch don't carry over.
                        if (!mIsDoubleFinger) {
                            mIsDoubleFinger = true;
                            mEventCount = 0;
                            mOldDistance = 0;
                            mNewDistance = 0;
                        }
                        mIsSinglePress = false;
                        // Sample the finger distance every fifth move event
                        if (mEventCount%5 == 0) {
                            int tempX0 = (int) event.getX(0);
                            int tempY0 = (int) event.getY(0);
                            int tempX1 = (int) event.getX(1);
                            int tempY1 = (int) event.getY(1);
                            int distance = (int) Math
                                    .hypot((tempX0 - tempX1), (tempY0 - tempY1));
                            Log.i("finger distance = " + distance);

                            // The first sample is the baseline; each later sample overwrites
                            // mNewDistance, so the final comparison uses the first and last
                            // samples.
                            if (mOldDistance == 0) {
                                mOldDistance = distance;
                            } else {
                                mNewDistance = distance;
                            }
                        }
                        mEventCount++;
                    }
                    // Returning true consumes the event, so the list does not scroll during a
                    // pinch.
                    return true;
                }
            });

        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The helper acts on mCurSelectID, the row recorded when the menu was created; anything it
        // does not handle goes to the superclass.
        result = EventContextMenuHelper.onContextItemSelected(WeekActivity.this, item, mCurSelectID);
        if ( !result ) {
        	result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Serves the seven days as groups; in each group the festival rows come first, then one row
     * per event in mEventIDs order.
     */
    private class WeekListAdapter extends BaseExpandableListAdapter {
        private Context mContext = null;

        public WeekListAdapter(Context context) {
            mContext = context;
        }
 
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        /**
         * The number of festival rows is the child count minus the event count, and positions at
         * or above it map to events. With 2 festival rows and 3 events, child 3 gives event index
         * 1.
         */
        public long getChildId(int groupPosition, int childPosition) {
            int festivalCount = getChildrenCount(groupPosition)
                    - mEventIDs.get(groupPosition).size();
            if (childPosition >= festivalCount) {
                return mEventIDs.get(groupPosition).get(
                        childPosition - festivalCount);
            } else {
                return 0;
            }
        }

        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            View view = null;
            // Uses the same split as getChildId, so the two must agree on the order: festivals
            // first, events after.
            int festivalCount = getChildrenCount(groupPosition)
                    - mEventIDs.get(groupPosition).size();
            // This is the day of this group, measured from the week start in whole calendar days.
            long curDateTime = EventManager.addDays(mStartTime, groupPosition);
            // The event's begin and end are requested for this day, so an event that spans several
            // days shows its times relative to the day being drawn.
            if (childPosition >= festivalCount) {
                int eventID = mEventIDs.get(groupPosition).get(
                        childPosition - festivalCount);
                Event event = new Event(mContext, eventID);

                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.event_item_layout, null);
                if (view != null) {
                    view.setBackgroundColor(mContext.getResources().getColor(
                            R.color.week_listitem_bgcolor));
                    TextView tvTitle = (TextView) view
                            .findViewById(R.id.ItemTitle);
                    if (tvTitle != null) {
                        tvTitle.setText(event.getTitle());
                    }

                    TextView tvTime = (TextView) view
                            .findViewById(R.id.ItemTime);
                    if (tvTime != null) {
                        // kk gives a 24-hour hour from 01 to 24.
                        String strTime = DateFormat.format("MM-dd kk:mm",
                                event.getBeginTimeAtDate(curDateTime))
                                .toString();
                        strTime += " - ";
                        strTime += DateFormat.format("MM-dd kk:mm",
                                event.getEndTimeAtDate(curDateTime))
                                .toString();
                        tvTime.setText(strTime);
                    }

                    TextView tvLocation = (TextView) view
                            .findViewById(R.id.ItemLocation);
                    if (tvLocation != null) {
                        tvLocation.setText(event.getLocation());
                    }

                    ImageView ivRepeat = (ImageView) view
                            .findViewById(R.id.ItemRepeatIcon);
                    if (ivRepeat != null) {
                        if (event.IsEventRepeat()) {
                            ivRepeat.setVisibility(View.VISIBLE);
                        } else {
                            ivRepeat.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.festival_item_layout, null);
                if (view != null) {
                    view.setBackgroundColor(mContext.getResources().getColor(
                            R.color.week_listitem_bgcolor));
                    ImageView ivIcon = (ImageView) view
                            .findViewById(R.id.IVFestivalIcon);
                    TextView tvText = (TextView) view
                            .findViewById(R.id.TVFestivalText);

                    int iconID = 0;
                    String strText = null;

                    // The day is recomputed from mStartTime and the group index, matching how
                    // getChildrenCount decided which festival rows exist.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(curDateTime);
                    int nY = calendar.get(Calendar.YEAR);
                    int nM = calendar.get(Calendar.MONTH);
                    int nD = calendar.get(Calendar.DATE);

                    long dateLong[] = LunarDate.calculateLunarDate(nY, nM, nD);

                    // curIndex counts the rows present in a fixed order (solar festival, lunar
                    // festival, solar term) to find which one this childPosition is. A day with
                    // only a lunar festival and a solar term maps child 0 to the festival and
                    // child 1 to the term.
                    int curIndex = 0;
                    if (FestivalClass.GetFestivalFromSolarDate(nY, nM, nD) != 0) {
                        if (curIndex == childPosition) {
                            iconID = R.drawable.festival_icon;
                            int textID = FestivalClass
                                    .GetFestivalFromSolarDate(nY, nM, nD);
                            strText = mContext.getResources()
                                    .getString(textID);
                        }
                        curIndex++;
                    }

                    if (FestivalClass.GetFestivalFromLunarDate((int) dateLong[0],
                            (int) dateLong[1], (int) dateLong[2], nY, nM, nD) != 0) {
                        if (curIndex == childPosition) {
                            iconID = R.drawable.festival_icon;

                            int textID = FestivalClass.GetFestivalFromLunarDate(
                                    (int) dateLong[0], (int) dateLong[1], (int) dateLong[2], nY, nM, nD);

                            strText = mContext.getResources()
                                    .getString(textID);

                        }
                        curIndex++;
                    }

                    if (FestivalClass.GetSolarTermID(nY, nM, nD) != 0) {
                        if (curIndex == childPosition) {
                            iconID = R.drawable.solarterm_icon;

                            int id = FestivalClass.GetSolarTermID(nY, nM, nD);
                            String[] solarArray = 
                        		    mContext.getResources().getStringArray(R.array.solar_term_array);
                            // Solar-term IDs start at 1, so ID n takes array entry n - 1.
                            strText = solarArray[id - 1];
                        }
                    }

                    if (ivIcon != null && iconID != 0) {
                        ivIcon.setImageDrawable(mContext.getResources()
                                .getDrawable(iconID));
                    }

                    if (tvText != null && strText != null) {
                        tvText.setText(strText);
                    }
                }
            }
            return view;

        }

        /**
         * Counts the day's events plus up to three festival rows; the festival rows appear only in
         * the domestic build or when the default language is Chinese.
         */
        public int getChildrenCount(int groupPosition) {

            int nRetNum = 0;
            int nEvent = mEventIDs.get(groupPosition).size();
            nRetNum += nEvent;
            
        	boolean isAbroadVersion = getResources().getBoolean(R.bool.for_oversea_version);
        	if ( !isAbroadVersion || Locale.getDefault().getLanguage().equals("zh") ) 
            {
	            Calendar calendar = Calendar.getInstance();
	            calendar.setTimeInMillis(EventManager.addDays(mStartTime, groupPosition));
	
	            int nY = calendar.get(Calendar.YEAR);
	            int nM = calendar.get(Calendar.MONTH);
	            int nD = calendar.get(Calendar.DATE);	          
	            
	            if (FestivalClass.GetFestivalFromSolarDate(nY, nM, nD) != 0) { 	            
	            	nRetNum += 1;
	            }
	
	            long dateLong[] = LunarDate.calculateLunarDate(nY, nM, nD);
	
	            if (FestivalClass.GetFestivalFromLunarDate((int) dateLong[0],                            
	                    (int) dateLong[1] ,(int) dateLong[2], nY, nM, nD) != 0) {
	                nRetNum += 1;
	            }
	
	            if (FestivalClass.GetSolarTermID(nY, nM, nD) != 0) {
	                nRetNum += 1;
	            }
        	}
            return nRetNum;
        }

        public Object getGroup(int groupPosition) {
            return null;
        }

        public int getGroupCount() {
            return DAY_IN_A_WEEK;
        }

        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * Group views are reused through convertView, and each call rewrites the day name, the
         * date and, where shown, the lunar date.
         */
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.week_list_title_layout, null);

            }

            if (convertView != null) {
                Calendar calendar = Calendar.getInstance();
                long timeInMilli = EventManager.addDays(mStartTime, groupPosition);
                calendar.setTimeInMillis(timeInMilli);

                TextView tvWeek = (TextView) convertView
                        .findViewById(R.id.TVDayOfWeek);
                if (tvWeek != null) {
                    String strWeek = DateFormat.format("EEEE", timeInMilli)
                            .toString();
                    tvWeek.setText(strWeek);
                }

                TextView tvDate = (TextView) convertView
                        .findViewById(R.id.TVDate);
                if (tvDate != null) {
                    String strDate = DateFormat.format("yyyy-MM-dd", timeInMilli)
                            .toString();
                    tvDate.setText(strDate);
                }

                TextView tvLunar = (TextView) convertView
                        .findViewById(R.id.TVLunarDate);
                if (tvLunar != null) {
                	String strLunar = null;
                 	// 第一种情况：国内版本, 第二种情况：海外版语言为中文
                	if ((Locale.getDefault().getLanguage().equals("zh")) || !(getResources().getBoolean(R.bool.for_oversea_version))){   		  
                		strLunar = LunarDate.getLunarDateBySolarDate(WeekActivity.this, 
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                                .get(Calendar.DAY_OF_MONTH));
                	}
                    if (strLunar != null) {
                        tvLunar.setText(strLunar);
                    }
                }
            }
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Uses the same festival-first split as the adapter: event rows open the event's detail, while
     * festival rows open FestivalDetail.
     */
    private void handleListItemClick(int groupPosition, int childPosition) {
        int festivalCount = ((WeekListAdapter) (mList.getExpandableListAdapter()))
                .getChildrenCount(groupPosition)
                - mEventIDs.get(groupPosition).size();
        if (childPosition >= festivalCount) {
            int eventID = mEventIDs.get(groupPosition).get(
                    childPosition - festivalCount);

            ActivityUtils.startEventDetailActiviy(this, eventID);

        } else {
            boolean bFestival = false;
            int festivalID = 0;
            long timeInMilli = EventManager.addDays(mStartTime, groupPosition);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMilli);
            int nY = calendar.get(Calendar.YEAR);
            int nM = calendar.get(Calendar.MONTH);
            int nD = calendar.get(Calendar.DATE);

            long dateLong[] = LunarDate.calculateLunarDate(nY, nM, nD);

            int curIndex = 0;
            // The same fixed order as getChildView is walked, so a given position resolves to the
            // same row that was drawn there.
            if (FestivalClass.GetFestivalFromSolarDate(nY, nM, nD) != 0) {
                if (curIndex == childPosition) {
                    bFestival = true;
                    festivalID = FestivalClass.GetFestivalFromSolarDate(nY, nM,
                            nD);
                }

                curIndex++;
            }
            if (FestivalClass.GetFestivalFromLunarDate((int) dateLong[0],
                    (int) dateLong[1], (int) dateLong[2], nY, nM, nD) != 0) {
                if (curIndex == childPosition) {
                    bFestival = true;
                    festivalID = FestivalClass.GetFestivalFromLunarDate(
                            (int) dateLong[0], (int) dateLong[1], (int) dateLong[2], nY, nM, nD);
                }
                curIndex++;
            }
            // A solar term is sent with IsFestivalOrNot false so the detail screen can tell its ID
            // from a festival ID.
            if (FestivalClass.GetSolarTermID(nY, nM, nD) != 0) {
                if (curIndex == childPosition) {
                    bFestival = false;
                    festivalID = FestivalClass.GetSolarTermID(nY, nM, nD);
                }
            }

            // A festivalID of 0 means nothing matched the position, and no screen is opened.
            if (festivalID != 0) {
                Intent intent = new Intent();
                intent.putExtra("IsFestivalOrNot", bFestival);
                intent.putExtra("FestivalID", festivalID);
                intent.setClass(this, FestivalDetail.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Fills mEventIDs with seven per-day lists, one for each day from mStartTime on, reading them
     * all from one events cursor.
     */
    private void getEventsIDInWeek() {
        if (mEventIDs != null) {
            mEventIDs.clear();

            long fromTime = mStartTime;
            long toTime = EventManager.addDays(fromTime, 1);

            Cursor cursor = null;
            try {
                cursor = EventManager.getEventsTableCursor(this);
                // One cursor serves all seven days. Each pass takes the window from fromTime to
                // the next local midnight, then slides it forward by one day.
                for (int i = 0; i < DAY_IN_A_WEEK; i++) {
                    if (cursor != null) {
                        ArrayList<Integer> idArray = EventManager
                                .getEventsInTimeDurationFromCursor(cursor,
                                        fromTime, toTime);
                        mEventIDs.add(idArray);

                        fromTime = toTime;
                        toTime = EventManager.addDays(fromTime, 1);
                    }
                }
            } catch (Exception e) {
                // An exception ends the fill at the day it reached; the finally block still closes
                // the cursor.
                return;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void setButtonClickListener() {
        if (mIVPrevWeek != null) {
            mIVPrevWeek.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    gotoNextWeek(false);

                }

            });

        }

        if (mIVNextWeek != null) {
            mIVNextWeek.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    gotoNextWeek(true);
                }
            });

        }

        if (mIVAddNew != null) {
            mIVAddNew.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    ActivityUtils.startAddNewEventActivity(WeekActivity.this, mStartTime);

                }

            });
        }

        if (mTVWeekText != null) {
            mTVWeekText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDatePickerDialog();
                }
            });
        }
    }

    /**
     * The date picker opens on the first day of the shown week, and a picked date selects the week
     * that contains it.
     */
    protected void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartTime);
        int nY = calendar.get(Calendar.YEAR);
        int nM = calendar.get(Calendar.MONTH);
        int nD = calendar.get(Calendar.DATE);

        // The dialog is built once and then only has its date updated, so its listener stays bound
        // to onDatePickerSelected.
        if (mMyDatePicker == null) {
            mMyDatePicker = new DatePickerDialogEx(this,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker datePicker, int year,
                                int monthOfYear, int dayOfMonth) {
                            onDatePickerSelected(year, monthOfYear, dayOfMonth);

                        }
                    }, nY, nM, nD);
        } else {
            mMyDatePicker.updateDate(nY, nM, nD);
        }

        mMyDatePicker.show();

    }

    private void onDatePickerSelected(int nY, int nM, int nD) {
    	Calendar calendar = Calendar.getInstance();
        // The time of day stays at the current time, which is harmless because resetWeekDateTime
        // snaps to the week's midnight start.
        calendar.set(nY, nM, nD);
        long timeInMillis = calendar.getTimeInMillis();
        resetWeekDateTime(timeInMillis);
        updateUI();
    }

    /**
     * Steps one week forward or back, updating mWeek and mYear by hand and moving mStartTime by
     * seven days; at either bound it returns without redrawing.
     */
    private void gotoNextWeek(boolean bNext) {
        Calendar calendar = Calendar.getInstance();
        calendar.setMinimalDaysInFirstWeek(MIN_DAY_IN_FIRST_WEEK);
        calendar.setFirstDayOfWeek(mFirstDayOfWeek);

        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.WEEK_OF_YEAR, mWeek);

        // Forces the calendar fields to be recomputed
        calendar.get(Calendar.MONTH);
        if (bNext) {
            // The last week of the year is found with getActualMaximum on the current year, so
            // years with 53 weeks are handled. Past it, the step goes to week 1 of the next year
            // unless the year is already MAX_YEAR.
            int maxWeek = calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
            if (mWeek == maxWeek) {
                if (mYear >= MAX_YEAR) {
                    return;
                }

                mWeek = 1;
                mYear += 1;
            } else {
                mWeek += 1;
            }
            // The week start moves by seven calendar days, so it stays on local midnight when
            // the clocks change in between.
            mStartTime = EventManager.addDays(mStartTime, DAY_IN_A_WEEK); 
        } else {
            // Stepping back from week 1 goes to the last week of the previous year, found once the
            // calendar is set to that year.
            int nMin = calendar.getMinimum(Calendar.WEEK_OF_YEAR);
            if (mWeek == nMin) {
                if (mYear <= MIN_YEAR) {
                    return;
                }

                mYear -= 1;
                calendar.set(Calendar.YEAR, mYear);
                mWeek = calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
            } else {
                // Week 2 of MIN_YEAR is the lowest week reachable, which matches the clamp in
                // resetWeekDateTime.
                if (mYear == MIN_YEAR && mWeek == 2) {
                    return;
                }
                mWeek -= 1;
            }

            mStartTime = EventManager.addDays(mStartTime, -DAY_IN_A_WEEK);
        }

        updateUI();
    }
    
    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
		OptionMenuHelper.createOptionMenu(this, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( OptionMenuHelper.onOptionItemSelected(this, item) ) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		 OptionMenuHelper.showSearchEventResult(this, intent);
	}
	
	@Override
	public boolean onSearchRequested()  {	
		return super.onSearchRequested();
	}

	/**
	 * Passing 0 makes resetWeekDateTime use the current time, which selects the week that contains
	 * today.
	 */
	public void gotoToday() {
		resetWeekDateTime(0);
        updateUI();
	}
}
