/*
 * Routes each command, identified by its integer id, to a platform action. Most cases put a
 * Runnable on the game activity's UI thread. That Runnable hands either a typed sub-command or the
 * raw string array to AGMController, its lib interface, AGMViewContainer, AGMNotificationReceiver
 * or AGMServiceUtil. Vibration, URL and APK update, network status, resource path and audio
 * recording run directly on the calling thread. The network case updates the shared AGMGlobal
 * flags and pushes a "netState" string to DemoGLSurfaceView. The activity is read once, at
 * construction, so the handler must be created after AGMAdministrator has an activity.
 */
package com.norlavex.manager.components;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.norlavex.lib.DemoGLSurfaceView;
import com.norlavex.manager.background.AGMNotificationReceiver;
import com.norlavex.manager.bean.AGMAudioRecorder;
import com.norlavex.manager.bean.AGMCommander;
import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMServiceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * One handler owns one recorder, so the start and stop record commands must reach the same handler
 * instance to act on the same recording.
 */
public class AGMNativeHandler {
    /**
     * These ids are used as switch case labels in handleMessage. Two constants with the same value
     * would both appear as case labels, and the switch would not compile.
     */
    static final int MESSAGE_SHOW_MESSAGE = 105;	
    public static final int MESSAGE_EXIT = 99;
    static final int MESSAGE_VIBRATE = 120;
    public static final int MESSAGE_GET_PLATFORM = 103;
    static final int MESSAGE_SHOW_INPUT = 300;
    /**
     * 0x64 is 100 in decimal. It sits between MESSAGE_EXIT (99) and MESSAGE_UPDATEAPK (101)
     * without clashing with either.
     */
    public static final int MESSAGE_OPEN_URL = 0x64;
    static final int MESSAGE_START_RECORD = 140;
    static final int MESSAGE_STOP_RECORD = 141;
    static final int MESSAGE_VIDEO_PLAY = 150;
    static final int MESSAGE_DO_IMAGE = 2005;
    
    /**sdk-库*/
    /**小浮窗设置*/
    public static final int MESSAGE_SDK_SET_TOOLBOX = 1005;
    /**登录*/
    public static final int MESSAGE_SDK_LOGIN = 1001;
    /**注销（切换帐号）*/
    public static final int MESSAGE_SDK_LOGOUT = 1002;
    /**用户中心*/
    public static final int MESSAGE_SDK_USER_CENTER = 1003;
    /**切换帐号*/
    public static final int MESSAGE_SDK_CHANGE_ACCOUNT = 1004;
    /**支付*/
    public static final int MESSAGE_SDK_PAYMENT = 1006;
    /**进入游戏角色数据*/
    public static final int MESSAGE_SDK_ENTER_GAME_DATA = 1011;
    /**创建角色数据*/
    public static final int MESSAGE_SDK_CREATE_ROLE_DATA = 1012;
    /**注销数据*/
    public static final int MESSAGE_SDK_LOGOUT_DATA = 1013;
    /**退出游戏数据*/
    public static final int MESSAGE_SDK_EXIT_GAME_DATA = 1014;
    /**角色升级数据*/
    public static final int MESSAGE_SDK_ROLE_LEVEL_UP_DATA = 1015;
    /**分享*/
    public static final int MESSAGE_SDK_SHARE = 1028;
    
    /**
     * The 1041 to 1043 block asks the controller for app information. Its arguments go through
     * untouched as the raw command array.
     */
    static final int MESSAGE_GET_RUNNING_APP_INFO = 1041;
    static final int MESSAGE_GET_INSTALLED_APP_INFO = 1042;
    public static final int MESSAGE_SDK_START_APP = 1021;
    public static final int MESSAGE_SDK_LOGIN_SUCCEED = 1022;
    public static final int MESSAGE_SDK_REGISTER_SUCCEED = 1023;
    public static final int MESSAGE_SDK_EXIT_APP = 1024;
    public static final int MESSAGE_RETURN_LOGIN = 1026;
    static final int MESSAGE_SHOW_ECODE_INPUT = 303;
    static final int MESSAGE_HTTPS_GET_DATA = 2002;
    static final int MESSAGE_WX_SHARE = 2003;
    static final int MESSAGE_CREATE_QR_CODE = 2004;
    public static final int MESSAGE_SYS_SHARE = 2006;
    static final int MESSAGE_GET_INIT_DATA = 2007;
    static final int MESSAGE_CLOSE_INPUT = 301;
    static final int MESSAGE_PLAY_SOUND_BIG = 106;
    static final int MESSAGE_PLAY_SOUND = 107;
    public static final int MESSAGE_RESTART_APK = 98;
    static final int MESSAGE_STOP_SOUND = 108;
    static final int MESSAGE_STOP_ALL_SOUND = 109;
    static final int MESSAGE_SDK_STATISTIC_DATA = 1031;
    static final int MESSAGE_SET_LANGUAGE = 110;
    static final int MESSAGE_GET_LIB_VERSION = 2001;
    public static final int MESSAGE_UPDATEAPK = 101;
    public static final int MESSAGE_GET_CODEVERSION = 102;
    static final int MESSAGE_GET_MACADDR = 112;
    static final int MESSAGE_GET_APK_LABEL_NAME = 1043;
    static final int MESSAGE_SINA_SHARE_USED = 2010;
    public static final int MESSAGE_GET_RES_PATH = 104;
    static final int MESSAGE_SDK_NOTIFY_OPEN = 55;
    static final int MESSAGE_SDK_NOTIFY_CLOSE = 56;
    /** 网络改变消息*/
    public static final int MESSAGE_NET_CONN_CHANGE = 0xf81;
    /** 添加本地通知消息*/
    static final int MESSAGE_SDK_ADD_LOCAL_NOTIFY = 5501;
    static final int MESSAGE_SDK_REMOVE_LOCAL_NOTIFY = 5502;
   
    /**
     * Created with the handler and never replaced. Start and stop are called on the dispatching
     * thread, not posted to the UI thread.
     */
    private AGMAudioRecorder mAudioRecorder = new AGMAudioRecorder();
    
    /**
     * Every UI-thread case posts through this activity. If AGMAdministrator returned null here,
     * each such case throws a NullPointerException, and the catch in handleMessage only prints it.
     */
    private Activity gameActivity = null;
    
    /**
     * Takes the activity once. A later activity change in AGMAdministrator is not seen by an
     * existing handler.
     */
    public AGMNativeHandler() {
    	gameActivity = AGMAdministrator.getActivity();
	}
    
    /**
	 * 
	 * @param agmCmd 命令
	 */
    public void  handleMessage(final AGMCommander.AGMCommand agmCmd)
    {
    	// This catch covers only work done while handleMessage is running, such as parsing in the
    	// vibrate case or the network lookups. Exceptions thrown inside posted Runnables happen
    	// later on the UI thread and are outside it.
    	try {
    		// Ids with no matching case fall to default, which only prints the id.
    		switch(agmCmd.getCommandId())
    		{
	    		case MESSAGE_SDK_NOTIFY_OPEN:
	    			// Notification service open and close both go to the UI thread and receive the
	    			// captured activity as their context.
	    			gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			    			AGMNotificationReceiver.openNotifyService(gameActivity);
						}
					});
	    			break;
	    		case MESSAGE_SDK_NOTIFY_CLOSE:
	    			gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			    			AGMNotificationReceiver.closeNotifyService(gameActivity);
						}
					});
	    			break;
	    		case MESSAGE_EXIT:
	    			gameActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AGMController.getInstance().exitGame();
						}
					});
	    			break;
	    		case MESSAGE_RESTART_APK:
	    			gameActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AGMController.getInstance().restartApp();		
						}
					});
	    			break;
	    		case MESSAGE_VIBRATE:
	                // Needs at least two elements, with element 1 as the duration in milliseconds.
	                // A shorter array is ignored silently. Non-numeric text throws
	                // NumberFormatException, which the outer catch prints.
	                if (agmCmd.getCommandArray().length > 1) {
	                    long time = Long.parseLong(agmCmd.getCommandArray()[1]);
	                    Vibrate(gameActivity, time);
	                }
	                break;
	    		case MESSAGE_OPEN_URL:
	    			// Element 1 is the URL and is only null-checked. An array of length 1 throws
	    			// ArrayIndexOutOfBoundsException, which the outer catch prints.
	    			if (agmCmd.getCommandArray()[1] != null) {
	                    AGMBridge.openURL(agmCmd.getCommandArray()[1]);
	    			}
	    			break;
	    		case MESSAGE_UPDATEAPK:
                    // Same argument rule as the open URL case: element 1 is passed on if it is not
                    // null.
                    if (agmCmd.getCommandArray()[1] != null) {
                        AGMBridge.updateApk(agmCmd.getCommandArray()[1]);
                    }
	    			break;
					
	            case MESSAGE_SHOW_INPUT:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

				    		// Built inside the Runnable, so the array is read when the UI thread
				    		// runs the task.
				    		String text = "";
				    		
				    		// The last three elements are the final text piece, the type and the
				    		// max length. Elements 1 through length-4 are joined with "@" in front
				    		// of the final piece. For ["300","a","b","c","1","20"] the loop runs
				    		// twice to give "a@b@", then appends "c" to give "a@b@c", with type 1
				    		// and len 20. At length 4 the loop does not run and the text is
				    		// element 1.
				    		for (int i = 0; i < agmCmd.getCommandArray().length - 4; i++) {
								text += agmCmd.getCommandArray()[i + 1] + "@";
							}
				    		text += agmCmd.getCommandArray()[agmCmd.getCommandArray().length - 3];
				    		// Integer.parseInt failures here happen on the UI thread, not under
				    		// the catch in handleMessage.
				    		int type = Integer.parseInt(agmCmd.getCommandArray()[agmCmd.getCommandArray().length - 2]);
				    		int len = Integer.parseInt(agmCmd.getCommandArray()[agmCmd.getCommandArray().length - 1]);
				    		System.out.println("text = " + text + " type = " + type + "len = " + len);
	            			AGMViewContainer.getInstance().showInputView(text, type, len);	
						}
					});
	                break;
	            // sdk-相关===========================================================sdk-相关 
	            case MESSAGE_SDK_LOGIN:
	            	// Each SDK case pulls its typed sub-command from agmCmd inside the Runnable.
	            	// It then calls the matching method on the controller's lib interface on the
	            	// UI thread.
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkLogin(agmCmd.getLoginCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_LOGOUT:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkLogout(agmCmd.getLogoutCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_USER_CENTER:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkUserCenter(agmCmd.getUserCenterCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_CHANGE_ACCOUNT:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkChangeAccount(agmCmd.getSwitchAccountCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_SET_TOOLBOX:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkSetToolBox(agmCmd.getSetFloatViewCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_PAYMENT:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkPayment(agmCmd.getPurchaseCmd());
						}
					});
	                break;
	            // The five role-data cases from here to MESSAGE_SDK_ROLE_LEVEL_UP_DATA all pass
	            // getUserInfoSubmitCmd(). They differ only in which lib interface method receives
	            // it.
	            case MESSAGE_SDK_ENTER_GAME_DATA:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkEnterGameData(agmCmd.getUserInfoSubmitCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_CREATE_ROLE_DATA:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkCreateRoleData(agmCmd.getUserInfoSubmitCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_LOGOUT_DATA:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkLogoutData(agmCmd.getUserInfoSubmitCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_EXIT_GAME_DATA:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkExitGameData(agmCmd.getUserInfoSubmitCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_ROLE_LEVEL_UP_DATA:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkRoleLevelUpData(agmCmd.getUserInfoSubmitCmd());
						}
					});
	                break;
	            case MESSAGE_SDK_SHARE:	            	
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkShare(agmCmd.getSDKShareCmd());
						}
					});
	                break;	                
	            // Unlike the typed SDK cases above, start app, login succeeded, register succeeded
	            // and exit app forward the raw string array.
	            case MESSAGE_SDK_START_APP:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkStartApp(agmCmd.getCommandArray());
						}
					});
	                break;	                
	            case MESSAGE_SDK_LOGIN_SUCCEED:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkLoginSucceed(agmCmd.getCommandArray());
						}
					});
	                break;
	            case MESSAGE_SDK_REGISTER_SUCCEED:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkRegisterSucceed(agmCmd.getCommandArray());
						}
					});
	                break;
	            case MESSAGE_SDK_EXIT_APP:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkExitApp(agmCmd.getCommandArray());
						}
					});
	                break;
	            case MESSAGE_NET_CONN_CHANGE:
	            	{
				    	// Runs on the calling thread, not the UI thread. The AGMGlobal flags are
				    	// therefore written from whichever thread dispatched the command.
				    	ConnectivityManager cm= (ConnectivityManager) 
					        	gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE); 
						// Reset first, so it ends true only if WiFi or mobile is found connected
						// in this pass.
						AGMGlobal.STATUS_CONNECTION = false;
						// The WiFi lookup has no local try. If getNetworkInfo returns null, the
						// NullPointerException leaves this case early through the outer catch.
						// STATUS_CONNECTION then stays false, and neither netState nor the lib
						// interface is updated.
						NetworkInfo.State state = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
						
						if(NetworkInfo.State.CONNECTED == state)
						{	
							AGMGlobal.STATUS_WIFI = true;
							AGMGlobal.STATUS_CONNECTION = true;
						}
						else
						{
							AGMGlobal.STATUS_WIFI = false;
						}
						try
						{
							// Wrapped separately so a failed mobile lookup, such as a null
							// NetworkInfo, counts as no mobile connection. The rest of the case
							// still runs.
							state = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
							if(NetworkInfo.State.CONNECTED == state)
							{
								AGMGlobal.STATUS_GPRS = true;
								AGMGlobal.STATUS_CONNECTION = true;
							}
							else
							{
								AGMGlobal.STATUS_GPRS = false;
							}
						}
						catch(Exception e)
						{
							AGMGlobal.STATUS_GPRS = false;
						}
						
						// WiFi wins over mobile. If both are connected, netState becomes "wifi".
						// If only mobile is connected, it is "mobile". If neither is, it is
						// "none".
						if (AGMGlobal.STATUS_CONNECTION) {
							if (AGMGlobal.STATUS_WIFI) {	
								DemoGLSurfaceView
										.setNativeString("netState", "wifi");									
							} else if (AGMGlobal.STATUS_GPRS) {
								DemoGLSurfaceView.setNativeString("netState", "mobile");
							}
						} else {
							DemoGLSurfaceView.setNativeString("netState", "none");
						}
		        		// Called after the AGMGlobal flags and netState are set, with the raw
		        		// command array passed on.
		        		AGMController.getInstance().getLibInterface().netConnChange(agmCmd.getCommandArray());
		        		
						AGMDebugUtil.logPrint("[AGMNativeHandler][handleMessage():STATUS_CONNECTION = "
								+ AGMGlobal.STATUS_CONNECTION + "]");
						AGMDebugUtil.logPrint("[AGMNativeHandler][handleMessage():STATUS_WIFI = "
								+ AGMGlobal.STATUS_WIFI + "]");
						AGMDebugUtil.logPrint("[AGMNativeHandler][handleMessage():STATUS_GPRS = "
								+ AGMGlobal.STATUS_GPRS + "]");
	            	}
	                break;
	            case MESSAGE_SDK_ADD_LOCAL_NOTIFY:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		// Needs at least five elements. Elements 1 to 4 go to addLocalAlert in
			        		// order. A shorter array only logs a warning.
			        		if (agmCmd.getCommandArray().length >= 5){
			        			AGMServiceUtil.addLocalAlert(gameActivity, agmCmd.getCommandArray()[1], agmCmd.getCommandArray()[2], agmCmd.getCommandArray()[3], agmCmd.getCommandArray()[4]);
			        		}else {
			        			AGMDebugUtil.logPrint("WARNING!!! MESSAGE_SDK_ADD_LOCAL_NOTIFY ERROR");
			        		}
						}
					});
	                break;
	            case MESSAGE_SDK_REMOVE_LOCAL_NOTIFY:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		// Needs at least two elements. Element 1 names the alert to cancel and
			        		// is passed with the flag true. A shorter array only logs a warning.
			        		if (agmCmd.getCommandArray().length >= 2){
			        			AGMServiceUtil.cancelLocalAlert(gameActivity, agmCmd.getCommandArray()[1],true);
			        		}else {
			        			AGMDebugUtil.logPrint("WARNING!!! MESSAGE_SDK_REMOVE_LOCAL_NOTIFY ERROR");
			        		}
						}
					});
	                break;
	            case MESSAGE_RETURN_LOGIN:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Return-to-login goes to the lib interface with the raw array, like
							// the statistic data case below.
							AGMController.getInstance().getLibInterface().returnLogin(agmCmd.getCommandArray());
						}
					});
	                break;
	            case MESSAGE_SDK_STATISTIC_DATA:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		AGMController.getInstance().getLibInterface().sdkStatisticData(agmCmd.getCommandArray());
						}
					});
	                break;
	            case MESSAGE_GET_RUNNING_APP_INFO:
	           		gameActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
				        	AGMController.getInstance().getRunningAppInfo(agmCmd.getCommandArray());
						}
					});
	            	break;
	            case MESSAGE_GET_INSTALLED_APP_INFO:
	            	gameActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AGMController.getInstance().getInstalledAppInfo(agmCmd.getCommandArray());
						}
					});
	                break;
	            // The controller receives the whole array and picks its own arguments from it.
	            case MESSAGE_HTTPS_GET_DATA:
	            	gameActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
			        		AGMController.getInstance().httpsGetData(agmCmd.getCommandArray());
						}
					});
	                break;
	            case MESSAGE_SYS_SHARE:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		// System share uses the typed getSystemShareCmd() sub-command, while
			        		// the other controller calls here take the raw array.
			        		AGMController.getInstance().doSysShare(agmCmd.getSystemShareCmd());
						}
					});
	                break;
	            case MESSAGE_GET_INIT_DATA:
	    			gameActivity.runOnUiThread(new Runnable() {
						// This run has no @Override annotation but still implements Runnable.run.
						// The same holds for the close input, image, version, label and video
						// cases.
						public void run() 
						{	
							AGMController.getInstance().sendInitData();
						}
					});	
	                break;
	    		case MESSAGE_SHOW_ECODE_INPUT:
	            	gameActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
			        		// Needs at least four elements: encoded text, type and max length at
			        		// indices 1 to 3. A shorter array only prints an error.
			        		if (agmCmd.getCommandArray().length >= 4) {
			        			String text = "";
			        			try {
									// Element 1 is URL-decoded as UTF-8, so "a%20b" or "a+b" both
									// become "a b". A malformed escape is printed and leaves text
									// as "", and the input view still opens with empty text.
									text = URLDecoder.decode(agmCmd.getCommandArray()[1],"UTF-8");
								} catch (UnsupportedEncodingException | IllegalArgumentException e) {
									e.printStackTrace();
								}
			        			
			        			// Parse failures for type or len here are thrown on the UI thread.
			        			int type = Integer.parseInt(agmCmd.getCommandArray()[2]);
			        			int len = Integer.parseInt(agmCmd.getCommandArray()[3]);
			    	    		System.out.println("text = " + text + " type = " + type + "len = " + len);
			        			AGMViewContainer.getInstance().showInputView(text, type, len);
			        		}
			        		else {
				        		System.out.println("show input error");
			        		}		
						}
					});
	            	break;
	    		case MESSAGE_CLOSE_INPUT:
	    			gameActivity.runOnUiThread(new Runnable() {
						public void run() {
							// Hides the input view opened by either input case.
							AGMViewContainer.getInstance().hideInputView();
						};
					});
	    			break;
	    		case MESSAGE_DO_IMAGE:
	    			gameActivity.runOnUiThread(new Runnable() {
						public void run() {							
							AGMController.getInstance().doImageWithPath(agmCmd.getCommandArray());
						}
					});
	    			break;
	    		case MESSAGE_GET_LIB_VERSION:
	    			gameActivity.runOnUiThread(new Runnable() {
						public void run() 
						{	
							// Takes no arguments from the command. The controller works from its
							// own state.
							AGMController.getInstance().setLibStatusByScript();
						}
					});
	    			break;
	    		case MESSAGE_GET_APK_LABEL_NAME:
	    			gameActivity.runOnUiThread(new Runnable() {
						public void run() 
						{	
							AGMController.getInstance().getAPKLabelName(agmCmd.getCommandArray());
						}
					});
	                break;
	    		case MESSAGE_GET_RES_PATH:
	    		        // Runs on the calling thread and returns the resource root through
	    		        // nativeSendResult, without going through the UI thread.
	    		        String resPath = AGMFileUtil.getResRootDir();
	    		        AGMDebugUtil.logPrint(resPath);
	    		        AGMNativeManager.nativeSendResult(resPath);
	    		    break;
	    		case MESSAGE_START_RECORD:
	    		    // Start and stop act on the same recorder field on the calling thread. Stop
	    		    // without a prior start is passed straight to the recorder.
	    		    mAudioRecorder.start();
	    		    break;
	    		case MESSAGE_STOP_RECORD:
	    		    mAudioRecorder.stop();
	    		    break;
	    		case MESSAGE_VIDEO_PLAY:
	    			gameActivity.runOnUiThread(new Runnable() {
						public void run() {
							// Video playback receives the raw array on the UI thread.
							AGMController.getInstance().playVideo(agmCmd.getCommandArray());
						}
					});
	                break;
	            default:
	            	// Prints the unhandled id and does nothing else.
	            	System.out.println("other commandId:" + agmCmd.getCommandId());
	            	break;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Static, so it can be called without a handler. Service.VIBRATOR_SERVICE is the Context
     * constant inherited by Service. The handler calls it on the dispatching thread with the
     * duration parsed from element 1.
     */
    public static void Vibrate(final Activity activity, long milliseconds) {
        Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }
}
