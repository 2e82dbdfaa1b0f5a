/*
 * Sends RD logs by fetching the resource URL followed by the log path. The base URL is read once,
 * and each send runs on its own thread so the caller never blocks.
 */
package com.privinex.homee.themepack;

import android.content.res.Resources;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * RDログ送信: R.string.rd_url にログのPathを付けたURLを、メインスレッドの外でリクエストする
 */
public class LogSender
{
	private final String mRdUrl;
	
	public LogSender(Resources resources){
		mRdUrl = resources.getString(R.string.rd_url);
	}
	
	public void sendRDLog(final String path){
		// ThemePackStart.awaitLogs finds these threads by the name "LogSender" and joins them.
		new Thread(new Runnable() {
			public void run() {
				try{
					HttpURLConnection connection = (HttpURLConnection)new URL(mRdUrl + path).openConnection();
					// Reading the response code makes the request go out. The body is never read.
					connection.getResponseCode();
					connection.disconnect();
				}catch(Exception e){
					// A failed send is dropped; the screen goes on without it.
					Log.w("LogSender", "RD log not sent: " + path, e);
				}
			}
		}, "LogSender").start();
	}
}
