/*
 * Draws one calendar month as a six-row, seven-column grid and turns touches on it into
 * navigation. onDraw renders every cell into a cached off-screen bitmap, through drawMonthView and
 * drawCell and the per-cell helpers, only when mRedrawScreen is set, then copies that bitmap to
 * the screen. The per-cell helpers share the cell being drawn through mCurDrawRect, mCurDrawDay
 * and mIsCurDrawInThisMonth, which drawCell sets first. Single-finger input goes to a
 * GestureDetector for taps, flings and long presses; two-finger input is tracked as a pinch and
 * acted on when one finger remains.
 */
package com.lenovo.app.Calendar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthView extends View {

	private static final int COLUMN_NUM = 7; // 7 days in 1 week
	private static final int ROW_NUM = 6; // 6 rows for day presentation in
											// screen,not equal to 6 weeks,

	private static final int DAY_GAP = 1; // 1 day
	private static final int WEEK_GAP = 1; // 1 week

	private static final int FLING_MIN_MOVE = 50;

	private static final long MSEC_IN_1_DAY = 24 * 60 * 60 * 1000;

	/**
	 * When true, the next onDraw rebuilds the bitmap; when false, the cached image is reused as
	 * is.
	 */
	private boolean mRedrawScreen = true;

	/**
	 * Off-screen canvas over mBitmap; both are recreated together whenever the view size changes.
	 */
	private Canvas mCanvas;
	private Bitmap mBitmap;
	private Rect mBitmapRect = new Rect();
	/**
	 * Bounds of the cell currently being drawn, set by drawCell and read by every per-cell helper.
	 */
	private Rect mCurDrawRect = new Rect();

	private int mYear = 0;
	private int mMonth = 0;

	private int mCellWidth; // width of each cell
	private int mCellHeight; // height of each cell

	private int mBorder;
	private int mLeftBorder;
	private int mRightBorder;
	private int mBottomBorder;

	/**
	 * Day number of the cell being drawn; for cells outside the month it belongs to the adjacent
	 * month.
	 */
	private int mCurDrawDay;

	private Drawable mBackgroundPic;
	private Resources mResources;
	private MonthDisplayHelper mMonthDisplayHelper;

	private int mEventIconW;
	private int mEventIconH;
	private Drawable mEventIconPic;

	private int[] mWeatherIcons;
	private Cursor mEventsCursor = null;

	private GestureDetector mGestureDetector = new GestureDetector(
			getContext(),
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// The flag is cleared by a fling or a second finger, so a tap that ends such a
					// gesture selects nothing.
					if (mIsSingleTap) {
						Log.i("Handle SingleTap Event");
						int col = getColumnFromX((int) e.getX());
						int row = getRowFromY((int) e.getY());
						handleGridClick(row, col);
					}
					return false;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {

					Log.i("MonthView --onFling");
					mIsSingleTap = false;

					if (!mIsDoubleFinger) {
					 	int moveX = (int) Math.abs(e1.getX()-e2.getX());
					 	int moveY = (int) Math.abs(e1.getY()-e2.getY());
					 	
					 	// Only mainly horizontal moves longer than FLING_MIN_MOVE pixels count; a
					 	// leftward fling (negative velocity) shows the next month, a rightward one
					 	// the previous.
					 	if(moveX>moveY){
					 		if(moveX > FLING_MIN_MOVE){
					 		 	if (velocityX < 0) {
								  // adjust next month
								  if(mParentActivity instanceof MonthActivityNew){
								  	((MonthActivityNew)mParentActivity).gotoNextMonth(true);
								  }
								  
							    } else {
								  // adjust previous month
									if(mParentActivity instanceof MonthActivityNew){
										((MonthActivityNew)mParentActivity).gotoNextMonth(false);
								  } 
							    }
					 		
					 			return true;
					 		}
					 	}
					}
					return false;
				};

				public void onLongPress(MotionEvent e) {
					Log.i("onLongPress mIsSingleTap = " + mIsSingleTap);
					if (!mIsDoubleFinger) {
						if (mIsSingleTap) {
							int col = getColumnFromX((int) e.getX());
							int row = getRowFromY((int) e.getY());

							if (mMonthDisplayHelper
									.isWithinCurrentMonth(row, col)) {
								ActivityUtils.startDayDetailActiviy(
										getContext(),
										mYear,
										mMonth,
										mMonthDisplayHelper.getDayAt(row, col));
								mParentActivity.finish();
							}
						}
					}
				};

				public boolean onDown(MotionEvent e) {
					// Every gesture starts as a possible tap; returning true makes the detector
					// keep sending the rest of the gesture.
					mIsSingleTap = true; // reset "single tap" mark
					
					return true;
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

			});

	/**
	 * Cleared by a fling or a second finger, so tap and long-press handlers can ignore the end of
	 * such a gesture.
	 */
	private boolean mIsSingleTap;
	private boolean mIsDoubleFinger = false;
	/**
	 * Pinch samples: the first sampled finger distance, then the latest one; zero means not yet
	 * sampled.
	 */
	private int mOldDistance = 0;
	private int mNewDistance = 0;
	private int mEventCount = 0;

	private Activity mParentActivity;
	private boolean mHasFocus;
	private int mFocusRow;
	private int mFocusCol;

	private boolean mIsCurDrawInThisMonth;
	private boolean mGridTextColorWhite;

	public MonthView(Activity parentActivity, int year, int month) {
		super(parentActivity);
		mResources = parentActivity.getResources();
		mParentActivity = parentActivity;
		mYear = year;
		mMonth = month;
		SharedPreferences setPrefs = parentActivity.getSharedPreferences(
				"LenovoCalendarPreferences", Context.MODE_PRIVATE);
		// Keeps grid columns in line with the user's chosen first day of the week, Sunday by
		// default.
		int startDay = setPrefs.getInt("PreferenceFirstDayInWeek", Calendar.SUNDAY);
		mMonthDisplayHelper = new MonthDisplayHelper(mYear, mMonth, startDay);
	}

	protected void onDraw(Canvas canvas) {
		if (mRedrawScreen) {
			calcDrawingWidthHeight(getWidth(), getHeight());

			if (mCanvas != null) {
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				drawMonthView(mCanvas);
				mRedrawScreen = false;
			}
		}

		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		Log.i("MonthView -- onLayout");
		super.onLayout(changed, left, top, right, bottom);
		// Only invalidates; the cached bitmap is rebuilt only if mRedrawScreen is already set.
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = event.getPointerCount();

		if (count == 1) {
			// Lifting to one finger ends a pinch: spreading (e.g. 120 then 300 px) opens the week
			// view at the 1st of this month; anything else, including a single sample that leaves
			// the new distance 0, opens the year view.
			if (mIsDoubleFinger == true) {
				mIsDoubleFinger = false;

				if (mOldDistance < mNewDistance) {
					Log.i("finger distance -- turn big");
					Calendar calSel = Calendar.getInstance();
					calSel.set(mYear, mMonth, 1);
					long gotoTime = calSel.getTimeInMillis();
					ActivityUtils.startWeekActivity(mParentActivity, gotoTime);
					
					mParentActivity.finish();
				} else {
					Log.i("finger distance -- turn small");
					ActivityUtils.startYearActivity(mParentActivity, mYear);
					
					mParentActivity.finish();
				}
			} else {
				mGestureDetector.onTouchEvent(event);
			}
		} else if (count == 2) {
			if (mIsDoubleFinger != true) {
				mIsDoubleFinger = true;
				mEventCount = 0;
				mOldDistance = 0;
				mNewDistance = 0;
			}
			mIsSingleTap = false;

			// sample the finger distance on every fifth event
			if (mEventCount % 5 == 0) {
				int x1 = (int) event.getX(0);
				int y1 = (int) event.getY(0);
				int x2 = (int) event.getX(1);
				int y2 = (int) event.getY(1);
				int distance = (int) Math.hypot(x1 - x2, y1 - y2);
				Log.i("finger distance = " + distance);
				if (mOldDistance == 0) {
					mOldDistance = distance;
				} else {
					mNewDistance = distance;
				}
			}
			mEventCount++;

		}

		return true;
	}

	private void redrawScreen() {
		invalidate();
	}

	public void setYearMonth(int year, int month) {
		mYear = year;
		mMonth = month;
		// Focus is row/column based and would point at a different day in the new month, so it is
		// cleared.
		mHasFocus = false;
		SharedPreferences setPrefs = getContext().getSharedPreferences(
				"LenovoCalendarPreferences", Context.MODE_PRIVATE);
		int startDay = setPrefs.getInt("PreferenceFirstDayInWeek", Calendar.SUNDAY);
		mMonthDisplayHelper = new MonthDisplayHelper(mYear, mMonth, startDay);
		mRedrawScreen = true;
		invalidate();
	}

	/**
	 * E.g. 700x800: side borders 700/35=20, bottom 800/40=20, cell width (700-6-40)/7=93, cell
	 * height (800-5-20)/6=129, and mBorder centers the 3 px left over, (700-651-6-40)/2=1.
	 */
	private void calcDrawingWidthHeight(int width, int height) {
		if (mBitmap == null || mBitmap.getWidth() != width
				|| mBitmap.getHeight() != height || (mBitmap.isRecycled())) {
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mLeftBorder = width / 35;
			mRightBorder = width / 35;
			mBottomBorder = height / 40;
			mCellWidth = (width - (DAY_GAP * (COLUMN_NUM - 1)) - mLeftBorder - mRightBorder)
					/ COLUMN_NUM;
			mCellHeight = (height - (WEEK_GAP * (ROW_NUM - 1)) - mBottomBorder)
					/ ROW_NUM;
			mBorder = (width - mCellWidth * COLUMN_NUM
					- (DAY_GAP * (COLUMN_NUM - 1)) - mLeftBorder - mRightBorder) / 2;
			mBitmapRect.top = 0;
			mBitmapRect.bottom = height;
			mBitmapRect.left = 0;
			mBitmapRect.right = width;
		}
	}

	private void drawMonthView(Canvas canvas) {
		Paint paint = new Paint();

		for (int i = 0; i < ROW_NUM; i++) {
			for (int j = 0; j < COLUMN_NUM; j++) {
				drawCell(canvas, paint, i, j);
			}
		}
	}

	private void drawBackground(Canvas canvas) {
	}

	private void drawCellBackground(Canvas canvas, Paint paint, int row, int col) {

		// The bottom-right cell shows the back-to-this-month icon instead of the focus or today
		// highlight.
		if (row == 5 && col == 6) {
			Drawable bkp = mResources.getDrawable(R.drawable.back_to_this_month_icon);
			bkp.setBounds(mCurDrawRect);
			bkp.draw(canvas);
		} else {
			boolean hasFocus = false;
			boolean isToday = false;

			if (mHasFocus && row == mFocusRow && col == mFocusCol)
				hasFocus = true;
			Calendar cal = Calendar.getInstance();
			if (mCurDrawDay == cal.get(Calendar.DATE)
					&& mMonth == cal.get(Calendar.MONTH)
					&& mYear == cal.get(Calendar.YEAR))
				isToday = true;

			// Focus wins over today; both fills are inset 1 px so cell edges stay visible.
			if (hasFocus) {
				int focusBgColor = mResources.getColor(R.color.monthview_focus_bgcolor);
				Rect nRect = new Rect();
				nRect.left = mCurDrawRect.left + 1;
				nRect.right = mCurDrawRect.right - 1;
				nRect.top = mCurDrawRect.top + 1;
				nRect.bottom = mCurDrawRect.bottom - 1;

				paint.setColor(focusBgColor);
				canvas.drawRect(nRect, paint);
			} else if (isToday) {
				int todayBgColor = mResources
						.getColor(R.color.monthview_curmonth_today_bgcolor);
				Rect nRect = new Rect();
				nRect.left = mCurDrawRect.left + 1;
				nRect.right = mCurDrawRect.right - 1;
				nRect.top = mCurDrawRect.top + 1;
				nRect.bottom = mCurDrawRect.bottom - 1;

				paint.setColor(todayBgColor);
				canvas.drawRect(nRect, paint);
			}
		}
	}

	private void drawCellDayOfMonth(Canvas canvas, Paint paint) {
		String dayText = String.valueOf(mCurDrawDay);

		Calendar mycal = Calendar.getInstance();
		// Weekday colors use mYear/mMonth, so they matter only for in-month cells; other cells get
		// the not-current-month color.
		mycal.set(mYear, mMonth, mCurDrawDay, 0, 0, 0);
		int dayOfWeek = mycal.get(Calendar.DAY_OF_WEEK);

		if (mIsCurDrawInThisMonth) {
			if (mGridTextColorWhite) {
				paint.setColor(mResources.getColor(R.color.color_white));
			} else if (dayOfWeek == Calendar.SATURDAY) {
				paint.setColor(mResources
						.getColor(R.color.monthview_curmonth_saturday_textcolor));
			} else if (dayOfWeek == Calendar.SUNDAY) {

				paint.setColor(mResources
						.getColor(R.color.monthview_curmonth_sunday_textcolor));

			} else
				paint.setColor(mResources
						.getColor(R.color.monthview_curmonth_textcolor));
		} else {
			paint.setColor(mResources
					.getColor(R.color.monthview_not_curmonth_text_color));
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTypeface(null);

		// E.g. a 129 px cell gives 51 px text with its baseline 51 px below the cell top.
		int DayTextSize = mCellHeight * 2 / 5;
		
		paint.setTextSize(DayTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		int x = (mCurDrawRect.left + mCurDrawRect.right) / 2;
		int y = mCurDrawRect.top + DayTextSize;
		canvas.drawText(dayText, x, y, paint);
	}

	private void drawCellLunarDay(Canvas canvas, Paint paint) {
		// don't show the Lunar text if the language is not chinese and the
		// product is for overseas
		if (getResources().getBoolean(R.bool.for_oversea_version)) {
			Locale skuLocale = Locale.getDefault();
			String language = skuLocale.getLanguage();
			if (!language.equals("zh"))
				return;
		}

		
		// Reads the helper's month, which drawCell moves to the adjacent month for cells outside
		// it; lunar data is used only from February 1900 through 2049.
		int year = mMonthDisplayHelper.getYear();
		int month = mMonthDisplayHelper.getMonth();
		if (year < 1900 || year > 2049) {
			return;
		} else {
			if (year == 1900 && month == Calendar.JANUARY) {
				return;
			}
		}

		String ChinaDate = null;
		String ChinaDateEx = null;
		boolean HasFestivals = false;

		// get day's Festival info rule 1 Solar Festivals
		int festdayID = FestivalClass.GetFestivalFromSolarDate(year, month,
				mCurDrawDay);
		// The first label found becomes the main text and the next goes to ChinaDateEx; a later
		// one replaces ChinaDateEx.
		if (festdayID != 0) {
			ChinaDate = mResources.getString(festdayID);
			HasFestivals = true;
		}

		// get day's Festival info Rule 2 Lunar Festivals
		long lunardate[] = LunarDate.calculateLunarDate(year, month,
				mCurDrawDay);
		festdayID = FestivalClass.GetFestivalFromLunarDate((int) lunardate[0],
				(int) lunardate[1], (int) lunardate[2], year, month,
				mCurDrawDay);
		if (festdayID != 0) {
			if (ChinaDate == null) {
				ChinaDate = mResources.getString(festdayID);
			} else {
				ChinaDateEx = mResources.getString(festdayID);
			}
			HasFestivals = true;
		}

		// get day's Festival info Rule 3 Solar Terms
		festdayID = FestivalClass.GetSolarTermID(year, month, mCurDrawDay);
		if (festdayID != 0) {
			String solarTerms[] = mResources.getStringArray(R.array.solar_term_array);
			if (ChinaDate == null) {
				// Solar term ids start at 1, so id 1 maps to index 0 of the array.
				ChinaDate = solarTerms[festdayID - 1];
			} else {
				ChinaDateEx = solarTerms[festdayID - 1];
			}
			HasFestivals = true;
		}

		if (ChinaDate == null) {
			// With no festival or term, day 1 of a lunar month shows the month name (months
			// numbered from 1) and other days the lunar day.
			if (lunardate[2] == 1) {
				String lunarMonthNames[] = mResources.getStringArray(R.array.lunar_month_text);
				ChinaDate = lunarMonthNames[(int) lunardate[1] - 1];
			} else {
				ChinaDate = LunarDate.getChinaDate(mParentActivity, (int) lunardate[2]);
			}
		}

		if (mIsCurDrawInThisMonth) {
			if (mGridTextColorWhite) {
				paint.setColor(mResources.getColor(R.color.color_white));
			} else if (HasFestivals) {
				paint.setColor(mResources
						.getColor(R.color.monthview_curmonth_lunar_festival_color));
			} else {
				paint.setColor(mResources
						.getColor(R.color.monthview_curmonth_lunar_color));
			}
		} else {
			paint.setColor(mResources
					.getColor(R.color.monthview_not_curmonth_text_color));
		}
		paint.setTextAlign(Paint.Align.CENTER);
		int x = (mCurDrawRect.left + mCurDrawRect.right) / 2;
		int y = mCurDrawRect.bottom - mCellHeight / 8;

		// Two labels use smaller text, 129/6=21 px against 129/5=25 px, with the second drawn one
		// text height above the first.
		if (ChinaDateEx == null) {
			int textSize = mCellHeight / 5;
			paint.setTextSize(textSize);
			canvas.drawText(ChinaDate, x, y, paint);
		} else {
			int textSize = mCellHeight / 6;
			paint.setTextSize(textSize);
			canvas.drawText(ChinaDate, x, y, paint);
			canvas.drawText(ChinaDateEx, x, y - textSize, paint);
		}
	}

	private void drawDayEventIcon(Canvas canvas, Paint paint) {
		boolean hasEvents = false;

		Calendar nc = Calendar.getInstance();
		nc.set(mYear, mMonth, mCurDrawDay, 0, 0, 0);
		nc.set(Calendar.MILLISECOND, 0);

		long dtStart = nc.getTimeInMillis();
		// Covers 00:00:00 to 23:59:59 of the drawn day.
		long dtEnd = dtStart + MSEC_IN_1_DAY - 1000;

		// The cursor is opened once and reused for every cell in a redraw.
		if (mEventsCursor == null) {
			mEventsCursor = EventManager.getEventsTableCursor(mParentActivity);
		}

		if (mEventsCursor != null) {
			ArrayList<Integer> idArray = EventManager
					.getEventsInTimeDurationFromCursor(mEventsCursor, dtStart,
							dtEnd);
			if (idArray.size() != 0) {
				hasEvents = true;
			}
		}
		
		// close the cursor after the last day of the month
		if(mCurDrawDay == nc.getActualMaximum(Calendar.DATE)){
			if(mEventsCursor != null){
				mEventsCursor.close();
				mEventsCursor = null;
			}
		}
		

		if (hasEvents) {
			if (mEventIconPic == null) {
				mEventIconPic = mResources.getDrawable(R.drawable.day_have_event);
			}

			// A square, one fifth of the cell width on each side, in the cell's top-right corner.
			mEventIconPic.setBounds(mCurDrawRect.right - mCellWidth / 5,
					mCurDrawRect.top, mCurDrawRect.right, mCurDrawRect.top
							+ mCellWidth / 5);
			mEventIconPic.draw(canvas);
		}
	}

	private void drawCell(Canvas canvas, Paint paint, int row, int col) {
		// Top row starts WEEK_GAP below the view top; columns start after the left border plus
		// centering slack.
		int x = mBorder + (mCellWidth + DAY_GAP) * col + mLeftBorder;
		int y = (mCellHeight + WEEK_GAP) * row + WEEK_GAP;
		mCurDrawRect.left = x;
		mCurDrawRect.right = mCellWidth + x;
		mCurDrawRect.top = y;
		mCurDrawRect.bottom = mCellHeight + y;

		mIsCurDrawInThisMonth = mMonthDisplayHelper
				.isWithinCurrentMonth(row, col);

		if (mIsCurDrawInThisMonth) {
			mCurDrawDay = mMonthDisplayHelper.getDayAt(row, col);

			drawCellBackground(canvas, paint, row, col);
			drawCellDayOfMonth(canvas, paint);
			drawCellLunarDay(canvas, paint);
			drawDayEventIcon(canvas, paint);
		} else {
			mCurDrawDay = mMonthDisplayHelper.getDayAt(row, col);

			// temporarily switch to the adjacent month for the lunar lookup
			if (row == 0)
				mMonthDisplayHelper.previousMonth();
			else
				mMonthDisplayHelper.nextMonth();
			drawCellDayOfMonth(canvas, paint);
			drawCellLunarDay(canvas, paint);
			if (row == 0)
				mMonthDisplayHelper.nextMonth();
			else
				mMonthDisplayHelper.previousMonth();
		}
	}

	private int getColumnFromX(int x) {
		// E.g. with 93 px cells, mBorder 1 and left border 20, x=250 gives (250-1-20)/94=2;
		// results are capped at column 6.
		int column = (x - mBorder - mLeftBorder) / (mCellWidth + DAY_GAP);
		if (column > (COLUMN_NUM - 1))
			column = COLUMN_NUM - 1;
		return column;
	}

	private int getRowFromY(int y) {
		// E.g. y=300 with 129 px cells gives (300-1)/130=2; results are capped at row 5.
		int row = (y - WEEK_GAP) / (mCellHeight + WEEK_GAP);
		if (row > (ROW_NUM - 1))
			row = ROW_NUM - 1;
		return row;
	}

	private void handleGridClick(int row, int col) {
		if (mMonthDisplayHelper.isWithinCurrentMonth(row, col)) {
			// A first tap on a day focuses it; tapping the focused day again opens its detail and
			// closes this activity.
			if (mHasFocus && row == mFocusRow && col == mFocusCol) {
				ActivityUtils.startDayDetailActiviy(getContext(), mYear,
						mMonth, mMonthDisplayHelper.getDayAt(row, col));
				mParentActivity.finish();
			} else {
				setFocusDay(row, col);
			}
		}
	}

	private void setFocusDay(int row, int col) {
		mHasFocus = true;
		mFocusRow = row;
		mFocusCol = col;

		mRedrawScreen = true;
		redrawScreen();
		
		// Unlike setFocusDay(int), a focus chosen by touch also tells the parent month activity to
		// refresh its list.
		if(mParentActivity instanceof MonthActivityNew){
			((MonthActivityNew)mParentActivity).updateListViewInMonth();
		}
	}

	/**
	 * Maps a day of the shown month to its grid cell; this does not notify the parent activity.
	 */
	public void setFocusDay(int day) {
		mHasFocus = true;
		mFocusRow = mMonthDisplayHelper.getRowOf(day);
		mFocusCol = mMonthDisplayHelper.getColumnOf(day);

		mRedrawScreen = true;
		redrawScreen();
	}

	/**
	 * Returns 0 when no day has focus.
	 */
	public int getFocusDay() {
		if (mHasFocus) {
			return mMonthDisplayHelper.getDayAt(mFocusRow, mFocusCol);
		}

		return 0;
	}
	
	/**
	 * Renders immediately at the given size whatever mRedrawScreen says, and returns the view's
	 * own cached bitmap, which later draws overwrite.
	 */
	public Bitmap getMonthViewBitmap(int w,int h){
		calcDrawingWidthHeight(w,h);
		
		if (mCanvas != null) {
			mCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
			drawMonthView(mCanvas);
		}
		
		return mBitmap;
	}

	/**
	 * Same grid handling as a single tap, for coordinates supplied by the caller.
	 */
	public void handleSingleClickFromXY(int x,int y){
		int col = getColumnFromX(x);
		int row = getRowFromY(y);
		handleGridClick(row, col);
		
	}

}
