/*
 * Shows the about screen: the app name with the version name read from the package manager, plus
 * an update button that hands off to VersionUpdate. A boolean extra named "bUpdate" in the
 * launching intent only decides whether the new-version marker image is shown. The button label is
 * the same in both cases.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener
{
    ImageView mUpdateIv = null;
    Button mUpdateBtn = null;
    TextView mVersoinTv = null;
    boolean bUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);        
        mUpdateBtn = (Button)findViewById(R.id.about_update);
        mUpdateBtn.setVisibility(View.VISIBLE);
        mUpdateBtn.setOnClickListener(this);
        mUpdateIv = (ImageView)findViewById(R.id.about_update_new);   
         
        // The default of false means an intent without the extra hides the marker.
        if( getIntent().getBooleanExtra("bUpdate", false) )
        {
            mUpdateIv.setVisibility(View.VISIBLE);
            mUpdateBtn.setText(R.string.str_upgrade);
        }
        else
        {
            mUpdateIv.setVisibility(View.GONE);
            mUpdateBtn.setText(R.string.str_upgrade);
        }


        mVersoinTv = (TextView)findViewById(R.id.AboutInfo);
        
        String pkString = getPackageName();
        String verString = null;

        try {
            // Passing 0 as flags asks only for the basic package info, which is all that
            // versionName needs.
            verString = getPackageManager().getPackageInfo(pkString, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // Cuts everything from the first "(" onward, so "3.2(0415)" becomes "3.2". A "(" at index
        // 0 is kept because nPos must be above 0, so that case does not leave an empty string.
        int nPos = verString.indexOf("("); 
        if( nPos > 0)
        {
            verString = verString.substring(0, nPos);
        }

        // Joins the app name, a space, the prefix, the version label, the trimmed version and the
        // suffix. No other separators are added, so any spacing must come from the string
        // resources.
        String vesionString = getString(R.string.calendar_app_name) + " "
            + getString(R.string.str_aboutinfo_pre) + getString(R.string.str_version) + verString + getString(R.string.str_aboutinfo_suffix);
        
        
        mVersoinTv.setText(vesionString);
    }

    
    @Override
    public void onClick(View v)
    {
      
        // Only the update button registers this listener in onCreate, so this check passes just
        // for that button.
        if( mUpdateBtn == v )
        {
            
            VersionUpdate.updateLenovoCalendar(this); 
        
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    
    
}
