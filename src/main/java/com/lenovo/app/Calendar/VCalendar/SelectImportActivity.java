/*
 * Lists vCalendar files found in the app's private files directory and in the external media
 * store, lets the user tick any of them, and imports the ticked ones as calendar events. mFileList
 * and mChecked are parallel lists indexed by list position. The adapter draws rows from mFileList
 * and copies each row's checkbox into mChecked, while the select-all box, row clicks and the OK
 * button read or write mChecked. onCreate builds both lists and onResume attaches the adapter and
 * listeners. OK starts ImportThread, which sends one boolean back through mHandler; the handler
 * then closes the progress dialog and finishes the activity.
 */
package com.lenovo.app.Calendar.VCalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.app.Calendar.Log;
import com.lenovo.app.Calendar.R;

import java.io.File;
import java.util.ArrayList;

public class SelectImportActivity extends Activity {
	/**
	 * Bundle keys for the per-file tick array and the select-all flag, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String BUNDLE_STATE_IS_CHECKED = "BundleStateIsChecked";
	private static final String BUNDLE_STATE_IS_SELECT_ALL = "BundleStateIsSelectAll";
	
	private CheckBox mCBSelectAll = null;
	private Button mBtnOK = null;
	private Button mBtnCancel = null;
	private ListView mLVFilesList = null;
	/**
	 * Mirrors the select-all checkbox so it can be saved and reapplied to the box in onResume.
	 */
	private boolean mIsSelectAll = false;
	private ArrayList<File> mFileList = new ArrayList<File>();
	/**
	 * Holds one entry per file at the same index as mFileList. It must be filled to the list's
	 * size before any row is drawn, because getView and the click handlers index it directly.
	 */
	private ArrayList<Boolean> mChecked = new ArrayList<Boolean>();
	
	/**
	 * Rows read the activity's mFileList and mChecked directly. getItem and getItemId return null
	 * and 0, so everything here works by position alone.
	 */
	private class FileListWithCheckAdapter extends BaseAdapter {
		private Context mContext = null;
		
		public FileListWithCheckAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mFileList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflated views are reused through FileViewHolder. The checkbox listener is attached once
		 * per inflated view, so it cannot rely on the position the view was first built for.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			FileViewHolder holder = null;
	    File file = mFileList.get(position);
			
			if (convertView == null) {
				Log.i("convertView == null");

				LayoutInflater inflater = LayoutInflater.from(mContext);
				if (inflater != null) {
					convertView = inflater.inflate(R.layout.file_item_with_check, null);
				}
				
				if (convertView != null) {
					holder = new FileViewHolder();
					holder.tvFileName = (TextView)convertView.findViewById(R.id.TVFileName);
					holder.tvFileTime = (TextView)convertView.findViewById(R.id.TVFileTime);
					holder.cbChecked = (CheckBox)convertView.findViewById(R.id.CBFileSelect);
					if (holder.cbChecked != null) {
						holder.cbChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								CheckBox cb = (CheckBox)buttonView;
								// Uses the tag rather than a captured position, because a recycled
								// view is rebound to a different position further down in getView.
								int position = (Integer)cb.getTag();
								mChecked.set(position, isChecked);
								// Ticking a file turns select-all on only when every entry is now
								// true. For example, with three files and two already ticked,
								// ticking the third sets select-all.
								if (isChecked) {
							    boolean selAll = true;
							    for (int i = 0; i < mChecked.size(); ++i) {
							      if (!mChecked.get(i)) {
							      	selAll = false;
							      	break;
							      }
							    }
									if (selAll) {
									  mCBSelectAll.setChecked(true);
									  mIsSelectAll = true;
									}
								} else {
									// Unticking any file clears select-all. setChecked does not
									// fire the box's OnClickListener, so the other rows keep their
									// state.
									if (mCBSelectAll.isChecked()) {
										mCBSelectAll.setChecked(false);
										mIsSelectAll = false;
									}
								}
							}
						});
					}
					
					convertView.setTag(holder);
				}
			} else {
				Log.i("convertView != null");
				holder = (FileViewHolder)convertView.getTag();
			}
			
			if (holder.tvFileName != null) {
				String fileName = file.getName();
				holder.tvFileName.setText(fileName);
			}

			if (holder.tvFileTime != null) {
				long time = file.lastModified();
				// Shows the modification time as year, month and day followed by hour and minute.
				String fileTime = DateFormat.format("yyyyMMdd kk:mm", time).toString();
				holder.tvFileTime.setText(fileTime);
			}
			
			if (holder.cbChecked != null) {
				// The tag must be set before the setChecked call below, because that call fires
				// the listener, which reads the tag to find the mChecked entry to write.
				holder.cbChecked.setTag(Integer.valueOf(position));

				boolean bCheck = holder.cbChecked.isChecked();
				boolean bOldCheck = mChecked.get(position);
				// setChecked runs only when the recycled box differs from mChecked, so the
				// listener fires just to correct the view and writes back the same value.
				if (bCheck != bOldCheck) {
					holder.cbChecked.setChecked(mChecked.get(position));
				}
			}
			
			return convertView;
		}

		public final class FileViewHolder {
			public TextView tvFileName;
			public TextView tvFileTime;
			public CheckBox cbChecked;
		}
	}

	private ProgressDialog mProgressDialog = null;
	/**
	 * Runs importSelectedEvents off the UI thread while a progress dialog that cannot be cancelled
	 * blocks input.
	 */
	private class ImportThread extends Thread {
		private Handler mHandler = null;
		
		public ImportThread(Handler handler) {
			mHandler = handler;
		}
		
		@Override
		public void run() {
			boolean result = importSelectedEvents();
			
			// Sends the result in the message's data Bundle under the key "result", which is the
			// key handleMessage reads.
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", result);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. On
	 * either outcome it closes the dialog, shows a toast and finishes.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			
			boolean result = msg.getData().getBoolean("result");
			if (result) {
	          Toast.makeText(getApplication(), 
	                         getResources().getString(R.string.str_import_success), 
	                         Toast.LENGTH_LONG).show();
			} else {
		          Toast.makeText(getApplication(), 
		                         getResources().getString(R.string.str_import_fail), 
		                         Toast.LENGTH_LONG).show();
			}
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // requestWindowFeature has to come before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_import_layout);
		
		mCBSelectAll = (CheckBox)findViewById(R.id.CBSelectAll);
		mBtnOK = (Button)findViewById(R.id.BtnOK);
		mBtnCancel = (Button)findViewById(R.id.BtnCancel);
		mLVFilesList = (ListView)findViewById(R.id.LVFilesList);
		// Must run before the tick list is built, so mChecked gets exactly one entry per file.
		getAllVcsFiles();

		// The saved array is indexed against the rebuilt file list. It assumes the same files come
		// back in the same order; when the count changed, every file starts unticked.
		if (savedInstanceState == null ||
		    !savedInstanceState.containsKey(BUNDLE_STATE_IS_CHECKED) ||
		    savedInstanceState.getBooleanArray(BUNDLE_STATE_IS_CHECKED).length != mFileList.size()) {
			for (int i = 0; i < mFileList.size(); i++) {
			  mChecked.add(false);
			}
		} else {
			boolean check[] = savedInstanceState.getBooleanArray(BUNDLE_STATE_IS_CHECKED);
			for (int i = 0; i < mFileList.size(); i++) {
			  mChecked.add(check[i]);
			}
			mIsSelectAll = savedInstanceState.getBoolean(BUNDLE_STATE_IS_SELECT_ALL);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter and listeners are created again on every resume. mChecked outlives them, so
		// ticks survive.
		if (mLVFilesList != null) {
			mLVFilesList.setFastScrollEnabled(true);
			FileListWithCheckAdapter adapter = new FileListWithCheckAdapter(SelectImportActivity.this);
			mLVFilesList.setAdapter(adapter);
			mLVFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Toggles through the row's checkbox, so its change listener updates mChecked
					// and select-all.
					boolean oldChecked = mChecked.get(position);
					CheckBox cb = (CheckBox)v.findViewById(R.id.CBFileSelect);
					cb.setChecked(!oldChecked);
				}
			});
		}

		if (mCBSelectAll != null) {
			mCBSelectAll.setChecked(mIsSelectAll);
			mCBSelectAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;
			    mIsSelectAll = cb.isChecked();
			    if (mLVFilesList != null) {
				    // Sets every mChecked entry. getChildAt only returns views currently attached
				    // to the list; an index with no child is logged, and that row takes its value
				    // from mChecked when getView binds it.
				    for (int i = 0; i < mLVFilesList.getCount(); i++) {
				      mChecked.set(i, mIsSelectAll);
				      View view = mLVFilesList.getChildAt(i);
				      if (view != null) {
				    	  CheckBox checkBox = (CheckBox)view.findViewById(R.id.CBFileSelect);
					      if (checkBox != null) {
					    	  checkBox.setChecked(mIsSelectAll);
					      }
				      } else {
				    	  Log.i("SelectAll -- position = " + i);
				      }
				    }
			    }
				}
			});
		}
		
		if (mBtnOK != null) {
			// OK is disabled when no files were found.
			if (mLVFilesList != null &&
          mLVFilesList.getCount() == 0) {
			  mBtnOK.setEnabled(false);
			}
			mBtnOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean bHaveSelect = false;
					
					// At least one ticked file is required; otherwise a toast asks for a selection
					// and no import starts.
					for (int i = 0; i < mLVFilesList.getCount(); i++) {
					  if (mChecked.get(i)) {
					  	bHaveSelect = true;
					  	break;
					  }
					}
					
					if (!bHaveSelect) {
			          Toast.makeText(getApplication(), 
			                         getResources().getString(R.string.str_pls_select_file_to_import), 
			                         Toast.LENGTH_LONG).show();
					} else {
						mProgressDialog = new ProgressDialog(SelectImportActivity.this);
						String title = SelectImportActivity.this.getString(R.string.str_import);
						String message = SelectImportActivity.this.getString(R.string.str_import_wait);

						// The dialog is indeterminate and cannot be cancelled, so the user stays
						// here until mHandler closes it.
						mProgressDialog = ProgressDialog.show(SelectImportActivity.this, title, message, true, false);

						(new ImportThread(mHandler)).start();
					}
				}
			});
		}
		
		if (mBtnCancel != null) {
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// A thread still working reports to mHandler; the dialog must not outlive this window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // Clearing after super drops the view state the framework saved, leaving only the two keys
	  // below. The select-all box is restored from mIsSelectAll in onResume instead.
	  outState.clear();
	  int length = mChecked.size();
	  boolean[] check = new boolean[length];
	  for (int i = 0; i < length; i++) {
	    check[i] = mChecked.get(i);
	  }
	  outState.putBooleanArray(BUNDLE_STATE_IS_CHECKED, check);
	  outState.putBoolean(BUNDLE_STATE_IS_SELECT_ALL, mIsSelectAll);
	}

	/**
	 * Imports ticked files in list order and returns false at the first file that fails. Files
	 * imported before that point are not undone here.
	 */
	private boolean importSelectedEvents() {
		boolean result = true;
		for (int i = 0; i < mFileList.size(); i++) {
			boolean check = mChecked.get(i);
			if (check) {
				File file = mFileList.get(i);
				if (!VCalendarOperations.importEventFromVCalendarFile(SelectImportActivity.this, 
				                                                      file)) {
					return false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Fills mFileList from two sources in turn. First come files in the private files directory
	 * whose names end in vcs. Then come external media-store entries with a non-empty title,
	 * sorted by title_key, whose file names end in .vcs.
	 */
	private void getAllVcsFiles() {
		mFileList.clear();

		File[] files = getFilesDir().listFiles();
		Log.i("files length = " + files.length);
        for (int i = 0; i < files.length; i++) {
        	File file = files[i];
        	Log.i("file.getName() = " + file.getName());
        	if (file.getName().endsWith("vcs")) {
        		mFileList.add(file);
        	}
        }

		String[] cursorCols = new String[] {
				         MediaStore.Files.FileColumns._ID, 
				         MediaStore.Files.FileColumns.TITLE, 
				         MediaStore.Files.FileColumns.DATA, 
				         MediaStore.Files.FileColumns.DATE_MODIFIED, 
				         MediaStore.Files.FileColumns.SIZE};
		String sortOrder = "title_key";
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Files.FileColumns.TITLE + " != ''");

		Uri uri = MediaStore.Files.getContentUri("external");
		Cursor fileCursor = getContentResolver().query(uri, 
		   	 															cursorCols, 
		   	 															where.toString(), 
		   	 															null, 
		   	 															sortOrder);
		
		if (fileCursor != null) {
		  synchronized(fileCursor) {
			  fileCursor.moveToFirst();
			  final int count = fileCursor.getCount();
			  Log.i("getFiles count = " + count);
			  
		    for (int i = 0; i < count; i++) {
				  fileCursor.moveToPosition(i);
				  // The DATA column holds the file's path, which is wrapped in a File only to test
				  // its name.
				  String filePath = fileCursor.getString(fileCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

				  File file = new File(filePath);
				  String fileName = file.getName();
				  Log.i("fileName = " + fileName);
				  if (fileName.endsWith(".vcs")) {
				    mFileList.add(file);
				  }
		    }
		    
		    fileCursor.close();
		  }
		}
	}
}
