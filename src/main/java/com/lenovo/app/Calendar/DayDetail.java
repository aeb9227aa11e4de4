/*
 * Shows one calendar day as a screen: the selected date, an optional lunar date and weekday line,
 * solar and lunar festivals and the solar term, the day's events, and a seven-day strip for the
 * surrounding week. The chosen day lives in mYear, mMonth and mDay, and mMonth is zero-based as in
 * java.util.Calendar. onCreate fills those fields from the launching intent or from saved state.
 * Arrow buttons, horizontal flings on the event list, the date picker, taps on the week strip and
 * gotoDate each rewrite the three fields and then call updateDayDetailScreen, which redraws
 * everything from them. The week strip keeps its own start in mWeekStartTime, so it can be flung a
 * week at a time without changing the selected day.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.app.Calendar.UIComponent.DatePickerDialogEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DayDetail extends Activity {

	/**
	 * Minimum horizontal travel in pixels for a fling on the event list to change the day; the
	 * horizontal travel must also exceed the vertical travel.
	 */
	private static final int MIN_MOVE_FOR_FLING = 50;
	/**
	 * Keys under which onSaveInstanceState stores the selected date. onCreate reads saved state
	 * only when the year key is present.
	 */
	private static final String BUNDLE_KEY_YEAR = "BundleKeyYear";
	private static final String BUNDLE_KEY_MONTH = "BundleKeyMonth";
	private static final String BUNDLE_KEY_DAY = "BundleKeyDay";

	/**
	 * Bounds for the selected day. gotoNextDay and gotoDayByClickId pin a year outside this range
	 * to the first day of MIN_YEAR or the last day of MAX_YEAR. The date picker and gotoDate set
	 * the fields without this check.
	 */
	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;

	/**
	 * Selected date. mMonth is zero-based like Calendar.MONTH, so 0 is January.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	/**
	 * Millisecond start of the first day shown in the week strip. resetWeekDateTime sets it to
	 * midnight, and each fling on the strip moves it by seven days.
	 */
	private long mWeekStartTime = 0;

	private TextView mDateText = null;
	private TextView mLunarWeekDayText = null;
	private TextView mTVSolarFestival = null;
	private TextView mTVLunarFestival = null;
	private TextView mSolarTermText = null;

	private ImageView mPrevBtn = null;
	private ImageView mNextBtn = null;
	private ImageView mBtnNew = null;
	private ListView mDayEventList;
	/**
	 * Event IDs for the shown day, in the same order as the list rows, so a row position indexes
	 * this list in item clicks and in the context menu.
	 */
	private ArrayList<Integer> mEventIDs = new ArrayList<Integer>();

	/**
	 * Resource IDs of the last solar and lunar festivals shown. The label click handlers read them
	 * when they start FestivalDetail.
	 */
	private int mSolarFestivalID = 0;
	private int mLunarFestivalID = 0;
	/**
	 * One-based index of the last solar term shown. It is sent as FestivalID with IsFestivalOrNot
	 * set to false.
	 */
	private int mSolarTermID;

	/**
	 * Created on first use and then reused, so later openings only push the current date into it.
	 */
	private DatePickerDialogEx mMyDatePicker = null;

	/**
	 * Detector for the week strip. mIsSingleTap is set in onDown and cleared by a fling or scroll,
	 * so onSingleTapUp navigates only for a tap that did not move.
	 */
	private GestureDetector mWeekBarGd = null;
	private boolean mIsSingleTap = false;

	/**
	 * Detector for flings on the event list. It is rebuilt each time updateDayEventList runs.
	 */
	private GestureDetector mGestureDetector = null;

	/**
	 * Pinch tracking on the event list. mIsDoubleFinger marks an ongoing two-finger gesture,
	 * mOldDistance holds the first sampled finger spacing and mNewDistance holds the latest.
	 * mEventCount counts two-finger events so that only every fifth one is sampled.
	 */
	private boolean mIsDoubleFinger = false;
	private int mOldDistance = 0;
	private int mNewDistance = 0;
	private int mEventCount = 0;

	private boolean mIsSinglePress = false;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// The title feature must be requested before setContentView; Android rejects it once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.day_detail_layout);

		// The intent sets the date first. A saved state that holds the year key then overrides it,
		// so a recreated activity keeps the day the user moved to rather than the launch day.
		getDateTimeFromIntent(getIntent());
		if (savedInstance != null
				&& savedInstance.containsKey(BUNDLE_KEY_YEAR)) {
			getDateTimeFromSavedInstance(savedInstance);
		}
		// Views are only looked up here. onResume fills them and gives them listeners.
		mDateText = (TextView) findViewById(R.id.DateText);
		mLunarWeekDayText = (TextView) findViewById(R.id.LunarWeekdayText);

		mPrevBtn = (ImageView) findViewById(R.id.PrevDayBtn);
		mNextBtn = (ImageView) findViewById(R.id.NextDayBtn);
		mBtnNew = (ImageView) findViewById(R.id.AddEventBtn);

		mTVSolarFestival = (TextView) findViewById(R.id.TVSolarFestival);
		mTVLunarFestival = (TextView) findViewById(R.id.TVLunarFestival);

		mSolarTermText = (TextView) findViewById(R.id.TextSolarTerm);
		mDayEventList = (ListView) findViewById(R.id.DayEventList);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The whole screen is redrawn from the stored date on each resume, which reloads the day's
		// events every time the activity returns to the foreground.
		updateDayDetailScreen();
		TitleOperationBar opBar = new TitleOperationBar(this);
		opBar.updateTitleOperationBar();

		// Listeners are installed on every resume. Setting a click listener replaces the view's
		// previous one, so the listeners do not pile up.
		if (mPrevBtn != null) {
			mPrevBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoNextDay(false);
				}
			});
		}

		if (mNextBtn != null) {
			mNextBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoNextDay(true);
				}
			});
		}

		if (mBtnNew != null) {

			mBtnNew.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The new event starts on the selected day at the current hour, with minutes
					// and seconds zeroed. For example, at 14:37 it starts at 14:00 on the selected
					// day. Milliseconds keep the current clock value because this form of set
					// leaves them alone.
					Calendar calendar = Calendar.getInstance();
					calendar.set(mYear, mMonth, mDay, calendar
							.get(Calendar.HOUR_OF_DAY), 0, 0);
					long startTime = calendar.getTimeInMillis();

					ActivityUtils.startAddNewEventActivity(DayDetail.this,
							startTime);
				}

			});
		}

		// Both the date text and the whole title row open the date picker.
		if (mDateText != null) {
			mDateText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePickerDialog();
				}

			});

		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.DayTitleText);
		if (layout != null) {
			layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showDatePickerDialog();
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing after the superclass call drops the view-hierarchy state it just stored,
		// leaving only the three date keys.
		outState.clear();

		outState.putInt(BUNDLE_KEY_YEAR, mYear);
		outState.putInt(BUNDLE_KEY_MONTH, mMonth);
		outState.putInt(BUNDLE_KEY_DAY, mDay);
	}

	/**
	 * Builds touch handling for the event list. One-finger events go to a fling detector that
	 * changes the day. A two-finger gesture is measured as a pinch and acted on when a one-finger
	 * event follows it.
	 */
	private void setEventListGuestureDetectorListener() {
		mGestureDetector = new GestureDetector(DayDetail.this,
				new SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						Log.i("DayDetail -- onFling");
						boolean flag = false;
						// A fling counts only when it is mostly horizontal and longer than
						// MIN_MOVE_FOR_FLING. Right-to-left (e2 left of e1) moves to the next day
						// and left-to-right to the previous one. Example: x from 300 to 200 with
						// 30 of vertical travel moves forward.
						int MoveX = (int) Math.abs(e1.getX() - e2.getX());
						int MoveY = (int) Math.abs(e1.getY() - e2.getY());

						if (MoveX > MoveY && MoveX > MIN_MOVE_FOR_FLING) {
							if (e2.getX() - e1.getX() < 0) {
								gotoNextDay(true);
							} else {
								gotoNextDay(false);
							}
							flag = true;
						}

						return flag;

					}

				});

		if (mDayEventList != null) {
			mDayEventList.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The detector's result is returned from onTouch, so when it is false the list
					// still scrolls and handles clicks itself.
					int count = event.getPointerCount();
					if (count == 1) {
						if (!mIsDoubleFinger) {
							return mGestureDetector.onTouchEvent(event);
						} else {
							// A one-finger event after a pinch ends it, and that event is consumed
							// rather than passed to the fling detector. If the last sampled
							// spacing is not larger than the first, the week view opens and this
							// activity finishes. Samples of 200 then 120 open the week view. With
							// only one sample, mNewDistance stays 0, which also counts as
							// shrinking.
							mIsDoubleFinger = false;
							if (mOldDistance < mNewDistance) {
								Log.i("finger distance -- turn big");
							} else {
								// turn to week view
								Log.i("finger distance -- turn small");
								Calendar calendar = Calendar.getInstance();
								calendar.set(mYear, mMonth, mDay);
								long time = calendar.getTimeInMillis();
								ActivityUtils.startWeekActivity(DayDetail.this, time);
								DayDetail.this.finish();
							}
						}

					} else if (count == 2) {
						// The first two-finger event resets the pinch state, so distances from an
						// earlier gesture do not carry over.
						if (!mIsDoubleFinger) {
							mIsDoubleFinger = true;
							mEventCount = 0;
							mOldDistance = 0;
							mNewDistance = 0;
						}
						mIsSinglePress = false;

						// Spacing is sampled on every fifth two-finger event, starting with the
						// first. The first sample becomes mOldDistance and each later sample
						// overwrites mNewDistance. Example: fingers at (100,100) and (400,500)
						// give hypot(300,400) = 500.
						if (mEventCount % 5 == 0) {
							int x1 = (int) event.getX(0);
							int y1 = (int) event.getY(0);
							int x2 = (int) event.getX(1);
							int y2 = (int) event.getY(1);

							int distance = (int) Math.hypot(x1 - x2, y1 - y2);
							Log.i("finger distance = " + distance);
							if (mOldDistance == 0) {
								mOldDistance = distance;
							} else {
								mNewDistance = distance;
							}
						}

						mEventCount++;

					}
					// Events other than plain one-finger touches are consumed here, so the list
					// itself does not scroll during a pinch.
					return true;
				}
			});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		OptionMenuHelper.createOptionMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared helper gets the menu item first. Only items it declines fall through to the
		// default handling.
		return OptionMenuHelper.onOptionItemSelected(this, item) ? true : super
				.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent delivered to the running activity is passed on as a search result; the
		// selected date is left as it is.
		OptionMenuHelper.showSearchEventResult(this, intent);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Redraws everything from mYear, mMonth and mDay. Passing true re-anchors the week strip on
	 * the week that contains the selected day, replacing any week the user had flung to.
	 */
	private void updateDayDetailScreen() {
		setTitleDateText();
		setLunarDateAndWeekday();
		setFestivalText();
		setSolarTermText();
		updateDayEventList();
		updateDayListInWeekLayout(true);
	}

	private void setTitleDateText() {
		if (mDateText != null) {
			// Calendar.set keeps the current time of day, which has no effect on a date-only
			// pattern. Because mMonth is zero-based and MM is one-based, month index 0 and day 5
			// print as -01-05 after the year.
			Calendar calendar = Calendar.getInstance();
			calendar.set(mYear, mMonth, mDay);
			String date = DateFormat.format("yyyy-MM-dd",
					calendar.getTimeInMillis()).toString();
			mDateText.setText(date);
		}
	}

	private void setLunarDateAndWeekday() {
		if (mLunarWeekDayText != null) {
			StringBuffer strBuf = new StringBuffer();
			// The lunar part is shown unless this is the overseas build and the default language
			// is not Chinese. The weekday name is appended in both cases.
			if (!(this.getResources().getBoolean(R.bool.for_oversea_version))
					|| Locale.getDefault().getLanguage().equals("zh")) {
				long[] lunarDate = LunarDate.calculateLunarDate(mYear, mMonth,
						mDay);
				// A lunar year of zero from calculateLunarDate is treated as no lunar date, and
				// the line then holds only the weekday.
				if (lunarDate[0] != 0) {
					String lunar = LunarDate.getYearGanzhi(this,
							(int) lunarDate[0]);
					lunar += this.getResources()
							.getString(R.string.str_year);
					lunar += " ";
					lunar += LunarDate.getLunarDateBySolarDate(this, mYear,
							mMonth, mDay);

					if (lunar != null && lunar.length() != 0) {
						strBuf.append(lunar);
						strBuf.append(" ");
					}
				}
			}

			Calendar calendar = Calendar.getInstance();
			calendar.set(mYear, mMonth, mDay);
			// EEEE gives the full weekday name in the default locale.
			String dayOfWeek = DateFormat.format("EEEE",
					calendar.getTimeInMillis()).toString();

			strBuf.append(dayOfWeek);
			mLunarWeekDayText.setText(strBuf.toString());
		}
	}

	private void setFestivalText() {
		// This is the inverse of the lunar-line test, so the festival rows and the lunar line are
		// shown under the same conditions.
		if ((this.getResources().getBoolean(R.bool.for_oversea_version))
				&& !Locale.getDefault().getLanguage().equals("zh")) {
			// festivals are only shown for the Chinese version
			LinearLayout festvialLayout = (LinearLayout) findViewById(R.id.SolarFestivalLayout);
			festvialLayout.setVisibility(View.GONE);
			festvialLayout = (LinearLayout) findViewById(R.id.LunarFestivalLayout);
			festvialLayout.setVisibility(View.GONE);
		} else {
			// set solar festival
			int solarID = FestivalClass.GetFestivalFromSolarDate(mYear, mMonth,
					mDay);
			// A zero ID means the day has no solar festival. Otherwise the ID is a string
			// resource, used both for the label text and for the FestivalDetail extra.
			if (solarID != 0) {
				((LinearLayout) findViewById(R.id.SolarFestivalLayout))
						.setVisibility(View.VISIBLE);
				String strSolar = getResources().getString(solarID);

				// The ID is kept in a field because the click listener reads it later. Each redraw
				// overwrites the field and installs a new listener.
				mSolarFestivalID = solarID;
				mTVSolarFestival.setText(strSolar);
				mTVSolarFestival.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Festivals and solar terms send the same two extras; IsFestivalOrNot
						// tells which kind of value FestivalID holds.
						intent.putExtra("IsFestivalOrNot", true);
						intent.putExtra("FestivalID", mSolarFestivalID);
						intent.setClass(DayDetail.this, FestivalDetail.class);
						startActivity(intent);
					}

				});
			} else {
				((LinearLayout) findViewById(R.id.SolarFestivalLayout))
						.setVisibility(View.GONE);
			}

			// set lunar festival
			long[] nLunarDate = LunarDate.calculateLunarDate(mYear, mMonth,
					mDay);
			// The lunar festival lookup takes both the lunar year, month and day from
			// calculateLunarDate and the solar date.
			int lunarID = FestivalClass.GetFestivalFromLunarDate(
					(int) nLunarDate[0], (int) nLunarDate[1],
					(int) nLunarDate[2], mYear, mMonth, mDay);
			if (lunarID != 0) {
				((LinearLayout) findViewById(R.id.LunarFestivalLayout))
						.setVisibility(View.VISIBLE);
				String strLunar = getResources().getString(lunarID);
				mLunarFestivalID = lunarID;

				mTVLunarFestival.setText(strLunar);
				mTVLunarFestival.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("IsFestivalOrNot", true);
						intent.putExtra("FestivalID", mLunarFestivalID);
						intent.setClass(DayDetail.this, FestivalDetail.class);
						startActivity(intent);
					}

				});
			} else {
				((LinearLayout) findViewById(R.id.LunarFestivalLayout))
						.setVisibility(View.GONE);
			}
		}
	}

	private void setSolarTermText() {
		if (mSolarTermText != null) {
			// The row is hidden under the same build and language test as the festival rows.
			if ((this.getResources().getBoolean(R.bool.for_oversea_version))
					&& !Locale.getDefault().getLanguage().equals("zh")) {
				LinearLayout solartermLayout = (LinearLayout) findViewById(R.id.SolarTermLayout);
				solartermLayout.setVisibility(View.GONE);
			} else {
				StringBuffer strBuf = new StringBuffer();
				int solarTermID = FestivalClass.GetSolarTermID(mYear, mMonth,
						mDay);
				// Example: term ID 3 reads element 2 of solar_term_array.
				if (solarTermID != 0) {
					mSolarTermID = solarTermID;

					String[] solarTermArray = getResources().getStringArray(
							R.array.solar_term_array);
					// solar term IDs start from 1
					String sSolarTerm = solarTermArray[solarTermID - 1];
					strBuf.append(sSolarTerm);
				}

				// The row is shown only when a term name was appended; otherwise it is hidden.
				if (strBuf != null && strBuf.length() != 0) {
					((LinearLayout) findViewById(R.id.SolarTermLayout))
							.setVisibility(View.VISIBLE);
					mSolarTermText.setText(strBuf.toString());
					mSolarTermText.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("IsFestivalOrNot", false);
							intent.putExtra("FestivalID", mSolarTermID);
							intent.setClass(DayDetail.this,
									FestivalDetail.class);
							startActivity(intent);
						}

					});
				} else {
					LinearLayout solartermLayout = (LinearLayout) findViewById(R.id.SolarTermLayout);
					solartermLayout.setVisibility(View.GONE);

				}
			}

		}
	}

	protected void updateDayEventList() {

		if (mDayEventList != null) {

			Calendar calendar = Calendar.getInstance();
			// The range starts at local midnight of the selected day with milliseconds zeroed, so
			// the query covers that whole day.
			calendar.set(mYear, mMonth, mDay, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			long fromTime = calendar.getTimeInMillis();
			// The next local midnight, 23 or 25 hours on when the clocks change that day.
			long toTime = EventManager.addDays(fromTime, 1);

			mEventIDs.clear();
			// The field is replaced by the query result. The new adapter and the click and
			// context-menu handlers below all read the new list.
			mEventIDs = EventManager.getEventsInTimeDuration(this, fromTime,
					toTime);

			mDayEventList.setAdapter(new EventListViewAdapter(this, mEventIDs,
					fromTime));
			mDayEventList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Clicks are ignored while mIsDoubleFinger is set. Otherwise the row position
					// maps straight to an event ID.
					if (!mIsDoubleFinger) {
						int id = mEventIDs.get(position);
						ActivityUtils.startEventDetailActiviy(DayDetail.this,
								id);
					}

				}

			});

			mDayEventList
					.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

						public void onCreateContextMenu(ContextMenu menu,
								View v, ContextMenuInfo menuInfo) {
							AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
							// The long-pressed row position is stored so onContextItemSelected can
							// look up its event ID.
							mSelectPosition = info.position;
							EventContextMenuHelper.onCreateContextMenu(
									DayDetail.this, menu);
						}
					});
		}

		// Fling and pinch handling is reinstalled on every refresh. When the list view is missing,
		// only the detector is built.
		setEventListGuestureDetectorListener();

	}

	private int mSelectPosition;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Maps the remembered row to its event. The helper gets the first chance at the item, and
		// the default handler runs only when the helper declines.
		int eventID = mEventIDs.get(mSelectPosition);
		boolean result = EventContextMenuHelper.onContextItemSelected(
				DayDetail.this, item, eventID);
		if (!result) {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	private void gotoNextDay(boolean bForward) {

		// Steps through a millisecond time so month and year boundaries roll over. Example: day 31
		// of month 11, stepped forward, becomes day 1 of month 0 in the next year.
		Calendar nCalendar = Calendar.getInstance();
		nCalendar.set(mYear, mMonth, mDay);

		long curTime = nCalendar.getTimeInMillis();

		if (bForward) {
			curTime = EventManager.addDays(curTime, 1);
		} else {
			curTime = EventManager.addDays(curTime, -1);
		}
		nCalendar.setTimeInMillis(curTime);

		mYear = nCalendar.get(Calendar.YEAR);
		mMonth = nCalendar.get(Calendar.MONTH);
		mDay = nCalendar.get(Calendar.DATE);

		// Only the year is checked, so stepping past either end pins to the first or last allowed
		// day. Stepping back from the first day of MIN_YEAR stays there.
		if ((mYear > MAX_YEAR)) {
			mYear = MAX_YEAR;
			mMonth = Calendar.DECEMBER;
			mDay = 31;
		} else if ((mYear < MIN_YEAR)) {
			mYear = MIN_YEAR;
			mMonth = Calendar.JANUARY;
			mDay = 1;
		}

		updateDayDetailScreen();
	}

	protected void showDatePickerDialog() {
		// The dialog is created once with the current date. Later calls push the current date into
		// it with updateDate before showing it again.
		if (mMyDatePicker == null) {
			mMyDatePicker = new DatePickerDialogEx(DayDetail.this,
					new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker dp, int year,
								int month, int day) {
							onDatePickerSelected(year, month, day);
						}
					}, mYear, mMonth, mDay);
		} else {
			mMyDatePicker.updateDate(mYear, mMonth, mDay);
		}

		mMyDatePicker.show();
	}

	/**
	 * Picked values are stored as given, without the MIN_YEAR/MAX_YEAR check. The listener's month
	 * is zero-based, like mMonth.
	 */
	private void onDatePickerSelected(int year, int month, int day) {

		mYear = year;
		mMonth = month;
		mDay = day;

		updateDayDetailScreen();
	}

	/**
	 * Public entry for jumping to a date. The month is zero-based, and the values are stored
	 * without range checks before the redraw.
	 */
	public void gotoDate(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;

		updateDayDetailScreen();
	}

	private void getDateTimeFromIntent(Intent intent) {
		if (intent != null) {
			// Date sources, in priority order: a nonzero beginTime extra, then a URI path of
			// exactly two segments starting with time and ending in milliseconds (such as
			// /time/<millis>), then the YEAR, MONTH and DAY extras together, and finally today.
			long beginTime = intent.getLongExtra("beginTime", 0);
			Uri data = intent.getData();
			if (beginTime == 0 && data != null && data.isHierarchical()) {
				List<String> path = data.getPathSegments();
				if (path.size() == 2 && path.get(0).equals("time")) {
					try {
						// A non-numeric last segment is logged and leaves beginTime at 0, so the
						// later sources are tried.
						beginTime = Long.valueOf(data.getLastPathSegment());
					} catch (NumberFormatException e) {
						Log.i("Error--DayDeatail intent data error");
					}
				}
			}

			if (beginTime != 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(beginTime);
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH);
				mDay = calendar.get(Calendar.DATE);
			} else if (intent.hasExtra("YEAR") && intent.hasExtra("MONTH")
					&& intent.hasExtra("DAY")) {
				mYear = intent.getIntExtra("YEAR", 2011);
				mMonth = intent.getIntExtra("MONTH", 0);
				mDay = intent.getIntExtra("DAY", 1);
			} else {
				Calendar calendar = Calendar.getInstance();
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH);
				mDay = calendar.get(Calendar.DATE);
			}

		} else {
			// With no intent the fields keep their initial zeros unless saved state follows.
			Log.i("Error--DayDetail intent is null");
		}
	}

	private void getDateTimeFromSavedInstance(Bundle state) {
		if (state != null) {
			// Called only after the year key was found. A missing month or day key reads as 0.
			mYear = state.getInt(BUNDLE_KEY_YEAR);
			mMonth = state.getInt(BUNDLE_KEY_MONTH);
			mDay = state.getInt(BUNDLE_KEY_DAY);

		}
	}

	protected long getNewEventTime() {
		// Keeps the current hour but zeroes minutes, seconds and milliseconds. At 09:47 it returns
		// 09:00 on the selected day.
		Calendar cal = Calendar.getInstance();
		cal.set(mYear, mMonth, mDay);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Fills the seven-row week strip starting at mWeekStartTime and installs its gesture handling.
	 * Passing true recomputes the start from the selected day; passing false keeps the week a
	 * fling moved to.
	 */
	private void updateDayListInWeekLayout(boolean needReset) {

		// Row view IDs in display order; index i is the day i days after the week start.
		int dayID[] = { R.id.TVLine1DayText, R.id.TVLine2DayText,
				R.id.TVLine3DayText, R.id.TVLine4DayText, R.id.TVLine5DayText,
				R.id.TVLine6DayText, R.id.TVLine7DayText };

		int lunarID[] = { R.id.TVLine1LunarText, R.id.TVLine2LunarText,
				R.id.TVLine3LunarText, R.id.TVLine4LunarText,
				R.id.TVLine5LunarText, R.id.TVLine6LunarText,
				R.id.TVLine7LunarText };

		int weekID[] = { R.id.TVLine1WeekText, R.id.TVLine2WeekText,
				R.id.TVLine3WeekText, R.id.TVLine4WeekText,
				R.id.TVLine5WeekText, R.id.TVLine6WeekText,
				R.id.TVLine7WeekText };

		if (needReset) {
			resetWeekDateTime();
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mWeekStartTime);

		// Weekday names start at Sunday, so DAY_OF_WEEK minus one indexes them: SUNDAY is 1 and
		// reads element 0.
		String[] week_array = getResources().getStringArray(
				R.array.str_array_weekday_begin_sun);

		for (int i = 0; i < 7; ++i) {
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

			// set week text and color
			TextView tvWeek = (TextView) findViewById(weekID[i]);
			if (tvWeek != null) {
				tvWeek.setText(week_array[dayOfWeek - 1]);
				if (dayOfWeek == Calendar.SATURDAY) {
					tvWeek.setTextColor(getResources().getColor(
							R.color.color_solar_day_text_saturday));
				} else if (dayOfWeek == Calendar.SUNDAY) {
					tvWeek.setTextColor(getResources().getColor(
							R.color.color_solar_day_text_sunday));
				} else {
					tvWeek.setTextColor(getResources().getColor(
							R.color.color_solar_day_text));
				}
			}
			// set solar date text color
			TextView tvDay = (TextView) findViewById(dayID[i]);
			if (tvDay != null) {
				if (dayOfWeek == Calendar.SATURDAY) {
					tvDay.setTextColor(getResources().getColor(
							R.color.color_solar_day_text_saturday));
				} else if (dayOfWeek == Calendar.SUNDAY) {
					tvDay.setTextColor(getResources().getColor(
							R.color.color_solar_day_text_sunday));
				} else {
					tvDay.setTextColor(getResources().getColor(
							R.color.color_solar_day_text));
				}

				// set today background
				tvDay.setText(String.valueOf(day));
				// Only the selected day gets the highlight, so after a fling to another week no
				// row is highlighted. Background 0 clears the highlight from a cell that held the
				// selected day before.
				if ((day == mDay) && (month == mMonth) && (year == mYear)) {
					tvDay
							.setBackgroundResource(R.drawable.icon_today_grid_bg);

				} else {
					tvDay.setBackgroundResource(0);
				}
			}

			// set lunar date text view
			if (!(this.getResources().getBoolean(R.bool.for_oversea_version))
					|| Locale.getDefault().getLanguage().equals("zh")) {
				long[] lunarDate = LunarDate.calculateLunarDate(calendar
						.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				TextView tvLunar = (TextView) findViewById(lunarID[i]);
				if (tvLunar != null) {
					tvLunar.setTextColor(getResources().getColor(
							R.color.color_lunar_day_text));
					tvLunar.setText(LunarDate.getChinaDate(this,
							(int) lunarDate[2]));
				}
			}
			// Advances to the next day for the following row.
			long time = EventManager.addDays(calendar.getTimeInMillis(), 1);
			calendar.setTimeInMillis(time);
		}

		// The strip detector is created once and reused; only the touch listener is set again on
		// each call.
		if (mWeekBarGd == null) {
			mWeekBarGd = new GestureDetector(this,
					new SimpleOnGestureListener() {

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							Log.i("mWeekBarGd onFling");
							mIsSingleTap = false;
							// A fling needs more than 20 pixels of horizontal travel. A leftward
							// velocity shows the next week and a rightward one the previous week.
							// The strip is then redrawn without re-anchoring, and the selected day
							// does not change.
							if (Math.abs(e1.getX() - e2.getX()) > 20) {
								if (velocityX < 0) {
									mWeekStartTime = EventManager.addDays(mWeekStartTime, 7);
								} else {
									mWeekStartTime = EventManager.addDays(mWeekStartTime, -7);
								}
								updateDayListInWeekLayout(false);
							}
							return true;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {

							Log.i("mWeekBarGd onScroll");
							mIsSingleTap = false;
							return false;
						}

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							Log.i("mWeekBarGd onSingleTapUp");

							// The flag survives to here only when no scroll or fling cleared it
							// after onDown, so the tap position picks a day.
							if (mIsSingleTap) {
								int x = (int) e.getX();
								int y = (int) e.getY();
								Log.i("mWeekBarGd onSingleTapUp x = " + x
										+ " y = " + y);

								gotoDayByXY(x, y);

							}

							mIsSingleTap = false;
							return false;
						}

						@Override
						public boolean onDown(MotionEvent e) {
							Log.i("mWeekBarGd onDown");
							DayDetail.this.mIsSingleTap = true;

							// Returning true makes onTouch consume ACTION_DOWN, so the strip keeps
							// receiving the move and up events of this gesture.
							return true;
						}

					});
		}

		LinearLayout weekBar = (LinearLayout) findViewById(R.id.LayoutWeekBarInDay);
		if (weekBar != null) {
			weekBar.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i("weekBar -- onTouch");
					return mWeekBarGd.onTouchEvent(event);
				}
			});
		}

	}

	private void gotoDayByXY(int x, int y) {
		int[] layoutID = { R.id.LayoutDayLine1, R.id.LayoutDayLine2,
				R.id.LayoutDayLine3, R.id.LayoutDayLine4, R.id.LayoutDayLine5,
				R.id.LayoutDayLine6, R.id.LayoutDayLine7 };
		LinearLayout weekBar = (LinearLayout) findViewById(R.id.LayoutWeekBarInDay);
		if (weekBar != null) {
			// the week bar is horizontal in portrait and vertical otherwise
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				int width = weekBar.getWidth();
				int index = Math.min(x / (width / 7), layoutID.length - 1);
				gotoDayByClickId(layoutID[index]);
			} else {
				int height = weekBar.getHeight();
				int index = Math.min(y / (height / 7), layoutID.length - 1);
				gotoDayByClickId(layoutID[index]);
			}
		}
	}

	/**
	 * Turns a row layout ID back into its index and selects the day that many days after
	 * mWeekStartTime. An ID that is not in the list does nothing.
	 */
	private void gotoDayByClickId(int id) {
		int[] layoutID = { R.id.LayoutDayLine1, R.id.LayoutDayLine2,
				R.id.LayoutDayLine3, R.id.LayoutDayLine4, R.id.LayoutDayLine5,
				R.id.LayoutDayLine6, R.id.LayoutDayLine7 };

		for (int i = 0; i < layoutID.length; ++i) {
			if (id == layoutID[i]) {
				Log.i("gotoDayByClickId i = " + i);

				Calendar calendar = Calendar.getInstance();
				// Row i is i days after the week start.
				calendar.setTimeInMillis(EventManager.addDays(mWeekStartTime, i));
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH);
				mDay = calendar.get(Calendar.DATE);

				// Same year bounds as gotoNextDay.
				if (mYear < MIN_YEAR) {
					mYear = MIN_YEAR;
					mMonth = Calendar.JANUARY;
					mDay = 1;
				} else if (mYear > MAX_YEAR) {
					mYear = MAX_YEAR;
					mMonth = Calendar.DECEMBER;
					mDay = 31;
				}
				// The redraw re-anchors the strip on the week that holds the new day, which is the
				// shown week unless the year bounds moved it.
				updateDayDetailScreen();
				break;
			}
		}
	}

	private void resetWeekDateTime() {
		// Reads the user's first weekday, a Calendar.DAY_OF_WEEK value, in multi-process mode so
		// that a value written by another process is seen.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"LenovoCalendarPreferences", Activity.MODE_MULTI_PROCESS);

		int firstDayInWeek = sharedPreferences.getInt(
				"PreferenceFirstDayInWeek", PreferenceDef.DEF_FIRST_DAY_IN_WEEK);

		Calendar calendar = Calendar.getInstance();
		// With the chosen first day, setting DAY_OF_WEEK below moves to the first day of the same
		// week. With Monday first, a selected Sunday moves back six days to the Monday before it;
		// with Sunday first, the Sunday stays.
		calendar.setMinimalDaysInFirstWeek(1);
		calendar.setFirstDayOfWeek(firstDayInWeek);

		calendar.set(mYear, mMonth, mDay);
		// force the calendar fields to be recomputed before moving to the week start
		calendar.getTimeInMillis();

		calendar.set(Calendar.DAY_OF_WEEK, firstDayInWeek);
		// Time fields are zeroed so the strip's days start at midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		mWeekStartTime = calendar.getTimeInMillis();
	}
}
