/*
 * Shows a grid of tool shortcuts and opens the matching screen when one is tapped. The layout is
 * inflated once in onCreate, but a fresh GridAdapter and click listener are attached on every
 * resume. The adapter fills each cell from two parallel resource arrays indexed by grid position.
 * Positions 0 to 2 start the festival, birthday and date-calculation screens through
 * ActivityUtils. Position 3 has its own constant and is skipped by the click handler.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.app.Calendar.ActivityUtils;
import com.lenovo.app.Calendar.R;

public class ToolGridActivity extends Activity {

    /**
     * Grid positions matching the order of the adapter's IMAGE_ID and TEXT_ID entries, so
     * reordering either array changes which screen a cell opens.
     */
    private static final int INDEX_FESTIVAL = 0;
    private static final int INDEX_BIRTHDAY = 1;
    private static final int INDEX_DATE_CALC = 2;
    private static final int INDEX_THEME = 3;

    private static final int GRID_ITEM_COUNT = 4;

    private GridView mGVGridIcons = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_grid_layout);
        
        mGVGridIcons = (GridView)findViewById(R.id.GVIconGrid);        
    }
    
    public void onResume() {
    	super.onResume();
    	
    	updateGridIcons();
    }

    /**
     * Does nothing if the layout has no GVIconGrid view, leaving the grid empty and unclickable.
     */
    private void updateGridIcons() {
    	if (mGVGridIcons != null) {
    		GridAdapter gridAdapter = new GridAdapter(this);
            mGVGridIcons.setAdapter(gridAdapter);
            mGVGridIcons.setOnItemClickListener(
            		new AdapterView.OnItemClickListener() {
        				public void onItemClick(AdapterView<?> parent, View v,
        						int position, long id) {
        					// A tap at the theme position opens nothing. Positions outside 0 to 2
        					// fall through every branch without effect.
        					if (position != INDEX_THEME) {

                				if (position == INDEX_FESTIVAL) {
                					ActivityUtils.startFestivalInfo(ToolGridActivity.this);
                				}
                				else if (position == INDEX_BIRTHDAY) {
                					ActivityUtils.startBirthdays(ToolGridActivity.this); 
                				}
                				else if (position == INDEX_DATE_CALC) {
                					ActivityUtils.startToolTab(ToolGridActivity.this);
                				}
        					}
        				}
            			
            		}
            );
    	}
    } 

    // Local GridAdapter
    private class GridAdapter extends BaseAdapter {    	  
    	/**
    	 * IMAGE_ID and TEXT_ID are read with the same index, so they must stay the same length and
    	 * order. getCount uses only TEXT_ID's length, so an IMAGE_ID shorter than TEXT_ID would
    	 * throw in getView.
    	 */
    	private int[] IMAGE_ID = {
    	    R.drawable.icon_grid_festival,
    	    R.drawable.icon_grid_birthday,
    	    R.drawable.icon_grid_date_calc,
    	};

    	private int[] TEXT_ID = {
    		R.string.str_festivals, 
    		R.string.str_birthdays,
    		R.string.str_date_calc,
    	};
    	
    	private Context mContext = null;

    	GridAdapter(Context context) {
    		this.mContext = context;    		
	    }
	     
	     /**
	      * Yields three cells, one per TEXT_ID entry.
	      */
	     public int getCount() {
	         return TEXT_ID.length;
	     }
	 
	     public Object getItem(int position) {
	         return null;
	     }
	 
	     public long getItemId(int position) {
	         return 0;
	     }
	 
	     public View getView(int index, View view, ViewGroup parent) {
	    	
	 		 View itemView = view;
	    	 // A recycled cell is reused and only its icon and text are reset. A new cell is
	    	 // inflated with no parent.
	    	 if (itemView == null) {
	            LayoutInflater lif = LayoutInflater.from(mContext);          
	            itemView = lif.inflate(R.layout.grid_item_layout, null);
	         }
	        	
             if (itemView != null) {
             	// Set icon
				ImageView IVIcon = (ImageView) itemView.findViewById(R.id.IVGridIcon);
				// Either child view may be missing from the item layout, so each is set only when
				// found.
				if (IVIcon != null) {
					IVIcon.setImageResource(IMAGE_ID[index]);				
				}
            
				// Set text
				TextView TVText = (TextView) itemView.findViewById(R.id.TVGridText);
				if (TVText != null) {					
					TVText.setText(TEXT_ID[index]);					
				}
             }
	         
	         return itemView;
	     }
    }	    
}
