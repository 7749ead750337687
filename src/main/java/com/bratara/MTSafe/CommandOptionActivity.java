/*
 * Lets the user send configuration and query commands to the trackers ticked in a sliding list,
 * and shows each tracker's reply in its row. A grid offers five options: the first four open
 * dialogs that are built once, cached in dialogList by grid position and shown again later, and
 * the fifth sends A10 at once. Every send goes through getCommandInfoList, which reads the ticks
 * from commandAdapter, marks those rows pending and hands the list to commandTools. Replies come
 * back through the CommandTools callback, which writes text into the "response" entry of the row
 * with the matching imei in listItem and refreshes the adapter. A10 replies that carry a position
 * are turned into an address asynchronously.
 */
package com.bratara.MTSafe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bratara.MTSafe.adapter.CommandListAdapter;
import com.bratara.MTSafe.adapter.HomeGridViewAdapter;
import com.bratara.MTSafe.common.AsyncAddressLoader;
import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CommandInfo;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.GridItem;
import com.bratara.MTSafe.datastructure.SimpleTypeInfo;
import com.bratara.MTSafe.widgets.LabelEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandOptionActivity extends CommonActivity {

	private GridView gridViewCommandOption;
	private SlidingDrawer sd_Command;
	private ListView carList;
	/**
	 * Keyed by grid position 0 to 3. The fence dialog is key 2, which getGeoFenceValue relies on.
	 */
	private Map<Integer, Dialog> dialogList = new HashMap<Integer, Dialog>();
	/**
	 * One row per tracker with the keys devicename, imei and response. It is the backing list of
	 * commandAdapter, so rows changed here show after notifyDataSetChanged.
	 */
	private ArrayList<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
	private CommandListAdapter commandAdapter;
	private AsyncAddressLoader loader = new AsyncAddressLoader();// get address for A10
															// result

	private String selectedImei = "";
	/**
	 * Becomes true after the first pre-draw has sized the drawer, so the layout size is set once
	 * per activity instance.
	 */
	private boolean hasInit = false;

	/**
	 * Each callback updates rows in listItem by imei. The adapter is only refreshed when at least
	 * one row was visited.
	 */
	private CommandTools commandTools = new CommandTools(new CommandTools.CallBackListener() {

		public void returnResponseResult(List<CommandStateInfo> result) {
			if (result.size() > 0) {
				for (CommandStateInfo item : result) {
					// An A10 reply that carries a position gets an address instead of a status
					// text; without text (offline, pending) it gets the status text.
					if (item.ResponseCommand.equals("A10") && !item.ResponseText.equals(""))
						getAddressByImei(item.Imei, item.ResponseText);
					else if (item.ResponseCommand.equals("E01")){
						// An E01 reply changes its row only when its text contains all three
						// markers. Otherwise the row keeps its previous text, such as the pending
						// state set when the command was sent.
						if(item.ResponseText.indexOf("500A")>=0&&item.ResponseText.indexOf("5009")>=0&&item.ResponseText.indexOf("500B")>=0){
							updateResponseState(item.Imei, item.Status);
						}
					}else {
						updateResponseState(item.Imei, item.Status);
					}
				}
				commandAdapter.notifyDataSetChanged();
			}
		}

		public void returnOfflineDevices(String[] devices) {
			if (devices.length > 0) {
				for (String imei : devices) {
					// -1000 is the state given to every offline device. CommandStateInfo turns it
					// into a text resource like any other state.
					updateResponseState(imei, -1000);
				}
				commandAdapter.notifyDataSetChanged();
			}
		}

		public void noConnectionToNetWork() {
			MessageTools.showToastTextShort(R.string.network_wrong,
					CommandOptionActivity.this);
		}

		public void noPermissionToSendCommand(String[] imeiArr) {
			MessageTools.showToastTextShort(R.string.no_permission,
					CommandOptionActivity.this);

			for (String imei : imeiArr) {
				// -989 makes updateResponseState blank the row instead of looking up a text.
				updateResponseState(imei, -989);
			}
		}
	});

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Calls super.onCreate, then inflates and wires every view. Because the language listener
	 * reruns it, the views, listeners and adapters are all rebuilt with resources in the new
	 * language.
	 */
	private void initFirst(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_command_option);

		initAllComponent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		initFirst(savedInstanceState);

		// Stored in the field inherited from CommonActivity. It reuses the original bundle so a
		// language change rebuilds the screen the same way.
		changeLanguageListener = new SystemSettingActivity.ChangeLanguageListener() {
			@Override
			public void afterChangeLanguage() {
				initFirst(savedInstanceState);
			}
		};
	}

	private Map<String, Object> getCommandItemFromVehicleInfo(
			DeviceInfo deviceInfo) {
		Map<String, Object> returnValue = new HashMap<String, Object>();
		returnValue.put("devicename", deviceInfo.DeviceName);
		returnValue.put("imei", deviceInfo.SN_IMEI_ID);
		returnValue.put("response", "");
		return returnValue;
	}

	/**
	 * Quotes are stripped before comparing, so "\"123\"" matches the row 123. Only the first
	 * matching row changes, and an unknown imei changes nothing. Any state other than -989 becomes
	 * text through CommandStateInfo.getResponseTextResourceId.
	 */
	private void updateResponseState(String imei, int responseState) {
		imei = imei.replace("\"", "");
		for (Map<String, Object> item : listItem) {
			if (!item.get("imei").toString().equals(imei))
				continue;

			if (responseState != -989)
				item.put("response", getResources().getString(CommandStateInfo.getResponseTextResourceId(responseState)));
			else
				item.put("response", "");

			break;
		}
	}

	/**
	 * responseText is split on commas, with field 1 as latitude and field 2 as longitude. Fewer
	 * than three fields, or non-numeric values, throw. The address is written into the row
	 * asynchronously and the list is refreshed then.
	 */
	private void getAddressByImei(String imei, String responseText) {
		// Only the first row with that imei gets the address. For example, "x,22.5,114.1" asks for
		// the address at latitude 22.5 and longitude 114.1, and the callback writes the address
		// into the captured row map.
		for (Map<String, Object> item : listItem) {
			if (!item.get("imei").toString().equals(imei))
				continue;
			String[] infos = responseText.split(",");
			loader.loadAddress(null, Double.valueOf(infos[1]),
					Double.valueOf(infos[2]),
					new AsyncAddressLoader.AddressListener() {
						@Override
						public void onSucceedGetAddress(TextView v,
								String address) {
							item.put("response", address);
							commandAdapter.notifyDataSetChanged();
						}
					},this);
			break;
		}
	}

	private void initCommandList() {
		List<DeviceInfo> deviceInfoList = SafeApplication.getInstance()
				.getAllTrackers();
		// A language change runs this again: the rows start over, so each tracker is listed once.
		listItem.clear();
		int index = 0;
		for (DeviceInfo deviceInfo : deviceInfoList) {
			// Rows follow the order of getAllTrackers.
			listItem.add(index++,
					getCommandItemFromVehicleInfo(deviceInfo));
		}

		// A new adapter is built on each call, so ticks from before a language change are not
		// carried over.
		commandAdapter = new CommandListAdapter(listItem, this);
		if (commandAdapter.isSelected.containsKey(selectedImei))
			commandAdapter.isSelected.put(selectedImei, true);

		carList.setAdapter(commandAdapter);
	}

	private void initAdapter() {
		// Add option item
		List<GridItem> items = new ArrayList<GridItem>();

		final String[] textArray = this.getResources().getStringArray(
				R.array.main_command);
		// These five bitmaps set the grid size. R.array.main_command must hold at least five
		// strings, or textArray[i] throws.
		final Bitmap[] logoArray = {
				Utility.decodeResource(getResources(), R.drawable.home_speed),
				Utility.decodeResource(getResources(), R.drawable.home_upload),
				Utility.decodeResource(getResources(), R.drawable.home_fence),
				Utility.decodeResource(getResources(), R.drawable.home_tel),
				Utility.decodeResource(getResources(), R.drawable.home_map) };

		
		for (int i = 0; i < logoArray.length; i++) {
			// Item ids run from "more_setting_0" to "more_setting_4".
			GridItem item = new GridItem("more_setting_" + i, textArray[i],
					logoArray[i], null);
			items.add(item);
		}

		HomeGridViewAdapter adapter = new HomeGridViewAdapter(items, this);
		gridViewCommandOption.setAdapter(adapter);
	}

	private void initAllComponent() {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		sd_Command = (SlidingDrawer) findViewById(R.id.command_sd);
		selectedImei = getIntent().getStringExtra("ImeiNo");
		gridViewCommandOption = (GridView) findViewById(R.id.gv_commandoptions);
		carList = (ListView) findViewById(R.id.command_lv_carlist);

		gridViewCommandOption
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions 0 to 3 open the speed, GPRS interval, fence and authorised
						// number dialogs, in the order of contentViewId. Position 4 sends A10 with
						// an empty parameter without any dialog.
						if (position <= 3) {
							showCommandOptionDialog(position);
						} else {
							switch (position) {
							case 4:
								commandTools
										.doMultipleCommands(getCommandInfoList("",
												"A10"));
								break;
							}

						}
					}
				});

		final ViewTreeObserver vto = gridViewCommandOption
				.getViewTreeObserver();
		// The drawer is sized at pre-draw because measured heights exist only then. It gets what
		// is left under the grid and title: for example, 1200 − 400 − 100 gives 700.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				if (!hasInit) {
					android.view.ViewGroup.LayoutParams layoutParams = sd_Command
							.getLayoutParams();
					int myHeight = getMainContentView().getMeasuredHeight()
							- gridViewCommandOption.getMeasuredHeight()
							- getMainContentView().getTitleHeight();
					layoutParams.height = myHeight;
					sd_Command.setLayoutParams(layoutParams);
					hasInit = true;
				}

				return true;
			}
		});
		initAdapter();
		initCommandList();
	}

	private void getGeoFenceValue(String[] geoInfo) {
		// Fills the fence dialog with latitude, longitude and radius from geoInfo[0] to
		// geoInfo[2]. Nothing happens if that dialog has not been opened yet.
		if (dialogList.get(2) != null) {
			Dialog dialog = dialogList.get(2);
			LabelEditText labelEditTextRaduis = (LabelEditText) dialog
					.findViewById(R.id.command_et_radius);
			LabelEditText labelEditTextLat = (LabelEditText) dialog
					.findViewById(R.id.command_et_lat);
			LabelEditText labelEditTextLng = (LabelEditText) dialog
					.findViewById(R.id.command_et_lng);

			labelEditTextLat.setContentText(geoInfo[0]);
			labelEditTextLng.setContentText(geoInfo[1]);
			labelEditTextRaduis.setContentText(geoInfo[2]);
		}
	}

	private void registerScreenActionReceiver() {
		IntentFilter filter = new IntentFilter();
	}

	protected void onResume() {
		super.onResume();
		registerScreenActionReceiver();
	}

	private void showCommandOptionDialog(int id) {
		// Cancel only hides the dialog and confirm dismisses it, but the Dialog object stays
		// cached. Reopening it therefore shows the values typed before.
		if (dialogList.get(id) == null) {
			final Dialog dialog = new Dialog(this, R.style.activity_translucent);

			dialog.setContentView(contentViewId(id));

			dialog.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// The fence index spinner offers 1 to 8, with Name holding the digit as text.
			if (id == 2) {
				LabelEditText labelEditTextIndex = (LabelEditText) dialog
						.findViewById(R.id.command_et_index);

				ArrayList<SimpleTypeInfo> list = new ArrayList<SimpleTypeInfo>();
				for (int i = 1; i <= 8; i++) {
					list.add(new SimpleTypeInfo(i, String.valueOf(i)));
				}
				labelEditTextIndex.setSpinnerData(list);
			}

			dialog.findViewById(R.id.command_btn_confirm).setOnClickListener(
					getClickByIndex(id, dialog));
			dialog.findViewById(R.id.command_btn_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.hide();
						}
					});

			// This runs on every show, not just the first, so the width is set each time the
			// dialog appears.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface shownDialog) {
					Utility.initWidth(dialog,R.id.layout_info);
				}
			});
			dialog.show();
			dialogList.put(id, dialog);
		} else {
			dialogList.get(id).show();
		}
	}

	private int contentViewId(int index) {
		// The speed layout is the default for index 0 and for any index not listed.
		int i = R.layout.command_option_speed;
		switch (index) {
		case 1:
			i = R.layout.command_option_gprs_interval;
			break;
		case 2:
			i = R.layout.command_option_fence;
			break;
		case 3:
			i = R.layout.command_option_auth_number;
			break;
		}

		return i;
	}

	/**
	 * Builds one CommandInfo per tracker ticked in isSelected, in getAllTrackers order. Each row
	 * is first set to state 0 so it shows a pending text. With nothing ticked, it shows a toast,
	 * opens the drawer so trackers can be picked and returns the empty list.
	 */
	private List<CommandInfo> getCommandInfoList(String value,
			String commandCode) {
		List<CommandInfo> commandInfoList = new ArrayList<CommandInfo>();

		for (DeviceInfo deviceInfo : SafeApplication.getInstance()
				.getAllTrackers()) {
			if (commandAdapter.isSelected.get(deviceInfo.SN_IMEI_ID)) {
				CommandInfo commandInfo = new CommandInfo();
				commandInfo.CommandCode = commandCode;
				commandInfo.CommandParameter = value;
				commandInfo.ImeiNO = deviceInfo.SN_IMEI_ID;
				updateResponseState(commandInfo.ImeiNO, 0);
				commandInfoList.add(commandInfo);
			}
		}
		commandAdapter.notifyDataSetChanged();

		if (commandInfoList.size() == 0) {
			MessageTools.showToastTextShort(R.string.one_option_atleast, this);
			sd_Command.open();
		}
		return commandInfoList;
	}

	private View.OnClickListener getClickByIndex(final int index,
			final Dialog dialog) {
		// Every branch ends at dialog.dismiss unless the fence checks return early, which leaves
		// the fence dialog open for correction.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (index) {
				case 0:
					LabelEditText labelEditTextSpeed = (LabelEditText) dialog
							.findViewById(R.id.command_et_speed);
					String speedValue = labelEditTextSpeed.getContentText();
					// Empty text sends nothing, but the dialog still closes. Text that is not a
					// number throws. For example, 120 is sent as B07 with parameter "120", while
					// 300 shows the max value text followed by 255.
					if (!speedValue.equals(""))
						if (Integer.parseInt(speedValue) < 256) {
							commandTools.doMultipleCommands(getCommandInfoList(
									speedValue, "B07"));
						} else {
							MessageTools
									.showToastTextShort(
											getResources().getString(
													R.string.max_value_tips)
													+ 255,
											CommandOptionActivity.this);
						}

					break;

				case 1:
					LabelEditText labelEditTextGprsInterval = (LabelEditText) dialog
							.findViewById(R.id.command_et_gprs_interval);
					String intervalValue = labelEditTextGprsInterval
							.getContentText();
					if (!intervalValue.equals(""))
						if (Integer.parseInt(intervalValue) < 65535) {
							commandTools.doMultipleCommands(getCommandInfoList(
									intervalValue, "A12"));
						} else {
							MessageTools
									.showToastTextShort(
											getResources().getString(
													R.string.max_value_tips)
													+ 65535,
											CommandOptionActivity.this);
						}
					break;

				case 2:
					LabelEditText labelEditTextIndex = (LabelEditText) dialog
							.findViewById(R.id.command_et_index);
					LabelEditText labelEditTextRaduis = (LabelEditText) dialog
							.findViewById(R.id.command_et_radius);
					LabelEditText labelEditTextLat = (LabelEditText) dialog
							.findViewById(R.id.command_et_lat);
					LabelEditText labelEditTextLng = (LabelEditText) dialog
							.findViewById(R.id.command_et_lng);
					CheckBox checkBoxIn = (CheckBox) dialog
							.findViewById(R.id.command_cb_infence);
					CheckBox checkBoxOut = (CheckBox) dialog
							.findViewById(R.id.command_cb_outfence);

					String index = ((SimpleTypeInfo) labelEditTextIndex.getSpinnerSelectedItem()).Name;
					// An empty fence field counts as out of range, so it gets its field's message
					// below. Non-numeric text throws.
					int radius = labelEditTextRaduis.getContentText().equals("") ? -1
							: Integer.valueOf(labelEditTextRaduis.getContentText());
					double lat = labelEditTextLat.getContentText().equals("") ? 91
							: Double.valueOf(labelEditTextLat.getContentText());
					double lng = labelEditTextLng.getContentText().equals("") ? 181
							: Double.valueOf(labelEditTextLng.getContentText());
					if (radius > Integer.MAX_VALUE || radius < 0) {
						MessageTools.showToastTextShort(
								R.string.invalid_radius_input,
								CommandOptionActivity.this);
						return;
					}

					if (lat > 90 || lat < -90) {
						MessageTools.showToastTextShort(
								R.string.invalid_lat_input,
								CommandOptionActivity.this);
						return;
					}

					if (lng > 180 || lng < -180) {
						MessageTools.showToastTextShort(
								R.string.invalid_lng_input,
								CommandOptionActivity.this);
						return;
					}

					// The raw typed text is sent, not the parsed numbers. For example, index 3,
					// latitude 22.5, longitude 114.1, radius 200, in ticked and out unticked gives
					// "3,22.5,114.1,200,1,0".
					String codeParameters = index
							+ ","
							+ labelEditTextLat.getContentText()
							+ ","
							+ labelEditTextLng.getContentText()
							+ ","
							+ labelEditTextRaduis.getContentText()
							+ ","
							+ (checkBoxIn.isChecked() ? "1" : "0")
							+ ","
							+ (checkBoxOut.isChecked() ? "1" : "0");
					commandTools.doMultipleCommands(getCommandInfoList(
							codeParameters, "B05"));

					break;

				case 3:
					LabelEditText labelEditTextNumber1 = (LabelEditText) dialog
							.findViewById(R.id.let_number1);
					LabelEditText labelEditTextNumber2 = (LabelEditText) dialog
							.findViewById(R.id.let_number2);
					LabelEditText labelEditTextNumber3 = (LabelEditText) dialog
							.findViewById(R.id.let_number3);

					String number1 = labelEditTextNumber1.getContentText();
					String number2 = labelEditTextNumber2.getContentText();
					String number3 = labelEditTextNumber3.getContentText();
					// The numbers are joined without checks, so empty fields leave empty slots:
					// for example, "123,," when only the first is filled.
					String value = number1 + "," + number2 + ","+number3;
					commandTools.doMultipleCommands(getCommandInfoList(value,
							"A71"));
					break;
				}

				// Reached after every case except the fence validation returns.
				dialog.dismiss();

			}
		};
	}
}
