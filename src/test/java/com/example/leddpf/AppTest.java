package com.example.leddpf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

// The panels and screens of the app, with no controller answering
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	MainActivity a;

	@After
	public void end() throws InterruptedException {
		// a stays null when App.start throws, and then there is no thread to stop.
		if (a != null)
			App.stop(a);
	}

	static String slot(GridView g, int i) {
		return ((TextView) g.getChildAt(i).findViewById(R.id.app_name)).getText().toString();
	}

	@Test
	public void startShowsTheProgramSlots() {
		// Name1 is stored before start, so it is read while the grid is built; it is expected on
		// the second slot, index 1, while unnamed slots show "NO." and their 1-based number, so
		// index 0 reads NO.1 and index 14 reads NO.15.
		RuntimeEnvironment.getApplication().getSharedPreferences("LEDDPF", 0).edit().putString("Name1", "Sunset").commit();
		a = App.start();
		assertEquals("HCX WIFI controller", a.getTitle());
		assertEquals(((ColorDrawable) a.getResources().getDrawable(R.drawable.bkcolor)).getColor(),
				((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
		GridView g = (GridView) a.findViewById(R.id.workspace);
		assertEquals(15, g.getAdapter().getCount());
		assertEquals("NO.1", slot(g, 0));
		assertEquals("Sunset", slot(g, 1));
		assertEquals("NO.15", slot(g, 14));
		View icon = g.getChildAt(0).findViewById(R.id.icon);
		// With no icon pattern chosen, the first slot's image comes from the i00 resource.
		assertEquals(R.drawable.i00, shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsPanelChangesAndBackSetsTheFrameSize() throws Exception {
		a = App.start();
		App.stop(a);
		App.menu(a, "Settings");
		// Zeroing the counter makes the 2 expected below count only the one brightness change.
		a.setCount = 0;
		((SeekBar) a.findViewById(R.id.seekBar3)).setProgress(20);
		assertEquals("20", ((TextView) a.findViewById(R.id.Bright)).getText().toString());
		assertEquals(20, a.bright);
		assertEquals(2, a.setCount);
		((SeekBar) a.findViewById(R.id.seekBar2)).setProgress(0);
		// Progress 0 shows "1", so the speed label is not the raw progress at the bottom of the
		// bar.
		assertEquals("1", ((TextView) a.findViewById(R.id.Speed)).getText().toString());
		assertEquals("LeftBot return col", ((Spinner) a.findViewById(R.id.spinner2)).getItemAtPosition(0));
		((EditText) a.findViewById(R.id.width)).setText("16");
		((EditText) a.findViewById(R.id.height)).setText("8");
		// Back closes the panel onto the grid and applies the sizes: 16 wide and 8 high give 16 *
		// 8 * 3 = 384 bytes, three per LED.
		App.back(a);
		assertNotNull(a.findViewById(R.id.workspace));
		assertEquals(16, a.wid);
		assertEquals(16 * 8 * 3, a.byteNum);
		App.menu(a, "Settings");
		((EditText) a.findViewById(R.id.width)).setText("");
		((EditText) a.findViewById(R.id.height)).setText("200");
		// An empty width with a height of 200 leaves the frame size at 384, so the rejected pair
		// changes nothing.
		App.back(a);
		assertEquals(16 * 8 * 3, a.byteNum);
	}

	@Test
	public void doodlePaintsUndoesClearsAndWritesText() throws Exception {
		a = App.start();
		App.stop(a);
		App.menu(a, "Doodle");
		DoodleView dv = (DoodleView) a.findViewById(R.id.doodleView1);
		ColorPad pad = (ColorPad) a.findViewById(R.id.colorPad1);
		// the third sixth of the pad starts at pure green
		int segLen = (pad.srcWid - pad.sx) / 6;
		pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.sx + 2 * segLen, 10, 0));
		// The stroke starts on cell (1,1), jumps to (5,1) in one move and strays above the grid
		// before lifting; cells 2 to 4 in between must also turn green, and the stray point must
		// not break the stroke.
		touch(dv, MotionEvent.ACTION_DOWN, 1, 1);
		touch(dv, MotionEvent.ACTION_MOVE, 1, 1);
		touch(dv, MotionEvent.ACTION_MOVE, 5, 1);
		touch(dv, MotionEvent.ACTION_MOVE, 1, -2); // dragged above the grid
		touch(dv, MotionEvent.ACTION_UP, 5, 1);
		for (int x = 1; x <= 5; x++)
			assertArrayEquals("cell " + x, new byte[] { 0, (byte) 0xFF, 0 }, cell(dv, x, 1));
		assertEquals(5, dv.sendcount);
		// The first button takes the stroke back, leaving cell (1,1) black again.
		a.findViewById(R.id.imageButton1).performClick();
		assertArrayEquals(new byte[3], cell(dv, 1, 1));
		touch(dv, MotionEvent.ACTION_DOWN, 2, 2);
		touch(dv, MotionEvent.ACTION_MOVE, 2, 2);
		a.findViewById(R.id.ClearClr).performClick();
		assertEquals(0, lit(dv));
		((EditText) a.findViewById(R.id.editText2)).setText("");
		// An empty count draws nothing, while the count of 10 below lights more than ten LEDs.
		a.findViewById(R.id.Send).performClick();
		assertEquals(0, lit(dv));
		((EditText) a.findViewById(R.id.editText2)).setText("10");
		a.findViewById(R.id.Send).performClick();
		assertTrue(lit(dv) > 10);
	}

	/**
	 * Turns a cell position into the pixel at its centre: with dx 10 and sx 5, cell (1,1) is
	 * touched at (20, 15).
	 */
	static void touch(DoodleView dv, int action, int x, int y) {
		dv.onTouchEvent(MotionEvent.obtain(0, 0, action, dv.sx + x * dv.dx + dv.dx / 2, y * dv.dx + dv.dx / 2, 0));
	}

	static byte[] cell(DoodleView dv, int x, int y) {
		// Cells are stored row by row, three bytes each, in the buffer picked by dv.cur: on a
		// 32-wide grid cell (1,1) starts at (32 + 1) * 3 = 99.
		int i = (y * dv.wid + x) * 3;
		return Arrays.copyOfRange(dv.pix[dv.cur], i, i + 3);
	}

	/**
	 * Counts LEDs in the current buffer with any non-zero byte.
	 */
	static int lit(DoodleView dv) {
		int n = 0;
		for (int i = 0; i < dv.wid * dv.hei * 3; i += 3)
			if (dv.pix[dv.cur][i] != 0 || dv.pix[dv.cur][i + 1] != 0 || dv.pix[dv.cur][i + 2] != 0)
				n++;
		return n;
	}

	@Test
	public void configListsNetworksBySignalAndReturnsTheFourValues() throws Exception {
		a = App.start();
		WifiManager wm = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		// With WiFi off, Config shows a toast and opens the system WiFi settings instead of
		// ConfigActivity.
		wm.setWifiEnabled(false);
		App.menu(a, "Config");
		assertEquals("Please open WIFI!", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		wm.setWifiEnabled(true);
		// The expected order is by signal, strongest first: HomeAP at -40, Cafe at -70, Park at
		// -90, each labelled from its capabilities with ESS alone shown as OPEN, and "Not set"
		// appended last.
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[WPA2-PSK]", -70, 2412),
				ShadowScanResult.newInstance("HomeAP", "00:00:00:00:00:02", "[WPA-PSK]", -40, 2412),
				ShadowScanResult.newInstance("Park", "00:00:00:00:00:03", "[ESS]", -90, 2412)));
		App.menu(a, "Config");
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ConfigActivity.class.getName(), started.intent.getComponent().getClassName());
		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup().get();
		Spinner ap = (Spinner) c.findViewById(R.id.spinner1);
		// The spinner gets its adapter after setup returns, so the looper is turned until it
		// appears.
		assertTrue(App.waitFor(() -> ap.getAdapter() != null));
		assertEquals(Arrays.asList("HomeAP(WPA)", "Cafe(WPA2)", "Park(OPEN)", "Not set"),
				Arrays.asList(c.sl));
		App.menu(c, "WiFi info");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("HomeAP"));
		c.findViewById(R.id.upgrade).performClick();
		assertEquals("Do not upgrade", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) c.findViewById(R.id.ssid)).setText("HCX-1");
		((EditText) c.findViewById(R.id.password)).setText("secret");
		((EditText) c.findViewById(R.id.appassword)).setText("appass");
		// Position 1 is Cafe, which must come back to the main activity as apssid.
		ap.setSelection(1);
		App.idle();
		c.findViewById(R.id.ok).performClick();
		assertTrue(c.isFinishing());
		Intent data = shadowOf(c).getResultIntent();
		assertEquals(2, shadowOf(c).getResultCode());
		// The result is handed back by hand because ConfigActivity was built apart from the main
		// activity.
		shadowOf(a).receiveResult(started.intent, 2, data);
		assertEquals("HCX-1", a.ssid);
		assertEquals("secret", a.password);
		assertEquals("Cafe", a.apssid);
		assertEquals("appass", a.appassword);
		assertEquals(2, a.configCount);
	}

	@Test
	public void wlanOpensTheWifiSettings() {
		a = App.start();
		App.menu(a, "WLAN");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void backReturnsToTheGridAndTwiceSavesAndExits() throws Exception {
		a = App.start();
		App.stop(a);
		App.tapSlot(a, 2);
		App.menu(a, "Settings");
		((SeekBar) a.findViewById(R.id.seekBar3)).setProgress(20);
		App.back(a);
		GridView g = (GridView) a.findViewById(R.id.workspace);
		// After a slot is tapped and the panel closed, that slot's background is expected to be
		// 0xFF00007F.
		assertEquals(0xFF00007F, ((ColorDrawable) g.getChildAt(2).getBackground()).getColor());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // a phone has been up for longer than the 1.5 s
		App.back(a);
		assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
		SecurityManager none = System.getSecurityManager();
		// System.exit is turned into a SecurityException carrying its status, so the second Back
		// can be seen ending the process with 0; checkPermission allows everything else, including
		// putting the old manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			App.back(a);
			fail("the second Back did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		// A fresh start reads brightness 20, so the exit saved the value set in the panel.
		MainActivity next = App.start();
		App.stop(next);
		assertEquals(20, next.bright);
	}
}
