/*
 * Lists the event ids that EventManager.getEventsContainsStr returns for the "SearchString" intent
 * extra, and lets the user open those events or act on them. onResume rebuilds mIdArray and the
 * adapter each time, so the list reflects edits made on other screens. It then wires a tap to open
 * event details and a long press to the shared event context menu. The long press records the row
 * in mSelectPosition, which onContextItemSelected maps back to an event id through mIdArray.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class SearchResult extends Activity {

	/**
	 * Event ids in list order: index i holds the id of row i, which both listeners rely on.
	 */
	private ArrayList<Integer> mIdArray;
	private ListView mResultList;
	/**
	 * Row of the last long-pressed item. It is set when the context menu is built and read when an
	 * item of that menu is chosen.
	 */
	private int mSelectPosition;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result_layout);

		mResultList = (ListView) findViewById(R.id.SearchResultList);
	}

	@Override
	public void onResume() {
		super.onResume();

		updateResultList();

		mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				int id = mIdArray.get(position);
				ActivityUtils.startEventDetailActiviy(SearchResult.this, id);
			}
		});
		
		mResultList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				mSelectPosition = info.position;
				EventContextMenuHelper.onCreateContextMenu(SearchResult.this, menu);				
            }
				
		});

	}
	protected void updateResultList() {
		// Skipped if onCreate did not find the list view.
		if (mResultList != null) {
        	Intent intent = getIntent();
        	String searchStr = intent.getStringExtra("SearchString");
        	mIdArray = EventManager.getEventsContainsStr(this, searchStr);
       		mResultList.setAdapter(new EventListViewAdapter(this, mIdArray));
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int eventID = mIdArray.get(mSelectPosition);
		boolean result = EventContextMenuHelper.onContextItemSelected(this, item, eventID);
        // Items the helper does not handle fall through to the default Activity handling.
        if(!result){
            result = super.onContextItemSelected(item);
        }
        return result;
    }
	
}
