/*
 * Draws 27 index letters in equal horizontal bands and turns a touch's y position into a band
 * index. The choose field links the two sides: onTouchEvent writes it and onDraw highlights that
 * band. The listener and the letter TextView are optional and are attached through setters. Each
 * change of band fires the listener once, and lifting or cancelling clears the highlight and hides
 * the TextView.
 */
package com.silent.handle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical A-Z and # strip. The view's height is split into 27 equal bands, one per letter;
 * touching a band reports its letter and shows it in the given TextView until the finger lifts.
 */
public class SideBar extends View {
	/**
	 * Array position is the band index counted from the top, so "#" is band 26.
	 */
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
			"Z", "#" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	// 当前按着的字母, -1 为没有
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Float division lets the bands fill the whole height, for example 540 px / 27 = 20 px per
		// band.
		float singleHeight = getHeight() / (float) LETTERS.length;
		paint.setTextAlign(Paint.Align.CENTER);
		// The text is 80% of the smaller of band height and width, so each letter fits both ways.
		paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
		// Ascent is negative, so subtracting half of ascent plus descent puts the glyph's middle
		// on the band centre.
		float textOffset = (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#E17487") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == choose);
			canvas.drawText(LETTERS[i], width / 2f, singleHeight * (i + 0.5f) - textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Returns true here so that the view keeps receiving the gesture, and resets choose so
		// that pressing the same letter again fires the listener.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.GONE);
			}
			invalidate();
			return true;
		}
		// Before layout the height is 0, and dividing by it would give a meaningless index.
		if (getHeight() <= 0) {
			return true;
		}
		// y 落在哪一段就是哪个字母, 超出上下边取首尾
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// With 540 px, y = 375 gives (int) 18.75 = 18, "S", while y = 560 gives 28, which is
		// clamped to 26, "#".
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		// Dragging inside one band does not fire the listener again.
		if (index != choose) {
			choose = index;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(LETTERS[index]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		return true;
	}
}
