package com.privinex.homee.themepack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the theme pack here in place of a device (README says how to run it).
 * It does the device's part: an intent that no installed app takes throws ActivityNotFoundException;
 * Homee is installed with the activities that -Dhomee names (say Launcher,ThemeChangeActivity), and
 * a store app with -Dstore=true, next to a browser. It launches MainActivity, prints what the screen
 * shows, presses its button with -Dpress=true, hands the service intent of each pause to
 * FinishingLogService as Android would, and prints the intents the app started or broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemePackStart
{
	static final String HOMEE = "com.privinex.launcher2";

	/** Installs the named app with an activity that takes the intents of the filter. */
	static void install(String packageName, String activity, IntentFilter filter){
		ComponentName component = new ComponentName(packageName, packageName + "." + activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** Installs Homee with the named activity, started as the theme pack starts it. */
	static void installHomee(String activity){
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		install(HOMEE, activity, filter);
	}

	/** Installs an app that views the URLs of the scheme: a store (market) or a browser (https). */
	static void installViewer(String scheme){
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme(scheme);
		install("org.example." + scheme, "View", filter);
	}

	/** Hands the intent of the service that the last pause started to FinishingLogService. */
	static void runFinishingLogService(){
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("service started: " + service + " " + service.getExtras());
		Robolectric.buildService(FinishingLogService.class, service).create().startCommand(0, 1);
	}

	/** Waits for the RD logs in flight. */
	static void awaitLogs() throws InterruptedException {
		for(Thread thread : Thread.getAllStackTraces().keySet()){
			if(thread.getName().equals("LogSender")) thread.join(5000);
		}
	}

	private static void printTexts(View view){
		if(view instanceof TextView) System.out.println("screen: " + ((TextView)view).getText());
		if(view instanceof ViewGroup){
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) printTexts(((ViewGroup)view).getChildAt(i));
		}
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApplication = shadowOf(application);
		shadowApplication.checkActivities(true);
		installViewer("https");
		if(Boolean.getBoolean("store")) installViewer("market");
		for(String activity : System.getProperty("homee", "").split(",")){
			if(!activity.isEmpty()) installHomee(activity);
		}

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		printTexts(controller.get().getWindow().getDecorView());
		View button = controller.get().findViewById(R.id.ok_button);
		if(button == null) button = controller.get().findViewById(R.id.btn_simple_theme_apply);
		if(button != null && Boolean.getBoolean("press")) button.performClick();
		System.out.println("finishing: " + controller.get().isFinishing());
		controller.pause();
		runFinishingLogService();
		controller.stop();

		for(Intent intent; (intent = shadowApplication.getNextStartedActivity()) != null; ){
			System.out.println("activity started: " + intent);
		}
		for(Intent intent : shadowApplication.getBroadcastIntents()){
			System.out.println("broadcast: " + intent + " " + intent.getExtras());
		}
		awaitLogs();
	}
}
