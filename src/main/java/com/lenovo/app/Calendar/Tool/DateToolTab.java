/*
 * Presents the calendar's date tools as four tabs of one screen. onCreate loads the tab layout and
 * keeps the Resources for label lookups. setupTabActivity then builds each tab from an explicit
 * Intent naming an activity in the app package, so each tab's body is a separate activity embedded
 * by the TabHost. Tabs are added in a fixed order with tags tab1 to tab4, and the first is
 * selected at the end.
 */
package com.lenovo.app.Calendar.Tool;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.lenovo.app.Calendar.R;

public class DateToolTab extends TabActivity {
    private static final int TAB_COUNT      = 4;
    private static final int DEFAULT_TAB    = 0;
    
    private Resources mRes = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tool_tab_layout);
        mRes = getResources();
        // Must come after getResources, because the tab labels are read through mRes.
        setupTabActivity();
    }
    
    private void setupTabActivity() {
        TabHost tabHost = getTabHost();

        // 日期计算
        Intent calcBetweenIntent = new Intent();
        // The Intent names the package and class explicitly, so the target activity must be
        // declared in the app manifest or the tab cannot start it.
        calcBetweenIntent.setClassName("com.lenovo.app.Calendar", "com.lenovo.app.Calendar.Tool.DateBetweenActivity");
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab1");
        tabSpec.setIndicator(mRes.getString(R.string.str_date_between), null);
        tabSpec.setContent(calcBetweenIntent);
        tabHost.addTab(tabSpec);

        // 日期加减
        Intent calcDateIntent = new Intent();
        calcDateIntent.setClassName("com.lenovo.app.Calendar", "com.lenovo.app.Calendar.Tool.DateCalcActivity");
        tabSpec = tabHost.newTabSpec("tab2");
        tabSpec.setIndicator(mRes.getString(R.string.str_date_calc), null);
        tabSpec.setContent(calcDateIntent);
        tabHost.addTab(tabSpec);

        // 星期计算
        Intent calcWeekIntent = new Intent();
        calcWeekIntent.setClassName("com.lenovo.app.Calendar", "com.lenovo.app.Calendar.Tool.WeekCalcActivity");
        tabSpec = tabHost.newTabSpec("tab3");
        tabSpec.setIndicator(mRes.getString(R.string.str_week_calc), null);
        tabSpec.setContent(calcWeekIntent);
        tabHost.addTab(tabSpec);

        // 阳历转阴历
        Intent solarToLunarIntent = new Intent();
        solarToLunarIntent.setClassName("com.lenovo.app.Calendar", "com.lenovo.app.Calendar.Tool.SolarToLunarActivity");
        tabSpec = tabHost.newTabSpec("tab4");
        tabSpec.setIndicator(mRes.getString(R.string.str_solar_to_lunar), null);
        tabSpec.setContent(solarToLunarIntent);
        tabHost.addTab(tabSpec);

        // Index 0 is the first tab added, the date-between tool; indexes follow the addTab order.
        tabHost.setCurrentTab(DEFAULT_TAB);
    }    
}
