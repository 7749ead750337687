/*
 * Checks a server for a newer release, downloads APK files and launches their installation,
 * reporting outcomes through a callback. doUpdate starts a background CheckVersionTask that
 * fetches update.xml, parses it into the shared info field and posts a message code to handler,
 * whose handleMessage shows the prompt, toasts or calls the listener. Accepting the prompt calls
 * downLoadApk, whose worker thread builds the URL, streams the file while posting progress, then
 * opens the system installer unless the user cancelled. doUpdate must run before a client or map
 * download, because those read info.
 */
package com.bratara.MTSafe.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.EnumServiceType;
import com.bratara.MTSafe.widgets.BoldScaleTextView;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class UpdateManager
{
	protected static final String TAG = null;
	/**
	 * Set only by CheckVersionTask; read later by the dialog title, the skip button and
	 * downLoadApk.
	 */
	private UpdateInfo info;// 版本信息
	/**
	 * Address of update.xml: the service URI for UpdateAPK plus "/update.xml", fixed in the
	 * constructor.
	 */
	private String infoUrl = "";
	
	
	private Context context;
	private Thread downGoogleCompThread;
	/**
	 * Message codes for handler; UPDATA_CLIENT, DOWN_SERVICE, DOWN_STORE and DOWN_MAP also serve
	 * as download types for downLoadApk and showUpdataDialog.
	 */
	private final int UPDATA_CLIENT = 1;
	private final int GET_UNDATAINFO_ERROR = 2;
	private final int DOWN_ERROR = 3;
	public final int DOWN_SERVICE = 4;
	public final int DOWN_STORE = 5;
	public final int DOWN_MAP = 6;
	public final int DOWN_ALL = 7;
	private final int SAME_VERSION = 9;
	private final int BIG_VERSION = 10;
	private final int CHANGE_PROGRESS = 11;
	private final int APK_SIZE = 12;
	
	/**
	 * One progress dialog per instance, built in the constructor and reused by every downLoadApk
	 * call; the views below belong to it.
	 */
	private Dialog progressUpdateDialog;	
	private ProgressBar progressUpdateBar;
	private ScaleTextView progressUpdateText;
	private ScaleTextView updateContentText;
	private BoldScaleTextView updateTitleText;
	
	private boolean isReadUpdate = false;
	private UpdateCallbackListener listener;

	/**
	 * 更新程序的构造方法
	 * @param mContext
	 */
	public UpdateManager(Context mContext)
	{
		// The dialog's views are looked up once here, so the download thread and handler reuse the
		// same references.
		this.progressUpdateDialog = new Dialog(mContext,R.style.activity_translucent);
		this.progressUpdateDialog.setContentView(R.layout.dialog_message_update);
		this.progressUpdateBar = (ProgressBar)this.progressUpdateDialog.findViewById(R.id.pd_update);
		this.progressUpdateText = (ScaleTextView)this.progressUpdateDialog.findViewById(R.id.txt_progress);
		this.updateContentText = (ScaleTextView)this.progressUpdateDialog.findViewById(R.id.txt_update_content);
		this.updateTitleText = (BoldScaleTextView)this.progressUpdateDialog.findViewById(R.id.txt_update_title);
		this.infoUrl = RemoteInfo.getUriByServiceType(EnumServiceType.UpdateAPK) + "/update.xml";
		this.context = mContext;
	}

	//获取当前程序的版本号
	private String getVersionName() throws Exception
	{
		//获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		//getPackageName()是当前程序的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
		String version = packInfo.versionName;
		return version;
	}

	//解析更新XML文件中的版本信息
	public UpdateInfo getUpdataInfo(InputStream is) throws Exception
	{
		// Alternative pull-parser reader that fills only version, url and description; every other
		// field keeps its default, so versionCode stays 0.
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(is, "utf-8"); //设置输入流 并指明编码方式

		int type = parser.getEventType();
		UpdateInfo info = new UpdateInfo();//实体
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("version".equals(parser.getName())) {
					// nextText reads the element's text and leaves the parser on its end tag,
					// which the following next() moves past.
					info.setVersion(parser.nextText()); //获取版本号
				} else if ("url".equals(parser.getName())) {
					info.setUrl(parser.nextText()); //获取要升级的APK文件
				} else if ("description".equals(parser.getName())) {
					info.setDescription(parser.nextText()); //获取该文件的信息
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/*
	 * 从服务器中下载APK
	 */
	public File getFileFromServer(ProgressDialog pd,String urlString,String fileName) throws Exception
	{
		//获取要下载的APK文件
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		//获取文件大小
		int totalLength = conn.getContentLength();
		// The bar's maximum is the byte count the server reports; getContentLength gives -1 when
		// no length is sent.
		this.progressUpdateBar.setMax(totalLength);
		InputStream is = conn.getInputStream();
		//创建输出流(保存文件的名字)
		File file = new File(this.getDownLoadFileDirectory(),fileName);
		//不存在则创建
		if(!file.exists())
		{
			file.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		
		// APK_SIZE is posted once before reading, so the handler can append the size in megabytes
		// to the title.
		Message msg1 = new Message();
		msg1.what = APK_SIZE;
		msg1.obj = totalLength;
		handler.sendMessage(msg1);
		try
		{
			// doDownLoad is checked before each 1024-byte chunk, so cancel stops the loop after
			// the current chunk and the partial file is returned.
			while ((len = bis.read(buffer)) != -1 && this.doDownLoad == true)
			{
				fos.write(buffer, 0, len);
				total += len;
				this.progressUpdateBar.setProgress(total);
				
				Message msg = new Message();
				msg.what = this.CHANGE_PROGRESS;
				// The percentage is computed in long so total * 100 cannot overflow int: 512000 of
				// 1024000 bytes gives "50%".
				msg.obj = (total * 100L / totalLength) + "%";
				handler.sendMessage(msg);
			}
		}
		catch (Exception e)
		{
			// On a read or write failure the dialog is hidden and the exception is rethrown; it
			// reaches downLoadApk's thread, which posts DOWN_ERROR.
			this.progressUpdateDialog.hide();
			throw e;
		}
		finally
		{
			// All three streams are closed whether the loop ended normally, by cancel or by an
			// exception.
			fos.close();
			bis.close();
			is.close();
		}
		return file;
	}
	
	
	/**
	 * Picks the external storage root when it is mounted, otherwise the app's internal files
	 * directory, creating it with mkdir if absent; every download is saved here.
	 */
	private File getDownLoadFileDirectory()
	{
		File dirFile = null;
		//判断是否有SD卡
		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			//获取存储卡的根路径
			dirFile = Environment.getExternalStorageDirectory();
		}
		else
		{
			//手机自带的路径
			dirFile = new File(context.getFilesDir().getPath());
		}
		//判断该路径是否存在
		if(!dirFile.exists())
		{
			dirFile.mkdir();
		}
		return dirFile;
	}
	/*
	 * 从服务器中下载APK
	 */
	public File getFileFromServer(ProgressDialog pd, Map<String,String> downLoadInfos)
			throws Exception
	{
		// Downloads several files, named by the map keys, from the URLs in the values into one
		// directory, and returns the first file created.
		File returnFile = null;
		File dirFile = getDownLoadFileDirectory();
		int totalSize = 0;
		int index = 0;
		String[] fileNames = new String[downLoadInfos.size()];
		String[] urlStrings = new String[downLoadInfos.size()];
		// 遍历到map中
		if (downLoadInfos != null)
		{
			// First pass: opens each URL only to read its content length, summing the lengths so
			// one progress bar spans all files, and records names and URLs in map iteration order.
			Iterator<Map.Entry<String,String>> iter = downLoadInfos.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> entry = iter.next();
				//获取要下载的APK文件
				HttpURLConnection conn = (HttpURLConnection) new URL(entry.getValue()).openConnection();
				conn.setConnectTimeout(10000);
				int fileLength = conn.getContentLength();
				totalSize += fileLength;
				fileNames[index] = entry.getKey();
				urlStrings[index] = entry.getValue();
				index++;
				conn.disconnect();
			}
		}
		pd.setMax(totalSize);
		int total = 0;
		// Second pass: downloads in the recorded order; total keeps growing across files, so files
		// of 300 and 700 bytes end at progress 1000.
		for (int i = 0; i < fileNames.length; i++)
		{
			HttpURLConnection downConnection = (HttpURLConnection) new URL(urlStrings[i]).openConnection();
			downConnection.setConnectTimeout(8000);
			InputStream is = downConnection.getInputStream();
			//创建输出流(保存文件的名字)
			File file = new File(dirFile, fileNames[i]);
			//不存在则创建
			if(!file.exists())
			{
				file.createNewFile();
			}
			// The first file in iteration order is the one returned.
			if(returnFile == null)
			{
				returnFile = file;
			}
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			try
			{
				while ((len = bis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}
			} catch (Exception e)
			{
				// On failure the error is posted to handler, the dialog dismissed and the partial
				// file deleted.
				Message msg = new Message();
				msg.what = DOWN_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
				pd.dismiss();
				file.delete();
				this.downGoogleCompThread.stop();
			}
			finally
			{
				// Closed after every file, so each connection is released before the next one
				// opens.
				fos.close();
				bis.close();
				is.close();
				downConnection.disconnect();
			}
		}
		return returnFile;
	}
	/*
	 * 安装服务器中的APK文件
	 */
	private void loadAndInstallApkFromServer(ProgressDialog pd,String myUrlString, String fileName) throws Exception
	{
		// 先将原有的文件删除
		File existFile = new File(getDownLoadFileDirectory(), "mei_update"+ getVersionName() + ".apk");
		// Removes an earlier file named from the installed version name, e.g. mei_update1.2.apk
		// for version 1.2, before downloading.
		if (existFile.exists())
		{
			existFile.delete();
		}
		// 下载文件
		File file = getFileFromServer(pd,myUrlString,fileName);
		// 安装APK
		this.progressUpdateDialog.dismiss();
		// Waits 2.5 seconds on the worker thread after closing the dialog; installation then runs
		// only if the user has not cancelled meanwhile.
		Thread.sleep(2500);
		if (this.doDownLoad)
		{
			installApk(file);
		}
	}
	
	/**
	 * Shared stop flag, read by the download loop and the install check on the worker thread; it
	 * starts true and only the cancel button changes it.
	 */
	private Boolean doDownLoad = true;
	/**
	 * Shows the progress dialog and downloads the file for type on a new thread; any exception
	 * there is reported as DOWN_ERROR.
	 */
	public void downLoadApk(final int type)
	{
		this.progressUpdateDialog.show();
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String myUrlString = "http://"
							+ RemoteInfo.mServiceUri + ":"
							+ RemoteInfo.mServierPort + "/";
					String fileName = "mei_update";
					// UPDATA_CLIENT and DOWN_MAP append paths from info, so info must be loaded.
					// DOWN_SERVICE and DOWN_STORE use fixed paths under Apps/, and any other type
					// keeps the bare base address and the name mei_update.
					switch (type)
					{
					// 更新主程序
					case UPDATA_CLIENT:
						myUrlString += info.getSimpleUrl();
						fileName = "mei_update";
						break;
					case DOWN_SERVICE:
						myUrlString += "Apps/mei_service.apk";
						fileName = "mei_service.apk";
						break;
					case DOWN_STORE:
						myUrlString += "Apps/mei_store.apk";
						fileName = "mei_store.apk";
						break;
					case DOWN_MAP:
						myUrlString += info.getMapUrl();
						fileName = "mei_map.apk";
						break;
					}
					// No ProgressDialog is passed; the single-file overload reports progress
					// through progressUpdateBar and handler instead.
					loadAndInstallApkFromServer(null,myUrlString,fileName);
				} catch (Exception e)
				{
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
		// Set before the thread starts; the click dismisses the dialog and clears doDownLoad,
		// which stops the read loop and skips installation.
		progressUpdateDialog.findViewById(R.id.command_btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				progressUpdateDialog.dismiss();
				doDownLoad = false;
			}
		});
		thread.start();
	}

	/*
	 * 安装下载的APK文件
	 */
	protected void installApk(File file) {
		try {
			// Gives all users read, write and execute permission on the file so the installer can
			// open it; a failure here is only logged, and installation is still attempted.
			String command = "chmod 777 " + file.getPath();
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW); // 内容查看类型(ACTION_VIEW：该类型是只查看内容的)
		// NEW_TASK is required when starting an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + file.getPath()),
								"application/vnd.android.package-archive");
		context.startActivity(intent); // 执行动作
	}
	
	protected void installComponentApk()
	{
		
	}

	/*
	 * 
	 * 弹出对话框通知用户更新程序
	 * 
	 * 弹出对话框的步骤： 1.创建alertDialog的builder. 2.要给builder设置属性, 对话框的内容,样式,按钮
	 * 3.通过builder 创建一个对话框 4.对话框show()出来
	 */
	private void showUpdataDialog(final int type)
	{
		// Builds the confirm prompt: confirm starts downLoadApk(type), while cancel or skip ends
		// in the cancel listener below, which calls doMyLogin().
		AlertDialog.Builder builer = new AlertDialog.Builder(this.context);
		builer.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				downLoadApk(type);
			}
		});
		builer.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		switch (type)
		{
		case UPDATA_CLIENT:
			builer.setTitle(this.context.getString(R.string.check_update) + "--" + this.info.getVersion()); // 设置对话框标题
			// For a client update this replaces the plain cancel button with skip, which stores
			// info's versionCode under SKIP_VERSION. CheckVersionTask reads it on the next check,
			// so skipping 14 hides release 14, but a later 15 is still offered.
			builer.setNegativeButton(R.string.skip_this_version, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					SettingTools settingTools = new SettingTools(context);
					settingTools.setIntShared("SKIP_VERSION", info.getVersionCode());
				}
			});
			break;
		default:
			builer.setTitle(R.string.app_name);
			builer.setMessage(R.string.download_app_from_server);
		}

		// dialog.cancel() from either negative button triggers this; a positive click dismisses
		// rather than cancels, so login continues here only when the update is declined.
		builer.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				doMyLogin();
			}
		});
		AlertDialog dialog = builer.create(); // 创建
		dialog.show(); // 显示对话框
	}
	
	private void showUpdataDialog(final String[] fileNames)
	{
		AlertDialog.Builder builer = new AlertDialog.Builder(this.context);
		builer.setTitle(R.string.app_name);
		builer.setMessage(R.string.download_app_from_server);
		builer.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builer.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		AlertDialog dialog = builer.create(); // 创建
		dialog.show(); // 显示对话框
	}

	private boolean justifyAppVersion(String newVer, String oldVer)
	{

		boolean result = false;

		String[] newVerArray = newVer.split("\\.");
		String[] oldVerArray = oldVer.split("\\.");

		for (int i = 0; i < newVerArray.length; i++)
		{

			if (newVerArray[i].equals(oldVerArray[i]))
			{
				result = false;
			} else
			{
				if (Integer.valueOf(newVerArray[i]) > Integer
						.valueOf(oldVerArray[i]))
				{
					return true;
				}
			}
		}
		return result;

	}
	
	/**
	 * Created during construction, so it runs on the constructing thread's Looper; worker threads
	 * post message codes here, so dialogs, toasts and the listener run on that thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case UPDATA_CLIENT:
			case DOWN_SERVICE:
			case DOWN_STORE:
			case DOWN_MAP:
				//对话框通知用户升级程序
				showUpdataDialog(msg.what);
				break;
			case DOWN_ALL:
				// DOWN_ALL carries its file names as a String array in msg.obj.
				showUpdataDialog((String[]) msg.obj);
				break;
			case GET_UNDATAINFO_ERROR:
				Toast.makeText(context, R.string.failed_connect_server, Toast.LENGTH_LONG).show();
				// Only a failed check passes false to the listener; every other outcome passes
				// true.
				doMyLogin(false);
				break;
			case DOWN_ERROR:
				MessageTools.showToastTextShort(R.string.failed_load_new_version,context);
				doMyLogin();
				break;
			case CHANGE_PROGRESS:
				progressUpdateText.setText(msg.obj.toString());
				break;
			case SAME_VERSION:
				Toast.makeText(context, R.string.lastest_verison, Toast.LENGTH_LONG).show();
				doMyLogin();
				break;
			case BIG_VERSION:
				doMyLogin();
				break;
			case APK_SIZE:
				// Integer division truncates to whole megabytes: 5767168 bytes gives 5.
				int MBSize = Integer.parseInt(msg.obj.toString()) / 1024 / 1024;
				updateTitleText.setText(updateTitleText.getText()+ "("+FormatTools.getDecimal(MBSize,1)+"M)");
				break;
			}
		}

	};
	
	private void doMyLogin()
	{
		this.doMyLogin(true);
	}
	
	/**
	 * Notifies the listener, if doUpdate supplied one, with an empty result string; a
	 * JSONException from it is only logged.
	 */
	private void doMyLogin(boolean value)
	{
		if (listener != null)
		{
			try
			{
				listener.callBack("",value);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public interface UpdateCallbackListener
	{
		void callBack(String results, boolean value) throws JSONException;
	}
	
	/**
	 * Stores the callback and starts the check on a new thread; the result arrives later through
	 * handler.
	 */
	public void doUpdate(boolean showMessage,boolean alwayUpdate, UpdateCallbackListener callback)
	{
		this.listener = callback;
		CheckVersionTask checkVersionTask = new CheckVersionTask(showMessage,alwayUpdate);
		Thread thread = new Thread(checkVersionTask);
		thread.start();
		this.isReadUpdate = true;
	}
	
	/**
	 * Fetches update.xml with a 30-second connect timeout and parses it with UpdateInfoParser. It
	 * stores the result in info and on the application instance's mServiceInfo, then posts one
	 * outcome code, or GET_UNDATAINFO_ERROR on any exception.
	 */
	private class CheckVersionTask implements Runnable
	{
		private boolean showMessage = false;
		private boolean alwayShowUpdate =false;
		public CheckVersionTask(boolean value,boolean update)
		{
			this.showMessage = value;
			this.alwayShowUpdate = update;
		}
		@Override
		public void run()
		{
			try
			{
				// 从网络上获取update.xml的文件信息
				URL url = new URL(infoUrl);
				// 打开连接
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				//设置超时的时间
				conn.setConnectTimeout(30000);
				//获取连接的输入流
				InputStream is = conn.getInputStream();
				//解析XML文件 。由于XML文件比较小，因此使用DOM方式进行解析
				info = UpdateInfoParser.getUpdataInfo(is);
				SafeApplication.getInstance().mServiceInfo = info;
				updateContentText.setText(info.getUpdateContent());
				updateTitleText.setText(info.getDescription());
				
				SettingTools settingTools = new SettingTools(context);
				// When nothing was skipped, the skipped code defaults to the installed version
				// code.
				int saveCode = settingTools.getIntSharedWithDefault("SKIP_VERSION", Utility.getSystemVersionCode(context));
				int myCode;
				// alwayShowUpdate ignores the skip. With installed 12, skipped 14 and server 14,
				// myCode is max(14,12)=14, so no prompt is posted. With alwayShowUpdate it is
				// max(0,12)=12 < 14, so UPDATA_CLIENT is posted.
				if (alwayShowUpdate)
				{
					myCode = 0;
				}
				else
				{
					myCode = saveCode;
				}
				myCode = Math.max(myCode, Utility.getSystemVersionCode(context));
				int infoCode = info.getVersionCode();
				// Only a strictly greater server code prompts. Otherwise showMessage chooses
				// SAME_VERSION, which toasts that the app is current, over BIG_VERSION, which goes
				// to the listener silently; both then call doMyLogin().
				if(myCode  < infoCode)
				{
					Message msg = new Message();
					msg.what = UPDATA_CLIENT;
					handler.sendMessage(msg);
				}
				else if(showMessage)
				{
					Message msg = new Message();
					msg.what = SAME_VERSION;
					handler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.what = BIG_VERSION;
					handler.sendMessage(msg);
				}
				
				conn.disconnect();
			} catch (Exception e)
			{
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};
}
