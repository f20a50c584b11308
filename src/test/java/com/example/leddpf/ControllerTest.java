/*
 * Runs the app against a LedController on the loopback address and checks the packets it decodes,
 * read one at a time with await by prefix. found builds the controller with a given file count,
 * starts the activity and waits up to 10 s for the title that marks a found controller; the tests
 * then act on the screen and expect the matching "settings:", "play:", "frame:" or "config:" line.
 * @After stops the communication thread and closes both controller sockets.
 */
package com.example.leddpf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import stubs.LedController;

// The app against the stand-in controller on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	LedController controller;
	MainActivity a;

	@After
	public void end() throws InterruptedException {
		if (a != null)
			App.stop(a);
		controller.close();
	}

	MainActivity found(int files) throws Exception {
		controller = new LedController("HCX-TEST", "HomeAP", files).start();
		a = App.start();
		assertTrue(App.waitFor(() -> "HCX WIFI controller ---".contentEquals(a.getTitle())));
		return a;
	}

	@Test
	public void discoveryFindsTheControllerAndSyncsTheSettings() throws Exception {
		found(15);
		assertEquals("127.0.0.1", a.sIP);
		assertEquals("HomeAP", a.apssid);
		// The first settings packet carries a 32 x 32 grid, 32 * 32 * 3 = 3072 bytes; a second
		// settings packet follows, and setCount is expected back at 0 afterwards.
		assertEquals("settings: speed 25, brightness 31, single 1, frame 3072 bytes", controller.await("settings:", 5000));
		assertNotNull(controller.await("settings:", 5000));
		assertTrue(App.waitFor(() -> a.setCount == 0));
		App.menu(a, "Config");
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup().get();
		// The ssid from the discovery answer fills the Config screen's ssid field.
		assertEquals("HCX-TEST", ((EditText) c.findViewById(R.id.ssid)).getText().toString());
	}

	@Test
	public void tappingASlotPlaysItAndTakesTheControllersFileCount() throws Exception {
		found(8);
		App.tapSlot(a, 2);
		// The reply carries the file count, 8, and the grid is expected to shrink to that many
		// slots.
		assertEquals("play: file 2 of 8", controller.await("play:", 5000));
		assertTrue(App.waitFor(() -> ((GridView) a.findViewById(R.id.workspace)).getAdapter().getCount() == 8));
	}

	@Test
	public void aTouchReachesTheControllerAsAFrameAndBackReplaysTheProgram() throws Exception {
		found(15);
		// With one chunk dropped, the expected line needs the frame's chunks to arrive again from
		// chunk 0, as the controller restarts its byte count there.
		controller.loseChunks = 1;
		App.tapSlot(a, 0);
		assertEquals("play: file 0 of 15", controller.await("play:", 5000));
		App.menu(a, "Settings");
		((Spinner) a.findViewById(R.id.spinner1)).setSelection(5); // BGR
		((Spinner) a.findViewById(R.id.spinner2)).setSelection(1); // from the bottom left, row by row
		App.idle();
		App.back(a);
		App.menu(a, "Doodle");
		DoodleView dv = (DoodleView) a.findViewById(R.id.doodleView1);
		ColorPad pad = (ColorPad) a.findViewById(R.id.colorPad1);
		int segLen = (pad.srcWid - pad.sx) / 6;
		// Half a sixth into the pad picks a colour whose green byte, passed through dv.gammaTable,
		// is the middle byte expected below.
		pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.sx + segLen / 2, 10, 0));
		int green = dv.gammaTable[dv.c[1] & 0xFF];
		AppTest.touch(dv, MotionEvent.ACTION_DOWN, 0, 0);
		AppTest.touch(dv, MotionEvent.ACTION_MOVE, 0, 0);
		// the top left LED is the last of 32 rows scanned from the bottom, right to left
		assertEquals(String.format("frame: 3072 bytes, 1 LEDs lit, first LED 1023: FF %02X 00", green),
				controller.await("frame:", 10000));
		// Leaving the doodle panel sends the play packet again for the slot tapped before, file 0.
		App.back(a);
		assertEquals("play: file 0 of 15", controller.await("play:", 10000));
	}

	@Test
	public void configOkReachesTheControllerAsTheConfigPacket() throws Exception {
		found(15);
		WifiManager wm = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		App.menu(a, "Config");
		// With WiFi off no ConfigActivity starts; tapping a slot then shows the link to the
		// controller still answers.
		App.tapSlot(a, 1);
		assertEquals("play: file 1 of 15", controller.await("play:", 5000));
		wm.setWifiEnabled(true);
		// Cafe is now stronger than HomeAP, so HomeAP sits at position 1 and the wait below checks
		// that the controller's ap ssid is preselected.
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[WPA2-PSK]", -30, 2412),
				ShadowScanResult.newInstance("HomeAP", "00:00:00:00:00:02", "[WPA-PSK]", -60, 2412)));
		App.menu(a, "Config");
		App.stop(a);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup().get();
		assertTrue(App.waitFor(() -> ((Spinner) c.findViewById(R.id.spinner1)).getSelectedItemPosition() == 1));
		((EditText) c.findViewById(R.id.password)).setText("sécret");
		((EditText) c.findViewById(R.id.appassword)).setText("appass");
		c.findViewById(R.id.ok).performClick();
		// The controller decodes each 32-byte field as UTF-8, so "sécret" must come back intact.
		shadowOf(a).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals("config: ssid HCX-TEST, password sécret, ap ssid HomeAP, ap password appass",
				controller.await("config:", 5000));
	}

	@Test
	public void settingsAreSentAgainUntilAcknowledged() throws Exception {
		controller = new LedController("HCX-TEST", "HomeAP", 15).start();
		// Without acknowledgements the app keeps sending; three settings lines must arrive and
		// setCount is expected at 2.
		controller.ackSettings = false;
		a = App.start();
		for (int i = 0; i < 3; i++)
			assertNotNull(controller.await("settings:", 5000));
		assertEquals(2, a.setCount);
	}
}
