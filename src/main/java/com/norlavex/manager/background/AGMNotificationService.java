/*
 * Started service that runs one poll of a push endpoint each time it is started. A background
 * thread POSTs device and account parameters as JSON and parses the returned message list. Each
 * message then either becomes a system notification or, when the app is in the foreground, has its
 * native flag and scripts handed straight to AGMServiceUtil. The thread shares message.txt with
 * checkNotifyDataExist and storeNotifyData; the file holds the whole-server messages from the last
 * successful query so they are not shown again. The static gIsConnectSucceed flag is reset before
 * each request, set on HTTP 200, and gates rewriting that file.
 */
package com.norlavex.manager.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;

import com.norlavex.manager.bean.AGMPropGame;
import com.norlavex.manager.bean.AGMPropUser;
import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.manager.components.AGMBridge;
import com.norlavex.manager.components.AGMImageDownloadTask;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMResUtil;
import com.norlavex.manager.utils.AGMServiceUtil;
import com.norlavex.manager.utils.AGMStringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AGMNotificationService extends Service
{
	public static final String ACTION = "com.norlavex.manager.background.AGMNotificationService";
	
   /**
    * Incremented before each message is handled, so the first message uses 1001. It is both the
    * notification id and the PendingIntent request code, which keeps each message's intent
    * separate.
    */
   private int mCurrNotificationId = 1000;
   private Notification mNotification = null;
   private NotificationManager mManager;
   /**
    * Static, so every PollingThread shares it. Each poll sets it false before its request, and
    * getServerMsgPostJson sets it true when the response code is HTTP 200.
    */
   private static boolean gIsConnectSucceed=false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		initNotifiManager();
		AGMDebugUtil.logPrint("AGMNotificationService onCreate");
	}
	
	@Override  
    public void onDestroy() {
        super.onDestroy();
        AGMDebugUtil.logPrint("AGMNotificationService onDestroy");
    }

	@Override
	public void onStart(Intent intent, int startId) {

	}
	
    @Override  
    public int onStartCommand(Intent intent, int flags, int startid){  		
    	AGMDebugUtil.logPrint("AGMNotificationService onStartCommand");
    	// Each start command launches a new thread, keeping the network request and file I/O off
    	// the main thread. The thread queries once and ends; nothing here repeats the poll.
    	new PollingThread().start();
        return super.onStartCommand(intent, flags, startid);
    }
	
	private void initNotifiManager(){
		// Cached once in onCreate because every notify call in this class goes through mManager.
		mManager=(NotificationManager)getSystemService (NOTIFICATION_SERVICE);
	}
	
	
	/**
	 * For a foreground app, forwards the message's native flag and scripts to AGMServiceUtil and
	 * shows nothing. Otherwise it builds a notification whose tap opens the launch activity or
	 * linkUrl. Null input or an unhandled link type shows nothing.
	 */
	private void showNotificationWithData(AGMNotifyMsgData msgData){

		if(msgData==null){
			AGMDebugUtil.logPrint("Error: msgData is null:");
			return;
		}
		
		long     when    = System.currentTimeMillis();
		CharSequence	title	  = Html.fromHtml(msgData.title);
		// Advanced even when the message ends up not shown, so ids can skip; for example, a
		// dropped message followed by a shown one gives the shown one 1002.
		mCurrNotificationId++;
		boolean isAppOnForeground=false;
		CharSequence    contentStr	=Html.fromHtml(msgData.content);
		isAppOnForeground=AGMServiceUtil.isAppOnForeground(getApplicationContext());
		
		Intent actionIntent=null;
		if(isAppOnForeground){
			AGMDebugUtil.logPrint("isAppOnForeground");
			AGMServiceUtil.setNotifyNativeString(msgData.nativeFlagValue); //set notify native string
			AGMServiceUtil.runNotifyScripts(msgData.runScripts);
		}else{
			// linkType 0 opens this app's launch activity and 1 opens linkUrl with ACTION_VIEW.
			// Any other value leaves actionIntent null, so the message is dropped below.
			switch (msgData.linkType) {
			case AGMNotifyMsgData.LinkType_enterGame:
				// getLaunchIntentForPackage returns null when the package has no launcher
				// activity, which also leads to the early return.
				actionIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				break;
			case AGMNotifyMsgData.LinkType_openUrl:
				actionIntent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(msgData.linkUrl));
				break;
			default:
				break;
			}
			if(actionIntent==null) {
				AGMDebugUtil.logPrint("the actionIntent is null");
				return;
			}
			
			AGMDebugUtil.logPrint("begin show message:"+contentStr);
			
			// The extras eglsNotifyValue and eglsNotifyScript carry the same data the foreground
			// path passes to AGMServiceUtil, so the opened activity can apply it after the tap.
			// Blank values are not attached.
			if (!isAppOnForeground) {
				//deal notify value when app is not on Foreground
				if (AGMStringUtil.isStringBlank(msgData.nativeFlagValue) == false) {
					actionIntent.putExtra("eglsNotifyValue", msgData.nativeFlagValue);
				}
				
				if (!AGMStringUtil.isStringBlank(msgData.runScripts)){
					actionIntent.putExtra("eglsNotifyScript", msgData.runScripts);
				}
			
			}
			// FLAG_CANCEL_CURRENT with the per-message request code replaces any older pending
			// intent under the same code, so this message's extras are the ones delivered.
			PendingIntent contentIntent =PendingIntent.getActivity(this, mCurrNotificationId, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// Below API 16 both branches build the same plain notification with the "icon"
			// drawable. Only API 16 and later get max priority, the separate notify icon and the
			// big-image or big-text styles.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
			{		
				 Notification.Builder builder=new Notification.Builder(this);
					builder.setContentIntent(contentIntent)
			        .setSmallIcon(AGMResUtil.getDrawableId(getApplicationContext(), "icon"))
			        .setTicker(title)
			        .setWhen(when)
			        .setAutoCancel(true)
			        .setContentTitle(title)
			        .setContentText(contentStr);
					// build() exists from Android 4.1; before, the Builder names it getNotification().
					mNotification = builder.getNotification();
					// DEFAULT_SOUND is OR'd into the built notification so the default sound plays
					// alongside any defaults the builder already set.
					mNotification.defaults |= Notification.DEFAULT_SOUND;
					mManager.notify(mCurrNotificationId, mNotification);
			}
			else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			{
				Notification.Builder builder=new Notification.Builder(this);
				builder.setContentIntent(contentIntent)
				        .setSmallIcon(AGMResUtil.getDrawableId(getApplicationContext(), "icon"))
				        .setTicker(title)
				        .setWhen(when)
				        .setAutoCancel(true)
				        .setContentTitle(title)
				        .setContentText(contentStr);
				mNotification = builder.getNotification();
				mNotification.defaults |= Notification.DEFAULT_SOUND;
				mManager.notify(mCurrNotificationId, mNotification);
				
			}else{		
				Notification.Builder builder=new Notification.Builder(this);
				builder.setContentIntent(contentIntent).setSmallIcon(AGMResUtil.getDrawableId(getApplicationContext(), "egls_agm_notify_icon")).setTicker(title)
		        .setWhen(when)
		        .setAutoCancel(true)
		        .setContentTitle(title)
		        .setPriority(Notification.PRIORITY_MAX)
		        .setContentText(contentStr);
				// msgType 0 keeps the builder unchanged, 1 defers posting until the image download
				// finishes, and 2 attaches a BigTextStyle. Any other value is posted like a normal
				// message.
				if(msgData.msgType == AGMNotifyMsgData.NotifyType_normal){
				// normal notification: no extra style
				}else if(msgData.msgType == AGMNotifyMsgData.NotifyType_bigImage){
					String imageUrl =msgData.bigImageUrl;
					// Captured now because mCurrNotificationId keeps advancing for later messages
					// in the same poll before the download callback runs.
					final int notifyId = mCurrNotificationId;
					AGMImageDownloadTask.ImageLoadedCallback callback=new AGMImageDownloadTask.ImageLoadedCallback() {

						@Override
						public void loaded(Bitmap bitMap,String url) {
							AGMDebugUtil.logPrint("==============imageurl:"+imageUrl);
							AGMDebugUtil.logPrint("==============url:"+url);
							// Posts only when the loaded URL matches the one requested for this
							// message; otherwise this message gets no notification.
							if(imageUrl!=null && imageUrl.equals(url)){
								showBigPicNotification(bitMap,builder,notifyId);
							}
							}   
						};
											
					AGMImageDownloadTask task=new AGMImageDownloadTask(callback);
					task.execute(imageUrl);
					// Returning skips the immediate notify, so this message is posted only from
					// the download callback.
					return;
				}else if(msgData.msgType ==  AGMNotifyMsgData.NotifyType_bigText){
					
					Notification.BigTextStyle style = new Notification.BigTextStyle();
					style.setBigContentTitle(msgData.bigTxtTitle)
							.bigText(msgData.bigTxtContent);
					style.setSummaryText(msgData.bigTxtSummary);
					
					builder.setStyle(style);
				}
				// build() is available here because this branch runs only on API 16 and later.
				mNotification = builder.build();

				// Writes the fixed color value into Notification's color field by reflection.
				// Where that field does not exist, getDeclaredField throws, the exception is only
				// printed, and the notification is still posted.
				Class<?> clazz = mNotification.getClass();
				try {
					Field field = clazz.getDeclaredField("color");
					field.setAccessible(true);
					field.set(mNotification,
							Color.rgb(0, 0x81, 0xd5));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mNotification.defaults |= Notification.DEFAULT_SOUND;
				mManager.notify(mCurrNotificationId, mNotification);
			}
		}
				
	}
	
	/**
	 * Finishes a big-image message once its bitmap arrives. It reuses the builder prepared in
	 * showNotificationWithData, so title, intent and priority carry over. It posts under the id
	 * reserved before the download, with the same reflective color and default sound as the other
	 * API 16+ path.
	 */
	protected void showBigPicNotification(Bitmap bitmap,Notification.Builder builder,int notifyId) {
		Notification.BigPictureStyle bigPicStyle = new Notification.BigPictureStyle();
		bigPicStyle.bigPicture(bitmap);
		
		builder.setStyle(bigPicStyle);
				Notification notification = builder.build();
				Class clazz = notification.getClass();
				try {
					Field field = clazz.getDeclaredField("color");
					field.setAccessible(true);
					field.set(notification,
							Color.rgb(0, 0x81, 0xd5));
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				
				
				notification.defaults |= Notification.DEFAULT_SOUND;
				
				mManager.notify(notifyId, notification);
	}
	/**
	 *store a fixed test message in message.txt
	 *@return the test message, or null if it is already stored
	 */	
	private String getTestServerMessage() throws UnsupportedEncodingException{
		AGMAdministrator.setPackageName(getPackageName());
		String testString="test message";
		String msgFilePath=AGMFileUtil.getResRootPath("message.txt");
		// Only an exact match with the test string returns null. Any other content, including a
		// JSON array written by storeNotifyData, is overwritten with the test string.
		byte storedFileData[]=AGMFileUtil.readByteFromFile(msgFilePath);
		if(storedFileData!=null){
			String storedMsgStr=new String(storedFileData,"utf-8");
			if(storedMsgStr.equals(testString)){
				return null;
			}
		}
		byte testMsgBytes[]=testString.getBytes("utf-8");
		AGMFileUtil.writeByteToFile(msgFilePath, testMsgBytes);
		System.out.println("recive message :"+testString);
		return testString;
	}

	/**
	 * One poll: fetch the response, show or skip each listed message, then persist the
	 * whole-server messages only if the request got HTTP 200.
	 */
	class PollingThread extends Thread{
		String serverMsgString=null;
		@Override
		public void run() {
			// Forces logging on for the rest of the process before the poll starts.
			AGMDebugUtil.setPrintLog(true);
			AGMDebugUtil.logPrint("getmsg begin get notification .....");
			try {
				// Cleared first so a failed request in this poll cannot reuse a previous poll's
				// success.
				gIsConnectSucceed=false;
				serverMsgString = getServerMsgPostJson();
				AGMDebugUtil.logPrint("getmsg serverMsgString:"+serverMsgString);
				// Collects every whole-server message in this response, including those skipped as
				// already shown. The stored file therefore mirrors the latest response instead of
				// growing.
				JSONArray needStoreArr = new JSONArray();// need store JSONArray
				
				if (!AGMStringUtil.isStringBlank(serverMsgString)){
					try {
						JSONObject dataJson = new JSONObject(serverMsgString);
						
						// A missing totalCount or list throws JSONException, which ends parsing;
						// messages shown before that point stay shown.
						int msgCount = dataJson.getInt("totalCount");
						if (msgCount > 0) {
							JSONArray msgArr = dataJson.getJSONArray("list");
							
							for (int i = 0; i < msgArr.length(); i++)
							{
								String tempStr = msgArr.getString(i);
								AGMDebugUtil.logPrint("PollingThread getmsg tempStr:"+tempStr);
								
								AGMNotifyMsgData msgData = AGMNotifyMsgData.CreateWithJsonStr(tempStr);
								
								// Messages with pushMode 1 are never stored or checked, so they
								// are shown each time the server returns them. A null msgData
								// reaches showNotificationWithData, which logs and returns.
								if(msgData != null && msgData.targetType == AGMNotifyMsgData.TargetType_all) {

									//only store 整服的msg
									needStoreArr.put(tempStr);
									// Compared against the array stored after the previous
									// successful poll. A match skips display but the message is
									// still kept in needStoreArr.
									if (checkNotifyDataExist(tempStr)){
										continue; //not deal if the same to last query.  总体推送就让其显示一次吧
										}
								}
								showNotificationWithData(msgData);
							}				
						}
						
					} catch (JSONException e) {
						AGMDebugUtil.logPrint("getmsg deal error JSONException");
						e.printStackTrace();
					}
					
				}
				
				// The file is rewritten only after HTTP 200. A 200 with no whole-server messages
				// stores an empty array, and a failed request leaves the previous record in place.
				if (gIsConnectSucceed)
				{
					storeNotifyData(needStoreArr); //store recently data			
				}
				
			} catch (UnsupportedEncodingException e) {
				// Thrown while reading message.txt; the rest of the list is abandoned and nothing
				// is stored.
				AGMDebugUtil.logPrint("getmsg UnsupportedEncodingException");
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Returns the response body with line breaks removed. It returns an empty string when
	 * parameters can't be built, the request throws, or the status isn't 200, and null when
	 * neither notify nor passport host is set.
	 */
	public String getServerMsgPostJson()
	{
		String resultStr = "";
		
		AGMAdministrator.setPackageName(getPackageName());
		JSONObject jsonObj = new JSONObject();
		if (addParameters(jsonObj) == false)
		{
			AGMDebugUtil.logPrint("getmsg addParameters error");
			return resultStr;
		}
		
		String paramsStr = jsonObj.toString();
		
		AGMPropGame gameProp = AGMPropGame.Create();
		
		String notifyUrlStr = gameProp.getNotifyUrlStr();
		if (AGMStringUtil.isStringBlank(notifyUrlStr))
		{
			notifyUrlStr = gameProp.getPassportUrlStr();
			if(AGMStringUtil.isStringBlank(notifyUrlStr))
			{
			    AGMDebugUtil.logPrint("getmsg notifyUrlStr error");
			    return null;
			}
		}
		
		String queryUrlStr = "https://"+notifyUrlStr+"/push/service/client/queryAll"; 
		
		HttpURLConnection connection = null;
		try { 
	        URL my_url = new URL(queryUrlStr); 
	        connection =(HttpURLConnection) my_url.openConnection(); 
	        connection.setDoOutput(true); 
	        connection.setDoInput(true); 
	        connection.setRequestMethod("POST"); 
	        connection.setUseCaches(false); 
	        connection.setConnectTimeout(10000); 
	        connection.setInstanceFollowRedirects(true); 
	        connection.setRequestProperty("Content-Type", "application/json"); 
	        connection.connect(); 
	      
	        //write to http body
	        DataOutputStream out =new DataOutputStream(connection.getOutputStream());
	        byte [] content = paramsStr.getBytes("utf-8");
	        out.write(content, 0, content.length);
	        out.flush();
	        out.close();// flush and close 
        
	        int statusCode=connection.getResponseCode();
	        AGMDebugUtil.logPrint("getmsg statusCode:"+statusCode);
	        if (statusCode == HttpURLConnection.HTTP_OK)
	        {
	        	// Set as soon as the status is 200, before the body is read.
	        	gIsConnectSucceed = true;
	            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8")); 
	            String line; 
	            while ((line = reader.readLine()) != null) 
	                resultStr += line; 
	            reader.close();  
	        }
	        connection.disconnect();
	    } catch (Exception e) {
	        // Every failure is caught here; whatever was read so far is returned and the
	        // connection is closed.
	        e.printStackTrace(); 
	        if (connection != null) {
	        	connection.disconnect();
	        }
	    } 

		return resultStr;
	}
	
	/**
	 * Returns true only when message.txt parses as a JSON array holding an entry equal to dataStr,
	 * ignoring case. A missing, blank or non-array file returns false, so the message is shown.
	 */
	private boolean checkNotifyDataExist(String dataStr) throws UnsupportedEncodingException{
		boolean result = false;
		//check if the infomation is showed recently
		String msgFilePath=AGMFileUtil.getResRootPath("message.txt");
		
		AGMDebugUtil.logPrint("===getmsg msgFilePath:"+msgFilePath);
		
		byte storeFileData[]=AGMFileUtil.readByteFromFile(msgFilePath);
		if(storeFileData!=null){
			String storedMsgStr=new String(storeFileData,"utf-8");
			if(!AGMStringUtil.isStringBlank(storedMsgStr)){
				try {
					JSONArray storeDataArr = new JSONArray(storedMsgStr);
					for (int i = 0; i < storeDataArr.length(); i++)
					{	
						String tempStr = storeDataArr.getString(i);
						if (tempStr.equalsIgnoreCase(dataStr)) {
							result = true;
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Overwrites the whole file with the given array, replacing any earlier record or test string.
	 */
	private void storeNotifyData(JSONArray dataArr){
		String msgFilePath=AGMFileUtil.getResRootPath("message.txt");
		String storeStr = dataArr.toString();
		
		AGMDebugUtil.logPrint("===getmsg storeStr:"+storeStr);
		AGMFileUtil.writeByteToFile(msgFilePath, storeStr.getBytes());
	}
	
	/**
	 * Returns true when a notify or passport host is set and a language is found, taken from the
	 * user properties or, failing that, the game properties. It then fills six keys; a
	 * JSONException during put still returns true.
	 */
	private boolean addParameters(JSONObject jsonObj){
		boolean result = false;
		String macStr = AGMBridge.getMacAddress(this);
		AGMPropGame gameProp = AGMPropGame.Create();
		AGMPropUser userProp = AGMPropUser.Create();
		
		String languageStr =userProp.getLanguageStr();
		String notifyUrlStr = gameProp.getNotifyUrlStr();
		
		if (AGMStringUtil.isStringBlank(notifyUrlStr)==false 
				||AGMStringUtil.isStringBlank(gameProp.getPassportUrlStr())==false)
		{							
			if(AGMStringUtil.isStringBlank(languageStr)){
				languageStr=gameProp.getLanguageStr();
			}
			if (AGMStringUtil.isStringBlank(languageStr)==false){
				String gameStr = gameProp.getGameSignStr();
				String subGameStr = userProp.getSubGameStr();
				String passportStr = userProp.getEglsAccountStr();
				String roleIdStr = userProp.getRoleIdStr();
				
				try {
					// org.json's put with a null value removes the key, so properties that return
					// null are left out of the request.
					jsonObj.put("game", gameStr);
					jsonObj.put("roleId", roleIdStr);
					jsonObj.put("passport", passportStr);
					jsonObj.put("locale", languageStr);
					jsonObj.put("mac", macStr);
					jsonObj.put("subgame", subGameStr);
				} catch (JSONException e) {
					AGMDebugUtil.logPrint("!!!!!!!!getmsg createparamsJsonObj  error :");
				    e.printStackTrace();
				}
				result = true;
		     }		
		}
		else {
			AGMDebugUtil.logPrint("getmsg notifyUrlStr error");
		}		
		
		return result;
	}
}
