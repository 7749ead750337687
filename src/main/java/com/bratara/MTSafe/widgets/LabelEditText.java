/*
 * A horizontal row with a bold label on the left and, to its right, one of three inputs chosen by
 * the component type: an edit text followed by an optional unit label, a date text that opens a
 * date picker when clicked, or a spinner. The attribute constructor reads the settings, and init
 * then builds the children for that type only. Callers must therefore use the methods that match
 * the row's kind, since children of the other kinds stay null; the edit text is the exception and
 * is created for every kind. Spinner items are SimpleTypeInfo entries, looked up by Id or Name.
 */
package com.bratara.MTSafe.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.adapter.SimpleSpinnerAdapter;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.datastructure.SimpleTypeInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 输入框元素组件<br>
 * 左边可绑定一个Label，右边显示为输入框，可绑定的输入框类型为文本、数字、密码，或绑定下拉菜单<br>
 * 
 * 
 */
public class LabelEditText extends LinearLayout{
	/**
	 * 密码输入框文本类型
	 */
	public final static int INPUTTYPE_PASSWORD = 1;
	
	/**
	 * 普通文本输入框文本类型
	 */
	public final static int INPUTTYPE_NONE=2;
	
	/**
	 * 数字输入文本输入框文本类型
	 */
	public final static int INPUTTYPE_NUMBER=3;
	
	/**
	 * 数字及字母文本输入框文本类型
	 */
	public final static int INPUTTYPE_NUMBERCHAR=4;
	
	/**
	 * 数字及字母文本密码输入框文本类型
	 */
	public final static int INPUTTYPE_NUMBERCHAR_PASSWORD=5;
	
	/**
	 * 数字输入框文本类型
	 */
	public final static int INPUTTYPE_INT=6;
	
	/**
	 * These are the values read from componentType: 1 edit text, 2 dropdown, 3 date picker.
	 */
	private static final int TYPE_DROPDOWN =2,
							 TYPE_DATEPICKER = 3;
	/**
	 * 文本输入框类型
	 */
	private static final int TYPE_EDITTEXT =1;
	
	/**
	 * m_dateTextview exists only in date-picker rows, m_spinner only in dropdown rows, and
	 * unitLabelTv only in rows built by the edit-text branch.
	 */
	private TextView m_labelTextView,
					 m_dateTextview;
	
	private EditText m_editText;
	private Spinner m_spinner;
	/**
	 * Starts at the current time and is replaced by a new object, not changed in place, when the
	 * picker or setContentText(Date) sets a date.
	 */
	private Date m_selectedDate = DateTools.getNow();
	private int  m_type= TYPE_EDITTEXT;
	private float m_textSize = 14,
				  m_labelSize = 120;
	private int m_hintColor=R.color.main_color_80percent;
	private int m_TextColor = R.color.dkgray;
	private String m_hintText="",
				    m_LabelText = "";
	private int m_inputType = INPUTTYPE_NONE;
	private SimpleSpinnerAdapter m_adapter;
	private boolean m_showUnitLabel = false;
	private TextView unitLabelTv;
	private String m_UnitLabelString;
	/**
	 * Kept for setSpinnerData, which builds adapters after construction.
	 */
	private Context m_context;

	
	/**
	 * 输入框构造函数
	 * @param context Context
	 */
	public LabelEditText(Context context){
		super(context);
		m_context = context;
		init(context);
	}

	
	/**
	 * 重载，适用于OnCreateview
	 * @param context Context
	 * @param attrs
	 */
	public LabelEditText(Context context, AttributeSet attrs){
		
		super(context, attrs);
		m_context = context;
		// In the layout editor the row stays empty: no attributes are read and no children are
		// built, so every child field is null there.
		if(isInEditMode()) return;
		
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.LabelEditText);

		m_textSize = mTypedArray.getDimensionPixelSize(R.styleable.LabelEditText_contentSize, 120);
		m_labelSize = mTypedArray.getDimension(R.styleable.LabelEditText_labelSize, 0);
		m_textSize = 12;
		m_hintColor=mTypedArray.getColor(R.styleable.LabelEditText_hintColor, R.color.main_color_50percent);
		m_hintText =  mTypedArray.getString(R.styleable.LabelEditText_hintText);
		m_LabelText =  mTypedArray.getString(R.styleable.LabelEditText_labelText);
		// The type decides which child init builds. The input type from textType applies only
		// to the edit-text branch.
		m_type = mTypedArray.getInt(R.styleable.LabelEditText_componentType, TYPE_EDITTEXT);
		
		m_inputType = mTypedArray.getInteger(R.styleable.LabelEditText_textType, INPUTTYPE_NONE);
		m_showUnitLabel = mTypedArray.getBoolean(R.styleable.LabelEditText_showUnitLabel,false);
		m_UnitLabelString = mTypedArray.getString(R.styleable.LabelEditText_unitLabel);
		
		init(context);
	}
	
	public void setLabelWidth(int width){
		m_labelTextView.setWidth(width);
	}
	
	public void setInputType(int type){
		m_editText.setInputType(type);
	}
	
	public void setLabel(String text){
		m_labelTextView.setText( text );
	}
	
	public void setPromt(String text){
		m_spinner.setPrompt(text);
	}
	
	public int getLabelWidth(){
		return m_labelTextView.getWidth();
	}
	
	public void setEditTextEnabled(boolean b){
		m_editText.setEnabled(b);
	}
	
	public String getContentText(){
		// Dropdown rows return the selected item's toString; every other kind reads the edit text.
		// In a date-picker row that edit text is never shown, so the date has to be read with
		// getSelectedDate.
		if(m_type != TYPE_DROPDOWN)
			return m_editText.getText().toString();
		else
			return m_spinner.getSelectedItem().toString();
	}
	
	public void setUnit(String text){
		unitLabelTv.setText( text );
		unitLabelTv.setVisibility(View.VISIBLE);
	}
	
	public void setContentText(String text){
		if(m_type != TYPE_DROPDOWN)
		{
			m_editText.setText(text);
			// Putting the cursor at the end of the new text keeps it after the text rather than at
			// the start.
			Editable etext = m_editText.getText();
		    Selection.setSelection(etext, etext.length());
		}
	}
	
	public void setSelectedIndex(int id){
		
		// Selects the first item whose Id matches and stops there. With no match, the selection
		// stays as it was. The adapter must have been set through setSpinnerData beforehand.
		for( int i = 0; i<= m_adapter.getList().size()-1; i++ )
		{
			if(m_adapter.getItem(i).Id == id ){
				m_spinner.setSelection(i);
				break;
			}
		}
	}
	
	public void setSelectedByName(String Name){
		
		for( int i = 0; i<= m_adapter.getList().size()-1; i++ )
		{
			// Only the item's Name is trimmed, so an item named " A " matches "A" but not " A ".
			if(m_adapter.getItem(i).Name.trim().equals(Name) ){
				m_spinner.setSelection(i);
				break;
			}
		}
	}
	
	public void setContentText(Date date){
		if(m_type == TYPE_DATEPICKER)
		{
			// Any row that is not a date picker ignores this call.
			m_selectedDate = date;
			m_dateTextview.setText( DateTools.stringToTimeZone( "yyyy-MM-dd", m_selectedDate ) );
		}
	}
	
	public String getSpinnerItemName(int position ){
		return m_adapter.getItem(position).Name;
	}
	
	public int getSpinnerItemId(int position ){
		return m_adapter.getItem(position).Id;
	}
	
	public Object getSpinnerSelectedItem(){
		 return m_spinner.getSelectedItem();
	}
	
	public void setFoucsoutEvent(OnFocusChangeListener f){
		m_editText.setOnFocusChangeListener(f);
	}
	
	public void setHint(String hint){
		m_editText.setHint(hint);
	}
	
	public void setSpinnerData(ArrayList<SimpleTypeInfo> data){
		// Builds a new adapter on every call. In a row without a spinner, the adapter is only kept
		// for the Id and Name lookups.
		SimpleSpinnerAdapter adapter = new SimpleSpinnerAdapter( data, m_context);
		m_adapter = adapter;
		if(m_spinner != null)
			m_spinner.setAdapter(adapter);
	}
	
	public void setSpinnerData(ArrayList<SimpleTypeInfo> data, String prompt){
		setSpinnerData(data);
		m_spinner.setPrompt(prompt);
	}
	
	public void setOnSelectedSpinnerItem(final AdapterView.OnItemSelectedListener c){
		if(m_spinner != null){
			// The wrapper restyles the chosen item's view before passing the event on. It casts
			// that view to TextView, so the adapter's item views must be TextViews.
			m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					TextView tv = (TextView)view;
					tv.setPadding(0, 20, 0, 0);
					// m_textSize is read here as an sp value, at the moment each item is selected.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_textSize);
					c.onItemSelected(parent, view, position, id);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					c.onNothingSelected(parent);
				}
			});
		}
	}
	
	/**
	 * Built on the first click on the date text and reused after that. Its starting day is the
	 * current date at that first click, not m_selectedDate.
	 */
	private DatePickerDialog datePickerDialog;
	
	public Date getSelectedDate(){
		return m_selectedDate;
	}
	
	public void setEdInputType(int type){
		// Each type sets an input class, a key listener that limits the accepted characters, or
		// both. INPUTTYPE_NONE and unknown values change nothing on the edit text but are still
		// stored in m_inputType.
		if(type == INPUTTYPE_PASSWORD){
			m_editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD );
			m_editText.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_@"));
		}else if(type == INPUTTYPE_NUMBERCHAR){
			// Only the key listener changes here, so the edit text keeps whatever input class it
			// had before.
			m_editText.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
		}else if(type == INPUTTYPE_NUMBER){
			m_editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL );
		}else if(type == INPUTTYPE_NUMBERCHAR_PASSWORD){
			// Digits only, shown hidden like a password.
			m_editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			m_editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		}else if(type == INPUTTYPE_INT){
			m_editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			m_editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		}
		
		
		m_inputType = type;
	}
	
	private void init(final Context context) {
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.BOTTOM);
		
		m_labelTextView = new TextView( context );
		m_labelTextView.getPaint().setFakeBoldText(true);
		m_labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_textSize);
		m_labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,m_textSize);
		m_labelTextView.setTextColor( getResources().getColor( m_TextColor ) );
		
		m_labelTextView.setText( m_LabelText );

		// A labelSize of 0, the default, leaves the label to size itself to its text.
		if(m_labelSize !=0){
			m_labelTextView.setWidth( (int) m_labelSize );	
		}

		addView(  m_labelTextView );
		
		// Created for every kind of row once init runs, but added to the layout only in the
		// edit-text branch.
		m_editText = new EditText( context );
		
		if(m_type != TYPE_DROPDOWN )
		{
			
			
			if(m_type == TYPE_DATEPICKER){
				// A weight of 1 lets the date text take the width left over after the label.
				LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
				lp.setMargins(10, 0, 0, 0);
				m_dateTextview = new TextView(context);
				m_dateTextview.setBackgroundResource(R.drawable.edittext_underline_maincolor);
				m_dateTextview.setHintTextColor( getResources().getColor( R.color.gray ) );
				m_dateTextview.setHint( m_hintText );
				m_dateTextview.setLayoutParams(lp);
				m_dateTextview.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
				m_dateTextview.setTextColor( getResources().getColor(m_TextColor) );
				m_dateTextview.setBackgroundDrawable( getResources().getDrawable( R.drawable.edittext_underline_maincolor ));
				m_dateTextview.setText(DateTools.stringToTimeZone( "yyyy-MM-dd", m_selectedDate ));
				
				m_dateTextview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!isInEditMode())
						{
							if(datePickerDialog==null){
								// The picker starts on today's date, read from the calendar at the
								// moment of the first click.
								Calendar calendar = Calendar.getInstance();  
								datePickerDialog = new DatePickerDialog( context, new DatePickerDialog.OnDateSetListener() {
									
									@Override
									public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {
										// Date months are zero-based like the picker's
										m_selectedDate= new Date(year-1900,  monthOfYear, dayOfMonth);
										// Unlike setContentText(Date), this text has no zero
										// padding: the fifth day of the third month ends in -3-5,
										// not -03-05.
										m_dateTextview.setText(	year+ "-"+(monthOfYear+1)+ "-"+ dayOfMonth );
										
									}
								}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)); 
							}
							datePickerDialog.show();
						}
						
					}
				});
				
				addView(m_dateTextview);
			}else{
					// A weight of 1 lets the edit text take the width the label and unit label
					// leave free.
					LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
					lp.setMargins(10, 0, 0, 0);
					m_editText.setBackgroundColor( getResources().getColor( R.color.white ) );
					m_editText.setGravity(Gravity.RIGHT);
					m_editText.setTextColor( getResources().getColor( R.color.main_color ) );
					m_editText.setHintTextColor( getResources().getColor( R.color.gray ) );
					m_editText.setHint( m_hintText );
					m_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_textSize);
					m_editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,m_textSize);
					// Only component type 1 gets an enabled edit text. Other values besides 2 and
					// 3 also arrive here, but the field stays disabled.
					m_editText.setEnabled(m_type ==TYPE_EDITTEXT );
					m_editText.setLayoutParams(lp);
					

					// Runs after the edit text exists, because setEdInputType writes straight to
					// it.
					setEdInputType(m_inputType);
					
					addView( m_editText );
					unitLabelTv = new TextView(context);
					unitLabelTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_textSize);
					unitLabelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,m_textSize);
					unitLabelTv.setTextColor( getResources().getColor( R.color.main_color ) );
					unitLabelTv.setText(m_UnitLabelString);
					addView( unitLabelTv );
					// The unit label is always added but stays hidden unless showUnitLabel was
					// set; setUnit makes it visible later.
					unitLabelTv.setVisibility( m_showUnitLabel?View.VISIBLE:View.GONE );
			}

		}else{
			m_spinner = new Spinner( context );
			LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			lp.setMargins(10, 0, 0, 0);
			m_spinner.setLayoutParams(lp);
			// The hint text is used as the prompt for the spinner.
			m_spinner.setPrompt( m_hintText );
			m_spinner.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.spinner_style));
			addView(m_spinner);
		}


	}

}
