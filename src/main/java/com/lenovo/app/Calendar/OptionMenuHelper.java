/*
 * Static helpers that calendar activities share for their options menu and search.
 * createOptionMenu inflates one common menu, removing the about and tools entries when the
 * overseas flag is set, and onOptionItemSelected routes each item id to the matching screen or
 * dialog. showSearchEventResult handles a search intent: it shows a toast when no event matches
 * and otherwise opens the result list.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.lenovo.app.Calendar.VCalendar.SelectImportExportUtil;

import java.util.ArrayList;

public class OptionMenuHelper {  
	public static void createOptionMenu(Activity activity,Menu menu){
	
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.all_in_one_menu, menu);	
		
		if(activity.getResources().getBoolean(R.bool.for_oversea_version)){
			menu.removeItem(R.id.menu_about);
			
			menu.removeItem(R.id.menu_tools);
		}
	}
	
		
	/**
	 * Returns false for ids it does not handle, so the activity can pass them on.
	 */
	public static boolean onOptionItemSelected(Activity activity,MenuItem item){
	
		boolean retValue = true;
		switch (item.getItemId()) {
		
	        case R.id.menu_goto:
	        	showDatePickerDialog(activity);
	        	break;
	 
	        case R.id.menu_del_multi:
	        	enterDeleteEvents(activity);
	        	break;
	        	
	        case R.id.menu_search_event:
	        	    	
	        	startSearchEvent(activity);
	        	break;
	        	
	        case R.id.menu_export:
	        	showImportExportUtil(activity);
	        	break;
	        	
	        case R.id.menu_tools:
	        	ActivityUtils.startToolGrid(activity);
	        	break;
	        	
	       	case R.id.menu_setting:
	    	   enterSettingActivity(activity);
	    	   break;
	    	   
	    	case R.id.menu_about:
	    		Intent i = new Intent();
	    		i.setClass(activity, AboutActivity.class);
	    		activity.startActivity(i);	
	    		break; 
	    	    	   
	        default:
	        	retValue = false;
	    }
		
		return retValue;
	}
	
	
	//SEARCH_EVENT
	private static void startSearchEvent(Activity activity){
		
		// Panning keeps the focused field visible when the soft keyboard opens for the search box.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		activity.onSearchRequested();
	}
	
	public static boolean showSearchEventResult(Activity activity,Intent intent){
		
		boolean retValue;
		// A null intent is treated like one with no action, so the method returns false.
		final String action = (intent != null) ? intent.getAction() : null;
		
		// Any search intent counts as handled, whether or not events matched.
		if(Intent.ACTION_SEARCH.equals(action)){
			String query = intent.getStringExtra(SearchManager.QUERY);
			Log.i("Search events , strQuery = " + query);
			
			ArrayList<Integer> idArray = EventManager.getEventsContainsStr(activity, query);
			if(idArray.size()==0){
				Resources res = activity.getResources();
				Toast.makeText(activity, 
						res.getString(R.string.str_search_result_nothing), Toast.LENGTH_LONG).show();
			}
			else{
				Intent nIntent = new Intent();
				nIntent.setClass(activity, SearchResult.class);
				
				// Only the query string is passed on.
				nIntent.putExtra("SearchString", query);
				activity.startActivity(nIntent);
			}
			
			retValue = true;
			
		}
		else{
			retValue = false;
		}
		
		return retValue;
	}
	//END SEARCH_EVENT
	
	
	private static void enterDeleteEvents(Activity activity){
					
		Intent intent = new Intent();
		intent.setClass(activity,DeleteMultiEvent.class);		
		activity.startActivity(intent);
	
	}

	private static void enterSettingActivity(Activity activity) {
		Intent i = new Intent(activity, SettingActivity.class);
		activity.startActivity(i);
	}
	
	private static void showImportExportUtil(Activity activity){
		SelectImportExportUtil selectUtil = new SelectImportExportUtil(activity);
		selectUtil.showSelectImportExportUI();
	}
	
	private static void showDatePickerDialog(Activity activity){
		// Only the listed activity types have a date picker; for any other activity this does
		// nothing.
		if(activity instanceof YearActivity){
			((YearActivity)activity).showDatePickerDialog();
		}
		else if(activity instanceof MonthActivityNew){
			((MonthActivityNew)activity).showDatePickerDialog();
		}
		else if(activity instanceof WeekActivity){
			((WeekActivity)activity).showDatePickerDialog();
		}
		else if(activity instanceof DayDetail){
			((DayDetail)activity).showDatePickerDialog();
		}
		else if(activity instanceof EventsList){
			((EventsList)activity).showDatePickerDialog();
		}
	}
}
