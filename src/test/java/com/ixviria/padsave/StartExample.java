/*
 * Walks through the app's start and prints what appears. It registers a launcher entry for the
 * game package so the service can find it, opens MainActivity from the app's own launch intent,
 * picks nation 1 and presses Start. It then creates the service from the queued intent and prints
 * each overlay's side, margins and visibility, followed by the notification and the latest toast.
 */
package com.ixviria.padsave;

import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start: Robolectric hosts the app as Android would, with the game (North America) installed. Checks nothing. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		ResolveInfo game = new ResolveInfo();
		game.activityInfo = new ActivityInfo();
		game.activityInfo.packageName = "jp.gungho.padEN";
		game.activityInfo.name = "jp.gungho.padEN.Game";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.gungho.padEN"), game);

		// The activity is built from the launch intent the package manager resolves for this app,
		// as a launcher tap would use.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		System.out.println("Start screen: " + main.getTitle());
		((Spinner) main.findViewById(R.id.nation)).setSelection(1);
		main.findViewById(R.id.start).performClick();

		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("Start asked for " + request.getComponent().getClassName());
		// create runs only onCreate, which is enough for the overlays and the notification to be
		// in place.
		Robolectric.buildService(AlwaysOnTopService.class, request).create();

		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view instanceof ImageView) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
				// Masking gravity with HORIZONTAL_GRAVITY_MASK keeps only the horizontal part, so
				// RIGHT|TOP prints as right and anything else prints as left.
				System.out.println("Overlay button: " + ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? "right" : "left")
						+ ", margins " + params.horizontalMargin + " / " + params.verticalMargin + (view.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
			}
		}
		// Prints null if nothing was posted under id 1004.
		System.out.println("Notification 1004: " + shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1004));
		// Prints null if no toast was shown, for example when the service started without an
		// error.
		System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
	}

}
