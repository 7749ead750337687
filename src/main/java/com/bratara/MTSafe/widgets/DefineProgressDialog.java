/*
 * A spinner-style progress dialog that shows its own layout with a message line under the spinner.
 * The message is kept in a field, which defaults to the loading string resource, and is copied
 * into the layout's text view only in onCreate. setMessage therefore has to come before the dialog
 * is first shown to take effect. The back key can cancel the dialog, but a touch outside it
 * cannot.
 */
package com.bratara.MTSafe.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.bratara.MTSafe.R;

/**
 * 自定义齿轮载入提示框<br>
 * 可自定义提示文字，显示在齿轮下面
 * 
 * 
 */
public class DefineProgressDialog extends ProgressDialog {

	private String mMessage;
	private TextView define_progress_msg;
	/**
	 * 构造方法
	 * @param context Context
	 */
	public DefineProgressDialog(Context context) {
		super(context);
		super.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		mMessage = context.getResources().getString(R.string.loading);
	}

	/**
	 * 重载构造方法，可以自定义一个显示的文字信息
	 * @param context Context
	 * @param message 显示的文字信息
	 */
	public DefineProgressDialog(Context context, String message) {
		super(context);
		super.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		mMessage = message;
	}

	/**
	 * 加载自定义布局并显示文字信息
	 * @see android.app.ProgressDialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The custom layout replaces the standard progress layout, so the message must go into
		// define_progress_msg rather than through the parent's message.
		setContentView(R.layout.define_progress_dialog);
		define_progress_msg = (TextView) findViewById(R.id.define_progress_msg);
		define_progress_msg.setText(mMessage);

	}

	/**
	 * 设置显示的文字信息
	 * @see android.app.ProgressDialog#setMessage(CharSequence)
	 */
	@Override
	public void setMessage(CharSequence m) {
		// Only stores the text for the next onCreate and does not call the parent's setMessage. A
		// null argument throws here.
		mMessage = m.toString();

	}
}
