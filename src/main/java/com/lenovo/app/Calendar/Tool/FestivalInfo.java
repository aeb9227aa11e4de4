/*
 * Lists a year's festivals and solar terms month by month in an expandable list. Previous and next
 * arrows change the year, and a spinner filters by kind. getFestival scans every day of mYear and
 * fills two parallel lists of twelve per-month lists, one for solar-calendar festivals and one for
 * lunar-calendar ones. The adapter reads those lists and mType on every call, so a year change
 * must rerun getFestival before updateFestivalList builds a fresh adapter. Solar terms are not
 * stored; each month shows two, looked up by month and slot when a row is drawn.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.app.Calendar.FestivalClass;
import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.R;

import java.util.ArrayList;
import java.util.Calendar;

public class FestivalInfo extends Activity {
    /**
     * Spinner positions are stored directly as mType, so the order of R.array.array_festival_type
     * must match: 0 all, 1 solar festivals, 2 lunar festivals, 3 solar terms.
     */
    private static final int TYPE_ALL           = 0;
    private static final int TYPE_SOLAR_FESTIVAL= 1;
    private static final int TYPE_LUNAR_FESTIVAL= 2;
    private static final int TYPE_SOLAR_TERM    = 3;
    
    /**
     * Replaced with the current year in onCreate before the first scan.
     */
    private int mYear   = 2012;
    private int mType   = TYPE_ALL;
 
    private ImageView   mIVPrev     = null;
    private ImageView   mIVNext     = null;
    private TextView    mTVYear     = null;
    private Spinner     mSPType     = null;
    private ExpandableListView mList        = null;
    
    /**
     * Indexed by month 0 to 11, and each inner list holds that month's festivals in day order.
     * getFestival rebuilds them and the adapter reads them.
     */
    private ArrayList<ArrayList<Festival>>  mSolarFestival  = new ArrayList<ArrayList<Festival>>();
    private ArrayList<ArrayList<Festival>>  mLunarFestival  = new ArrayList<ArrayList<Festival>>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.festival_info_layout);

        // The year is fixed before getFestival, which reads mYear. The views are looked up
        // afterwards, and the list is first drawn on resume.
        mYear = Calendar.getInstance().get(Calendar.YEAR);
        getFestival();
        
        mIVPrev = (ImageView)findViewById(R.id.IVPrev);
        mIVNext = (ImageView)findViewById(R.id.IVNext);
        mTVYear = (TextView)findViewById(R.id.TVYear);
        mSPType = (Spinner)findViewById(R.id.SPType);
        mList   = (ExpandableListView)findViewById(R.id.ELVFestival);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        updateUI();
        // Runs on every resume; each setter keeps a single listener, so earlier listeners are
        // replaced rather than stacked.
        setButtonClickListener();
    }
    
    private void updateUI() {
        updateYear();
        updateTypeSpinner();
        updateFestivalList();
    }
    
    private void updateYear() {
        if (mTVYear != null) {
            mTVYear.setText(String.valueOf(mYear));
        }
    }
    
    private void setButtonClickListener() {
        if (mIVPrev != null) {
            mIVPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only mYear moves here, so the festival lists must be rebuilt before the
                    // adapter is replaced, or the previous year's entries would still show.
                    mYear--;
                    updateYear();
                    
                    getFestival();
                    updateFestivalList();
                }
            });
        }
        
        if (mIVNext != null) {
            mIVNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mYear++;
                    updateYear();
                    
                    getFestival();
                    updateFestivalList();
                }
            });
        }
    }
    
    private void updateTypeSpinner() {
        if (mSPType != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(FestivalInfo.this, R.array.array_festival_type, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSPType.setAdapter(adapter);
            // Restores the filter held in mType when the spinner is rebuilt on resume.
            mSPType.setSelection(mType);
            
            mSPType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> av, View v, int index, long id) {
                    // Only the filter changes here; the cached lists still belong to the same
                    // year, so no rescan is needed.
                    mType = index;
                    updateFestivalList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> av) {
                }
            });
        }
    }
    
    private void updateFestivalList() {
        if (mList != null) {
            // A new adapter each time makes the list re-query group and child counts against the
            // current mType and lists.
            FestivalListAdapter adapter = new FestivalListAdapter(this);
            
            mList.setGroupIndicator(null);
            mList.setAdapter(adapter);
        
            ExpandableListView.OnChildClickListener childListener = new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView list, View v,
                        int grpIndex, int childIndex, long id) {
                    // Returning false leaves the click unhandled; isChildSelectable also returns
                    // false for every row.
                    return false;
                }
            };
            
            mList.setOnChildClickListener(childListener);
        }
    }
    
    private void getFestival() {
        mSolarFestival.clear();
        mLunarFestival.clear();
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, mYear);
        // Start from the first day so switching months never rolls over into the next one
        calendar.set(Calendar.DATE, 1);
        
        // i is the 0-based Calendar month, the same numbering the adapter uses as its group index.
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            // Days in this month of mYear, for example 29 for February in a leap year and 28
            // otherwise.
            int total = calendar.getActualMaximum(Calendar.DATE);
            
            ArrayList<Festival> solarFestivalList = new ArrayList<Festival>();
            ArrayList<Festival> lunarFestivalList = new ArrayList<Festival>();
            
            for (int j = 1; j <= total; j++) {
                // 阳历节日
                int id = FestivalClass.GetFestivalFromSolarDate(mYear, i, j);
                // The code treats id 0 as no festival; a non-zero id is later passed to getString
                // as the festival's name resource.
                if (id != 0) {
                    Festival festivalInfo = new Festival(id, mYear, i, j);
                    solarFestivalList.add(festivalInfo);
                }
                
                // 阴历节日
                long[] lunarDate = LunarDate.calculateLunarDate(mYear, i, j);
                // The result array is read as lunar year, month and day at indexes 0, 1 and 2.
                int lunarYear   = (int)lunarDate[0];
                int lunarMonth  = (int)lunarDate[1];
                int lunarDay    = (int)lunarDate[2];
                
                // Both the lunar and the solar date are passed in. A match is stored under the
                // solar month and day, so lunar festivals are kept in solar day order like the
                // solar ones.
                id = FestivalClass.GetFestivalFromLunarDate(lunarYear, lunarMonth, lunarDay, mYear, i, j);
                if (id != 0) {
                    Festival festivalInfo = new Festival(id, mYear, i, j);
                    lunarFestivalList.add(festivalInfo);
                }
            }
            // Added even when empty, so each outer list ends with exactly twelve entries, matching
            // getGroupCount.
            mSolarFestival.add(solarFestivalList);
            mLunarFestival.add(lunarFestivalList);
        }
    }
    
    /**
     * Holds a festival's name resource id and its solar date. Only the id and day are read; the
     * month is implied by the list the entry sits in.
     */
    private class Festival {
        private int     mId;
        private int     mYear;
        private int     mMonth;
        private int     mDay;
        
        Festival(int id, int year, int month, int day) {
            mId     = id;
            mYear   = year;
            mMonth  = month;
            mDay    = day;
        }
        
        public int getId() {
            return mId;
        }
        
        public int getDay() {
            return mDay;
        }
    }
    
    private class FestivalListAdapter extends BaseExpandableListAdapter {
        private Context mContext = null;
        
        FestivalListAdapter(Context context) {
            super();
            
            mContext = context;
        }
        
        @Override
        public Object getChild(int grpIndex, int childIndex) {
            return null;
        }

        @Override
        public long getChildId(int grpIndex, int childIndex) {
            return 0;
        }

        @Override
        public View getChildView(int grpIndex, int childIndex,
                boolean isLastChild, View view, ViewGroup parent) {
            String  name    = null;
            String  date    = null;
            
            // grpIndex is the month 0 to 11, and these counts decide which source a child row
            // comes from.
            int     solarFestivalCount  = mSolarFestival.get(grpIndex).size();
            int     lunarFestivalCount  = mLunarFestival.get(grpIndex).size();
            
            Calendar calendar = Calendar.getInstance();
            // Day 1 is set first and the row's day afterwards, so the formatted date stays within
            // the group's month.
            calendar.set(mYear, grpIndex, 1);
            
            if (mType == TYPE_ALL) {
                // Under TYPE_ALL the children run solar festivals, then lunar festivals, then the
                // month's two solar terms. For example, with 1 solar and 2 lunar festivals, child
                // 0 is solar, 1 and 2 are lunar, and 3 and 4 are term slots 0 and 1.
                if (childIndex < solarFestivalCount) {
                    Festival festival = mSolarFestival.get(grpIndex).get(childIndex);
                    
                    name    = mContext.getResources().getString(festival.getId());
                    calendar.set(Calendar.DATE, festival.getDay());
                    date = DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis()).toString();
                } else if (childIndex < solarFestivalCount + lunarFestivalCount) {
                    Festival festival = mLunarFestival.get(grpIndex).get(childIndex - solarFestivalCount);
                    
                    name    = mContext.getResources().getString(festival.getId());
                    calendar.set(Calendar.DATE, festival.getDay());
                    date = DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis()).toString();
                    // Lunar rows also show the lunar date text in parentheses after the solar
                    // date.
                    date += ("("+ LunarDate.getLunarDateBySolarDate(mContext, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)) +")");
                } else {
                    String[] solarTermArray = getResources().getStringArray(R.array.solar_term_array);
                    // The array holds two terms per month, so month m, slot k is at 2m+k. For
                    // example, grpIndex 2 and childIndex 4 with 1 solar and 2 lunar festivals
                    // gives slot 1 and index 5.
                    name = solarTermArray[grpIndex * 2 + childIndex - solarFestivalCount - lunarFestivalCount];
                
                    int day = FestivalClass.getSolarTermDay(mYear, grpIndex, childIndex - solarFestivalCount - lunarFestivalCount);
                    calendar.set(Calendar.DATE, day);
                    date = DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis()).toString();
                }
            } else if (mType == TYPE_SOLAR_FESTIVAL) {
                Festival festival = mSolarFestival.get(grpIndex).get(childIndex);
                
                name    = mContext.getResources().getString(festival.getId());
                calendar.set(Calendar.DATE, festival.getDay());
                date = DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis()).toString();
            } else if (mType == TYPE_LUNAR_FESTIVAL) {
                Festival festival = mLunarFestival.get(grpIndex).get(childIndex);
                
                name    = mContext.getResources().getString(festival.getId());
                calendar.set(Calendar.DATE, festival.getDay());
                date = DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis()).toString();
                date += ("("+ LunarDate.getLunarDateBySolarDate(mContext, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)) +")");
            } else if (mType == TYPE_SOLAR_TERM) {
                String[] solarTermArray = getResources().getStringArray(R.array.solar_term_array);
                // Same 2m+k lookup, but childIndex is the slot directly because this mode shows
                // only the two terms.
                name = solarTermArray[grpIndex * 2 + childIndex];
                
                int day = FestivalClass.getSolarTermDay(mYear, grpIndex, childIndex);
                calendar.set(Calendar.DATE, day);
                date = DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis()).toString();
            }
            
            // A recycled row is reused when given; a row is inflated only when there is none.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.festival_info_item_layout, null);
            }
            
            if (view != null) {
                TextView nameView = (TextView)view.findViewById(R.id.TVFestivalName);
                if (nameView != null) {
                    nameView.setText(name);
                }

                TextView dateView = (TextView)view.findViewById(R.id.TVFestivalDate);
                if (dateView != null) {
                    dateView.setText(date);
                }
            }

            return view;
        }

        @Override
        public int getChildrenCount(int grpIndex) {
            int count = 0;
            if (mType == TYPE_ALL) {
                // The +2 covers the month's two solar terms, which follow the festivals.
                count = mSolarFestival.get(grpIndex).size() + mLunarFestival.get(grpIndex).size() + 2;
            } else if (mType == TYPE_SOLAR_FESTIVAL) {
                count = mSolarFestival.get(grpIndex).size();
            } else if (mType == TYPE_LUNAR_FESTIVAL) {
                count = mLunarFestival.get(grpIndex).size();
            } else if (mType == TYPE_SOLAR_TERM) {
                // Two solar terms per month.
                count = 2;
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // One group per month; getFestival builds both lists with twelve entries each to
            // match.
            return 12;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View view, ViewGroup parent) {
            String[] monthText = mContext.getResources().getStringArray(R.array.solar_month_text);
            
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.festival_group_title_layout, null);
            }

            if (view != null) {
                TextView monthView = (TextView)view.findViewById(R.id.TVFestivalGroupTitle);
                if (monthView != null) {
                    // groupPosition indexes the month names directly, so R.array.solar_month_text
                    // needs twelve entries, January first.
                    monthView.setText(monthText[groupPosition]);
                }
            }
            
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
