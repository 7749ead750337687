/*
 * A horizontal bar with a previous button, a date label and a next button. It moves one shared
 * Date by a day or a month, or sets it from a date picker dialog. Every path changes
 * lastSelectedDate in place, refreshes the label and posts a message to handler, whose
 * handleMessage then calls the CallBackListener. A listener must therefore be set through
 * setOnDateChange before the user can change the date. In month mode the day is set to
 * DateTools.lastDayOfMonth for the chosen month.
 */
package com.bratara.MTSafe.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.common.DateTools;

import java.util.Date;

public class DateSelector extends LinearLayout {
    /**
     * Values for intervalType; the XML attribute intervalType uses the same integers, with
     * INTERVAL_MONTH as the default.
     */
    public final static int INTERVAL_DAY = 1;
    public final static int INTERVAL_MONTH = 2;
    private int intervalType = INTERVAL_MONTH;
    private TextView tvDate;
    private CallBackListener dateChangeCallBack;
    /**
     * The one Date this view changes in place. getLastSelectedDate and the callback hand out this
     * same object, so a caller's changes to it alter the selector's state.
     */
    private Date lastSelectedDate = DateTools.getNow();
    /**
     * The last choice made in the current dialog, used by dateListener to ignore a repeated
     * identical choice.
     */
    private int m_year = 0;
    private int m_month = 0;
    private int m_day = 0;
    /**
     * Kept and reused between showings until a previous/next tap or setInterval discards it.
     */
    private CustomDatePickerDialog datePickerDialog;

    ImageButton preImageBtn;
    ImageButton nextImageBtn;

    public DateSelector(Context context) {
        super(context);
        init(context);
    }

    public DateSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DateSelector);
        intervalType = mTypedArray.getInteger(R.styleable.DateSelector_intervalType, INTERVAL_MONTH);
        init(context);
    }

    public void setInterval(int type) {
        intervalType = type;
        // A new picker is built for the new interval, so the day column shows again.
        datePickerDialog = null;
        // init removes and rebuilds every child but keeps lastSelectedDate as it is, so the label
        // is not moved to the end of a month.
        init(getContext());
    }

    /**
     * Moves the shared date to 23:59:59 in place, so the value is an end-of-day bound and stays
     * changed afterwards.
     */
    public Date getLastSelectedDate() {
        lastSelectedDate.setHours(23);
        lastSelectedDate.setMinutes(59);
        lastSelectedDate.setSeconds(59);
        return lastSelectedDate;
    }

    private ImageButton getChangeImageView(Context context, int resourceId) {
        ImageButton ib = new ImageButton(context);
        ib.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        ib.setBackgroundDrawable(context.getResources()
                .getDrawable(resourceId));
        return ib;
    }

    public void setOnDateChange(CallBackListener changeListener) {
        dateChangeCallBack = changeListener;
    }

    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datePicker, int year, int month,
                              int dayOfMonth) {
            // Compares only with the previous choice in this dialog; each new dialog clears m_year,
            // so its first choice always fires.
            if ((m_year != year) || (m_month != month) || (m_day != dayOfMonth)) {
                m_year = year;
                m_month = month;
                m_day = dayOfMonth;
                // The day is set to 1 before the year and month change so that java.util.Date
                // cannot roll over. Example: with day 31, moving to a 28-day February would
                // otherwise land on 3 March.
                lastSelectedDate.setDate(1);
                lastSelectedDate.setYear(year - 1900);
                lastSelectedDate.setMonth(month);
                lastSelectedDate.setDate(dayOfMonth);
                // The picked day is replaced by DateTools.lastDayOfMonth for that month.
                if (intervalType == INTERVAL_MONTH) {
                    lastSelectedDate.setDate(DateTools
                            .lastDayOfMonth(lastSelectedDate));
                }
                tvDate.setText(DateTools.date2StringPlus(lastSelectedDate,
                        DateTools.TYPE_DATE));
                // 发送日期变化的消息
                handler.sendMessage(handler.obtainMessage(1));
            }
        }
    };

    /**
     * A Handler built without a Looper binds to the thread that constructs the view. The listener
     * therefore runs later, after the click or dialog callback returns, and the message code 1 is
     * not read.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dateChangeCallBack.dateChange(lastSelectedDate);
        }
    };


    /**
     * The dialog is built once, starting at lastSelectedDate as it is at that moment, and later
     * showings reuse it.
     */
    private void showDatePickerDialog() {
        if (datePickerDialog == null) {
            m_year = 0;
            // 创建日期组件对象
            datePickerDialog = new CustomDatePickerDialog(
                    getContext(),
                    dateListener,
                    lastSelectedDate.getYear() + 1900,
                    lastSelectedDate.getMonth(),
                    lastSelectedDate.getDate());

            datePickerDialog.setTitle("");
        }
        // 显示日期选择组件
        datePickerDialog.show();
        // 隐藏日
        if (intervalType == INTERVAL_MONTH) {
            // Reaches into DatePicker's child views to hide the day column. It hides the third
            // child of the picker's first container, or one level deeper when that container does
            // not hold exactly three children.
            DatePicker dp = datePickerDialog.findDatePicker();
            if (dp != null) {
                ViewGroup viewGroup = (ViewGroup) dp.getChildAt(0);
                if (viewGroup.getChildCount() == 3) {
                    viewGroup.getChildAt(2).setVisibility(View.GONE);
                } else {
                    ((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0))
                            .getChildAt(2).setVisibility(View.GONE);
                }
            }
        }
    }

    private void init(Context context) {
        // Clearing the children lets setInterval call init again without duplicating the buttons
        // and label.
        this.removeAllViews();
        this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(getResources().getColor(R.color.main_color));
        preImageBtn = getChangeImageView(context, R.drawable.button_dateselector_left);
        nextImageBtn = getChangeImageView(context, R.drawable.button_dateselector_right);
        preImageBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops any kept dialog so that the next tap builds a new one that starts at the
                // new date.
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                    datePickerDialog = null;
                }
                if (intervalType == INTERVAL_MONTH) {
                    int m = lastSelectedDate.getMonth();
                    // Steps back a month with the day parked at 1 to avoid a roll-over;
                    // setMonth(-1) in January goes to December of the previous year through Date's
                    // normalizing.
                    lastSelectedDate.setDate(1);
                    lastSelectedDate.setMonth(m - 1);
                    lastSelectedDate.setDate(DateTools
                            .lastDayOfMonth(lastSelectedDate));
                } else if (intervalType == INTERVAL_DAY) {
                    // Within a month the day is decreased; on day 1 the date moves to the previous
                    // month with the day set by DateTools.lastDayOfMonth.
                    if (lastSelectedDate.getDate() > 1) {
                        lastSelectedDate.setDate(lastSelectedDate.getDate() - 1);
                    } else {
                        int m = lastSelectedDate.getMonth();
                        lastSelectedDate.setDate(1);
                        lastSelectedDate.setMonth(m - 1);
                        lastSelectedDate.setDate(DateTools
                                .lastDayOfMonth(lastSelectedDate));
                    }
                }
                tvDate.setText(DateTools.date2StringPlus(lastSelectedDate,
                        DateTools.TYPE_DATE));
                handler.sendMessage(handler.obtainMessage(1));
            }
        });

        nextImageBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                    datePickerDialog = null;
                }
                if (intervalType == INTERVAL_MONTH) {
                    int m = lastSelectedDate.getMonth();
                    lastSelectedDate.setDate(1);
                    lastSelectedDate.setMonth(m + 1);
                    lastSelectedDate.setDate(DateTools
                            .lastDayOfMonth(lastSelectedDate));

                } else if (intervalType == INTERVAL_DAY) {
                    // Within a month the day is increased; on the last day the date moves to day 1
                    // of the next month. Example: 31 Dec goes through setMonth(12) to 1 Jan of the
                    // next year.
                    int lastDayOfMonth = DateTools
                            .lastDayOfMonth(lastSelectedDate);
                    if (lastSelectedDate.getDate() < lastDayOfMonth) {
                        lastSelectedDate
                                .setDate(lastSelectedDate.getDate() + 1);
                    } else {
                        int m = lastSelectedDate.getMonth();
                        lastSelectedDate.setDate(1);
                        lastSelectedDate.setMonth(m + 1);
                    }
                }
                tvDate.setText(DateTools.date2StringPlus(lastSelectedDate,
                        DateTools.TYPE_DATE));
                handler.sendMessage(handler.obtainMessage(1));
            }
        });

        tvDate = new TextView(context);
        tvDate.getPaint().setFakeBoldText(true);// 加粗显示
        tvDate.setTextColor(getResources().getColor(R.color.white));
        tvDate.setTextSize(16);
        if (SafeApplication.getInstance().mScreenHeight == 1280 && SafeApplication.getInstance().mScreenWidth == 800) {
            // setTextSize(float) is in sp, so with scale 1.5 the label becomes 24sp.
            tvDate.setTextSize(16 * SafeApplication.getInstance().mScreenScale);

        }
        // The first label shows the date as it stands when init runs, without moving it to a
        // month's last day.
        tvDate.setText(DateTools.date2StringPlus(lastSelectedDate,
                DateTools.TYPE_DATE));

        tvDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 0, 20, 0);
        tvDate.setLayoutParams(lp);
        this.addView(preImageBtn);
        this.addView(tvDate);
        this.addView(nextImageBtn);
    }

    /**
     * Called with the shared lastSelectedDate instance, not a copy.
     */
    public interface CallBackListener {
        public void dateChange(Date date);
    }
}
