/*
 * Lets the user tick any number of events from the full list returned by
 * EventManager.getAllEventsID and delete them together on a background thread. mChecked holds one
 * flag per id, at the same index as in mEventIDs. The row checkboxes, the select-all box and the
 * OK handler all read or write it, and onSaveInstanceState keeps it across recreation. After the
 * user confirms, DeleteThread deletes the checked ids and posts to mHandler, which dismisses the
 * progress dialog and closes the screen. onRetainNonConfigurationInstance passes the thread to the
 * recreated activity, so the report reaches the window that is on screen.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DeleteMultiEvent extends Activity
{
    private CheckBox mCBSelectAll;
    private ListView mEventList;
    private Button mBtnOK, mBtnCancel;
    /**
     * Mirrors the select-all box. It is saved with the flags and put back on the box in onResume.
     */
    private boolean mIsSelectAll = false;
    /**
     * Filled once in onCreate with exactly mEventIDs.size() entries. Later code only sets entries
     * and never adds or removes them, so the two lists stay matched by index.
     */
    private ArrayList<Boolean> mChecked = new ArrayList<Boolean>();
    /**
     * Every event id, loaded once in onCreate. The list order is the row order.
     */
    private ArrayList<Integer> mEventIDs;
    private static final String BUNDLE_STATE_IS_CHECKED     = "BundleStateIsChecked";
    private static final String BUNDLE_STATE_IS_SELECT_ALL  = "BundleStateIsSelectAll";
    private ProgressDialog mProgressDialog = null;
    /**
     * The delete worker, handed on to the activity recreated by a rotation so that it is the one
     * the worker reports to.
     */
    private DeleteThread mDeleteThread = null;
    /**
     * Created along with the activity on the main thread, so the worker's report is handled there.
     * The message contents are not read: any report dismisses the progress dialog and closes the
     * screen.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            mProgressDialog.dismiss();
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.del_multi_layout);
        
        mCBSelectAll = (CheckBox)findViewById(R.id.CBSelectAll);
        mBtnOK = (Button)findViewById(R.id.BtnOK);
        mBtnCancel = (Button)findViewById(R.id.BtnCancel);
        mEventList = (ListView)findViewById(R.id.EventsList);
        
        // Loaded before the saved checks are restored, because their count is compared with it.
        mEventIDs = EventManager.getAllEventsID(this);
        
        // Saved checks are reused only when the event count is unchanged, since they are matched
        // to ids by index alone; otherwise every row starts unchecked.
        if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_STATE_IS_CHECKED))
        {
            boolean [] check = savedInstanceState.getBooleanArray(BUNDLE_STATE_IS_CHECKED);
            // For example, 5 saved flags and 5 ids are reused, but 5 flags and 6 ids are dropped.
            // The select-all state is restored only when the flags are.
            if(check.length == mEventIDs.size())
            {
                for(int i=0;i<check.length;i++)
                {
                    mChecked.add(check[i]);
                }
                
                mIsSelectAll = savedInstanceState.getBoolean(BUNDLE_STATE_IS_SELECT_ALL);
            }
        }
        // Covers both a fresh start and a dropped saved state. With zero events the list stays
        // empty.
        if(mChecked.isEmpty())
        {
            for(int i=0;i<mEventIDs.size();i++)
            {
                mChecked.add(false);
            }
        }
        
        // A delete still running when the screen was recreated reports here: its progress shows
        // again, or the screen closes at once if it has already reported to the old one.
        mDeleteThread = (DeleteThread)getLastNonConfigurationInstance();
        if(mDeleteThread != null)
        {
            if(mDeleteThread.setHandler(mHandler))
            {
                mProgressDialog = ProgressDialog.show(this, getString(R.string.str_delete_event),
                        getString(R.string.str_delete_wait), true, false);
            }
            else
            {
                finish();
            }
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Null until a delete starts, so a rotation before OK passes nothing on.
        return mDeleteThread;
    }
    
    @Override
    protected void onDestroy()
    {
        // The dialog belongs to this window; a worker still running reports to the recreated one.
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("DeleteMultiEvent--onResume");
        
        // The adapter and all listeners are attached again on every resume. The new adapter binds
        // rows from mChecked, so the boxes shown follow the stored flags.
        if(mEventList != null)
        {   
            mEventList.setFastScrollEnabled(true);
            mEventList.setAdapter(new ListWithCheckAdapter(this));
            
            mEventList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v,
                        int position, long arg3)
                {
                    // Flipping the row's checkbox fires its OnCheckedChangeListener, which writes
                    // mChecked. A tap on the row and a click on the box therefore share one path.
                    boolean oldChecked = mChecked.get(position);
                    CheckBox cb = (CheckBox)v.findViewById(R.id.CBEventCheck);
                    cb.setChecked(!oldChecked);
                }
            });
        }
        
        if(mCBSelectAll != null)
        {
            // setChecked does not fire the OnClickListener attached below, so restoring the box
            // leaves the rows unchanged.
            mCBSelectAll.setChecked(mIsSelectAll);
            mCBSelectAll.setOnClickListener(new View.OnClickListener()
            {
               
                @Override
                public void onClick(View v)
                {
                    CheckBox cb = (CheckBox)v;
                    
                    // The box has already toggled by the time onClick runs, so isChecked returns
                    // the new state.
                    mIsSelectAll = cb.isChecked();
                    if(mEventList != null)
                    {
                        // Every flag is set to match. Rows with no child view are only logged;
                        // they show the flag when getView next binds them. Checking a row box here
                        // also fires the row listener, which writes the same value back.
                        for(int i=0;i<mEventList.getCount();i++)
                        {
                            mChecked.set(i, mIsSelectAll);
                            View view = mEventList.getChildAt(i);
                            if(view != null)
                            {
                                CheckBox checkBox  = (CheckBox)view.findViewById(R.id.CBEventCheck);
                                if(checkBox != null)
                                {
                                    checkBox.setChecked(mIsSelectAll);
                                }
                            }
                            else
                            {
                                Log.i("SelectAll -- position = " + i);
                            }
                        }
                    }
                }
            });
        }
        
        if(mBtnOK != null)
        {
            // With no events there is nothing to delete, so OK is disabled. The click listener is
            // still attached.
            if(mEventList != null && mEventList.getCount() == 0)
            {
                mBtnOK.setEnabled(false);
            }
            
            mBtnOK.setOnClickListener(new View.OnClickListener()
            {
               
                @Override
                public void onClick(View v)
                {
                    // Looks for the first checked flag. If none is found, a toast asks for a
                    // selection and no dialog opens.
                    boolean bHaveSelect = false;
                    for(int i = 0;i<mEventList.getCount();i++)
                    {
                        boolean bCheck = mChecked.get(i);
                        if(bCheck)
                        {
                            bHaveSelect = true;
                            break;
                        }
                    }
                    
                    if(!bHaveSelect)
                    {
                        Toast.makeText(getApplication(), 
                                getResources().getString(R.string.str_pls_select_event),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        new AlertDialog.Builder(DeleteMultiEvent.this).setIcon(
                                android.R.drawable.ic_delete).setTitle(R.string.menu_delete)
                                .setMessage(R.string.str_ask_del).setPositiveButton(
                                        android.R.string.yes, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton)
                                            {
                                                mProgressDialog = new ProgressDialog(DeleteMultiEvent.this);
                                                String title = getString(R.string.str_delete_event);
                                                String message = getString(R.string.str_delete_wait);
                                                // The last two arguments make the dialog
                                                // indeterminate and not cancelable, so the user
                                                // cannot back out while the worker deletes.
                                                mProgressDialog = ProgressDialog.show(DeleteMultiEvent.this, 
                                                        title,
                                                        message, true, false);
                                                
                                                // The thread starts with this activity's handler. If
                                                // the activity is recreated, onCreate swaps in the
                                                // new activity's handler through setHandler.
                                                mDeleteThread = new DeleteThread(mHandler);
                                                mDeleteThread.start();
                                            }
                                        }).setNegativeButton(android.R.string.no, null).create()
                                        .show();
                    }
                }
            });
         }
        
        if(mBtnCancel != null)
        {
            mBtnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closes the screen without deleting anything.
                    finish();
                }
            });
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        
        Log.i("DeleteEvent -- onSaveInstanceState");
        
        // Clearing after super throws away the view and window state the framework just saved.
        // Only the two entries written below are kept.
        state.clear();
        int length = mChecked.size();
        boolean [] check = new boolean[length];
        for(int i=0;i<length;i++)
        {
            check[i] = mChecked.get(i);
        }
        state.putBooleanArray(BUNDLE_STATE_IS_CHECKED, check);
        state.putBoolean(BUNDLE_STATE_IS_SELECT_ALL, mIsSelectAll);
    }
    
    /**
     * Adapter over mEventIDs. Each getView builds a new Event for the id at that position, so
     * event data is loaded again on every bind. Check state comes only from mChecked.
     */
    private class ListWithCheckAdapter extends BaseAdapter
    {
        private Context mContext;
        
        public ListWithCheckAdapter(Context context)
        {
            mContext = context;
        }
        
        @Override
        public int getCount()
        {
            return mEventIDs.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {    
            ViewHolder holder = null;
            int id = mEventIDs.get(position);
            Event event = new Event(mContext,id);
            
            // A new row view gets a ViewHolder and a single checkbox listener for as long as the
            // view lives, and recycled views reuse both. This is why the listener reads the
            // position from the checkbox tag instead of capturing it.
            if(convertView == null)
            {
                Log.i("convertView == null");
                LayoutInflater inflater = LayoutInflater.from(mContext);
                if(inflater != null)
                {
                    convertView = inflater.inflate( R.layout.event_item_with_check, null);
                }
                
                if(convertView != null)
                {  
                    holder = new ViewHolder();
                    
                    holder.tvTitle = (TextView)convertView.findViewById(R.id.ItemTitle);
                    holder.tvTime = (TextView)convertView.findViewById(R.id.ItemTime);
                    holder.tvLocation = (TextView)convertView.findViewById(R.id.ItemLocation);
                    holder.ivRepeat = (ImageView)convertView.findViewById(R.id.ItemRepeatIcon);
                    holder.cbCheck = (CheckBox)convertView.findViewById(R.id.CBEventCheck);
                    if(holder.cbCheck != null)
                    {
                        holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                    boolean isChecked)
                            {
                                CheckBox cb = (CheckBox)buttonView;
                                // The tag is set on every bind before the box is changed, so it
                                // always names the row being shown.
                                int position = (Integer)cb.getTag();
                                mChecked.set(position, isChecked);
                
                                // Checking a row turns select-all on only once every flag is true;
                                // unchecking any row turns it off. With 3 events, checking the
                                // third after the first two sets select-all, and unchecking any of
                                // them clears it again.
                                if(isChecked)
                                {
                                    boolean selAll = true;
                                    for(int i=0;i<mChecked.size();i++)
                                    {
                                        if(mChecked.get(i) == false)
                                        {
                                            selAll = false;
                                            break;
                                        }
                                    }
                                    if(selAll)
                                    {
                                        mCBSelectAll.setChecked(true);
                                        mIsSelectAll = true;
                                    }
                                }
                                else
                                {
                                    // setChecked on the select-all box does not fire its
                                    // OnClickListener, so the other rows keep their checks.
                                    if(mCBSelectAll.isChecked())
                                    {
                                        mCBSelectAll.setChecked(false);
                                        mIsSelectAll = false;
                                    }
                                }
                            }
                        });
                    }
                    convertView.setTag(holder);
                }
            }
            else
            {
                Log.i("convertView != null");
                holder = (ViewHolder)convertView.getTag();
            }
            
            if(holder.tvTitle != null)
            {
                holder.tvTitle.setText(event.getTitle());
            }
            if(holder.tvTime != null)
            {
                String timeStr;
                // An all-day event shows only its start as month-day, followed by the all-day
                // label. A timed event shows its start and end, each as month-day and hour:minute.
                if(event.getIsAllDay())
                {
                    timeStr = DateFormat.format("MM-dd", event.getBeginTime()).toString();
                    timeStr += " ";
                    timeStr += mContext.getResources().getString(R.string.str_all_day);
                }
                else
                {
                    timeStr = DateFormat.format("MM-dd kk:mm", event.getBeginTime()).toString();
                    timeStr += " - ";
                    timeStr += DateFormat.format("MM-dd kk:mm", event.getEndTime()).toString();
                
                }
                holder.tvTime.setText(timeStr);
            }
            
            if(holder.tvLocation != null)
            {
                holder.tvLocation.setText(event.getLocation());
            }
            
            if(holder.ivRepeat != null)
            {
                // The repeat icon is shown only for repeating events and removed from layout
                // otherwise. Recycled views need both branches, or an old icon would linger.
                if(event.IsEventRepeat())
                {
                    holder.ivRepeat.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.ivRepeat.setVisibility(View.GONE);
                }
            }
            
            if(holder.cbCheck != null)
            {
                //Must push the position to check box before the checked status is changed to avoid
                //the last status be modified.
                holder.cbCheck.setTag(position);
                
                //Only call setChecked() when the shown status differs from the stored one.
                boolean bCheck = holder.cbCheck.isChecked();
                boolean bOldCheck = mChecked.get(position);
                if(bCheck != bOldCheck)
                {
                    holder.cbCheck.setChecked(mChecked.get(position));
                }
            }
            
            return convertView;
        }
        
        public final class ViewHolder
        {
            TextView tvTitle;
            TextView tvTime;
            TextView tvLocation;
            ImageView ivRepeat;
            CheckBox cbCheck;
        }
    }
    
    /**
     * Runs on DeleteThread, not the main thread. It walks the indexes, reads each flag from
     * mChecked and deletes the matching id through EventManager, one id at a time.
     */
    private void deleteSelectedEvents()
    {
        for(int i=0;i<mEventList.getCount();i++)
        {
            boolean bSelect = mChecked.get(i);
            if(bSelect)
            {
                EventManager.deleteEventById(this, mEventIDs.get(i));
            }
        }
    }

    /**
     * Worker that deletes the checked events and reports once through a Handler. mHandler and
     * mReported are guarded by the thread object's own lock.
     */
    private class DeleteThread extends Thread {

        private Handler mHandler;
        private boolean mReported = false;
        
        public DeleteThread(Handler handler)
        {
            mHandler = handler;
        }
        
        /**
         * Sends the report to this handler instead; false if it has already been sent.
         */
        public synchronized boolean setHandler(Handler handler)
        {
            mHandler = handler;
            return !mReported;
        }
        
        @Override
        public void run()
        {
            boolean result = true;
            deleteSelectedEvents();
            
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", result);
            msg.setData(bundle);
            // setHandler takes the same lock, so the two cannot interleave. Either the new
            // activity's handler receives this message, or setHandler returns false and the new
            // activity finishes itself.
            synchronized(this)
            {
                mReported = true;
                mHandler.sendMessage(msg);
            }
        }
    }
}
