package com.ixviria.padsave;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlwaysOnTopService extends Service {

	private static final String	TAG		= "com.ixviria.padsave";
	private ImageView			mPopupView1, mPopupView2, mPopupView3, mPopupView4, mPopupView5;
	private WindowManager		mWindowManager;
	private WindowManager.LayoutParams	mParams1, mParams2, mParams3, mParams4, mParams5;
	private boolean				isOpened	= true;
	private Intent				pad;
	private float				buttonPosition;
	private String				nation		= null;
	private String				rootAuth	= "su";
	private String				folderName	= null;
	Notification				notification;
	NotificationManager			notificationManager;
	BroadcastReceiver			br;

	@Override
	public void onCreate() {
		super.onCreate();

		final EntireVariable var = (EntireVariable) getApplication();

		mPopupView1 = new ImageView(getApplicationContext());
		mPopupView2 = new ImageView(getApplicationContext());
		mPopupView3 = new ImageView(getApplicationContext());
		mPopupView4 = new ImageView(getApplicationContext());
		mPopupView5 = new ImageView(getApplicationContext());

		mPopupView1.setImageResource(R.drawable.button1);
		mPopupView2.setImageResource(R.drawable.button2);
		mPopupView3.setImageResource(R.drawable.button3);
		mPopupView4.setImageResource(R.drawable.button4);
		mPopupView5.setImageResource(R.drawable.button5);

		mPopupView1.setAdjustViewBounds(true);
		mPopupView1.setMaxWidth(pixelFromDP(30));
		mPopupView1.setMaxHeight(pixelFromDP(30));
		mPopupView2.setAdjustViewBounds(true);
		mPopupView2.setMaxWidth(pixelFromDP(30));
		mPopupView2.setMaxHeight(pixelFromDP(30));
		mPopupView3.setAdjustViewBounds(true);
		mPopupView3.setMaxWidth(pixelFromDP(30));
		mPopupView3.setMaxHeight(pixelFromDP(30));
		mPopupView4.setAdjustViewBounds(true);
		mPopupView4.setMaxWidth(pixelFromDP(30));
		mPopupView4.setMaxHeight(pixelFromDP(30));
		mPopupView5.setAdjustViewBounds(true);
		mPopupView5.setMaxWidth(pixelFromDP(15));
		mPopupView5.setMaxHeight(pixelFromDP(15));

		// try opening root-shell - check for SuperUser
		try {
			SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
			if (sp != null && sp.contains("nation")) {
				nation = sp.getString("nation", null);
			}

			// If "nation" was never stored this throws NullPointerException, which is caught here.
			// nation then stays null, the root probe is skipped, and the service stops once pad
			// turns out null.
			if (nation.equals("jp.gungho.pad")) {
				rootAuth = "/system/xbin/.tmpsu";
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Nation Error !!", Toast.LENGTH_SHORT).show();
		}

		if (nation != null) {
			try {
				// Running the shell and closing its input at once only tests whether the binary
				// can be started; exec throws if it cannot.
				Runtime.getRuntime().exec(rootAuth).getOutputStream().close();
			} catch (Exception e) {
				// su 명령어 실행되지 않을 시 다른 방법 시도
				if (nation.equals("jp.gungho.pad")) {
					if (!rootAuth.equals("/system/adir/abin")) {
						// The fallback path is only assigned here and is not run before first use.
						rootAuth = "/system/adir/abin";
					}
				}
			}
		}

		// Notification
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.noti).build();
		// FLAG_NO_CLEAR keeps "clear all" from removing the notification.
		notification.flags = Notification.FLAG_NO_CLEAR;

		final String token = Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(new SecureRandom().nextLong());

		final Intent save = new Intent("0");
		save.setPackage(getPackageName());
		save.putExtra("token", token);
		// All three PendingIntents use request code 0 but differ by action, so they stay separate.
		// FLAG_UPDATE_CURRENT writes the current token into any PendingIntent left over from an
		// earlier instance.
		PendingIntent ps = PendingIntent.getBroadcast(getApplicationContext(), 0, save, PendingIntent.FLAG_UPDATE_CURRENT);
		final Intent reset = new Intent("1");
		reset.setPackage(getPackageName());
		reset.putExtra("token", token);
		PendingIntent pr = PendingIntent.getBroadcast(getApplicationContext(), 0, reset, PendingIntent.FLAG_UPDATE_CURRENT);
		final Intent stop = new Intent("2");
		stop.setPackage(getPackageName());
		stop.putExtra("token", token);
		PendingIntent pt = PendingIntent.getBroadcast(getApplicationContext(), 0, stop, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.noti_layout);
		remoteView.setOnClickPendingIntent(R.id.n_textView, ps);
		remoteView.setOnClickPendingIntent(R.id.n_button1, pr);
		remoteView.setOnClickPendingIntent(R.id.n_button2, pt);

		notification.contentView = remoteView;

		br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Any app can send the bare actions "0", "1" and "2", so only intents carrying
				// this instance's random token are acted on. The token is two 64-bit values in
				// hex, about 128 bits, and a new one is made each time the service is created.
				if (!token.equals(intent.getStringExtra("token"))) {
					return;
				}
				// filterEquals compares action, package and the other filter fields but not
				// extras, so the token check above is what ties the intent to this instance.
				if (intent.filterEquals(save)) {
					var.setTab(true);

					Intent i = new Intent(getApplicationContext(), MainActivity.class);
					// Brings an existing MainActivity to the front instead of stacking a new one;
					// NEW_TASK is required when starting from outside an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);

					// Closes the notification shade so the activity or game started from the
					// notification is visible.
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				} else if (intent.filterEquals(reset)) {
					// This path has no home-screen step, so the kill loop depends on the game
					// already being out of the foreground. It sleeps up to 2 s on the receiver's
					// thread.
					try {
						if (isPadExecuting()) {
							int kills = 0;
							do {
								ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
								am.killBackgroundProcesses(nation);
								Thread.sleep(100);
							} while (isPadExecuting() == true && ++kills < 20);
							if (isPadExecuting()) {
								throw new IllegalStateException("P&D is still running");
							}
						}

						Process process = Runtime.getRuntime().exec(rootAuth);

						DataOutputStream os = new DataOutputStream(process.getOutputStream());
						os.writeBytes("rm" + " /data/data/" + nation + "/files/data026.bin" + "\n");
						os.writeBytes("exit\n");
						os.flush();
						os.close();
						process.waitFor();

						Toast.makeText(getApplicationContext(), "Friend Reset Success", Toast.LENGTH_SHORT).show();

						startActivity(pad);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Friend Reset Fail", Toast.LENGTH_SHORT).show();
					} finally {
						sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
					}
				} else if (intent.filterEquals(stop)) {
					Toast.makeText(getApplicationContext(), "Stop the Service", Toast.LENGTH_SHORT).show();
					stopSelf();
					sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				}
			}
		};

		IntentFilter saveFilter = new IntentFilter();
		saveFilter.addAction("0");
		IntentFilter resetFilter = new IntentFilter();
		resetFilter.addAction("1");
		IntentFilter stopFilter = new IntentFilter();
		stopFilter.addAction("2");

		registerReceiver(br, saveFilter);
		registerReceiver(br, resetFilter);
		registerReceiver(br, stopFilter);

		// Notification and receivers are set up before the pad check below, so onDestroy always
		// has a receiver to unregister and a notification to cancel, even when onCreate stops
		// early.
		notificationManager.notify(1004, notification);
		startForeground(1004, notification);

		// getLaunchIntentForPackage returns null when the package is not installed, which stops
		// the service like a missing nation.
		pad = nation == null ? null : getPackageManager().getLaunchIntentForPackage(nation);
		if (pad == null) {
			Toast.makeText(getApplicationContext(), "Nation Error !!", Toast.LENGTH_SHORT).show();
			stopSelf();
			return;
		}
		pad.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// Positions 0 to 6 are mapped. Any other value leaves buttonPosition at 0 and falls into
		// the RIGHT layout below.
		switch (var.getPosition()) {
		case 0:
			buttonPosition = 0.18f;
			break;
		case 1:
			buttonPosition = 0.08f;
			break;
		case 2:
			buttonPosition = 0.14f;
			break;
		case 3:
			buttonPosition = 0.2f;
			break;
		case 4:
			buttonPosition = 0.16f;
			break;
		case 5:
			buttonPosition = 0.18f;
			break;
		case 6:
			buttonPosition = 0.2f;
			break;
		}

		// One setting controls both the save and the load button.
		if (var.getButton1()) {
			mPopupView1.setVisibility(View.VISIBLE);
			mPopupView1.setEnabled(true);
			mPopupView2.setVisibility(View.VISIBLE);
			mPopupView2.setEnabled(true);
		} else {
			mPopupView1.setVisibility(View.INVISIBLE);
			mPopupView1.setEnabled(false);
			mPopupView2.setVisibility(View.INVISIBLE);
			mPopupView2.setEnabled(false);
		}
		if (var.getButton2()) {
			mPopupView3.setVisibility(View.VISIBLE);
			mPopupView3.setEnabled(true);
		} else {
			mPopupView3.setVisibility(View.INVISIBLE);
			mPopupView3.setEnabled(false);
		}
		if (var.getButton3()) {
			mPopupView4.setVisibility(View.VISIBLE);
			mPopupView4.setEnabled(true);
		} else {
			mPopupView4.setVisibility(View.INVISIBLE);
			mPopupView4.setEnabled(false);
		}

		mParams1 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mParams2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mParams3 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mParams4 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mParams5 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		// Margins are fractions of the screen size. At position 0 the rows sit at 0.10 and 0.18 of
		// the height and the toggle at 0.26; columns sit at 0.02 and 0.14 of the width.
		if (var.getPosition() == 0) { // LEFT-TOP
			mParams1.gravity = Gravity.LEFT | Gravity.TOP;
			mParams1.verticalMargin = buttonPosition - 0.08f;
			mParams1.horizontalMargin = 0.02f;

			mParams2.gravity = Gravity.LEFT | Gravity.TOP;
			mParams2.verticalMargin = buttonPosition;
			mParams2.horizontalMargin = 0.02f;

			mParams3.gravity = Gravity.LEFT | Gravity.TOP;
			mParams3.verticalMargin = buttonPosition - 0.08f;
			mParams3.horizontalMargin = 0.14f;

			mParams4.gravity = Gravity.LEFT | Gravity.TOP;
			mParams4.verticalMargin = buttonPosition;
			mParams4.horizontalMargin = 0.14f;

			mParams5.gravity = Gravity.LEFT | Gravity.TOP;
			mParams5.verticalMargin = buttonPosition + 0.08f;
			mParams5.horizontalMargin = 0.02f;
		} else if (var.getPosition() == 1 || var.getPosition() == 2 || var.getPosition() == 3) { // split between LEFT and RIGHT
			mParams1.gravity = Gravity.LEFT | Gravity.TOP;
			mParams1.verticalMargin = buttonPosition;
			mParams1.horizontalMargin = 0.02f;

			mParams2.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams2.verticalMargin = buttonPosition;
			mParams2.horizontalMargin = 0.02f;

			mParams3.gravity = Gravity.LEFT | Gravity.TOP;
			mParams3.verticalMargin = buttonPosition;
			mParams3.horizontalMargin = 0.14f;

			mParams4.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams4.verticalMargin = buttonPosition;
			mParams4.horizontalMargin = 0.14f;

			mParams5.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams5.verticalMargin = buttonPosition + 0.08f;
			mParams5.horizontalMargin = 0.02f;
		} else { // RIGHT
			mParams1.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams1.verticalMargin = buttonPosition - 0.08f;
			mParams1.horizontalMargin = 0.02f;

			mParams2.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams2.verticalMargin = buttonPosition;
			mParams2.horizontalMargin = 0.02f;

			mParams3.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams3.verticalMargin = buttonPosition - 0.08f;
			mParams3.horizontalMargin = 0.14f;

			mParams4.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams4.verticalMargin = buttonPosition;
			mParams4.horizontalMargin = 0.14f;

			mParams5.gravity = Gravity.RIGHT | Gravity.TOP;
			mParams5.verticalMargin = buttonPosition + 0.08f;
			mParams5.horizontalMargin = 0.02f;
		}

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mWindowManager.addView(mPopupView1, mParams1);
		mWindowManager.addView(mPopupView2, mParams2);
		mWindowManager.addView(mPopupView3, mParams3);
		mWindowManager.addView(mPopupView4, mParams4);
		mWindowManager.addView(mPopupView5, mParams5);

		// Save
		mPopupView1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (!isPadExecuting()) {
						Toast.makeText(getApplicationContext(), "Execute P&D First", Toast.LENGTH_SHORT).show();
					} else {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(i);

						// Waits at most 8 × 250 ms = 2 s for the game process to reach
						// IMPORTANCE_BACKGROUND, then carries on even if it never does.
						int waits = 0;
						do {
							Thread.sleep(250);
						} while (!isPadBackground() && ++waits < 8);

						// One folder per save, named to the second, e.g. "2015-03-01_12:30:05".
						// Two saves in the same second share a folder and the second overwrites
						// the first.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
						// Load uses only this field, so it restores the latest save of this
						// service instance and nothing after a restart.
						folderName = formatter.format(new Date());

						File saveFolder = new File("/data/data/com.ixviria.padsave/files/" + nation + "/" + folderName);
						// mkdir does not create parents, so files/<nation> must already exist. The
						// result is not checked, and a failed copy still reports success.
						saveFolder.mkdir();

						Process process = Runtime.getRuntime().exec(rootAuth);
						DataOutputStream os = new DataOutputStream(process.getOutputStream());

						os.writeBytes("cat /data/data/" + nation + "/files/data028.bin > /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data028.bin\n");
						os.writeBytes("cat /data/data/" + nation + "/files/data056.bin > /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data056.bin\n");
						os.writeBytes("cat /data/data/" + nation + "/files/data063.bin > /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data063.bin\n");
						os.writeBytes("cat /data/data/" + nation + "/files/data075.bin > /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data075.bin\n");
						os.writeBytes("cat /data/data/" + nation + "/files/data078.bin > /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data078.bin\n");

						os.writeBytes("exit\n");
						os.flush();
						os.close();
						process.waitFor();

						Toast.makeText(getApplicationContext(), "Save Success", Toast.LENGTH_SHORT).show();

						startActivity(pad);
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Save Fail", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Load
		mPopupView2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (!isPadExecuting()) {
						Toast.makeText(getApplicationContext(), "Execute P&D First", Toast.LENGTH_SHORT).show();
					} else if (folderName == null) {
						Toast.makeText(getApplicationContext(), "Save a state First", Toast.LENGTH_SHORT).show();
					} else {
						File file1 = new File("/data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data028.bin");
						File file2 = new File("/data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data056.bin");
						File file3 = new File("/data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data063.bin");
						File file4 = new File("/data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data075.bin");
						File file5 = new File("/data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data078.bin");
						// A save counts only when all five files are present; a partial set is
						// treated as no save.
						if (file1.exists() && file2.exists() && file3.exists() && file4.exists() && file5.exists()) {
							Intent i = new Intent();
							i.setAction(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							startActivity(i);

							int waits = 0;
							do {
								Thread.sleep(250);
							} while (!isPadBackground() && ++waits < 8);

							// killBackgroundProcesses only affects processes not in the
							// foreground, which is why the home screen is brought up first.
							// Retries at most 20 × 100 ms = 2 s, and the copy is refused if the
							// process survives so the game cannot overwrite the restored files.
							int kills = 0;
							do {
								ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
								am.killBackgroundProcesses(nation);
								Thread.sleep(100);
							} while (isPadExecuting() == true && ++kills < 20);
							if (isPadExecuting()) {
								throw new IllegalStateException("P&D is still running");
							}

							Process process = Runtime.getRuntime().exec(rootAuth);

							DataOutputStream os = new DataOutputStream(process.getOutputStream());
							os.writeBytes("cat /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data028.bin > /data/data/" + nation + "/files/data028.bin\n");
							os.writeBytes("cat /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data056.bin > /data/data/" + nation + "/files/data056.bin\n");
							os.writeBytes("cat /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data063.bin > /data/data/" + nation + "/files/data063.bin\n");
							os.writeBytes("cat /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data075.bin > /data/data/" + nation + "/files/data075.bin\n");
							os.writeBytes("cat /data/data/com.ixviria.padsave/files/" + nation + "/" + folderName + "/data078.bin > /data/data/" + nation + "/files/data078.bin\n");

							os.writeBytes("exit\n");
							os.flush();
							os.close();
							process.waitFor();

							Toast.makeText(getApplicationContext(), "Load Success", Toast.LENGTH_SHORT).show();

							startActivity(pad);
						} else {
							Toast.makeText(getApplicationContext(), "Save a state First", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Load Fail", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Capture
		mPopupView3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Capture names have one-second resolution, so two captures in the same second
					// write the same file. /sdcard/PADsave must already exist.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String nowDate = formatter.format(new Date());

					Process process = Runtime.getRuntime().exec(rootAuth);

					DataOutputStream os = new DataOutputStream(process.getOutputStream());
					os.writeBytes("screencap" + " -p " + "/sdcard/PADsave/" + nowDate + ".png" + "\n");
					os.writeBytes("exit\n");
					os.flush();
					os.close();
					process.waitFor();

					// Tells the media scanner about the new PNG so it appears in the gallery.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file:///sdcard/PADsave/" + nowDate + ".png")));

					Toast.makeText(getApplicationContext(), "Capture Success", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Capture Fail", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Friend reset
		mPopupView4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (!isPadExecuting()) {
						Toast.makeText(getApplicationContext(), "Execute P&D First", Toast.LENGTH_SHORT).show();
					} else {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(i);

						int waits = 0;
						do {
							Thread.sleep(250);
						} while (!isPadBackground() && ++waits < 8);

						int kills = 0;
						do {
							ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
							am.killBackgroundProcesses(nation);
							Thread.sleep(100);
						} while (isPadExecuting() == true && ++kills < 20);
						if (isPadExecuting()) {
							throw new IllegalStateException("P&D is still running");
						}

						Process process = Runtime.getRuntime().exec(rootAuth);

						DataOutputStream os = new DataOutputStream(process.getOutputStream());
						os.writeBytes("rm" + " /data/data/" + nation + "/files/data026.bin" + "\n");
						os.writeBytes("exit\n");
						os.flush();
						os.close();
						process.waitFor();

						Toast.makeText(getApplicationContext(), "Friend Reset Success", Toast.LENGTH_SHORT).show();

						startActivity(pad);
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Friend Reset Fail", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Show / hide the other buttons
		mPopupView5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isOpened starts true whatever the settings are, so the first tap always hides.
				// Reopening shows only the buttons the settings allow.
				if (isOpened) {
					mPopupView1.setVisibility(View.INVISIBLE);
					mPopupView2.setVisibility(View.INVISIBLE);
					mPopupView3.setVisibility(View.INVISIBLE);
					mPopupView4.setVisibility(View.INVISIBLE);

					isOpened = false;
				} else {
					if (var.getButton1()) {
						mPopupView1.setVisibility(View.VISIBLE);
						mPopupView2.setVisibility(View.VISIBLE);
					}
					if (var.getButton2()) {
						mPopupView3.setVisibility(View.VISIBLE);
					}
					if (var.getButton3()) {
						mPopupView4.setVisibility(View.VISIBLE);
					}

					isOpened = true;
				}
			}
		});
	}

	/**
	 * Rounds to the nearest pixel: 30 dp at density 1.5 gives 45 + 0.5, truncated to 45; at
	 * density 2.0 it gives 60.
	 */
	public int pixelFromDP(int dp) {
		float scale = this.getBaseContext().getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * True only when a process named exactly like the package exists and is at background
	 * importance.
	 */
	public boolean isPadBackground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
		for (RunningAppProcessInfo rap : list) {
			if (rap.processName.equals(nation)) {
				if (rap.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches the main process name only; other processes of the same package with their own names
	 * are not counted.
	 */
	public boolean isPadExecuting() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
		for (RunningAppProcessInfo rap : list) {
			if (rap.processName.equals(nation)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		boolean isDelete = false;

		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		if (sp != null && sp.contains("autoDelete")) {
			isDelete = sp.getBoolean("autoDelete", false);
		}

		if (isDelete) {
			try {
				File saveFolder = new File("/sdcard/PADsave");
				String[] fileList = saveFolder.list();
				// File.list() returns null when the folder does not exist. The resulting exception
				// is caught and reported as a failed delete.
				if (fileList.length > 0) {
					Process process = Runtime.getRuntime().exec(rootAuth);

					DataOutputStream os = new DataOutputStream(process.getOutputStream());
					os.writeBytes("rm" + " /sdcard/PADsave/*\n");
					os.writeBytes("exit\n");
					os.flush();
					os.close();
					process.waitFor();

					// Each removed file is scanned again so the media store drops its entry.
					for (int i = 0; i < fileList.length; i++) {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file:///sdcard/PADsave/" + fileList[i])));
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Auto Delete Fail", Toast.LENGTH_SHORT).show();
			}
		}

		// mWindowManager is set just before the views are added, so it is still null when onCreate
		// returned early and the views must not be removed.
		if (mWindowManager != null) {
			if (mPopupView1 != null) {
				mWindowManager.removeView(mPopupView1);
			}
			if (mPopupView2 != null) {
				mWindowManager.removeView(mPopupView2);
			}
			if (mPopupView3 != null) {
				mWindowManager.removeView(mPopupView3);
			}
			if (mPopupView4 != null) {
				mWindowManager.removeView(mPopupView4);
			}
			if (mPopupView5 != null) {
				mWindowManager.removeView(mPopupView5);
			}
		}

		// One receiver was registered three times; a single unregister removes all of its filters.
		unregisterReceiver(br);
		notificationManager.cancel(1004);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

}
