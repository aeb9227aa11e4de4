/*
 * Wires the title bar shared by the year, month, week, day and list screens: the add-event button,
 * the view-switch spinner and the go-to-today button. The owning activity has to call
 * updateTitleOperationBar after its layout is set, because each view is looked up by id and
 * skipped when absent. The current screen is worked out from the activity's class. Its position
 * sets the spinner's initial selection and decides whether a spinner pick starts a new screen. The
 * today and add-event actions go to the matching activity's own methods.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.Calendar;

public class TitleOperationBar {

	private Activity mActivity = null;
	/**
	 * Spinner positions, which have to match the item order of R.array.array_view_select.
	 */
	private static final int SPINNER_YEAR_POSITION = 0;
	private static final int SPINNER_MONTH_POSITION = 1;
	private static final int SPINNER_WEEK_POSITION = 2;
	private static final int SPINNER_DAY_POSITION = 3;
	private static final int SPINNER_LIST_POSITION = 4;
	
	TitleOperationBar(Activity activity) {
		mActivity = activity;
	}
	
	public void updateTitleOperationBar() {
		ImageView ivAddEvent = (ImageView) mActivity
				.findViewById(R.id.IVAddEvent);
		if (ivAddEvent != null) {
			ivAddEvent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addNewEvent(mActivity);
				}

			});
		}

		Spinner viewSelect = (Spinner) mActivity
				.findViewById(R.id.IDSelectView);
		if(viewSelect != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(mActivity,
							R.array.array_view_select,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			viewSelect.setAdapter(adapter);
			int position = getCurrentSelectPosition(mActivity);
			// The initial selection equals the current screen's position, so if the spinner
			// reports it as a pick, onSpinnerSelected ignores it.
			viewSelect.setSelection(position);
			viewSelect.setPrompt(null);
			viewSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					onSpinnerSelected(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
		}
		
		Button ivGoToday = (Button) mActivity.findViewById(R.id.IVGoToday);
		if(ivGoToday != null){
			ivGoToday.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goToday();
				}
				
			});
		}
	}
	
	private int getCurrentSelectPosition(Activity activity) {
		// An activity of any other class falls back to 0, the year position.
		int pos = 0;
		if(activity instanceof YearActivity) {
			pos = SPINNER_YEAR_POSITION;
		} else if(activity instanceof MonthActivityNew) {
			pos = SPINNER_MONTH_POSITION;
		} else if(activity instanceof WeekActivity) {
			pos = SPINNER_WEEK_POSITION;
		} else if(activity instanceof DayDetail) {
			pos = SPINNER_DAY_POSITION;
		} else if(activity instanceof EventsList) {
			pos = SPINNER_LIST_POSITION;
		}
		
		return pos;
	}
	
	private void onSpinnerSelected(int position) {
		int curPosition = getCurrentSelectPosition(mActivity);
		// Picking the screen already shown does nothing. A different position starts the target
		// screen through ActivityUtils with zero arguments and then finishes this activity, so
		// screens replace each other instead of stacking.
		if(curPosition != position) {
			switch(position) {
			case SPINNER_YEAR_POSITION:
				ActivityUtils.startYearActivity(mActivity, 0);
				mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case SPINNER_MONTH_POSITION:
				ActivityUtils.startMonthActivity(mActivity, 0, 0);
				mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case SPINNER_WEEK_POSITION:
				ActivityUtils.startWeekActivity(mActivity, 0L);
				mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;	
			case SPINNER_DAY_POSITION:
				ActivityUtils.startDayDetailActiviy(mActivity, 0, 0, 0);
				mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;		
			case SPINNER_LIST_POSITION:
				Intent intent = new Intent(mActivity, EventsList.class);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			default:
				break;
			}
			mActivity.finish();
		}
	}

	private void  goToday() {
		// Month is Calendar's zero-based value, for example 0 for January, and is passed as is to
		// the month and day screens.
		Calendar calendar= Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if(mActivity instanceof YearActivity) {
			((YearActivity)mActivity).gotoYear(year);
		} else if(mActivity instanceof MonthActivityNew) {
			((MonthActivityNew)mActivity).gotoYearMonth(year, month, day, false,false);
		} else if(mActivity instanceof DayDetail) {
			((DayDetail)mActivity).gotoDate(year, month, day);
		} else if(mActivity instanceof WeekActivity) {
			((WeekActivity)mActivity).gotoToday();
		} else if(mActivity instanceof EventsList) {
			((EventsList)mActivity).gotoToday();
		}
	}
	
	private void addNewEvent(Activity activity){
		// The month and day screens supply their own start time for the new event. Every other
		// screen passes 0.
		if(activity instanceof MonthActivityNew) {
			long time = ((MonthActivityNew)activity).getEventBeginTime();
			ActivityUtils.startAddNewEventActivity(activity, time);
		} else if(activity instanceof DayDetail) {
			long time = ((DayDetail)activity).getNewEventTime();
			ActivityUtils.startAddNewEventActivity(activity, time);
		} else {
			ActivityUtils.startAddNewEventActivity(activity, 0L);
		}
	}
}
