/*
 * Takes the finishing log path and self-finished flag from the start intent, logs both, has
 * LogSender request the path as an RD log, then stops itself. Binding is refused.
 */
package com.privinex.homee.themepack;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * MainActivity.onPause から起動され、渡された最後のログのPathをRDログとして送信する
 */
public class FinishingLogService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		boolean selfFinished = intent.getBooleanExtra("INTENT.EXTRA_SELF_FINISHED", false);
		String finishingLogPath = intent.getStringExtra("INTENT.EXTRA_FINISHING_LOG_PATH");
		Log.d("FinishingLogService", "self finished: " + selfFinished + ", finishing log: " + finishingLogPath);
		// A later pause sends this intent without the path, so nothing is sent again.
		if(finishingLogPath != null){
			new LogSender(getResources()).sendRDLog(finishingLogPath);
		}
		// stopSelf(startId) stops the service only if no newer start has arrived.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
}
