package com.example.leddpf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

// Starts the app as its launcher does, the controller's address set to this machine, and drives it as a person would
final class App {
	static MainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("LEDDPF", 0).edit().putString("ServerIP", "127.0.0.1").commit();
		// a phone's scan finds no networks here, an empty list as on a device (Robolectric's default is null)
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, postCreate, resume and visible, as a
		// launch would.
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	// picks the options menu item that the activity itself builds, by its title
	static void menu(Activity a, String title) {
		// A fresh menu filled by the activity's own onCreateOptionsMenu, so a renamed or removed
		// item fails the test rather than being found anyway.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				a.onOptionsItemSelected(item);
				// Runs the work the selection posted before the caller looks at the screen.
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	// taps a program slot on the grid
	static void tapSlot(MainActivity a, int i) {
		GridView g = (GridView) a.findViewById(R.id.workspace);
		// getChildAt counts from the first visible child, so index and position agree only while
		// the grid shows its top.
		g.performItemClick(g.getChildAt(i), i, i);
	}

	// runs the FileDialog that the caller started, taps the entries by their text and hands its result back
	static FileDialog pick(Activity caller, String... entries) {
		// Takes that start off the queue, so each pick needs its own startActivityForResult by the
		// caller.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		FileDialog fd = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
		for (String entry : entries)
			tap(fd, entry);
		// Passing back the started intent lets Robolectric match it to the original request code.
		shadowOf(caller).receiveResult(started.intent, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
		idle();
		return fd;
	}

	static void tap(FileDialog fd, String entry) {
		ListView list = fd.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matched on the exact text, so folders are named with their trailing slash, as in
			// "pics/".
			if (((Map<?, ?>) list.getAdapter().getItem(i)).get("ItemText").equals(entry)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	static void back(Activity a) {
		// Down then up, as a real key press delivers them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void idle() {
		// Runs only tasks already due; it does not move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// turns the main looper until the condition holds, for at most 10 s
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		// Checked once more after the last turn, so a condition that became true on the last idle
		// still counts.
		return condition.getAsBoolean();
	}

	// ends the communication thread and waits until it has closed its socket
	static void stop(MainActivity a) throws InterruptedException {
		// The thread ends itself; this waits at most 200 × 25 ms = 5 s and then returns whether or
		// not it has ended.
		a.runing = false;
		for (int i = 0; i < 200 && communicating(); i++)
			Thread.sleep(25);
	}

	static boolean communicating() {
		// Any thread with a TCPRW frame on its stack counts as the communication thread still
		// running.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals(MainActivity.class.getName() + "$TCPRW"))
					return true;
		return false;
	}
}
