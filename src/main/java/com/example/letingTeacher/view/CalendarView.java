/*
 * Draws a fixed 7-column grid: a week-day header row and 42 day cells, where a tap selects a day
 * of the shown month. shownMonth is kept on the 1st at midnight. cellDay maps each cell index to a
 * date from it, and onDraw, onTouchEvent and the month buttons all work through that mapping.
 * selected and today are compared by year and day of year only.
 */
package com.example.letingTeacher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Month calendar drawn by the view: a week-day header row, then 6 rows of 7 days starting on
 * Sunday. Every cell is width/7 square.
 */
public class CalendarView extends View {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int ROWS = 7;// 表头一行 + 6 行日期
	private static final int COLOR_DAY = Color.parseColor("#333333");
	private static final int COLOR_OTHER = Color.parseColor("#CCCCCC");
	private static final int COLOR_WEEK = Color.parseColor("#999999");
	private static final int COLOR_MARK = Color.parseColor("#E17487");

	// 显示的月份(1号零点)
	private Calendar shownMonth;
	private Calendar today;
	// 最后点击的日期, 未点击为 null
	private Calendar selected;
	private OnDateItemClickListener onItemClickListener;
	private Paint paint;

	public interface OnDateItemClickListener {
		void OnItemClick(Date date);
	}

	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		today = dayOf(Calendar.getInstance());
		shownMonth = dayOf(Calendar.getInstance());
		// Staying on day 1 means adding months never clamps the day, as adding a month to the 31st
		// would.
		shownMonth.set(Calendar.DAY_OF_MONTH, 1);
	}

	/** 去掉时分秒 */
	private static Calendar dayOf(Calendar c) {
		Calendar day = Calendar.getInstance();
		// clear() drops the time fields and milliseconds, so the result is midnight of that day in
		// the default time zone.
		day.clear();
		day.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return day;
	}

	public void setOnItemClickListener(OnDateItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** 显示的年月, 如 "2026-12"、"2027-1" */
	public String getYearAndmonth() {
		// MONTH is zero-based, hence the + 1; the month is not zero-padded.
		return shownMonth.get(Calendar.YEAR) + "-" + (shownMonth.get(Calendar.MONTH) + 1);
	}

	public void clickLeftMonth() {
		shownMonth.add(Calendar.MONTH, -1);
		invalidate();
	}

	public void clickRightMonth() {
		shownMonth.add(Calendar.MONTH, 1);
		invalidate();
	}

	/** 第 index 格(0..41)的日期 */
	private Calendar cellDay(int index) {
		Calendar day = (Calendar) shownMonth.clone();
		// 第一格是 1 号所在周的周日
		int offset = shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// Example: if the 1st is a Wednesday, DAY_OF_WEEK is 4 and offset is 3, so cell 0 is three
		// days before the 1st and cell 3 is the 1st. The largest offset, 6, plus 31 days still
		// fits in 42 cells.
		day.add(Calendar.DAY_OF_MONTH, index - offset);
		return day;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private boolean inShownMonth(Calendar day) {
		return day.get(Calendar.YEAR) == shownMonth.get(Calendar.YEAR)
				&& day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width <= 0) {
			// A width of 0 from the measure spec falls back to 320 dp.
			width = (int) (320 * getResources().getDisplayMetrics().density);
		}
		boolean exact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		// Without an exact height the view is seven square rows. Width is divided first, so a 1080
		// px width gives 154 * 7 = 1078 px.
		setMeasuredDimension(width, exact ? MeasureSpec.getSize(heightMeasureSpec) : width / 7 * ROWS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellW = getWidth() / 7f;
		float cellH = getHeight() / (float) ROWS;
		paint.setTextSize(cellH * 0.35f);
		// Ascent is negative, so subtracting this half-sum centres the glyphs vertically on the
		// given y.
		float textOffset = (paint.descent() + paint.ascent()) / 2;
		// 星期表头
		paint.setColor(COLOR_WEEK);
		for (int col = 0; col < 7; col++) {
			canvas.drawText(WEEK[col], cellW * (col + 0.5f), cellH / 2 - textOffset, paint);
		}
		for (int i = 0; i < 42; i++) {
			Calendar day = cellDay(i);
			float cx = cellW * (i % 7 + 0.5f);
			// Day rows start at 1 because row 0 is the header, and the + 0.5 puts cy at the cell
			// centre.
			float cy = cellH * (i / 7 + 1.5f);
			float radius = Math.min(cellW, cellH) * 0.4f;
			boolean inMonth = inShownMonth(day);
			int textColor = inMonth ? COLOR_DAY : COLOR_OTHER;
			// A selection is marked only inside the shown month and takes precedence over the
			// today ring; today is ringed even in spill-over cells.
			if (inMonth && sameDay(day, selected)) {
				// 选中: 实心圆, 白字
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(COLOR_MARK);
				canvas.drawCircle(cx, cy, radius, paint);
				textColor = Color.WHITE;
			} else if (sameDay(day, today)) {
				// 今天: 圆圈
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(COLOR_MARK);
				canvas.drawCircle(cx, cy, radius, paint);
				textColor = COLOR_MARK;
			}
			// Reset to FILL because the today ring leaves STROKE set, which would draw outlined
			// digits.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx,
					cy - textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Consuming DOWN is what lets the view receive the matching UP.
			return true;
		case MotionEvent.ACTION_UP:
			float cellW = getWidth() / 7f;
			float cellH = getHeight() / (float) ROWS;
			if (cellW <= 0 || cellH <= 0) {
				return true;
			}
			int col = (int) (event.getX() / cellW);
			int row = (int) (event.getY() / cellH) - 1;
			// The cast truncates toward zero, so an x between -1 and 0 would give column 0; these
			// checks reject that, the header row and anything past the grid. Example: with 154 px
			// cells, a tap at (500, 400) gives column 3, row 1, cell 10.
			if (event.getX() < 0 || event.getY() < cellH || col > 6 || row > 5) {
				return true;
			}
			Calendar day = cellDay(row * 7 + col);
			// 只响应本月的日期
			if (inShownMonth(day)) {
				// cellDay returns a clone, so later month changes do not move the selection.
				selected = day;
				invalidate();
				if (onItemClickListener != null) {
					onItemClickListener.OnItemClick(day.getTime());
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
