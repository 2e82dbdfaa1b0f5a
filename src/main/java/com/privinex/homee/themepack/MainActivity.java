/*
 * Acts as the launcher screen of a theme pack. onCreate first tries to open the launcher app's own
 * theme-change activity and finishes at once if that start succeeds. Otherwise it checks whether
 * the launcher package is installed. If it is not, it shows a prompt to get it from the store; if
 * it is, it shows a button that broadcasts this pack as the theme to apply. Button handlers only
 * record a log path and finish. onPause then hands that path and the self-finished flag to
 * FinishingLogService. Analytics sessions follow onStart and onStop.
 */
package com.privinex.homee.themepack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener
{
	/**
	 * Picks which of the two dialog layouts onCreate builds when the launcher's theme-change
	 * activity could not be started.
	 */
	private enum SHOW_LAYOUT{
		NO_HOMEE,
		SIMPLE,
	}
	private static final String SET_THEME_PACKAGE_NAME = "privinex_homee_set_theme_pkg_name";
	private static final String SET_THEME_TIME = "privinex_homee_set_theme_time";
	private static final String SET_THEME_INTENT = "com.privinex.home.theme";
	
	private static final String HOMEE_PACKAGE = "com.privinex.launcher2";
	private static final String HOMEE_DIALOG_ACTIVITY = "ThemeChangeActivity";
	private static final String HOMEE_GOOGLE_PLAY = "market://details?id=com.privinex.launcher2&referrer=themepack/%s";
	private static final String HOMEE_GOOGLE_PLAY_ALT = "https://play.google.com/store/apps/details?id=com.privinex.launcher2&referrer=themepack/%s";
	private String mPackageName;
	private LogSender mLogSender;
	/**
	 * Set to true by the button handlers when they finish the activity. onPause forwards it as an
	 * extra on every service start.
	 */
	private boolean mSelfFinished = false;
	/**
	 * Holds at most one pending log path. onPause forwards it once and then clears it, so a later
	 * pause does not send it again.
	 */
	private String mFinishingLogPath;		// 最後のログのPath
	private static final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (dialog != null) dialog.cancel();
		}
	};
	private static final boolean isFlurry = true;
	private static final boolean isCrittercism = true;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mPackageName = getPackageName();
		// タイトルバーを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLogSender = new LogSender(getResources());
		setup3rdParty();
		
		// The show logs and layouts below are reached only when starting the launcher activity
		// threw.
		if (tryToShowDialogInHomee()){
			finish();
		}else {
			switch (decideLayout()) {
				case NO_HOMEE:{
					setupViewsNoHomee();
					mLogSender.sendRDLog("need_homee/"+mPackageName+"/show");
					
					break;
				}
				case SIMPLE:{
					setupViewsSimple();
					mLogSender.sendRDLog("simple/"+mPackageName+"/show");
					break;
				}
			}
		}
	}
	
	/**
	 * Builds an explicit intent for "<launcher package>.ThemeChangeActivity". startActivity throws
	 * ActivityNotFoundException when no such component exists. Every exception is swallowed and
	 * reported as false, so the caller falls back to its own dialogs.
	 */
	private boolean tryToShowDialogInHomee(){
		boolean result = false;
		try{	
			Intent intent = new Intent(Intent.ACTION_MAIN);
			ComponentName cn = new ComponentName(HOMEE_PACKAGE, HOMEE_PACKAGE+"."+HOMEE_DIALOG_ACTIVITY);
	        intent.setComponent(cn);
	        startActivity(intent);
			result = true;
		}catch(Exception e){}
		return result;
	}
	
	private SHOW_LAYOUT decideLayout(){
        boolean isHomeeInstalled = findInstallApp(HOMEE_PACKAGE);
        if (!isHomeeInstalled) {
        	return SHOW_LAYOUT.NO_HOMEE;
        } else {
        	return SHOW_LAYOUT.SIMPLE;
        }
	}
	
	protected void onPause(){
		super.onPause();
		// The service is started on every pause, even without a click, with the flag and the path
		// only when one was recorded.
		Intent serviceIntent = new Intent(getApplicationContext(), FinishingLogService.class);
		serviceIntent.putExtra("INTENT.EXTRA_SELF_FINISHED", mSelfFinished);
		if(mFinishingLogPath != null){
			// 最後のログをセットして送信
			serviceIntent.putExtra("INTENT.EXTRA_FINISHING_LOG_PATH", mFinishingLogPath);
			mFinishingLogPath = null;
		}
		
		startService(serviceIntent);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		setFlurry();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		endFlurry();
	}
	
	/**
	 * ボタンが押されたときの処理
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch only records the click log path. The log itself goes out later from onPause,
		// which runs after the handler calls finish.
		if(R.id.ok_button == id) {
			// ログ送信
			mFinishingLogPath = "need_homee/"+mPackageName+"/click";
			launchHomeePlay();
		} else if(R.id.btn_simple_theme_apply == id) {
			try{
				// ログ送信
				mFinishingLogPath = "simple/"+mPackageName+"/click";
				setThisTheme();
			}catch(Exception e){}
		}
	}

	private void setThisTheme(){
		String name = getPackageName();
		
		// Flurry
		try{
			Map<String, String> flurryParamMap = new HashMap<String, String>();
			flurryParamMap.put("onClick_Theme_Change", name);
			FlurryAgent.onEvent("onClick_Theme_Change", flurryParamMap);
		}catch(Exception e){}
				
		// テーマ変更をホーム画面に通知
		Intent themeIntent = new Intent(SET_THEME_INTENT);
		themeIntent.putExtra(SET_THEME_TIME,System.currentTimeMillis());
		themeIntent.putExtra(SET_THEME_PACKAGE_NAME, name);
		sendBroadcast(themeIntent);
	
		// ホーム画面で画面再生成命令
		Intent mainIntent=new Intent();
		mainIntent.setAction(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_HOME);
		ComponentName cn = new ComponentName(HOMEE_PACKAGE, HOMEE_PACKAGE+".Launcher");
		mainIntent.setComponent(cn);
		startActivity(mainIntent);
		
		// The flag is set before finish because the following onPause reads it when starting the
		// log service.
		mSelfFinished = true;
		finish();
	}
	
	private void setupViewsNoHomee(){
		setContentView(R.layout.not_homee_dialog);
		//ダイアログにレイアウトを合わせる
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView mainMessage = findViewById(R.id.not_homee_message);
		// Platform line separators in the string resource are replaced with <br /> before HTML
		// parsing, because Html.fromHtml collapses raw newlines.
		mainMessage.setText(Html.fromHtml(getString(R.string.not_homee_message).replace(System.getProperty("line.separator"), "<br />")));
		
		Button btn_ok = findViewById(R.id.ok_button);
		btn_ok.setOnClickListener(this);
	}
	
	private void launchHomeePlay(){
		try{
			// Tries the market: URI first. If no app handles it, the catch retries with the https
			// store URL. Both put this pack's package name into the referrer, giving
			// "referrer=themepack/<pkg>". FLAG_ACTIVITY_NEW_TASK is needed because the start goes
			// through the application context, not an activity.
			finish();
			// GooglePlay
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(HOMEE_GOOGLE_PLAY, mPackageName)));
			marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(marketIntent);
		}catch(ActivityNotFoundException e){
			// ブラウザ
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(HOMEE_GOOGLE_PLAY_ALT, mPackageName)));
			marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try{
				getApplicationContext().startActivity(marketIntent);
			}catch(ActivityNotFoundException e2){}
		}catch(Exception e){}
		// Reached even when both store launches fail, so onPause still reports a self-finish.
		mSelfFinished = true;
	}
	
	private void setupViewsSimple(){
		setContentView(R.layout.simple_dialog);
		
		// テーマ適用ボタン
		findViewById(R.id.btn_simple_theme_apply).setOnClickListener(this);
	}
	
	/*
	 * 文字列が空かどうか
	 */
	private boolean isInvalidStr(String str){
		return (str == null || str.length() == 0);
	}
	
	/*
	 * パッケージ名を指定して、インストールされているかを取得
	 */
	private boolean findInstallApp(String lookApp){
		PackageManager pm = getPackageManager();
		if(pm == null){
			return false;
		}
		// Scans every installed application linearly for an exact package-name match. A null
		// manager, a null list or an empty list all count as not installed.
		List<ApplicationInfo> installedPackages = pm.getInstalledApplications(0);
		if(installedPackages == null){
			return false;
		}
		int ipLen = installedPackages.size();
		if(ipLen == 0){
			return false;
		}
		for(int i=0; i<ipLen; i++){
			ApplicationInfo app = installedPackages.get(i);
			if(app.packageName.equals(lookApp)){
				return true;
			}
		}
		return false;
	}
	
	private void setup3rdParty(){
		// Crittercism
		setUpCrittercism();
		// Flurry
		setupFlurry();
	}
	
	private void setUpCrittercism(){
		if(isCrittercism){
			Resources res = getResources();
			JSONObject crittercismConfig = new JSONObject();
	        try {
	            // The config key comes from resources and is set to true. If put fails, init still
	            // runs with the empty config.
	            crittercismConfig.put(res.getString(R.string.criittercism_config_put), true);
	        } catch (JSONException e) {}
			Crittercism.init(getApplicationContext(), res.getString(R.string.crittercism_apiId), crittercismConfig);
		}
	}
	
	private void setupFlurry(){
		if(isFlurry){
			try{
				// Class.forName initializes the class by default, so AsyncTask's static state is
				// set up here on the main thread before any library uses it.
				Class.forName("android.os.AsyncTask");
			}catch(Exception e){}
		}
	}

	private void setFlurry(){
		// Paired with endFlurry in onStop, so each analytics session spans this activity's visible
		// period.
		if(isFlurry) FlurryAgent.onStartSession(this, getString(R.string.flurry_apiId));	    
	}

	private void endFlurry(){
		if(isFlurry) FlurryAgent.onEndSession(this);		
	}
}
