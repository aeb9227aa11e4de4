/*
 * Opens the event editor for one event. When a repeating series started before today and runs past
 * today, it first asks which part of the series to change. The constructor loads the event record
 * once. showEditEventUI then either starts the editor directly or shows a single-choice dialog.
 * The dialog's selection listener stores the chosen row, and its OK listener maps that row to an
 * edit type.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Calendar;

public class EditEventUtil {

	private Event mEvent;
	private int mEventID;
	private Activity mParent;
	/**
	 * Row chosen in the dialog. It starts at 0 to match the row the dialog checks when it opens,
	 * so pressing OK without touching the list edits the occurrences before today.
	 */
	private int mEditSelectPosition = 0;
	
	public EditEventUtil(Activity parent, int eventId) {
		mParent = parent;
		mEventID = eventId;
		mEvent = new Event(parent, eventId);
	}
	
	public void showEditEventUI() {	
		editEvent();
	}
	
	private void editEvent() {
		boolean bIsBetween = false;
		String strRepeat = mEvent.getRepeatRule();
		// An empty or null rule skips the dialog, so single events always open the editor
		// directly.
		if(strRepeat != null && strRepeat.length() > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long tmpTodayTime = calendar.getTimeInMillis();
			
			// The dialog is shown only when the series began before today's midnight and its
			// lastDate is after it. For example, a daily series that began last week and ends next
			// month asks, while one starting tomorrow opens the editor at once.
			if(mEvent.getBeginTime() < tmpTodayTime && mEvent.getLastDate() > tmpTodayTime) {
				bIsBetween = true;
			}
		}
		
		if(!bIsBetween) {
			ActivityUtils.startEditEventActivity(mParent, mEventID);
		}
		else {
	        new AlertDialog.Builder(mParent)
	            .setIcon(android.R.drawable.ic_dialog_info)
	            .setTitle(R.string.menu_edit)
	            .setSingleChoiceItems(R.array.select_edit_item_array, 0, mEditSelectListener)
	            .setPositiveButton(android.R.string.ok, mEditOKBtnListener)
	            .setNegativeButton(android.R.string.cancel, null)
	            .create().show();
		}
	}
	
    private DialogInterface.OnClickListener mEditSelectListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	mEditSelectPosition = which;
            }
        };  
	
    private DialogInterface.OnClickListener mEditOKBtnListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	editEventBySelectPosition(mEditSelectPosition);
            }
        };  
        
    private void editEventBySelectPosition(int selectPosition) {
    	if(selectPosition == 0) {//before today
    		editRepeatEventBeforeToday();
    	}
    	else if(selectPosition == 1) {//after today
    		editRepeatEventAfterToday();
    	}
    	else if(selectPosition == 2) {//all
    		ActivityUtils.startEditEventActivity(mParent, mEventID);
    	}
    }
    
	private void editRepeatEventBeforeToday() {
		ActivityUtils.startEditEventActivity(mParent, mEventID, Event.EDIT_TYPE_BEFORE_TODAY);
	}
	
	private void editRepeatEventAfterToday() {
		ActivityUtils.startEditEventActivity(mParent, mEventID, Event.EDIT_TYPE_AFTER_TODAY);
	}
}
