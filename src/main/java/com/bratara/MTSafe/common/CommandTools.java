/*
 * Builds CommandInfo requests for devices by imei and sends them to the server in one batch. The
 * server's reply lists offline imeis, and the rest are handed to a per-batch Timer that queries
 * their command state. Each round's states go to CallBackListener, the still-pending imeis become
 * the next round's query, and the timer stops when none remain. Callers only learn outcomes
 * through the four listener methods: permission refused, offline devices, network failure, or
 * response results.
 */
package com.bratara.MTSafe.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceCommand;
import com.bratara.MTSafe.datastructure.CommandInfo;
import com.bratara.MTSafe.datastructure.CommandStateInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Sends commands through RestfulWCFServiceCommand, then polls for their results on a Timer until
 * none is pending or 60 seconds have passed since that batch was sent.
 */
public class CommandTools {
	/**
	 * Codes are sent as CommandCode. Polling treats A10, FC6 and E01 specially;
	 * COMMAND_MAINTENANCE and COMMAND_E01 share "E01", so results for either go through the E01
	 * check.
	 */
	public static final String COMMAND_AUTH_NUMBER = "A71";
	public static final String COMMAND_TRACKONDEMAN = "A10";
	public static final String COMMAND_DISTANCE = "A14";
	public static final String COMMAND_GPRSINTERVAL = "A12";
	public static final String COMMAND_WORK_MODE = "A19";
	public static final String COMMAND_GEOFENCE = "B05";
	public static final String COMMAND_SPEEDALARM = "B07";
	public static final String COMMAND_JOURNEY = "F08";
	public static final String COMMAND_MAINTENANCE = "E01";
	public static final String COMMAND_SETTING_DEVICE_PASSWORD = "F20";
	public static final String COMMAND_OTA_CHECK="FC5";
	public static final String COMMAND_OTA_CHECK_FILE="FC6";
	public static final String COMMAND_E01="E01";
	public static final String COMMAND_MAINTENANCE_JOURNEY = "5009";
	public static final String COMMAND_MAINTENANCE_INTERVAL = "500A";
	public static final String COMMAND_MAINTENANCE_JOURNEY_FIRST = "500B";
	
	private String[] executeImeis;
	private CallBackListener m_CallBackListener;
	/**
	 * Milliseconds between polls after the first 3 second delay.
	 */
	private int m_ResponseInterval = 5000;
	private Gson m_Gson = new Gson();
	//总的等待响应次数
	private int m_Responsetime = 5;
	private boolean isExcute = false;
	private long executeTime=0L;
	
	private boolean mRepeat = false;
	
	public CommandTools(CallBackListener callBackListener){
		m_CallBackListener = callBackListener;
	}
	
	public CommandTools(CallBackListener callBackListener,int responseInterVal){
		m_CallBackListener = callBackListener;
		m_ResponseInterval = responseInterVal;
	}
	public CommandTools(CallBackListener callBackListener,int responseInterVal,boolean repeat){
		m_CallBackListener = callBackListener;
		m_ResponseInterval = responseInterVal;
		mRepeat = repeat;
	}

	/**
	 * This path needs a permission of exactly 2, while doMultipleCommands accepts any value of 2
	 * or more.
	 */
	public void doSingleCommand(String commandText,final String imei,String command){
		if(SafeApplication.getInstance().getPermission()!=2){
			m_CallBackListener.noPermissionToSendCommand(new String[]{imei});
		}
		else{
			isExcute = false;
			//获取当前的语言
			String language = Locale.getDefault().getLanguage();
			// A Chinese default locale sends "2052"; every other locale sends "1033".
			if(language.equals("zh")){
				language="2052";
			}
			else{
				language="1033";
			}
			List<CommandInfo> commandInfos = new ArrayList<CommandInfo>();
			//得到第一个指令
			CommandInfo commandInfo = new CommandInfo();
			commandInfo.ImeiNO = imei;
			commandInfo.ClientLanguage = language;
			//设置发送什么指令
			commandInfo.CommandCode = command;
			//设置指令的参数
			commandInfo.CommandParameter = String.valueOf(commandText);
			commandInfos.add(commandInfo);
			
			doMultipleCommands(commandInfos);
		}
	}
	
	public void doMultipleCommands(final List<CommandInfo> commandInfos){
		// Set before the empty check; the batch's 60 second polling window starts here.
		executeTime = DateTools.getNow().getTime();
		//如果所有连接到RUSERFULL 的Device是空的 那么就不执行
		if(commandInfos.size()==0)
			return;
		
		// Imeis keep the list's order, and duplicates are kept.
		final String[]  imeiArr = new String[commandInfos.size()];
		int index=0;
		for (CommandInfo commandInfo : commandInfos) {
			imeiArr[index] = commandInfo.ImeiNO;
			index++;
		}
		
		if(SafeApplication.getInstance().getPermission()<2){
			m_CallBackListener.noPermissionToSendCommand(imeiArr);
		}else{
			isExcute = false;
			// The send time is copied so that a later call resetting executeTime cannot move this
			// batch's 60 second deadline.
			final long sendTime = executeTime;
			RestfulWCFServiceCommand commandServive = new RestfulWCFServiceCommand();
			//发送指令至手机
			commandServive.sendCommandsToP66(commandInfos, new HTTPRemote.CallbackListener(){

				@Override
				public void callBack(String s,boolean bSuccess) throws JSONException {
					if(bSuccess){
						String[] offlineDeviceImeis; 
						// The reply is a JSON-like string array; for example, ["a","b"] becomes
						// "a,b" after stripping and splits into two offline imeis, while [] yields
						// none.
						if(s.replace("[", "").replace("]", "").replace("\"", "").equals("")){
							offlineDeviceImeis = new String[0];
						}
						else{
							offlineDeviceImeis = s.replace("[", "").replace("]", "").replace("\"", "").split(",");
						}   
							
						//总共需要执行指令的数量
						int executeCommandsCount =  imeiArr.length - offlineDeviceImeis.length;
						//在线的设备imei
						String[] onlineDeviceImeis = new String[executeCommandsCount];
						
						if(offlineDeviceImeis.length>0){
							//通知用户有的机器不在线
							m_CallBackListener.returnOfflineDevices(offlineDeviceImeis);
						}
						
						//有在线的设备时开始查询指令响应
						if(onlineDeviceImeis.length>0){
							int counter = 0;
							// Collects, in send order, every sent imei that is not listed as
							// offline.
							for (String imei : imeiArr) {
								boolean contain = false;
								for (String offlineImei : offlineDeviceImeis) {
									if(offlineImei.equals(imei)){
										contain = true;
										break;
									}
								}
								if(contain==false){
									onlineDeviceImeis[counter] = imei;
									counter++;
								}
							}
							
							// Polling starts only when some imei is missing from the reply, and
							// then covers only those online imeis.
							iniReponseTimer(onlineDeviceImeis, sendTime);
						}
					}
					else{
						// A failed send reports no network and starts no polling.
						m_CallBackListener.noConnectionToNetWork();
					}
				}
			});
		}
	}
	
	/**
	 * Each call starts its own Timer thread with its own batch state, so batches sent one after
	 * another are polled apart. isExcute lets only one poll request be outstanding; a tick that
	 * finds one in flight does nothing.
	 */
	private void iniReponseTimer(final String[] imeis, final long sendTime){
		Timer reponseTimer = new Timer();
		// The first poll runs 3000 ms after sending, then once every m_ResponseInterval.
		reponseTimer.schedule(new TimerTask() {
			private String[] executeImeis = imeis;
			private boolean isExcute = false;
			private long executeTime = sendTime;

			@Override
			public void run() {
				if(isExcute==false){
					isExcute = true;
					
					//准备好已经发送成功的列表
					mCommandService.responseCommandResult(executeImeis, new HTTPRemote.CallbackListener() {
						@Override
						public void callBack(String s,boolean bSuccess) throws JSONException {
							// Clearing the flag on every reply lets the next tick issue a new
							// query.
							isExcute = false;
							long now = DateTools.getNow().getTime();
							// The deadline is checked before bSuccess, so even a failed query ends
							// the batch once 60000 ms have passed since sending. A single state is
							// then reported, for the first still-pending imei (or "" if none),
							// with status -2.
							if(now-executeTime >= 60*1000){
								reponseTimer.cancel();
								m_CallBackListener.returnResponseResult(new ArrayList<CommandStateInfo>(){{
									add(new CommandStateInfo(executeImeis.length>0?executeImeis[0]:"",-2));
								}});
							}
							else{
								isExcute = false;
								//从最近的命令发送情况中检查所有发送成功的
								if(bSuccess){
									List<CommandStateInfo> commandResultList = m_Gson.fromJson(s, new TypeToken<List<CommandStateInfo>>(){}.getType());
									
									for (Iterator<CommandStateInfo> it = commandResultList.iterator(); it.hasNext();) {
										CommandStateInfo stateInfo = it.next();
										
										//如果返回的指令不对 那么只能说明命令里指定了坏的参数
										if(stateInfo.ResponseText.equals("Digit format error!")) stateInfo.Status = -100;
									}
									//返回响应结果给用户
									m_CallBackListener.returnResponseResult(commandResultList);
									
									//查找还在发送的指令信息
									List<String> sendingImeis = new ArrayList<String>();
									for (CommandStateInfo commandStateInfo : commandResultList) {
										//状态为0表示正在发送 未收到服务器ack(可能是GPRS断网了，也可能正在命令排队中)
										if(commandStateInfo.Status==0){
											// For A10 with status 0, an empty ResponseText keeps
											// the imei pending; any text promotes the status to 1.
											if(commandStateInfo.ResponseCommand.equals(COMMAND_TRACKONDEMAN)){
												if(commandStateInfo.ResponseText.equals("")){
													sendingImeis.add(commandStateInfo.Imei);
												}
												else{
													//如果是按需追踪的状态为0 说明服务器回ack，手机告诉服务器已提交GPS数据 但未回ack(可能是GPRS断网)
													commandStateInfo.Status = 1; 
												}
											}
											else{
												sendingImeis.add(commandStateInfo.Imei);
												continue;
											}
										}
										
										if(commandStateInfo.Status==1){
											// FC6 stays pending even after status 1, so it is
											// queried again.
											if(commandStateInfo.ResponseCommand.equals(COMMAND_OTA_CHECK_FILE)){
												sendingImeis.add(commandStateInfo.Imei);
												continue;
											}
											
											// E01 is marked -100 unless ResponseText has exactly
											// 14 characters and characters 10 to 13 are "0000";
											// for example, a 14-character text ending in "0000"
											// becomes 1.
											if(commandStateInfo.ResponseCommand.equals(COMMAND_E01)){
												commandStateInfo.Status = -100;
												
												//返回的指令格式为 从左数 offset为10 先对指令长度进行判定

												if(commandStateInfo.ResponseText.length()==14){
													if(commandStateInfo.ResponseText.substring(10, 14).equals("0000")){
														commandStateInfo.Status = 1;
													}
												}
											}
										}
									}
									
									// Only pending imeis are queried on the next tick; statuses
									// other than 0 and 1 drop out of polling.
									if(sendingImeis.size()>0){
										//继续查询仍在发送的指令
										executeImeis = sendingImeis.toArray(new String[sendingImeis.size()]);
									}
									else{
										m_Responsetime = 5;
										reponseTimer.cancel();
									}
								}
							}
						}
				  });
				}
			}
		},3000,m_ResponseInterval);
	}
	
	public interface CallBackListener{
		
		public void returnOfflineDevices(String[] imeis);
		
		public void returnResponseResult(List<CommandStateInfo> commandResultList);
		
		public void noConnectionToNetWork();
		
		/**
		 * Receives every imei of the refused request, not only offline ones.
		 */
		public void noPermissionToSendCommand(String[] offlineImeis);
	}
	
	/**
	 * One service instance is reused by every poll of every batch; the field initializer runs at
	 * construction even though the field is declared last.
	 */
	private RestfulWCFServiceCommand mCommandService = new RestfulWCFServiceCommand();
}
