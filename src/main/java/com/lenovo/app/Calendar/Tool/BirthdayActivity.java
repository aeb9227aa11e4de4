/*
 * Lists stored birthdays, each with its solar and lunar date and the whole days until its next
 * occurrence. onCreate calls BirthdayUtils.getBirthdayFromContacts once. Every onResume requeries
 * the provider, builds a new BirthAdapter on that cursor and sets the click handlers, and onStop
 * closes the cursor. Tapping a row opens the detail screen with the row's id, and the add button
 * opens AddBirthday with no extra, so it creates a new entry.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.app.Calendar.ActivityUtils;
import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.LunarDate;
import com.lenovo.app.Calendar.R;

import java.util.Calendar;
import java.util.TimeZone;

public class BirthdayActivity extends Activity {

    //Query birthday fields
    private static final String PROJ[] = new String[] {Birthday.BirthdayCols._ID,
        Birthday.BirthdayCols.NAME,
        Birthday.BirthdayCols.BIRTHDAY,
        Birthday.BirthdayCols.ALERT_DAYS,
        Birthday.BirthdayCols.ALERT_TIME,
        Birthday.BirthdayCols.PHONE_NUM};
    private ImageView mIVAdd = null;
    private ListView mList = null;
    /**
     * Owned by this activity. It is replaced on each resume and closed either in onStop or before
     * the next query, so at most one is open at a time.
     */
    private Cursor mCursor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.birthday_list_layout);

	mIVAdd = (ImageView)findViewById(R.id.BtnAdd);
	mList = (ListView)findViewById(R.id.LVBirthdayList);

	// Runs on each creation, before onResume queries the list.
	BirthdayUtils.getBirthdayFromContacts(this);
    }

    @Override
    public void onResume() {
	super.onResume();

	updateUI();
	setClickListener();
    }

    @Override
    protected void onStop() {
	super.onStop();
	if (mCursor != null) {
	    mCursor.close();
	    mCursor = null;
	}
    }

    private void updateUI() {
	updateBirthdayList();
    }

    private void updateBirthdayList() {
	if (mList != null) {
	    // The old cursor is closed here because the adapter built below is given only the new one.
	    if (mCursor != null) {
		mCursor.close();
		mCursor = null;
	    }

	    try {
		mCursor = getContentResolver().query(Birthday.BirthdayCols.URI, PROJ, null, null, Birthday.BirthdayCols.DEFAULT_ORDER);
		if (mCursor != null) {
		    BirthAdapter adapter = new BirthAdapter(this, mCursor);
		    mList.setAdapter(adapter);
		    mList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			    Log.i("BirthdayList -- onItemClick index = " + index + " id = " + id);
			    // CursorAdapter passes the row's _ID as id, so the detail screen receives the
			    // birthday's database id narrowed to an int.
			    ActivityUtils.startBirthdayDetail(BirthdayActivity.this, (int)id);
			}
		    });
		}
	    }catch(Exception e) {
	    }
	}

    }

    private void setClickListener() {
	if (mIVAdd != null) {
	    mIVAdd.setOnClickListener(new View.OnClickListener() {
		@Override
		    public void onClick(View view) {
		    Intent intent = new Intent();
		    intent.setClass(BirthdayActivity.this, AddBirthday.class);
		    startActivity(intent);
		}
	    });
	}
    }

    /**
     * Inflates birthday_item_layout for each row in newView, then fills that row's name, dates and
     * day count in bindView.
     */
    private class BirthAdapter extends CursorAdapter {
	BirthAdapter(Context context, Cursor cursor) {
	    super(context, cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    if (view != null) {
		int id = cursor.getInt(cursor.getColumnIndex(Birthday.BirthdayCols._ID));
		// The row view's id is set to the birthday's _ID.
		view.setId(id);

		Log.i("BirthdayList bindView id = " + id);
		TextView v = null;
		v = (TextView)view.findViewById(R.id.TVName);
		if (v != null) {
		    String name = cursor.getString(cursor.getColumnIndex(Birthday.BirthdayCols.NAME));
		    v.setText(name);
		}
		v = (TextView)view.findViewById(R.id.TVBirthday);
		if (v != null) {
		    long birthday = cursor.getLong(cursor.getColumnIndex(Birthday.BirthdayCols.BIRTHDAY));
		    Calendar calendar = Calendar.getInstance();
		    calendar.setTimeInMillis(birthday);
		    StringBuffer sb = new StringBuffer();
		    String solarDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
		    sb.append(solarDate);
		    sb.append(" ");
		    int year = calendar.get(Calendar.YEAR);
		    int month = calendar.get(Calendar.MONTH);
		    int day = calendar.get(Calendar.DAY_OF_MONTH);
		    String lunarDate = LunarDate.getLunarDateBySolarDate(context, year, month, day);
		    if (lunarDate != null) {
			sb.append(lunarDate);
		    }
		    v.setText(sb);
		}

		v = (TextView)view.findViewById(R.id.TVToDateDays);
		if (v != null) {
		    long birthday = cursor.getLong(cursor.getColumnIndex(Birthday.BirthdayCols.BIRTHDAY));
		    Calendar calendar = Calendar.getInstance();
		    // Start of today. A birthday today, even at midnight, is not yet passed and counts 0
		    // days, e.g. stored at 14:30 gives 14.5 h, truncated to 0.
		    calendar.set(Calendar.HOUR_OF_DAY, 0);
		    calendar.set(Calendar.MINUTE, 0);
		    calendar.set(Calendar.SECOND, 0);
		    calendar.set(Calendar.MILLISECOND, 0);
		    long nowDate = calendar.getTimeInMillis();
		    int year = calendar.get(Calendar.YEAR);
		    calendar.setTimeInMillis(birthday);
		    // The stored month, day and time are moved into the current year. A 29 February
		    // birthday in a non-leap year rolls over to 1 March under the lenient calendar.
		    calendar.set(Calendar.YEAR, year);
		    long birthdayThisYear = calendar.getTimeInMillis();
		    // Example: today is 30 December and the birthday is 2 January at 10:20. This year's 2
		    // January is past, so next year's is used, and the count below is 3 days.
		    if (birthdayThisYear < nowDate) {//that date had passed, calculate to the date next year
			calendar.add(Calendar.YEAR, 1);
			birthdayThisYear = calendar.getTimeInMillis();
		    }
		    String strDay = context.getString(R.string.str_have);
		    // Whole days, truncated: 1.9 days shows as 1. The zone offsets even out a daylight-saving
		    // change on the way.
		    TimeZone zone = calendar.getTimeZone();
		    strDay += (int)((birthdayThisYear + zone.getOffset(birthdayThisYear) - nowDate - zone.getOffset(nowDate)) / DateUtils.DAY_IN_MILLIS);
		    strDay += context.getString(R.string.str_day);
		    v.setText(strDay);
		}
	    }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    Log.i("BirthdayList -- newView");
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    return inflater.inflate(R.layout.birthday_item_layout, parent, false);
	}
    }
}
