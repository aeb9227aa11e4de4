/*
 * Draws one month of a year view as a small calendar: a month title, a row of weekday names and up
 * to six rows of day numbers. setYearMonth stores the year and month, rebuilds the
 * MonthDisplayHelper grid and asks for a redraw. onDraw then renders everything into an offscreen
 * bitmap through drawView and copies that bitmap to the screen. The first day of the week comes
 * from shared preferences and decides both the weekday header order and which columns get the
 * Saturday and Sunday colors. Text positions are fractions of the view's height and width,
 * computed again on each redraw.
 */
package com.lenovo.app.Calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.View;

import java.util.Calendar;

public class MonthInYear extends View {
    /**
     * Six week rows by seven day columns is the grid MonthDisplayHelper fills; ROW_NUM also splits
     * the height to give the title band.
     */
    private static final int ROW_NUM = 6;    
    private static final int COLUMN_NUM = 7;     
    
    private int mYear = 2012;
    private int mMonth = 1;
    
    private Context mContext = null;
    
    private boolean mRedrawScreen = true;
    
    private Rect mBitmapRect = new Rect();
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    /**
     * Scratch rectangle shared by all text drawing: each caller sets it just before calling
     * drawTextInRect, which reads only its left, right and bottom.
     */
    private Rect mCurDrawRect = new Rect();
    
    private int mWidth = 0;
    private int mHeight = 0;
    
    /**
     * Holds the month whose name drawMonthTitle shows; until setYearMonth runs it carries the
     * current date from getInstance, not mYear and mMonth.
     */
    private Calendar mCalendar = Calendar.getInstance();     
    private MonthDisplayHelper mMonthDisplayHelper = null;
    private int mFirstDayInWeek = Calendar.SUNDAY;
    
    public MonthInYear(Context context) {
    	super(context);
    	
    	mContext = context;

        // Reads the week start from the app's private preferences, falling back to Sunday; the
        // helper built next lays out its rows from that day.
        mFirstDayInWeek = mContext.getSharedPreferences("LenovoCalendarPreferences",
                Context.MODE_PRIVATE).getInt("PreferenceFirstDayInWeek", Calendar.SUNDAY);
    	
    	mMonthDisplayHelper = new MonthDisplayHelper(mYear, mMonth, mFirstDayInWeek);
    }
    
    public MonthInYear(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;

        mFirstDayInWeek = mContext.getSharedPreferences("LenovoCalendarPreferences",
                Context.MODE_PRIVATE).getInt("PreferenceFirstDayInWeek", Calendar.SUNDAY);
        
        mMonthDisplayHelper = new MonthDisplayHelper(mYear, mMonth, mFirstDayInWeek);
    }
    
    public void setYearMonth(int year, int month) {
    	mYear = year;
    	mMonth = month;
    	//calculate calendar data from year/month
    	mCalendar.set(Calendar.DAY_OF_MONTH, 1);
    	// Because day 1 is set along with year and month, a current day such as the 31st cannot
    	// spill into the next month when the target month is shorter.
    	mCalendar.set(Calendar.YEAR, mYear);
        mCalendar.set(Calendar.MONTH, mMonth);	
        // The preference is read again here, so a changed week start takes effect on the next
        // setYearMonth call.
        mFirstDayInWeek = mContext.getSharedPreferences("LenovoCalendarPreferences", Context.MODE_PRIVATE)
                .getInt("PreferenceFirstDayInWeek", Calendar.SUNDAY);
        
        mMonthDisplayHelper = new MonthDisplayHelper(mYear, mMonth, mFirstDayInWeek);       
        
        // Forces onDraw to repaint the bitmap even when the view size has not changed.
        mRedrawScreen = true;
        invalidate();
    }
    
    /**
     * The month is drawn once into an offscreen bitmap and then blitted, and drawn again when the
     * view's size changes. The flag is cleared only after a successful draw, so a skipped pass is
     * retried on the next onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	if (mRedrawScreen || mWidth != getWidth() || mHeight != getHeight()) {
        	calcDrawingWidthHeight(this.getWidth(), this.getHeight());
        	
        	if (mCanvas != null) {
        		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        		
        		drawView(mCanvas);
            	mRedrawScreen = false;
        	}
        }
        
        if (mBitmap != null) {
            // The same rectangle is both source and destination, so the bitmap is copied one to
            // one at the view's top-left corner.
            canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
        }
    }
    
    private void calcDrawingWidthHeight(int width, int height) {
        // A new bitmap is made only when none exists, the size differs or it was recycled;
        // otherwise the old one is reused and cleared by onDraw.
        if (mBitmap == null || mBitmap.getWidth() != width 
                || mBitmap.getHeight() != height || mBitmap.isRecycled()) {
            if (mBitmap != null) {
                // Frees the old pixel memory before the reference is replaced.
                mBitmap.recycle();
            }
            
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The canvas must be rebuilt because it draws into the bitmap it was created with.
            mCanvas = new Canvas(mBitmap);
                       
            // mWidth and mHeight change only here, so onDraw's size check keeps firing until a
            // bitmap of the new size exists.
            mWidth = width;
            mHeight = height;
            
            mBitmapRect.top = 0;
            mBitmapRect.bottom = height;
            mBitmapRect.left = 0;
            mBitmapRect.right = width;           
        }
    }

    private void drawView(Canvas canvas) {
        // One Paint is shared by every step; drawTextInRect sets each property it relies on, so
        // earlier calls leave no state that matters.
        Paint paint = new Paint();
        drawBG(canvas, paint);
        drawMonthTitle(canvas, paint);
        drawMonthGrid(canvas, paint);
    }
    
    private void drawBG(Canvas canvas, Paint paint) {
        Drawable backgroundDrawable = mContext.getResources().getDrawable(R.drawable.month_in_year_bg);
        backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        backgroundDrawable.draw(canvas);
    }
    
    private void drawTextInRect(Canvas canvas, Paint paint,
            String txt, int color, int textSize) {
        paint.setStyle(Paint.Style.FILL);   
        paint.setAntiAlias(true);
        paint.setTypeface(null);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        // Text is centred horizontally and uses the rectangle's bottom as its baseline; the top is
        // never read. For a cell from 100 to 200 the x is 150.
        int centreX = (mCurDrawRect.left + mCurDrawRect.right) / 2;
        int centreY = mCurDrawRect.bottom;
        canvas.drawText(txt, centreX, centreY, paint);
    }    
    
    private void drawMonthTitle(Canvas canvas, Paint paint) {
        String[] monthArray = mContext.getResources().getStringArray(R.array.solar_month_text);
        // Calendar.MONTH is zero-based, so it indexes the month-name array directly; the array
        // needs at least twelve entries.
        String curMonthString = monthArray[mCalendar.get(Calendar.MONTH)];
        
        mCurDrawRect.top = 0;
        // The title takes the top sixth of the height; with a height of 600 its baseline is at 100
        // and its text size is 600 / 7 = 85.
        mCurDrawRect.bottom = mHeight / ROW_NUM;
        mCurDrawRect.left = 0;
        mCurDrawRect.right = mWidth;  
        int txtColor = mContext.getResources().getColor(R.color.color_year_month_title);
        int txtSize = mHeight / 7;
        drawTextInRect(canvas, paint, curMonthString, txtColor, txtSize);
    }
    
    private void drawMonthGrid(Canvas canvas, Paint paint) {
        drawWeekText(canvas, paint);
        drawMonthDays(canvas, paint);
    }
    
    private void drawWeekText(Canvas canvas, Paint paint) {
    	String[] weekdaysStr;
        // Only Monday selects the Monday-first names; any other stored value uses the Sunday-first
        // array.
        if (mFirstDayInWeek == Calendar.MONDAY) {
        	weekdaysStr = this.getResources().getStringArray(R.array.str_array_weekday_begin_mon_short);
        } else {
        	weekdaysStr = this.getResources().getStringArray(R.array.str_array_weekday_begin_sun_short);
        }
        
        for (int i = 0; i < COLUMN_NUM; i++) {
            // With height 600 and width 700 the header baseline is 100 + 66 + 30 = 196 and column
            // i spans 100 * i to 100 * (i + 1). Integer division can leave a few unused pixels at
            // the right edge.
            mCurDrawRect.top = mHeight / ROW_NUM + mHeight / 20;
            mCurDrawRect.bottom = mHeight / ROW_NUM + mHeight / 9 + mHeight / 20;
            mCurDrawRect.left = mWidth / COLUMN_NUM * i;
            mCurDrawRect.right = mWidth / COLUMN_NUM * (i + 1);
            
            int txtColor = 0;
            // Column colors follow the week start: Sunday first puts Sunday at column 0 and
            // Saturday at 6, Monday first puts Saturday at 5 and Sunday at 6; any other start gets
            // the workday color in every column.
            if ((mFirstDayInWeek == Calendar.MONDAY && i == COLUMN_NUM - 2)
                    || (mFirstDayInWeek == Calendar.SUNDAY && i == COLUMN_NUM - 1)) {
                txtColor = mContext.getResources().getColor(R.color.color_year_day_saturday);
            } else if ((mFirstDayInWeek == Calendar.MONDAY && i == COLUMN_NUM - 1)
                    || (mFirstDayInWeek == Calendar.SUNDAY && i == 0)) {     
                txtColor = mContext.getResources().getColor(R.color.color_year_day_sunday);
            } else {
                txtColor = mContext.getResources().getColor(R.color.color_year_day_workday);
            }
            
            int txtSize = mHeight / 10;
            drawTextInRect(canvas, paint, weekdaysStr[i], txtColor, txtSize);
            
        }
    }
    
    private void drawMonthDays(Canvas canvas, Paint paint) {
        for (int iRow = 0; iRow < ROW_NUM; iRow++) {
            for (int iCol = 0; iCol < COLUMN_NUM; iCol++) {
                // Cells that hold days of the previous or next month are skipped and stay blank.
                if (mMonthDisplayHelper.isWithinCurrentMonth(iRow, iCol)) {                 
                    String dayString = String.valueOf(mMonthDisplayHelper.getDayAt(iRow, iCol));
                    
                    // Each day row is a ninth of the height, below the header; with height 600,
                    // row 0 has its baseline at 100 + 66 + 66 + 30 = 262 and row 5 at 592.
                    mCurDrawRect.top = mHeight / ROW_NUM + mHeight / 9
                            + mHeight / 9 * iRow + mHeight / 20;
                    mCurDrawRect.bottom = mHeight / ROW_NUM + mHeight / 9
                            + mHeight / 9 * (iRow + 1) + mHeight / 20;
                    mCurDrawRect.left = mWidth / COLUMN_NUM * iCol;
                    mCurDrawRect.right = mWidth / COLUMN_NUM * (iCol + 1);
                    
                    int txtColor = 0;
                    // Uses the same weekend coloring as drawWeekText, so a day's color matches its
                    // header.
                    if ((mFirstDayInWeek == Calendar.MONDAY && iCol == COLUMN_NUM - 2)
                            || (mFirstDayInWeek == Calendar.SUNDAY && iCol == COLUMN_NUM - 1)) {
                        txtColor = mContext.getResources().getColor(R.color.color_year_day_saturday);
                    } else if ((mFirstDayInWeek == Calendar.MONDAY && iCol == COLUMN_NUM - 1)
                            || (mFirstDayInWeek == Calendar.SUNDAY && iCol == 0)) {     
                        txtColor = mContext.getResources().getColor(R.color.color_year_day_sunday);
                    } else {
                        txtColor = mContext.getResources().getColor(R.color.color_year_day_workday);
                    }
                    
                    int txtSize = mHeight / 11;
                    drawTextInRect(canvas, paint, dayString, txtColor, txtSize);
                }
            }
        }
    }
}
