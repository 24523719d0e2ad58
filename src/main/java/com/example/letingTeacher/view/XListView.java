/*
 * Extends ListView so that a drag down at the top grows a header that triggers onRefresh, and a
 * drag up past the last row, or a tap on the footer, triggers onLoadMore. onTouchEvent tracks
 * finger movement, resizes the header box and updates hints through setHeaderState and
 * setFooterState. It then always passes the event on, so normal scrolling continues.
 * mPullRefreshing and mPullLoading stay true until the owner calls stopRefresh or stopLoadMore,
 * which blocks repeat triggers in the meantime. Footer loading stays off until
 * setPullLoadEnable(true).
 */
package com.example.letingTeacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.letingTeacher.R;

/**
 * ListView with a pull-down header that refreshes and a footer that loads more. The header is
 * position 0; the footer comes after the data rows.
 */
public class XListView extends ListView {
	// 拖动阻力
	private static final float OFFSET_RADIO = 1.8f;
	// 上拉加载所需的距离(dp)
	private static final int PULL_LOAD_MORE_DP = 50;

	/**
	 * -1 means no drag is being tracked; it is set back to -1 on UP or CANCEL.
	 */
	private float mLastY = -1;
	/**
	 * Accumulated upward drag past the last row, in damped pixels. It never resizes the footer;
	 * only the footer's hint changes.
	 */
	private float mFooterPull = 0;
	private IXListViewListener mListener;

	// 头部: mHeaderBox 是高度可变的框, 内容贴在其底部
	private LinearLayout mHeaderBox;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Refresh threshold, and the height the header rests at while refreshing.
	 */
	private int mHeaderHeight;

	// 底部
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;

	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// 列表给 0 高的子项不限高度, 所以外层包一层, 改的是里层的高度
		LinearLayout headerView = new LinearLayout(context);
		mHeaderBox = new LinearLayout(context);
		mHeaderBox.setOrientation(LinearLayout.VERTICAL);
		// Bottom gravity pins the header content to the box's bottom edge, so the content is
		// revealed from below as the box grows.
		mHeaderBox.setGravity(Gravity.BOTTOM);
		headerView.addView(mHeaderBox, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		View headerRoot = inflater.inflate(R.layout.xlistview_header, mHeaderBox, false);
		mHeaderBox.addView(headerRoot);
		View headerContent = headerView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);

		// 量出头部内容的高度, 作为刷新的门槛; 内容固定这个高度, 外框从 0 开始
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headerRoot.measure(unspecified, unspecified);
		int rootHeight = headerRoot.getMeasuredHeight();
		// The content child's measured height is preferred. If that child is missing or measures
		// 0, the whole header layout's height is used, then 60 dp.
		mHeaderHeight = headerContent != null ? headerContent.getMeasuredHeight() : 0;
		if (mHeaderHeight <= 0) {
			mHeaderHeight = rootHeight > 0 ? rootHeight : dp(60);
		}
		// Fixing the content's height keeps it from being squeezed while the outer box is shorter
		// than it.
		headerRoot.getLayoutParams().height = Math.max(rootHeight, mHeaderHeight);
		setHeaderState(false);
		// The header becomes position 0, so getFirstVisiblePosition() == 0 means the header row is
		// at the top.
		addHeaderView(headerView);

		LinearLayout footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		inflater.inflate(R.layout.xlistview_footer, footerView, true);
		mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// 底部不可选中: 点击它不走 OnItemClickListener
		addFooterView(footerView, null, false);
		setPullLoadEnable(false);
	}

	private int dp(int value) {
		// The + 0.5 rounds to the nearest pixel instead of truncating.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** 允许加载更多时才显示底部并响应点击 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Re-enabling clears any load still marked as running, so the footer shows its normal
			// hint.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(false, false);
			mFooterContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterContent.setOnClickListener(null);
			// Done explicitly so the hidden footer takes no clicks.
			mFooterContent.setClickable(false);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false);
			// Snaps closed with no animation.
			setVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false, false);
		}
	}

	public void setRefreshTime(String time) {
		if (mHeaderTime != null) {
			mHeaderTime.setText(time);
		}
	}

	private int getVisibleHeight() {
		return mHeaderBox.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderBox.getLayoutParams();
		// Clamped so dragging up past zero leaves the box closed rather than at a negative height.
		lp.height = Math.max(height, 0);
		mHeaderBox.setLayoutParams(lp);
	}

	/** 提示文字跟随状态: 刷新中 / 松开刷新 / 下拉刷新 */
	private void setHeaderState(boolean ready) {
		if (mPullRefreshing) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
			showIf(mHeaderArrow, false);
			showIf(mHeaderProgress, true);
		} else {
			mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
			showIf(mHeaderArrow, true);
			showIf(mHeaderProgress, false);
			if (mHeaderArrow != null) {
				// The arrow flips 180 degrees once the pull has passed the threshold, meaning a
				// release will refresh.
				mHeaderArrow.setRotation(ready ? 180 : 0);
			}
		}
	}

	private void setFooterState(boolean ready, boolean loading) {
		mFooterHint.setText(ready ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
		// INVISIBLE rather than GONE keeps the footer's height steady while the progress bar
		// shows.
		mFooterHint.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		showIf(mFooterProgress, loading);
	}

	private static void showIf(View view, boolean show) {
		if (view != null) {
			view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void startLoadMore() {
		// Guards against a second onLoadMore, from a click or a drag, while one is running.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(false, true);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			// Covers a gesture whose DOWN this view never saw, so the first delta is 0 rather than
			// a jump.
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// While the header is open it keeps following the finger even when the finger moves
			// up, which is how the header shrinks again.
			if (getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// 第一行可见时下拉: 拉高头部
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					// While a refresh runs, the hint stays on the loading text.
					setHeaderState(getVisibleHeight() > mHeaderHeight);
				}
				// Keeps the list pinned to the top so the drag grows the header instead of
				// scrolling.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading
					&& getLastVisiblePosition() >= getCount() - 1
					&& (deltaY < 0 || mFooterPull > 0)) {
				// 到底后上拉
				mFooterPull = Math.max(0, mFooterPull - deltaY / OFFSET_RADIO);
				// deltaY is negative for upward moves, so subtracting it adds to the pull; moving
				// back down lowers the pull, floored at 0. Example: at density 2 the threshold
				// dp(50) is 100, reached after about 180 px of upward finger travel.
				setFooterState(mFooterPull > dp(PULL_LOAD_MORE_DP), false);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// A refresh already running keeps the header open at mHeaderHeight even when this pull
			// was short.
			if (getVisibleHeight() > 0) {
				// 只有松手(不是取消)才刷新
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mPullRefreshing
						&& getVisibleHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setHeaderState(false);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				// 刷新中停在头部高度, 否则收回
				setVisibleHeight(mPullRefreshing ? mHeaderHeight : 0);
			}
			if (mFooterPull > 0) {
				// As with the header, a cancelled gesture never starts a load.
				boolean load = ev.getActionMasked() == MotionEvent.ACTION_UP
						&& mFooterPull > dp(PULL_LOAD_MORE_DP);
				mFooterPull = 0;
				if (load) {
					startLoadMore();
				} else if (!mPullLoading) {
					// A load already running keeps its progress display.
					setFooterState(false, false);
				}
			}
			break;
		default:
			break;
		}
		// Always delegated so that ListView still scrolls and handles item clicks.
		return super.onTouchEvent(ev);
	}
}
