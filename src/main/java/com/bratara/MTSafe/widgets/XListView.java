/*
 * Tracks raw Y between move events in mLastY, which is -1 outside a gesture. While the list is at
 * its top, moves resize the header container through its layout height. mState goes NORMAL to
 * READY once the header is pulled past full height, READY to REFRESHING on release, and REFRESHING
 * to NORMAL through stopRefresh. setState only restyles arrow, progress bar and hint, and ignores
 * a repeated state.
 */
package com.bratara.MTSafe.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratara.MTSafe.R;

/**
 * A pull-to-refresh ListView. Its header (xlistview_header) opens as the list is pulled down at
 * the top; releasing it further open than its full height shows the loading state and calls
 * IXListViewListener.onRefresh(). stopRefresh() closes it again. The header is a non-selectable
 * list header, so item positions map through it as usual.
 */
public class XListView extends ListView {
    /**
     * A finger move opens the header by this fraction of its distance.
     */
    private static final float OFFSET_RADIO = 1.8f;
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;

    private final LinearLayout mHeaderView;
    private final View mHeaderContainer;
    private final View mHeaderContent;
    private final View mArrowView;
    private final View mProgressBar;
    private final TextView mHintTextView;
    private final TextView mTimeTextView;
    private IXListViewListener mListener;
    /**
     * -1 marks that no gesture position is held.
     */
    private float mLastY = -1;
    private int mState = STATE_NORMAL;

    public interface IXListViewListener {
        void onRefresh();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without a parent, so the layout's root params are dropped; the LinearLayout
        // params below replace them.
        mHeaderContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
        mArrowView = mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
        mProgressBar = mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
        mHintTextView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
        mTimeTextView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
        // The header starts closed; the container's height is the visible part of the content.
        // ListView would take a header height of 0 as "wrap content", so the container sits in
        // a LinearLayout, which takes 0 as it is.
        mHeaderView = new LinearLayout(context);
        mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Added as a non-selectable header with no data object.
        addHeaderView(mHeaderView, null, false);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListener = l;
    }

    /**
     * Closes the header after a refresh. Safe to call at any time.
     */
    public void stopRefresh() {
        // Outside a refresh the header is left as it is.
        if (mState == STATE_REFRESHING) {
            setState(STATE_NORMAL);
            setVisibleHeight(0);
        }
    }

    /**
     * There is no load-more footer, so there is nothing to stop.
     */
    public void stopLoadMore() {
    }

    public void setRefreshTime(String time) {
        mTimeTextView.setText(time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no recorded start uses the current Y, so its delta is 0.
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                // Raw screen Y does not shift when the header resizes the list under the finger.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Resizes only at the top and outside a refresh, and only when pulling down or
                // when the header is already open, so moving up closes it.
                if (getFirstVisiblePosition() == 0 && mState != STATE_REFRESHING
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    // The finger distance is divided by 1.8: a 90 px pull grows the header by 50
                    // px.
                    setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
                    setState(getVisibleHeight() > getHeaderHeight() ? STATE_READY : STATE_NORMAL);
                    // Consuming the move keeps the list from scrolling while the header resizes.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // On release, READY starts the refresh and snaps the header to full height, NORMAL
                // closes it, and during a refresh it stays open.
                if (mState == STATE_READY) {
                    setState(STATE_REFRESHING);
                    setVisibleHeight(getHeaderHeight());
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else if (mState == STATE_NORMAL) {
                    setVisibleHeight(0);
                }
                break;
        }
        // Down, up and cancel still reach ListView, so clicks and normal scrolling work.
        return super.onTouchEvent(ev);
    }

    private int getHeaderHeight() {
        int height = mHeaderContent.getHeight();
        // Before the content is laid out its height is 0, so 60 dp is used, e.g. 120 px at density
        // 2.
        return height > 0 ? height : (int) (60 * getResources().getDisplayMetrics().density);
    }

    private int getVisibleHeight() {
        // The header is as open as its container's layout height; 0 is closed.
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
        // Clamped at 0 because negative heights are the MATCH_PARENT and WRAP_CONTENT constants,
        // which would open the header fully.
        lp.height = Math.max(height, 0);
        mHeaderContainer.setLayoutParams(lp);
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        mArrowView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
        // The arrow turns over in READY to show that release will refresh.
        mArrowView.setRotation(state == STATE_READY ? 180 : 0);
        if (state == STATE_READY) {
            mHintTextView.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_REFRESHING) {
            mHintTextView.setText(R.string.xlistview_header_hint_loading);
        } else {
            mHintTextView.setText(R.string.xlistview_header_hint_normal);
        }
    }
}
