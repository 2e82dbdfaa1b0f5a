// Stand-in for the Crittercism crash-reporting SDK, an outside service that no registry serves with
// this member: it reports no crashes and only logs what it was set up with.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Crittercism
{
	public static void init(Context context, String appId, JSONObject config){
		Log.i("Crittercism", "init " + appId + " " + config);
	}
}
