/*
 * Tests SettingActivity built alone with a LedController listening, the DHCP address set to the
 * loopback address so its subnet broadcast stays on this machine. Values are read back from the
 * "LEDDPF" preferences after Back, and assertRestarted checks that the activity then starts
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.example.leddpf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.SeekBar;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.LedController;

// SettingActivity as its host starts it, its subnet broadcast kept on this machine
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	LedController controller;
	SettingActivity s;

	@Before
	public void begin() throws Exception {
		controller = new LedController("HCX-TEST", "HomeAP", 15).start();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		s = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@After
	public void end() {
		controller.close();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LEDDPF", 0);
	}

	static void assertRestarted(SettingActivity s) {
		Intent restart = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void speedIsBroadcastAndBackSavesClampedSizes() throws Exception {
		((SeekBar) s.findViewById(R.id.seekBar2)).setProgress(40);
		// Moving the speed bar sends a broadcast right away with speed 40, the current brightness
		// 31 and single 0.
		assertEquals("broadcast: speed 40, brightness 31, single 0", controller.await("broadcast: speed 40", 5000));
		((EditText) s.findViewById(R.id.width)).setText("70");
		((EditText) s.findViewById(R.id.height)).setText("20");
		((EditText) s.findViewById(R.id.datnum)).setText("8");
		App.back(s);
		// Back clamps the sizes: width 70 is saved as 64 and height 20 as 16, while speed and DAT
		// number are kept as entered.
		assertEquals(64, prefs().getInt("Width", 0));
		assertEquals(16, prefs().getInt("Height", 0));
		assertEquals(40, prefs().getInt("Speed", 0));
		assertEquals(8, prefs().getInt("DATNumber", 0));
		assertRestarted(s);
	}

	@Test
	public void backWithAnEmptyFieldKeepsItsValue() {
		((EditText) s.findViewById(R.id.width)).setText("");
		((EditText) s.findViewById(R.id.datnum)).setText("8");
		App.back(s);
		// An empty width keeps the stored 32 while the other fields are still saved.
		assertEquals(32, prefs().getInt("Width", 0));
		assertEquals(8, prefs().getInt("DATNumber", 0));
	}

	@Test
	public void selectedPictureIsSavedAndTheAppRestarts() throws Exception {
		File icon = FileDialogTest.png(new File(Environment.getExternalStorageDirectory(), "icons"), "x_1.png", 0xFF00FF00);
		s.findViewById(R.id.selectPicture).performClick();
		App.pick(s, "icons/", "x_1.png");
		// The chosen file's absolute path is saved under IconPath and the main screen is started
		// again.
		assertEquals(icon.getAbsolutePath(), prefs().getString("IconPath", null));
		assertRestarted(s);
	}
}
