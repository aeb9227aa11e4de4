/*
 * Shows a single-choice dialog: tapping the first entry opens the export screen and tapping the
 * second opens the import screen, and then the dialog closes. The entries come from a string-array
 * resource, so their order must match the position checks in onClick.
 */
package com.lenovo.app.Calendar.VCalendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lenovo.app.Calendar.R;

public class SelectImportExportUtil {
  private Context mContext = null;
	private int mDialogSelectPosition = 0;
	
	public SelectImportExportUtil(Context context) {
		mContext = context;
	}

	public void showSelectImportExportUI() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext)
    	  .setTitle(R.string.menu_import_and_export)
        .setSingleChoiceItems(R.array.select_import_export_array,
        		                  0, 
        		                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
            	mDialogSelectPosition = position;
            	
            	if (mDialogSelectPosition == 0) {
                Intent intent = new Intent();
                intent.setClass(mContext, SelectExportActivity.class);
            	  mContext.startActivity(intent);
            	} else if (mDialogSelectPosition == 1) {
                Intent intent = new Intent();
                intent.setClass(mContext, SelectImportActivity.class);
            	  mContext.startActivity(intent);
            	}
            	
                dialog.dismiss();
            }
        }).create();
        
        dialog.show();
	}
}
