// Stand-in for the Flurry analytics SDK, an outside service that no registry serves with these
// members: it sends nothing and only logs each call.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
	public static void onStartSession(Context context, String apiKey){
		Log.i("FlurryAgent", "onStartSession " + apiKey);
	}
	
	public static void onEndSession(Context context){
		Log.i("FlurryAgent", "onEndSession");
	}
	
	public static void onEvent(String eventId, Map<String, String> parameters){
		Log.i("FlurryAgent", "onEvent " + eventId + " " + parameters);
	}
}
