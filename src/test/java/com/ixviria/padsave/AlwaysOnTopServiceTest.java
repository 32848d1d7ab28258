/*
 * Drives AlwaysOnTopService under Robolectric against a faked game. start registers a launcher
 * entry for the chosen nation package, lists its process as background, writes six data files,
 * presses Start in MainActivity with the given choices and creates the service from the intent it
 * queued. Each test then clicks the overlay ImageViews or the notification's views. It checks the
 * toasts, the files under the app's save folder and the capture folder, and the intents that were
 * started. clean deletes the folders after every test, so one test never sees another's saves.
 */
package com.ixviria.padsave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTopServiceTest {

	/**
	 * This matches the folder MainActivity makes for nation_values[1], the index most tests pass
	 * to start.
	 */
	private static final String		SAVES	= "/data/data/com.ixviria.padsave/files/jp.gungho.padEN";
	/**
	 * A save is expected to copy these five of the six files writeGame makes. It leaves out
	 * data026.bin, which friend reset deletes and load does not restore.
	 */
	private static final String[]	SAVED	= { "data028.bin", "data056.bin", "data063.bin", "data075.bin", "data078.bin" };

	private final Application		app		= RuntimeEnvironment.getApplication();
	private final ActivityManager	am		= (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	private String					nation;
	private RunningAppProcessInfo	game;
	private ServiceController<AlwaysOnTopService>	controller;
	private List<View>				buttons;
	/**
	 * Only the not-installed test clears this, before calling start, so that no launcher intent is
	 * registered.
	 */
	private boolean					installed	= true;

	@After
	public void clean() throws Exception {
		// The java.io.File paths used here are real host paths, so rm -rf removes everything the
		// test and the service wrote. waitFor blocks until the next test can start empty.
		Runtime.getRuntime().exec(new String[] { "rm", "-rf", "/data/data/com.ixviria.padsave", "/data/data/" + nation, "/sdcard/PADsave" }).waitFor();
	}

	/** The game installed and running, with its files; MainActivity's Start pressed with these choices; the service created as the host does. */
	private void start(int nationIndex, int position, int... toggled) throws Exception {
		// The same index that MainActivity uses picks the package name, so the faked game, its
		// files and the spinner all agree.
		nation = app.getResources().getStringArray(R.array.nation_values)[nationIndex];
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = nation;
		info.activityInfo.name = nation + ".Game";
		if (installed) {
			// The service needs a launcher intent for the game's package; without one, the
			// not-installed test expects a nation error.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(nation), info);
		}
		// The game starts in the background with pid 2, and the app has pid 1. The foreground test
		// later changes importance on this same object.
		game = new RunningAppProcessInfo(nation, 2, null);
		game.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// The tests remove game from am.getRunningAppProcesses() and expect the service to see
		// that, so they rely on the shadow returning a list they can change.
		shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo(app.getPackageName(), 1, null), game));
		// The first version of the files exists before the service does, so saves read "first
		// ...".
		writeGame("first");

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((Spinner) main.findViewById(R.id.nation)).setSelection(nationIndex);
		((Spinner) main.findViewById(R.id.position)).setSelection(position);
		// Each click flips a check box from its layout default. As MainActivityTest shows,
		// clicking button2 turns it off and clicking autoDelete turns it on.
		for (int id : toggled) {
			main.findViewById(id).performClick();
		}
		main.findViewById(R.id.start).performClick();
		// Builds the service from the intent Start queued and runs only onCreate, which is enough
		// for the overlays and the notification to appear.
		controller = Robolectric.buildService(AlwaysOnTopService.class, shadowOf(app).getNextStartedService()).create();
		// The buttons are captured once per start, in window-add order. The tests treat that order
		// as save, load, capture, friend reset, menu.
		buttons = overlays();
	}

	private List<View> overlays() {
		List<View> views = new ArrayList<View>();
		// Keeps only the ImageViews added to the window manager, which are the overlay buttons, in
		// the order they were added.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view instanceof ImageView) {
				views.add(view);
			}
		}
		return views;
	}

	private void writeGame(String content) throws Exception {
		new File("/data/data/" + nation + "/files").mkdirs();
		// Each file holds content, a space and its own name, for example "first data028.bin", so a
		// read shows both the version and the file it came from.
		for (String name : new String[] { "data026.bin", "data028.bin", "data056.bin", "data063.bin", "data075.bin", "data078.bin" }) {
			Files.write(new File("/data/data/" + nation + "/files/" + name).toPath(), (content + " " + name).getBytes());
		}
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/** As the device does: the game's process leaves once the service has asked to kill it. */
	private void gameDiesWhenKilled() {
		// Takes the list now, so the thread removes game from the same list the service checks.
		final List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls every 10 ms until the activity manager shadow reports the game's package
				// as the one asked to be killed in the background. Only then does the process
				// vanish.
				while (!nation.equals(shadowOf(am).getBackgroundPackage())) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// An interrupt ends the wait without removing the process.
						return;
					}
				}
				processes.remove(game);
			}
		}).start();
	}

	private Notification notification() {
		// The service is expected to post its foreground notification under id 1004.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1004);
	}

	private View notificationView(int id) {
		// Inflates the notification's RemoteViews so a test can click them. The tests then idle
		// the main looper so the click's result takes effect.
		return notification().contentView.apply(app, null).findViewById(id);
	}

	private void assertPlaced(View button, int gravity, float horizontalMargin, float verticalMargin) {
		// Checks the gravity and the fractional window margins, with a tolerance of 0.001 to
		// absorb float rounding.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(gravity, params.gravity);
		assertEquals(horizontalMargin, params.horizontalMargin, 0.001f);
		assertEquals(verticalMargin, params.verticalMargin, 0.001f);
	}

	@Test
	public void overlayHidesButtonsThatAreOffAndPostsTheNotification() throws Exception {
		// Clicking button2 turns it off, so overlay index 2 must be both hidden and disabled,
		// while the other four stay visible and enabled.
		start(1, 0, R.id.button2);

		// All five overlays are added even when one of them is off.
		assertEquals(5, buttons.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(i != 2, buttons.get(i).getVisibility() == View.VISIBLE);
			assertEquals(i != 2, buttons.get(i).isEnabled());
		}
		assertEquals(R.layout.noti_layout, notification().contentView.getLayoutId());
		assertEquals(1004, shadowOf(controller.get()).getLastForegroundNotificationId());
	}

	@Test
	public void layoutsPlaceTheButtons() throws Exception {
		start(1, 0);
		// At position 0 everything sits on the left, stepping down 0.08 at a time from 0.10, with
		// friend reset set in to 0.14.
		assertPlaced(buttons.get(0), Gravity.LEFT | Gravity.TOP, 0.02f, 0.10f);
		assertPlaced(buttons.get(3), Gravity.LEFT | Gravity.TOP, 0.14f, 0.18f);
		assertPlaced(buttons.get(4), Gravity.LEFT | Gravity.TOP, 0.02f, 0.26f);
		// destroy removes the earlier overlays, so the next start's overlays() sees only its own
		// five.
		controller.destroy();

		start(1, 2);
		// At position 2, save stays on the left at 0.14 while friend reset and the menu move to
		// the right.
		assertPlaced(buttons.get(0), Gravity.LEFT | Gravity.TOP, 0.02f, 0.14f);
		assertPlaced(buttons.get(3), Gravity.RIGHT | Gravity.TOP, 0.14f, 0.14f);
		assertPlaced(buttons.get(4), Gravity.RIGHT | Gravity.TOP, 0.02f, 0.22f);
		controller.destroy();

		start(1, 6);
		// At position 6 every checked button is on the right, starting at 0.12.
		assertPlaced(buttons.get(0), Gravity.RIGHT | Gravity.TOP, 0.02f, 0.12f);
		assertPlaced(buttons.get(3), Gravity.RIGHT | Gravity.TOP, 0.14f, 0.2f);
		assertPlaced(buttons.get(4), Gravity.RIGHT | Gravity.TOP, 0.02f, 0.28f);
	}

	@Test
	public void saveCopiesTheGameFilesIntoADatedFolderAndRelaunchesTheGame() throws Exception {
		start(1, 0);
		// Save is expected to copy the files into a folder named yyyy-MM-dd_HH:mm:ss, as the regex
		// below requires, and then relaunch the game from its launcher intent.
		buttons.get(0).performClick();

		assertEquals("Save Success", ShadowToast.getTextOfLatestToast());
		File[] folders = new File(SAVES).listFiles();
		assertEquals(1, folders.length);
		assertTrue(folders[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d"));
		String[] names = folders[0].list();
		Arrays.sort(names);
		assertArrayEquals(SAVED, names);
		for (String name : SAVED) {
			// Every copy still reads "first ...", the content the game had when the save was made.
			assertEquals("first " + name, read(folders[0] + "/" + name));
		}
		assertEquals(nation, shadowOf(controller.get()).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void saveWaitsForTheGame() throws Exception {
		start(1, 0);
		// With the game gone from the process list, save must refuse. SAVES stays empty, and
		// because MainActivity made the folder, list() returns an empty array rather than null.
		am.getRunningAppProcesses().remove(game);
		buttons.get(0).performClick();

		assertEquals("Execute P&D First", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(SAVES).list().length);
	}

	@Test
	public void loadPutsTheSavedFilesBackOnlyAfterASave() throws Exception {
		start(1, 0);
		// Loading before any save gives a hint toast and changes nothing.
		buttons.get(1).performClick();
		assertEquals("Save a state First", ShadowToast.getTextOfLatestToast());

		buttons.get(0).performClick();
		// The game's files change after the save. Load must have the game killed first, so the
		// helper lets the process die once it is asked.
		writeGame("changed");
		gameDiesWhenKilled();
		buttons.get(1).performClick();

		assertEquals("Load Success", ShadowToast.getTextOfLatestToast());
		for (String name : SAVED) {
			assertEquals("first " + name, read("/data/data/" + nation + "/files/" + name));
		}
		// data026.bin was never saved, so load leaves its changed content in place.
		assertEquals("changed data026.bin", read("/data/data/" + nation + "/files/data026.bin"));
	}

	@Test
	public void captureWritesAPngAndHasItScanned() throws Exception {
		start(1, 0);
		buttons.get(2).performClick();

		assertEquals("Capture Success", ShadowToast.getTextOfLatestToast());
		String[] captures = new File("/sdcard/PADsave").list();
		assertEquals(1, captures.length);
		// Bytes 1 to 3 of any PNG file are the ASCII letters PNG.
		assertEquals("PNG", read("/sdcard/PADsave/" + captures[0]).substring(1, 4));
		List<Intent> broadcasts = shadowOf(controller.get()).getBroadcastIntents();
		// The newest broadcast must be the media-scan request for the file just captured.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file:///sdcard/PADsave/" + captures[0], scan.getDataString());
	}

	@Test
	public void friendResetRemovesTheFriendFileFromTheButtonAndTheNotification() throws Exception {
		start(1, 0);
		// Friend reset also waits for the game to die, so the process is set up to leave when
		// asked.
		gameDiesWhenKilled();
		buttons.get(3).performClick();
		assertEquals("Friend Reset Success", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/data/data/" + nation + "/files/data026.bin").exists());
		// Only data026.bin is deleted; the other files stay.
		assertTrue(new File("/data/data/" + nation + "/files/data028.bin").exists());

		// Writing again brings data026.bin back for the notification's button to delete. Resetting
		// the toasts makes sure the success checked next comes from this second click.
		writeGame("again");
		ShadowToast.reset();
		notificationView(R.id.n_button1).performClick();
		// The notification's click is delivered through the main looper, so the looper is idled
		// before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals("Friend Reset Success", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/data/data/" + nation + "/files/data026.bin").exists());
	}

	@Test
	public void menuButtonHidesAndShowsOnlyTheButtonsThatAreOn() throws Exception {
		// With button3 off, the menu (index 4) first hides the other four buttons. A second click
		// shows them again, except index 3, which stays hidden.
		start(1, 0, R.id.button3);
		buttons.get(4).performClick();
		for (int i = 0; i < 4; i++) {
			assertEquals(View.INVISIBLE, buttons.get(i).getVisibility());
		}
		buttons.get(4).performClick();
		for (int i = 0; i < 4; i++) {
			assertEquals(i == 3 ? View.INVISIBLE : View.VISIBLE, buttons.get(i).getVisibility());
		}
	}

	@Test
	public void notificationOpensTheAppAndStopsTheServiceOnlyWithItsToken() throws Exception {
		start(1, 0);
		// Tapping the notification's text opens MainActivity.
		notificationView(R.id.n_textView).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

		// A broadcast with only the action "2", built by the test itself, must leave the service
		// running.
		app.sendBroadcast(new Intent("2").setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		// The stop button in the notification's own layout does stop it.
		notificationView(R.id.n_button2).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Stop the Service", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void stopRemovesTheOverlaysAndNotificationAndDeletesCaptures() throws Exception {
		// With autoDelete turned on, destroying the service must also empty the capture folder.
		start(1, 0, R.id.autoDelete);
		buttons.get(2).performClick();
		assertEquals(1, new File("/sdcard/PADsave").list().length);

		controller.destroy();
		assertEquals(0, overlays().size());
		// After destroy, no notification remains under id 1004.
		assertNull(notification());
		assertEquals(0, new File("/sdcard/PADsave").list().length);
	}

	@Test
	public void aGameThatIsNotInstalledStopsTheServiceWithAnError() throws Exception {
		// This is set before start, so no launcher entry exists. The service must show the error,
		// stop itself and add no overlays.
		installed = false;
		start(1, 0);

		assertEquals("Nation Error !!", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(0, buttons.size());
	}

	/**
	 * The timeout fails the test if a job waits forever for a game that never goes to the
	 * background or dies.
	 */
	@Test(timeout = 30000)
	public void aGameThatNeverGoesToTheBackgroundOrDiesDoesNotHangTheJobs() throws Exception {
		start(1, 0);
		// Foreground importance, with no gameDiesWhenKilled: save still succeeds, but load and
		// friend reset must give up, report failure and leave the files untouched.
		game.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		buttons.get(0).performClick();
		assertEquals("Save Success", ShadowToast.getTextOfLatestToast());

		writeGame("changed");
		buttons.get(1).performClick();
		assertEquals("Load Fail", ShadowToast.getTextOfLatestToast());
		assertEquals("changed data028.bin", read("/data/data/" + nation + "/files/data028.bin"));

		notificationView(R.id.n_button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Friend Reset Fail", ShadowToast.getTextOfLatestToast());
		assertTrue(new File("/data/data/" + nation + "/files/data026.bin").exists());
	}

	@Test
	public void hiddenRootPathsMissingMakeSaveFail() throws Exception {
		// With nation index 0 the same save reports failure. Only the toast is checked.
		start(0, 0);
		buttons.get(0).performClick();

		assertEquals("Save Fail", ShadowToast.getTextOfLatestToast());
	}

}
