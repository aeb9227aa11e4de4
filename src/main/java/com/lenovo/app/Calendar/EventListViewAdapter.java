/*
 * Feeds a ListView with one row per event id, loading each Event from its id when the row is drawn
 * and filling in the title, time, location and a repeat icon. When the adapter is built with a
 * date, times come from the event's occurrence on that date instead of its stored start and end.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class EventListViewAdapter extends BaseAdapter
{
	/**
	 * The caller's list is kept by reference, not copied; its size is the row count.
	 */
	private ArrayList<Integer> mEventIDs;
	private Context				   mContext;
	/**
	 * 0 means no date was given, which is what the two-argument constructor leaves.
	 */
	private long 					mDate		= 0;

	public EventListViewAdapter(Context context, ArrayList<Integer> eventIds)
	{
		mContext = context;
		mEventIDs = eventIds;
	}

	public EventListViewAdapter(Context context, ArrayList<Integer> eventIds, long date)
	{
		mContext = context;
		mEventIDs = eventIds;
		mDate 		= date;
	}

	public int getCount() 
	{
		return mEventIDs.size();
	}

	public Object getItem(int index)
	{
		return null;
	}

	public long getItemId(int index)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		int id = mEventIDs.get(position);
		Event event = new Event(mContext, id);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if(inflater != null)
		{
			// A recycled row is reused when offered; a new one is inflated only when none is.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.event_item_layout, null);
			}
			TextView title =(TextView) convertView.findViewById(R.id.ItemTitle);
			if(title != null)
			{
				title.setText(event.getTitle());
			}
			TextView time = (TextView) convertView.findViewById(R.id.ItemTime);
			if(time != null)
			{
				String strTime = null;
				// All-day rows show a date plus the all-day label; timed rows show start and end,
				// each taken from the chosen date's occurrence when mDate is set.
				if(event.getIsAllDay())
				{
					// With a date set, show the occurrence on that date
					if( mDate == 0 )
					{
						strTime = DateFormat.format("MM-dd", event.getBeginTime()).toString() ;
					}
					else
					{
						strTime = DateFormat.format("MM-dd", event.getBeginTimeAtDate(mDate)).toString() ;
					}
					strTime += mContext.getResources().getString(R.string.str_all_day);
				}
				else
				{
					if( mDate == 0 )
					{
						strTime = DateFormat.format("MM-dd kk:mm", event.getBeginTime()).toString() ;
					}
					else
					{
						strTime = DateFormat.format("MM-dd kk:mm", event.getBeginTimeAtDate(mDate)).toString() ;
					}
					strTime += " - ";
					if( mDate == 0 )
					{
						strTime += DateFormat.format("MM-dd kk:mm", event.getEndTime()).toString();
					}
					else
					{
						strTime += DateFormat.format("MM-dd kk:mm", event.getEndTimeAtDate(mDate)).toString();
					}
				}
				time.setText(strTime);
			}
			TextView location =(TextView) convertView.findViewById(R.id.ItemLocation);
			if(location != null)
			{
				location.setText(event.getLocation());
			}
			
			ImageView HasRepeat =(ImageView) convertView.findViewById(R.id.ItemRepeatIcon);
			if(HasRepeat != null)
			{
				// Visibility is set in both branches because a recycled row may still carry the
				// previous event's icon state.
				if(event.IsEventRepeat())
				{
					HasRepeat.setVisibility(View.VISIBLE);
				}
				else
				{
					HasRepeat.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

}
