/*
 * Shows a date or a time as bold white text and lets the user change it through a picker dialog
 * that opens on a click. One shared Date object holds the value. It starts at the current time, is
 * read when each dialog is first built, and is changed in place by the dialog listeners, which
 * then redraw the text through the same formatter. init chooses the formatter's pattern from the
 * mode, so the mode must be set before init runs. The attribute constructor reads it from
 * selectorType, while the plain constructor keeps date mode.
 */
package com.bratara.MTSafe.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.common.DateTools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间辑选择框<br>
 * 可绑定一个日期
 * 
 * 
 */
public class DateSelectorTextView extends ScaleTextView {

	/**
	 * The pattern given here is always replaced in init, by yyyy-MM-dd in date mode or HH:mm in
	 * time mode, so every text this view sets uses one of those two patterns.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
	/**
	 * getLastSelectedDate hands out this same object, so a caller holding it sees later picks
	 * without asking again.
	 */
	private Date lastSelectedDate = DateTools.getNow();
	/**
	 * Each dialog is built on the first click and then reused, so its starting values come from
	 * lastSelectedDate as it stood at that first click.
	 */
	private DatePickerDialog datePickerDialog;
	private CustomTimePickerDialog timePickerDialog;
	private static final int TYPE_DATE = 1,
							 TYPE_TIME = 2;
	/**
	 * Any selectorType value other than 1 counts as time mode, both in init and in the click
	 * handler.
	 */
	private int m_type = TYPE_DATE;

	
	public DateSelectorTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.DateSelectorTextView);
		// selectorType picks date or time mode, and initTime set to true starts at hour and
		// minute 0. Both are read before init, which uses m_type to pick the format.
		m_type = mTypedArray.getInteger(R.styleable.DateSelectorTextView_selectorType, TYPE_DATE);
		if (mTypedArray.getBoolean(R.styleable.DateSelectorTextView_initTime, false)) {
			lastSelectedDate.setHours(0);
			lastSelectedDate.setMinutes(0);
		}
		
		init(context);
	}
	
	public DateSelectorTextView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * 获取选择的日期
	 * @return
	 */
	public Date getLastSelectedDate(){
		return lastSelectedDate;
	}
	
	private void showDatePickerDialog(){
		if(datePickerDialog == null){
			// Date stores the year as an offset from 1900 and the month from zero, like the
			// picker, so only the year needs adding back: a year field of n opens as n + 1900.
			datePickerDialog = new DatePickerDialog(getContext(), dateListener, lastSelectedDate.getYear()+1900, lastSelectedDate.getMonth(), lastSelectedDate.getDate());
			datePickerDialog.setTitle("");
		}
		datePickerDialog.show();
	}
	
	private void showTimePickerDialog(){
		if(timePickerDialog == null){
			// Only the hour and minute of the shared date are passed, and only when the dialog is
			// first built.
			timePickerDialog = new CustomTimePickerDialog(getContext(),timeSetListener, lastSelectedDate.getHours(), lastSelectedDate.getMinutes(), true);
		}
		timePickerDialog.show();
	}
	
	DatePickerDialog.OnDateSetListener dateListener =new DatePickerDialog.OnDateSetListener(){
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
			
			// The day is set to 1 first so that a current day such as 31 cannot roll into the next
			// month when setMonth moves to a shorter month, for example February. The real day is
			// set last.
			lastSelectedDate.setDate(1);
			lastSelectedDate.setYear(year - 1900);
			lastSelectedDate.setMonth(monthOfYear);
			lastSelectedDate.setDate(dayOfMonth);
			setText(simpleDateFormat.format(lastSelectedDate));
		}
		
	};
		
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener(){
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only the hour and minute change; the day, month, year and seconds keep their
				// earlier values.
				lastSelectedDate.setHours(hourOfDay);
				lastSelectedDate.setMinutes(minute);
				setText(simpleDateFormat.format(lastSelectedDate));
			}
	};
				

	private void init(Context context) {
		// The pattern must be chosen before the setText further down shows the starting value.
		if(m_type == TYPE_DATE)
			simpleDateFormat.applyPattern("yyyy-MM-dd");
		else
			simpleDateFormat.applyPattern("HH:mm");
		
		setBackgroundDrawable(getResources().getDrawable(
				R.drawable.edittext_underline_maincolor_white));
		getPaint().setFakeBoldText(true);
		this.setTextColor(getResources().getColor(R.color.white));
		this.setTextSize(16);
		// On an 800 by 1280 screen, the 16 set just above is replaced by 16 times the
		// application's screen scale.
		if(SafeApplication.getInstance().mScreenHeight == 1280
				&& SafeApplication.getInstance().mScreenWidth == 800){
			setTextSize(16 * SafeApplication.getInstance().mScreenScale);
		}
		
		setText(simpleDateFormat.format(lastSelectedDate));

		// The mode is checked on every click, so a value stored in m_type at any time picks the
		// dialog.
		this.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(m_type == TYPE_DATE)
					showDatePickerDialog();
				else
					showTimePickerDialog();
			}
		});
	}



	
}
