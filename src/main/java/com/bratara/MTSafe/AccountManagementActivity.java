/*
 * Lists the rows of the SQLite table ms_account and lets the user add an account, change one
 * account's password, delete the checked accounts, or pick one to send back by broadcast. init
 * reloads every account name into listItem and builds a new MyListAdapter, whose mChecked list
 * records each checkbox by position. The edit and delete handlers copy the checked positions into
 * listItemID and map them back to names through listItem. Adding uses the managed dialog from
 * onCreateDialog, editing and deleting build dialogs on demand, and holdDialog keeps a dialog open
 * while its input is invalid. The database opened in onCreate is shared by all handlers and closed
 * in onDestroy.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratara.MTSafe.database.DBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountManagementActivity extends Activity {
	/**
	 * Action of the broadcast sent when a row is tapped. It carries the "account" extra, plus
	 * "password" when a matching row is found, and is limited to this app's package.
	 */
	public static final String ACTION="com.obd2.action.readlogin";
	private ListView lv;
	private Button add,edite,delete;
	private MyListAdapter adapter;
	//listItem 存放用户账户信息
	private ArrayList listItem=null;
	//listItemID 存放选中账户在列表中的位置
	List<Integer>listItemID=new ArrayList<Integer>();
	/**
	 * Opened writable in onCreate before init runs, because init and every button handler query
	 * it.
	 */
	SQLiteDatabase db;
	final DBHelper helper = new DBHelper(this);
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_management);
		lv=(ListView)findViewById(R.id.accountManage_listview_content);
		add=(Button)findViewById(R.id.accountManage_button_add);
		edite=(Button)findViewById(R.id.accountManage_button_edite);
		delete=(Button)findViewById(R.id.accountManage_button_delete);
		// Must come before init(), which queries db straight away to fill the list.
		db=helper.getWritableDatabase();
		init();
		add.setOnClickListener(oclClickListener);
		edite.setOnClickListener(oclClickListener);
		delete.setOnClickListener(oclClickListener);
	}
	
	View.OnClickListener oclClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			//新增账户
			case R.id.accountManage_button_add:
				// onCreateDialog ignores the id and always builds the add dialog. Activity keeps a
				// managed dialog after its first creation, so later calls show the same instance
				// again.
				showDialog(1);
			break;
			//修改账户的密码，目前只提供提修改密码
			case R.id.accountManage_button_edite:
				// The indices in mChecked line up with listItem because init builds both from the
				// same list.
				listItemID.clear();
				for(int i=0;i<adapter.mChecked.size();i++){
					if(adapter.mChecked.get(i)==true){
						listItemID.add(i);
					}
				}
				// Exactly one row must be checked, so the loop runs once. With none checked the
				// "select a line" toast appears; with two or more, the "select one" toast appears.
				if(listItemID.size()>0&&listItemID.size()<2){
					for(int i=0;i<listItemID.size();i++){
						int mlis=listItemID.get(i);
						String ma=listItem.get(mlis).toString();
						// If several rows share the account name, the password of the last row
						// read ends up in m_password.
						Cursor c=db.query("ms_account", new String[]{"account","password"}, "account=?", new String[]{ma}, null, null, null);
						while(c.moveToNext()){//每一个用户的密码
							//获得密码
							String mpass=c.getString(c.getColumnIndex("password"));
							Log.v("account=", ma);
							m_password=mpass;
							m_account=ma;
						}
						// A new dialog is inflated on every edit. The account field is made
						// unfocusable so that only the password can change, and the whole password
						// is preselected for overwriting.
						LayoutInflater mLayoutInflater=(LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
						final LinearLayout layout=(LinearLayout)mLayoutInflater.inflate(R.layout.dialog,null);
						final EditText accout=(EditText)layout.findViewById(R.id.dialog_EditText_Account);
						final EditText password=(EditText)layout.findViewById(R.id.dialog_EidtText_Password);
						//加载数据为了下面的修改ms_account做准备
						accout.setText(m_account);
						accout.setFocusable(false);
						password.setText(m_password);
						password.setSelected(true);
						password.setSelection(0, m_password.length());
						AlertDialog.Builder b=new AlertDialog.Builder(AccountManagementActivity.this);
						b.setIcon(android.R.drawable.ic_dialog_alert);
						b.setTitle(R.string.edit);
						b.setView(layout);
						
						b.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// An empty password sets an error and calls holdDialog(false), so
								// the dialog stays on screen after the button press.
								if(password.getText().toString().equals("")){
									password.setError(getResources().getString(R.string.password_not_allow_empty));
									//显示提示，但不关闭Dialog
									holdDialog(dialog, false);
								}else{
									ContentValues cv=new ContentValues();
									cv.put("account", m_account);
									cv.put("password", password.getText().toString());
									// The account value written back is unchanged, so only the
									// password actually changes. init() then rebuilds the list,
									// which also clears every checkbox.
									db.update("ms_account", cv, "account=?", new String[]{m_account});
									Toast.makeText(getApplicationContext(),R.string.save_succeed, Toast.LENGTH_SHORT).show();
									init();
									holdDialog(dialog, true);
								}
							}

							
						});
						b.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Sets mShowing back to true, which may have been left false by a
								// rejected confirm, so that dismiss closes the dialog.
								holdDialog(dialog, true);
								dialog.dismiss();
							}
						});
						b.create().show();
						c.close();
					}
				}else{
					if(listItemID.size()>1){
						Toast.makeText(getApplicationContext(), R.string.select_one,Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), R.string.selection_need_operation_line,Toast.LENGTH_SHORT).show();
					}
					
				}
				
				
			break;
			//删除所选择的用户账户
			case R.id.accountManage_button_delete:
				listItemID.clear();
				for(int i=0;i<adapter.mChecked.size();i++){
					if(adapter.mChecked.get(i)==true){
						listItemID.add(i);
					}
				}
				// When nothing is checked, delete does nothing and shows no message.
				if(listItemID.size()>0){
					AlertDialog.Builder b=new AlertDialog.Builder(AccountManagementActivity.this);
					b.setMessage(R.string.sure_delete);
					b.setTitle(R.string.delete);
					b.setIcon(android.R.drawable.ic_delete);
					b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Every row matching each checked name is removed, and a toast is
							// shown once per name. init() after the loop reloads the list with all
							// checkboxes cleared.
							for(int i=0;i<listItemID.size();i++){
								int mm=listItemID.get(i);
								String t=listItem.get(mm).toString();
								Log.v("account=",t);
								db.delete("ms_account", "account=?", new String[]{t});
								Toast.makeText(AccountManagementActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
								adapter.notifyDataSetChanged();
								lv.clearChoices();
							}
							init();
							
						}
					});
					b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
						}
					});
					b.create().show();
				}
			break;
			}
		}
	};
	/**
	 * Hold the account being edited and its stored password. They are filled by the query loop and
	 * read by the confirm listener.
	 */
	String m_account,m_password;
	//添加新用户
	protected Dialog onCreateDialog(int id) {
		// Builds the add-account dialog. It is called only on the first showDialog, and afterwards
		// the same dialog is reused.
		LayoutInflater mLayoutInflater=(LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout=(LinearLayout)mLayoutInflater.inflate(R.layout.dialog,null);
		final EditText accout=(EditText)layout.findViewById(R.id.dialog_EditText_Account);
		final EditText password=(EditText)layout.findViewById(R.id.dialog_EidtText_Password);
		accout.requestFocus();
		AlertDialog.Builder ab=new AlertDialog.Builder(AccountManagementActivity.this);
		ab.setIcon(android.R.drawable.ic_input_add);
		ab.setTitle(R.string.add_account);
		ab.setView(layout);
		ab.setPositiveButton(R.string.save,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String saccount=accout.getText().toString();
				String spassword=password.getText().toString();
				// The account is checked first, so when both fields are empty only the account
				// error is shown.
				if(saccount==null||saccount.equals("")){
					accout.requestFocus();
					//显示提示，但不关闭Dialog
					holdDialog(dialog, false);
					accout.setError(getResources().getString(R.string.account_not_allow_empty));
				}else if(spassword==null||spassword.equals("")){
					password.requestFocus();
					//显示提示，但不关闭Dialog
					holdDialog(dialog, false);
					password.setError(getResources().getString(R.string.password_not_allow_empty));
				}else{
					ContentValues cv=new ContentValues();
					cv.put("account", saccount);
					cv.put("password", spassword);
					// insert returns -1 when no row was written. Only the success branch clears
					// the fields and calls holdDialog(true).
					if(db.insert("ms_account", "", cv)==-1){
						Toast.makeText(AccountManagementActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(AccountManagementActivity.this,R.string.save_succeed, Toast.LENGTH_SHORT).show();
						adapter.notifyDataSetChanged();
						init();
						// The fields are cleared because this dialog instance is shown again on
						// the next add.
						accout.setText("");
						password.setText("");
						holdDialog(dialog, true);
						accout.requestFocus();
					}
				}
			}

			
		});
		ab.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				accout.setText("");
				password.setText("");
				holdDialog(dialog, true);
				accout.requestFocus();
			}
		}).create();
		return ab.create();
		
	}
	/**利用反射机制控制对话框是否可以关闭
	 * @param dialog 存放的是对话框的界面
	 * @param falg true 允许关闭对话框，false 保持对话框显示
	*/
    private void holdDialog(DialogInterface dialog, boolean falg) {
        // Reflection reaches the mShowing field declared on the superclass of the dialog's runtime
        // class. If the field lookup or the write fails, the stack trace is printed and the dialog
        // keeps its normal behavior.
        Field field;
        try {
            field = dialog.getClass().getSuperclass().getDeclaredField(
                    "mShowing");
            field.setAccessible(true);
            // mShowing为false时，对话框不会被关闭
            field.set(dialog, falg);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	//加载账户列表
	private void init(){
		// Rebuilds the list from scratch, using the second column of every row as the displayed
		// name. On an empty table, moveToFirst fails, isAfterLast is true at once, and the list
		// stays empty.
		listItem=new ArrayList<String>();
		Cursor c=db.query("ms_account", null, null,null, null,null, null);
		c.moveToFirst();
		while(!c.isAfterLast()){
			listItem.add(c.getString(1));
			c.moveToNext();
		}c.close();
		
		// A new adapter is created on every reload, so all selections reset to unchecked.
		adapter=new MyListAdapter(listItem);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle b=new Bundle();
				
				// The picked account and its password, taken from the last matching row, go out in
				// the ACTION broadcast. finish() then closes this screen.
				Cursor c=db.query("ms_account", new String[]{"account","password"}, "account=?", new String[]{listItem.get(position).toString()}, null, null, null);
				String _account=listItem.get(position).toString();
				b.putString("account", _account);
				while(c.moveToNext()){//每一个用户的密码
					//获得密码
					String mpass=c.getString(c.getColumnIndex("password"));
					Log.v("account=", _account);
					b.putString("password", mpass);
				}
				//发送账号广播
				Intent mIntent=new Intent(ACTION);
				mIntent.setPackage(getPackageName());
				mIntent.putExtras(b);
				sendBroadcast(mIntent);
				finish();
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Returning false leaves the long press unconsumed, so it has no effect here.
				return false;
			}
		});
	}
	
	//保持所有选中项
	class MyListAdapter extends BaseAdapter{
		/**
		 * Caches one inflated view per position and ignores convertView. Each position therefore
		 * keeps its own checkbox and the listener bound to its index.
		 */
		HashMap <Integer,View> map=new HashMap<Integer, View>();
		ArrayList arraylist=new ArrayList();
		/**
		 * One entry per list item, all false at first. The checkbox listeners set these entries,
		 * and the edit and delete buttons read them.
		 */
		List<Boolean>mChecked;
		public MyListAdapter(ArrayList list){
			this.arraylist=list;
			mChecked=new ArrayList<Boolean>();
			for(int i=0;i<list.size();i++){
				mChecked.add(false);
			}
		}
		@Override
		public int getCount() {

			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {

			return arraylist.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {


			View view=null;
			ViewHolder holder=null;
			if(map.get(position)==null){
				LayoutInflater inflater =(LayoutInflater) getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			view=inflater.inflate(R.layout.list_item,null);
			holder=new ViewHolder();
			holder.selected=(CheckBox)view.findViewById(R.id.list_select);
			holder.name=(TextView)view.findViewById(R.id.list_name);
			
			map.put(position, view);
			holder.selected.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					
					CheckBox cb=(CheckBox)v;
					// Records the checkbox state under the position captured when this view was
					// first inflated.
					mChecked.set(position,cb.isChecked());

				}
			});
			view.setTag(holder);
			}else{
				Log.e("MainActivity","position2 = "+position);
				view = map.get(position);
				holder=(ViewHolder)view.getTag();
			 }
			// Applies the stored state on every bind, so a checkbox shows what mChecked holds.
			holder.selected.setChecked(mChecked.get(position));
			holder.name.setText(arraylist.get(position).toString());
			return view;
		}
			   
	}
	static class ViewHolder{
		CheckBox selected;
		TextView name;
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// db is non-null only if onCreate reached getWritableDatabase.
		if(db!=null){
			db.close();
		}
	}
}
