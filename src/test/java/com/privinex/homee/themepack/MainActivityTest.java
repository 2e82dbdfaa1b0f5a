/*
 * Robolectric tests run MainActivity through its lifecycle and check what it leaves on the shadow
 * application: started activities, broadcasts, started services and ShadowLog lines under the
 * analytics tags. RD logs are checked as paths reaching a local RDLogServer, which setUp creates
 * for each test and tearDown stops. The ThemePackStart install helpers decide which intents
 * resolve, and that choice sets which screen MainActivity shows: hand-off, the need-Homee dialog
 * or the apply button.
 */
package com.privinex.homee.themepack;

import static com.privinex.homee.themepack.ThemePackStart.installHomee;
import static com.privinex.homee.themepack.ThemePackStart.installViewer;
import static com.privinex.homee.themepack.ThemePackStart.runFinishingLogService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import rdlog.RDLogServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static final String PACKAGE = "com.privinex.homee.themepack";
	/**
	 * The server binds a fixed port, so each test must stop it before the next setUp can bind
	 * again.
	 */
	private RDLogServer server;
	private ShadowApplication device;

	@Before
	public void setUp() throws Exception {
		server = new RDLogServer();
		device = shadowOf(RuntimeEnvironment.getApplication());
		// With activity checking on, starting an intent that no installed app takes throws
		// ActivityNotFoundException. This is what keeps the activity open in
		// applyStaysOpenWhenHomeeLauncherCannotStart.
		device.checkActivities(true);
	}

	@After
	public void tearDown(){
		server.stop();
	}

	private String nextLog() throws InterruptedException {
		// Logs arrive from LogSender's own thread, so this waits up to 5 seconds. On timeout it
		// returns null, and the assertion fails instead of hanging.
		return server.logs.poll(5, TimeUnit.SECONDS);
	}

	private static List<String> logs(String tag){
		List<String> messages = new ArrayList<String>();
		// Keeps only the message text for the tag, in the order it was logged since the test
		// began.
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	private static ActivityController<MainActivity> launch(){
		// setup() creates, starts and resumes the activity, so onCreate's logs and first session
		// already exist.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void startSetsUpCrittercismAndOneFlurrySessionEachVisiblePeriod(){
		ActivityController<MainActivity> controller = launch();
		assertEquals(List.of("init crittercism-app-id {\"shouldCollectLogcat\":true}"), logs("Crittercism"));
		// Two visible periods, the launch and the restart, must give exactly two start and end
		// pairs.
		controller.pause().stop().restart().resume().pause().stop();
		assertEquals(List.of("onStartSession flurry-api-key", "onEndSession", "onStartSession flurry-api-key", "onEndSession"), logs("FlurryAgent"));
	}

	@Test
	public void handsOffToHomeesThemeChangeActivityWithNoLayout(){
		installHomee("ThemeChangeActivity");
		MainActivity activity = launch().get();
		assertEquals(".ThemeChangeActivity", device.getNextStartedActivity().getComponent().getShortClassName());
		assertTrue(activity.isFinishing());
		assertNull(activity.findViewById(R.id.ok_button));
		assertNull(activity.findViewById(R.id.btn_simple_theme_apply));
	}

	@Test
	public void withoutHomeeShowsNeedHomeeDialogKeepingLineBreaks() throws Exception {
		MainActivity activity = launch().get();
		assertEquals("This theme is made for the Homee home screen.\nHomee is not installed on this device.\nGet Homee, then apply the theme from it.",
				((TextView)activity.findViewById(R.id.not_homee_message)).getText().toString());
		assertEquals("OK", ((TextView)activity.findViewById(R.id.ok_button)).getText().toString());
		// The first RD log is the dialog's show event.
		assertEquals("need_homee/" + PACKAGE + "/show", nextLog());
	}

	@Test
	public void okOpensStorePageOrElseThePlayPageInABrowser(){
		// With only a browser installed, the https Play page is the one that resolves.
		installViewer("https");
		MainActivity activity = launch().get();
		activity.findViewById(R.id.ok_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("https://play.google.com/store/apps/details?id=com.privinex.launcher2&referrer=themepack/" + PACKAGE,
				device.getNextStartedActivity().getDataString());

		// Once a market viewer is also present, a fresh launch opens the market URL, so the store
		// is tried first.
		installViewer("market");
		launch().get().findViewById(R.id.ok_button).performClick();
		assertEquals("market://details?id=com.privinex.launcher2&referrer=themepack/" + PACKAGE,
				device.getNextStartedActivity().getDataString());
	}

	@Test
	public void withHomeeInstalledShowsApplyButton() throws Exception {
		installHomee("Launcher");
		MainActivity activity = launch().get();
		assertEquals("Apply this theme", ((TextView)activity.findViewById(R.id.btn_simple_theme_apply)).getText().toString());
		assertNull(activity.findViewById(R.id.ok_button));
		assertEquals("simple/" + PACKAGE + "/show", nextLog());
	}

	@Test
	public void applyBroadcastsThemeStartsHomeeLauncherAndFinishes(){
		installHomee("Launcher");
		// The timestamp is taken before launch, so the broadcast's time extra must be at least
		// this value.
		long before = System.currentTimeMillis();
		MainActivity activity = launch().get();
		activity.findViewById(R.id.btn_simple_theme_apply).performClick();

		// No onEndSession appears because the activity is never stopped here.
		assertEquals(List.of("onStartSession flurry-api-key", "onEvent onClick_Theme_Change {onClick_Theme_Change=" + PACKAGE + "}"), logs("FlurryAgent"));
		Intent theme = device.getBroadcastIntents().get(0);
		assertEquals("com.privinex.home.theme", theme.getAction());
		assertEquals(PACKAGE, theme.getStringExtra("privinex_homee_set_theme_pkg_name"));
		assertTrue(theme.getLongExtra("privinex_homee_set_theme_time", 0) >= before);
		Intent home = device.getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals("com.privinex.launcher2.Launcher", home.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void applyStaysOpenWhenHomeeLauncherCannotStart(){
		// Homee is present but has no Launcher activity, so the explicit start fails and nothing
		// is recorded.
		installHomee("Settings");
		MainActivity activity = launch().get();
		activity.findViewById(R.id.btn_simple_theme_apply).performClick();
		assertFalse(activity.isFinishing());
		assertNull(device.getNextStartedActivity());
	}

	@Test
	public void pauseHandsFinishingLogOnceToServiceWhichSendsIt() throws Exception {
		installViewer("https");
		ActivityController<MainActivity> controller = launch();
		// The show log is consumed first so that the next poll returns the click log.
		assertEquals("need_homee/" + PACKAGE + "/show", nextLog());
		controller.get().findViewById(R.id.ok_button).performClick();
		controller.pause();
		// peek leaves the intent in place for runFinishingLogService, which removes it with
		// getNextStartedService.
		Intent service = device.peekNextStartedService();
		assertTrue(service.getBooleanExtra("INTENT.EXTRA_SELF_FINISHED", false));
		runFinishingLogService();
		assertEquals("need_homee/" + PACKAGE + "/click", nextLog());

		controller.resume().pause();
		// The second pause starts the service again but without a path, so the log goes out once.
		assertFalse(device.getNextStartedService().hasExtra("INTENT.EXTRA_FINISHING_LOG_PATH"));
	}

	@Test
	public void failedRDLogLeavesTheDialogShown(){
		// The server is stopped before launch, so the show log's request fails on LogSender's
		// thread and never reaches the activity.
		server.stop();
		MainActivity activity = launch().get();
		assertFalse(activity.isFinishing());
		assertEquals("OK", ((TextView)activity.findViewById(R.id.ok_button)).getText().toString());
	}
}
