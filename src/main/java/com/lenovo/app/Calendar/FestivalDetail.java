/*
 * Shows the name and detail text of either a festival or a solar term, and a horizontal fling
 * steps to the neighbouring entry. onCreate picks the mode and one id from saved state or the
 * launching intent. onResume fills the two text views through updateUI and builds the gesture
 * detector. onTouchEvent forwards events to the detector, whose onFling calls showNextFestival to
 * move the id and refresh the views. Festival ids are string resource ids matched against two
 * paired tables, while solar terms are 1-based indexes into string arrays.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

public class FestivalDetail extends Activity {
	/**
	 * Only the id that matches mIsFestival is saved, so one id key serves both modes.
	 */
	static final private String BUNDLE_KEY_ISFESTIVAL = "BundleKeyIsFestival";
	static final private String BUNDLE_KEY_ID = "BundleKeyId";
	/**
	 * Each row pairs a name string id with its detail string id, and row order sets the fling
	 * order, wrapping at both ends.
	 */
	static final private int SOLAR_FESTIVAL_IDS[][] = 
	{
		{R.string.festival_solar_1_1, R.string.festival_solar_1_1_detail},		// New Year's Day
		{R.string.festival_solar_2_14, R.string.festival_solar_2_14_detail},
		{R.string.festival_solar_3_8, R.string.festival_solar_3_8_detail},
		{R.string.festival_solar_3_12, R.string.festival_solar_3_12_detail},
		{R.string.festival_solar_4_5, R.string.festival_solar_4_5_detail},
		{R.string.festival_solar_5_1, R.string.festival_solar_5_1_detail},
		{R.string.festival_solar_5_4, R.string.festival_solar_5_4_detail},
		{R.string.festival_solar_montherday, R.string.festival_solar_montherday_detail},
		{R.string.festival_solar_6_1, R.string.festival_solar_6_1_detail},
		{R.string.festival_solar_7_1, R.string.festival_solar_7_1_detail},
		{R.string.festival_solar_8_1, R.string.festival_solar_8_1_detail},
		{R.string.festival_solar_9_10, R.string.festival_solar_9_10_detail},
		{R.string.festival_solar_10_1, R.string.festival_solar_10_1_detail},		// Chinese National Day
		{R.string.festival_solar_12_25, R.string.festival_solar_12_25_detail}	// Christmas Day
	};
	
	/**
	 * Same layout as the solar table; fling navigation from a lunar festival stays inside this
	 * table.
	 */
	static final private int LUNAR_FESTIVAL_IDS[][] = 
	{
		{R.string.festival_lunar_1_1, R.string.festival_lunar_1_1_detail},		// Lunar New Year (Chinese Spring Festival)
		{R.string.festival_lunar_1_15, R.string.festival_lunar_1_15_detail},	// Lantern Festival
		{R.string.festival_lunar_5_5, R.string.festival_lunar_5_5_detail},
		{R.string.festival_lunar_7_7, R.string.festival_lunar_7_7_detail},		// Chinese Valentine Day
		{R.string.festival_lunar_8_15, R.string.festival_lunar_8_15_detail},	// Chinese Mid-Autumn Day
		{R.string.festival_lunar_9_9, R.string.festival_lunar_9_9_detail},
		{R.string.festival_lunar_12_8, R.string.festival_lunar_12_8_detail},
		{R.string.festival_lunar_chuxi, R.string.festival_lunar_chuxi_detail}	// New Year's Eve
	};
	
	/**
	 * Pixels a fling must travel horizontally before it switches entries.
	 */
	static final private int MIN_MOVE_FOR_FLING = 50;
	
	private TextView mFestivalName = null;
	private TextView mFestivalDetail = null;
	
	private boolean mIsFestival = false;
	/**
	 * Holds a name string resource id from column 0 of either table, not a row index.
	 */
	private int mFestivalID = 0;
	/**
	 * Kept in 1..24 by showNextFestival and used minus one as an array index.
	 */
	private int mSolarTermID = 0;
	
	private GestureDetector mGestureDetector = null;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // Saved state wins over the intent, so an entry reached by flinging survives recreation of
        // the activity.
        if (null != savedInstanceState && savedInstanceState.containsKey(BUNDLE_KEY_ISFESTIVAL))
        {
			mIsFestival = savedInstanceState.getBoolean(BUNDLE_KEY_ISFESTIVAL);
			if (mIsFestival)
			{
				mFestivalID = savedInstanceState.getInt(BUNDLE_KEY_ID);
			}
			else
			{
				mSolarTermID = savedInstanceState.getInt(BUNDLE_KEY_ID);
			}
        } 
        else 
        {
        	Intent intent = getIntent();
        	if (null != intent)
        	{
        		// A missing flag means festival mode, and both modes read their id from the same
        		// "FestivalID" extra.
        		mIsFestival = intent.getBooleanExtra("IsFestivalOrNot", true);
        		if (mIsFestival)
        		{
        			mFestivalID = intent.getIntExtra("FestivalID", 0);	
        		}
        		else
        		{
        			mSolarTermID = intent.getIntExtra("FestivalID", 0);	
        		}
        	}
        }
        
    	if (mIsFestival)
    	{
    		setTitle(R.string.str_festival_title);
    	}
    	else
    	{
    		setTitle(R.string.str_solarterm_title);
    	}
        setContentView(R.layout.festival_detail_layout);
        
        // Views exist only after setContentView; updateUI runs later, in onResume.
        mFestivalName = (TextView)findViewById(R.id.FesitivalName);
        mFestivalDetail = (TextView)findViewById(R.id.FesitivalDetail);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		updateUI();
		setGestureDetector();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Clearing drops what the superclass stored, leaving only the mode flag and the id.
		outState.clear();
		
		outState.putBoolean(BUNDLE_KEY_ISFESTIVAL, mIsFestival);
		if (mIsFestival)
		{
			outState.putInt(BUNDLE_KEY_ID, mFestivalID);	
		}
		else
		{
			outState.putInt(BUNDLE_KEY_ID, mSolarTermID);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Flings that switch entries are consumed here; every other event gets the default
		// handling.
		if (mGestureDetector.onTouchEvent(ev))
		{
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	private void updateUI()
	{
		updateFestivalName();
		updateFestivalDetail();
	}
	
	private void updateFestivalName()
	{
		if (null != mFestivalName)
		{
			if (mIsFestival)
			{
				mFestivalName.setText(getResources().getString(mFestivalID));	
			}
			else
			{
				// Solar term ids are numbered from 1
				String[] result = getResources().getStringArray(R.array.solar_term_array);
				// For example, mSolarTermID 1 reads element 0.
				mFestivalName.setText(result[mSolarTermID - 1]);
			}
		}
	}
	
	private void updateFestivalDetail()
	{
		if (null != mFestivalDetail)
		{
			if (mIsFestival)
			{
				int festivalDetailID = 0;
				// Walks the solar and lunar rows as one range; with 14 solar rows, i = 14 maps to
				// lunar row 0. There is no break, so a later match would override an earlier one.
				for (int i = 0; i < SOLAR_FESTIVAL_IDS.length + LUNAR_FESTIVAL_IDS.length; ++i)
				{
					if (i < SOLAR_FESTIVAL_IDS.length)
					{
						if (mFestivalID == SOLAR_FESTIVAL_IDS[i][0])
						{
							festivalDetailID = SOLAR_FESTIVAL_IDS[i][1];
						}
					}
					else
					{
						if (mFestivalID == LUNAR_FESTIVAL_IDS[i - SOLAR_FESTIVAL_IDS.length][0])
						{
							festivalDetailID = LUNAR_FESTIVAL_IDS[i - SOLAR_FESTIVAL_IDS.length][1];
						}
					}
				}
				
				mFestivalDetail.setText(getResources().getString(festivalDetailID));
			}
			else
			{
				String[] result = getResources().getStringArray(R.array.solar_term_detail_array);
				mFestivalDetail.setText(result[mSolarTermID - 1]);
			}
		}
	}
	
	/**
	 * Returns the name id of the neighbouring row in the table that holds festivalID, or 0 if
	 * neither table holds it.
	 */
	private int getNextFestivalId(int festivalID, boolean bSlideLeft)
	{
		int nextFestivalID = 0;
		
		boolean bFind = false;
		for (int i = 0; i < SOLAR_FESTIVAL_IDS.length; ++i)
		{
			if (festivalID == SOLAR_FESTIVAL_IDS[i][0])
			{
				if (bSlideLeft)
				{
					// Wraps forward, e.g. row 13 (the last solar row) gives (13 + 1) % 14 = 0.
					nextFestivalID = SOLAR_FESTIVAL_IDS[(i + 1) % SOLAR_FESTIVAL_IDS.length][0];					
				}
				else
				{
					// Adding the length keeps the index non-negative: from row 0 this gives (0 - 1
					// + 14) % 14 = 13.
					nextFestivalID = SOLAR_FESTIVAL_IDS[(i - 1 + SOLAR_FESTIVAL_IDS.length) % SOLAR_FESTIVAL_IDS.length][0];					
				}
				
				bFind = true;
				break;
			}
		}
		
		// The lunar table is searched only when the solar table had no match.
		if (!bFind)
		{
			for (int i = 0; i < LUNAR_FESTIVAL_IDS.length; ++i)
			{
				if (festivalID == LUNAR_FESTIVAL_IDS[i][0])
				{
					if (bSlideLeft)
					{
						nextFestivalID = LUNAR_FESTIVAL_IDS[(i + 1) % LUNAR_FESTIVAL_IDS.length][0];					
					}
					else
					{
						nextFestivalID = LUNAR_FESTIVAL_IDS[(i - 1 + LUNAR_FESTIVAL_IDS.length) % LUNAR_FESTIVAL_IDS.length][0];					
					}
					
					break;
				}
			}
		}
		
		return nextFestivalID;
	}
	
	private void showNextFestival(boolean bSlideLeft)
	{
		if (mIsFestival)
		{
			mFestivalID = getNextFestivalId(mFestivalID, bSlideLeft);
		}
		else
		{
			// Cycle through the 24 solar terms, numbered 1..24
			if (!bSlideLeft)
			{
				// Going back from 1 wraps to 24, and going forward from 24 wraps to 1.
				if (mSolarTermID > 1)
				{
					--mSolarTermID;
				}
				else
				{
					mSolarTermID = 24;
				}
			}
			else
			{
				if (mSolarTermID < 24)
				{
					++mSolarTermID;
				}
				else
				{
					mSolarTermID = 1;
				}
			}
		}
		
		// Both text views are refreshed from the new id.
		updateUI();
	}
	
	private void setGestureDetector()
	{
		mGestureDetector = new GestureDetector(FestivalDetail.this, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				Log.i("FestivalDetail --onFling");
				// Distances between the fling's first touch and its end point.
				int horizonMove = (int)Math.abs(e1.getX() - e2.getX());
				int verticalMove = (int)Math.abs(e1.getY() - e2.getY());
				
				boolean bConsume = false;
				// The move must be mostly horizontal and longer than 50 px; for example, 80 across
				// and 30 down switches entries, while 40 across does not.
				if (horizonMove > verticalMove && horizonMove > MIN_MOVE_FOR_FLING)
				{
					// Swiping right goes back, swiping left goes forward
					boolean bSlideLeft = false;
					// An end point to the right of the start is a swipe right, which shows the
					// previous entry.
					if (e2.getX() - e1.getX() > 0)
					{
						bSlideLeft = false;
					}
					else
					{
						bSlideLeft = true;
					}
					
					showNextFestival(bSlideLeft);
					
					bConsume = true;
				}
				
				// Returning false lets onTouchEvent pass the event to the default handler.
				return bConsume;
			}
		});
	}
}
