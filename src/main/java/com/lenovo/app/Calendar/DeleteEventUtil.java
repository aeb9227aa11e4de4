/*
 * Runs the delete flow for one event on behalf of a parent activity. The event is loaded into an
 * Event when this object is built. The flow asks for confirmation in a dialog, deletes through
 * Event or EventManager, and then refreshes or closes the parent. A repeating event whose span
 * straddles today gets a three-way choice instead of a yes/no question.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Calendar;

/**
 * 
 * Process delete event operations.Used by EventDetail,EventsList,WeekActivity,DayDetail,SearchResult.
 *
 */
public class DeleteEventUtil 
{
    /**
     * Index picked in the single-choice dialog. It starts at 0 to match the item preselected by
     * setSingleChoiceItems, so pressing OK without touching the list acts on item 0.
     */
    private int mDeleteSelectPosition = 0;
    private Activity mParent = null;
    private int mEventID;
    private Event mEvent;
    
    /**
     * Builds the Event right away, so the repeat rule and dates are read before any dialog is
     * shown.
     */
    public DeleteEventUtil(Activity parent, int id)
    {
        mParent = parent;
        mEventID = id;
        mEvent = new Event(parent,id);
    }
    
    public void showDeleteEventUI()
    {
        deleteEvent();
    }

    private void deleteEvent()
    {
        boolean isMultiChioce = false;
        String strRepeat = mEvent.getRepeatRule();
        if(strRepeat != null && strRepeat.length()>0)
        {
            // Works out midnight at the start of today in the default time zone. A repeating event
            // gets the choice dialog only if it began strictly before that moment and its last
            // date is strictly after it. A daily event that began last week and ends next week
            // gets the choice; one that begins today gets the plain confirmation.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long todayTime = calendar.getTimeInMillis();
            if( mEvent.getBeginTime() < todayTime && mEvent.getLastDate() > todayTime)
            {
                isMultiChioce = true;
            }
        }

        if(!isMultiChioce){

            new AlertDialog.Builder(mParent).setIcon(android.R.drawable.ic_delete)
            .setTitle(R.string.menu_delete).setMessage(R.string.str_ask_del)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()

            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    EventManager.deleteEventById(mParent, mEventID);
                    updateAfterDeleteOperation();
                }
            }).setNegativeButton(android.R.string.no, null).create().show();    
        }
        else
        {
            // The items map by index to deleteEventBySelectPosition: 0 deletes occurrences before
            // today, 1 deletes those after today, and 2 deletes the whole event.
            new AlertDialog.Builder(mParent).setIcon(android.R.drawable.ic_delete)
            .setTitle(R.string.menu_delete)
            .setSingleChoiceItems(R.array.select_delete_item_array,0, mDelSelectListener)
            .setPositiveButton(android.R.string.ok, mDelOKBtnListener)
            .setNegativeButton(android.R.string.cancel,null)
            .create().show();
            
        }
    }
    
    private DialogInterface.OnClickListener mDelSelectListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int position)
        {
            mDeleteSelectPosition = position;
        }
        
    };
    
    private DialogInterface.OnClickListener mDelOKBtnListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int btn)
        {
            deleteEventBySelectPosition(mDeleteSelectPosition);         
        }
        
    };
    
    /**
     * Any position other than 0, 1 or 2 deletes nothing, but the parent is still refreshed.
     */
    private void deleteEventBySelectPosition(int position)
    {
        if(position == 0)
        {
            mEvent.deleteRepeatEventBeforeToday();
        }
        else if(position == 1)
        {
            mEvent.deleteRepeatEventAfterToday();
        }
        else if(position == 2)
        {
            EventManager.deleteEventById(mParent, mEventID);
        }
        
        updateAfterDeleteOperation();
    }
    
    /**
     * EventDetail shows only this event, so it is closed; the list screens reload instead. A
     * parent of any other type gets no refresh.
     */
    private void updateAfterDeleteOperation()
    {
        if(mParent instanceof EventDetail)
        {
            mParent.finish();
        }
        
        else if(mParent instanceof EventsList)
        {
            ((EventsList)mParent).updateEventsList(false);
        }
        
        else if(mParent instanceof WeekActivity)
        {
            ((WeekActivity)mParent).updateWeekActivityEventsList();
        }
        
        else if(mParent instanceof DayDetail)
        {
            ((DayDetail)mParent).updateDayEventList();
        }
        else if(mParent instanceof SearchResult)
        {
            ((SearchResult)mParent).updateResultList();
        }
    }
}
