/*
 * Loads a tracker device's icon as a Bitmap, trying in turn the app's default drawable, the icon
 * bytes held in the device's DeviceInfo, a cached file in the app's files directory, and finally a
 * download from the server that fills that cache. One initDeviceIcon overload puts each result
 * into an ImageView; the other hands each result to a CircleIconListener. Both share the mBitmap
 * field, which is recycled before a cached file is decoded into it. Every decode from a stream
 * first calls getOptions on a separate stream to pick a sample size that fits the requested width
 * times height.
 */
package com.bratara.MTSafe.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CircleIconTools {
	private final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	private final int LOAD_ICON = 1;
	private final int LOAD_ICON_FAILED  = 2; 
	/**
	 * Last bitmap decoded from the default drawable or a cached icon file; it is recycled before a
	 * cached file is decoded into it again.
	 */
	private Bitmap mBitmap;
	/**
	 * One loader per instance serves every download started by either initDeviceIcon overload.
	 */
	public CircleIconTools() {
		asyncStaticMapLoader = new AsyncStaticMapLoader();
    }
	private AsyncStaticMapLoader asyncStaticMapLoader;
	/**
	 * 把默认的车头图片添加到imageview上
	 * @param iv
	 */
	private void setDefaultIcon(ImageView iv, int imgWidth, int imgHeight) {
		// Keeping the default in mBitmap lets a later cached-file load recycle it.
		mBitmap = getDefaultIcon(iv.getResources(), imgWidth, imgHeight);
		iv.setImageBitmap(mBitmap);
	}

	private Bitmap getDefaultIcon(Resources res , int imgWidth, int imgHeight)
	{
		InputStream is = res.openRawResource(R.drawable.default_photo);
		
		// getOptions reads the bounds from this stream and leaves it consumed.
		BitmapFactory.Options options = getOptions(imgWidth, imgHeight, is);
		
		if(mBitmap != null && !mBitmap.isRecycled())
		{
			mBitmap.isRecycled();
			System.gc();
		}
		// A second openRawResource gives the decoder a fresh stream, since the first one was used
		// up by the bounds pass.
		return BitmapFactory.decodeStream(res.openRawResource(R.drawable.default_photo),null,options);
	}

	
	/**
	 * Each later source overrides the image set by an earlier one: move bytes, then compass bytes
	 * or the default, then the named icon file. An empty imei shows only the default, and an imei
	 * with no DeviceInfo leaves the view untouched.
	 */
	public void  initDeviceIcon(String imei,ImageView iv, final int imgWidth, final int imgHeight){
		//设置地图上的车头默认图标为车
		if(imei.equals("")){
			setDefaultIcon(iv, imgWidth, imgHeight);
		}
		else
		{
			DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(imei);
			if(deviceInfo!=null)
			{
				final String iconName= deviceInfo.DeviceIconName; 
				byte[] iconBytes_Front = deviceInfo.DeviceIconCompass;
				byte[] iconBytes_Move = deviceInfo.DeviceIcon; 
				
				if(iconBytes_Move!=null && iconBytes_Move.length>0)
				{
					Bitmap bm = Utility.bytes2Bimap(iconBytes_Move);
					iv.setImageBitmap(bm);
				}
				
				// Only null is checked here, so an empty compass array still goes to bytes2Bimap
				// instead of the default.
				if(iconBytes_Front!=null)
				{
					Bitmap bm = Utility.bytes2Bimap(iconBytes_Front);
					iv.setImageBitmap(bm);
				}else
				{
					setDefaultIcon(iv, imgWidth, imgHeight);
				}
				
				// A non-empty icon name is also the cache file name under the app's files
				// directory.
				if(!iconName.equals(""))
				{
					final File photoFile = new File(PHOTO_DIR,iconName);
					final File interFile = new File(iv.getContext().getFilesDir().getPath());
					if(!interFile.exists())
					interFile.mkdir();
					final File f =  new File(interFile,iconName);
					// With no cached file, the icon is fetched from the server by imei; the
					// callback only writes the bitmap bytes into the file, so the next call takes
					// the cached branch below. Any exception while writing is ignored.
					if(!f.exists())
					{
						String url = "http://"+RemoteInfo.mServiceUri+":"+RemoteInfo.mServierPort+"/Tracker/GetIconToImage/"+imei;
						
						asyncStaticMapLoader.loadStaticPic(iv, url, new AsyncStaticMapLoader.CallBackListener() {
							
							@Override
							public void staticMapImageLoad(ImageView imageView, Bitmap bitmap) {
								try {
									f.createNewFile();
									byte[] b = Utility.bitmap2Bytes(bitmap);
									FileOutputStream output = new FileOutputStream(f);
									output.write(b, 0, b.length);
									output.close();
								} catch (Exception e) {
								}
							}
						});
					}else
					{
						try {
							// Recycle the previous bitmap before replacing it, so two full icons
							// are not held at once.
							if(mBitmap != null && !mBitmap.isRecycled())
							{
								mBitmap.recycle();
								System.gc();
							}
							
							
							// The bounds pass and the real decode each get their own
							// FileInputStream, because the bounds pass consumes its stream.
							BitmapFactory.Options options = getOptions(imgWidth, imgHeight,new FileInputStream(f));
							mBitmap = BitmapFactory.decodeStream(new FileInputStream(f),null,options); 
							
							if(mBitmap != null)
								iv.setImageBitmap(mBitmap); 
							else
								setDefaultIcon(iv,imgWidth,imgHeight);	
						}
						catch (IOException e) {
							// A missing or unreadable cache file falls back to the default icon.
							setDefaultIcon(iv,imgWidth,imgHeight);
						}
					}
				}
				
			}
		}
		
		
	}
	
	/**
	 * The listener can fire up to three times for one call: once for move bytes, once for the
	 * compass bytes or the default, and once for the icon file. For example, a device with move
	 * bytes and a cached file gets three calls; the last one carries the file's icon. An empty
	 * imei gives one call with the default; an unknown imei gives none.
	 */
	public void  initDeviceIcon(String imei,Context context,final int imgWidth, final int imgHeight,final CircleIconListener circleIconListener){
		Bitmap returnedBitmap = null;
		//设置地图上的车头默认图标为车
		if(imei.equals("")){
			returnedBitmap = getDefaultIcon(context.getResources(),imgWidth,imgHeight);
			circleIconListener.onSucceedLoadImage(returnedBitmap,imei);
		}
		else
		{
			DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(imei);
			if(deviceInfo!=null)
			{
				final String iconName= deviceInfo.DeviceIconName; 
				byte[] iconBytes_Front = deviceInfo.DeviceIconCompass;
				byte[] iconBytes_Move = deviceInfo.DeviceIcon; 
				
				if(iconBytes_Move!=null && iconBytes_Move.length>0)
				{
					returnedBitmap = Utility.bytes2Bimap(iconBytes_Move);
					circleIconListener.onSucceedLoadImage(returnedBitmap,imei);
				}
				
				if(iconBytes_Front!=null)
				{
					returnedBitmap = Utility.bytes2Bimap(iconBytes_Front);
					circleIconListener.onSucceedLoadImage(returnedBitmap, imei);
				}else
				{
					returnedBitmap = getDefaultIcon(context.getResources(),imgWidth,imgHeight);
					circleIconListener.onSucceedLoadImage(returnedBitmap,imei);
				}
				
				if(!iconName.equals(""))
				{
					final File photoFile = new File(PHOTO_DIR,iconName);
					final File interFile = new File(context.getFilesDir().getPath());
					if(!interFile.exists())
						interFile.mkdir();
					final File f =  new File(interFile,iconName);
					if(!f.exists())
					{
						String url = "http://"+RemoteInfo.mServiceUri+":"+RemoteInfo.mServierPort+"/Tracker/GetIconToImage/"+imei;
						
						// No view is passed, so the downloaded icon reaches the caller only
						// through this callback.
						asyncStaticMapLoader.loadStaticPic(null,url, new AsyncStaticMapLoader.CallBackListener() {
							
							@Override
							public void staticMapImageLoad(ImageView imageView, Bitmap bitmap) {
								try {
									f.createNewFile();
									byte[] b = Utility.bitmap2Bytes(bitmap);
									FileOutputStream output = new FileOutputStream(f);
									output.write(b, 0, b.length);
									output.close();
									// The icon is decoded back from the file just written, so it
									// gets the same scaling as a cached load. If writing or
									// decoding throws, the exception is ignored and the listener
									// gets no further call.
									mBitmap = BitmapFactory.decodeStream(new FileInputStream(f),null,getOptions(imgWidth, imgHeight,new FileInputStream(f))); 
									if(mBitmap != null)
										circleIconListener.onSucceedLoadImage(mBitmap,imei);
									else
									{
										Bitmap returnedBitmap = getDefaultIcon(context.getResources(),imgWidth,imgHeight);
										circleIconListener.onSucceedLoadImage(returnedBitmap,imei);
									}
									
								} catch (Exception e) {
								}
							}
						});
					}else
					{
						try {
							if(mBitmap != null && !mBitmap.isRecycled())
							{
								mBitmap.recycle();
								System.gc();
							}
							
							// Two separate streams are opened: one for the bounds pass inside
							// getOptions and one for the decode.
							mBitmap = BitmapFactory.decodeStream(new FileInputStream(f),null,getOptions(imgWidth, imgHeight,new FileInputStream(f))); 
							
							if(mBitmap != null)
								circleIconListener.onSucceedLoadImage(mBitmap,imei);
							else
							{
								returnedBitmap = getDefaultIcon(context.getResources(),imgWidth,imgHeight);
								circleIconListener.onSucceedLoadImage(returnedBitmap,imei);
							}
						}
						catch (IOException e) {
							returnedBitmap = getDefaultIcon(context.getResources(),imgWidth,imgHeight);
							circleIconListener.onSucceedLoadImage(returnedBitmap,imei);
						}
					}
				}
				
			}
		}
	}
	
	
	
	/**
	 * Receives each candidate icon together with the imei it was requested for.
	 */
	public interface CircleIconListener
	{
		public void onSucceedLoadImage(Bitmap bitmap,String imei);
	}
	
	
	/**
	 * Builds decode options that scale an image down to about imgWidth*imgHeight pixels. It reads
	 * and consumes the caller's stream, so the caller must decode from a different stream.
	 */
	public BitmapFactory.Options getOptions(int imgWidth,int imgHeight,InputStream is)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is,null,options);
		// The pixel budget is width times height; for example, 120 by 80 passes 9600 to
		// computeSampleSize, together with the bounds just read and -1.
		options.inSampleSize =  Utility.computeSampleSize(options, -1, imgWidth*imgHeight); 
		options.inDither=true;		    										
		// RGB_565 uses 2 bytes per pixel and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable=true;
		options.inInputShareable=true;
		// Turning bounds-only mode off makes the returned options decode real pixels.
		options.inJustDecodeBounds = false;
		
		return options;
	}
	
}
