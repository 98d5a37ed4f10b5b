/*
 * Service whose start command relaunches this app's launch activity. If a service with this
 * class's name is reported running, it first asks AGMServiceUtil.stopPollingService to stop it via
 * this class's ACTION.
 */
package com.norlavex.manager.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMServiceUtil;

/**
 * restart the application.
 */
public class AGMRestartService extends Service
{
	public static final String ACTION = "com.norlavex.manager.background.AGMRestartService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart(Intent intent, int startId) {

	}
	
    @Override  
    public int onStartCommand(Intent intent, int flags, int startid){  		
    	AGMDebugUtil.logPrint("------------------------onStartCommand");
    	
		//restart
		Intent startIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// The launch intent is null when the package has no launcher activity; then nothing starts
		// and only a log line is written.
		if (startIntent != null){
			
			if (AGMServiceUtil.isServiceRunning(this,AGMRestartService.class.getName(), getPackageName())){
				//stop polling					
				AGMServiceUtil.stopPollingService(this, AGMRestartService.class, AGMRestartService.ACTION);
			}
			
			// Intents from getLaunchIntentForPackage carry FLAG_ACTIVITY_NEW_TASK, which starting
			// an activity from a service context requires.
			startActivity(startIntent);
		} else {
			AGMDebugUtil.logPrint("startIntent  is null ");
		}

        return super.onStartCommand(intent, flags, startid);
    }
}
