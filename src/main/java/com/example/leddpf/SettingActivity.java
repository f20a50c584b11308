/*
 * Lets the user edit LED panel settings, keeps them in the "LEDDPF" shared preferences, and pushes
 * speed, brightness and single-file mode to the local subnet over UDP. onCreate loads the stored
 * values into the fields and widgets. Each seek bar change starts a SendData thread that
 * broadcasts the current field values. Leaving with Back parses and normalises the size fields,
 * saves everything, and relaunches the app if the DAT number changed. Picking an icon through
 * FileDialog also saves everything and relaunches the app.
 */
package com.example.leddpf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class SettingActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	SeekBar seekbarSpeed, seekbarBright;
	TextView textSpeed, textBright;
	EditText eWid, eHei, eDatNum;
	CheckBox chk;
	/**
	 * oldNum keeps the DAT number as loaded so that onKeyDown can tell whether the user changed
	 * it.
	 */
	byte datNum, oldNum;
	/**
	 * These defaults match the fallbacks used when reading the preferences. Each is narrowed to a
	 * byte, so the protocol and preference values stay within -128..127.
	 */
	byte speed = 25, wid, hei, bright = 31, ictype = 0;
	boolean single = false;
	private ArrayAdapter<String> aa_ic;
	String[] sl_ic = { "Scan", "PWM" };
	private Spinner spinner_ic;
	private Button selPicture;
	String iconPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Stored ints are cast to byte, so a stored 200 would be read back as -56.
		SharedPreferences set = this.getSharedPreferences("LEDDPF", MODE_PRIVATE);
		speed = (byte) set.getInt("Speed", 25);
		bright = (byte) set.getInt("Bright", 31);
		ictype = (byte) set.getInt("ICType", 0);
		single = set.getBoolean("Single", false);
		wid = (byte) set.getInt("Width", 32);
		hei = (byte) set.getInt("Height", 32);
		datNum = (byte) set.getInt("DATNumber", 1);
		oldNum = datNum;
		iconPath = set.getString("IconPath", "");

		chk = (CheckBox) findViewById(R.id.checkBox1);
		chk.setChecked(single);
		textSpeed = (TextView) findViewById(R.id.Speed);
		textBright = (TextView) findViewById(R.id.Bright);
		seekbarSpeed = (SeekBar) findViewById(R.id.seekBar2);
		seekbarBright = (SeekBar) findViewById(R.id.seekBar3);
		eWid = (EditText) findViewById(R.id.width);
		eHei = (EditText) findViewById(R.id.height);
		eDatNum = (EditText) findViewById(R.id.datnum);
		spinner_ic = (Spinner) findViewById(R.id.spinner1);
		selPicture = (Button) findViewById(R.id.selectPicture);
		selPicture.setOnClickListener(this);
		aa_ic = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sl_ic);
		aa_ic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_ic.setAdapter(aa_ic);
		spinner_ic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// With an ArrayAdapter the item id is the position, so ictype is 0 for "Scan" and
				// 1 for "PWM".
				ictype = (byte) spinner_ic.getSelectedItemId();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Restores the stored IC type. It relies on ictype being a valid index into sl_ic.
		spinner_ic.setSelection(ictype, true);
		seekbarSpeed.setOnSeekBarChangeListener(this);
		seekbarBright.setOnSeekBarChangeListener(this);
		eWid.setText(Integer.toString(wid));
		eHei.setText(Integer.toString(hei));
		eDatNum.setText(Integer.toString(datNum));
		// setProgress can fire onProgressChanged, so opening the screen may already broadcast the
		// loaded values.
		seekbarSpeed.setProgress(speed);
		seekbarBright.setProgress(bright);
		Drawable drawable = getResources().getDrawable(R.drawable.bkcolor);
		getWindow().setBackgroundDrawable(drawable);
	}

	@Override
	public void onClick(View v) {
		// Request code 0 is the value that onActivityResult checks for.
		startActivityForResult(new Intent(this, FileDialog.class), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			iconPath = intent.getStringExtra("RESULT_PATH");
			SharedPreferences set = getSharedPreferences("LEDDPF", MODE_PRIVATE);
			// Saves every setting together with the new icon path before the relaunch, so the
			// restarted app reads the picked icon.
			set.edit().putInt("Speed", speed).putInt("Width", wid).putInt("Height", hei).putInt("ICType", ictype)
					.putInt("Bright", bright).putBoolean("Single", single).putInt("DATNumber", datNum)
					.putString("IconPath", iconPath).commit();

			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			// CLEAR_TOP removes the activities above the app's launch activity and restarts it
			// with the new settings.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			single = chk.isChecked();
			// an empty or out-of-range field keeps the value it had
			try {
				wid = Byte.parseByte(eWid.getText().toString());
			} catch (NumberFormatException e) {
			}
			try {
				hei = Byte.parseByte(eHei.getText().toString());
			} catch (NumberFormatException e) {
			}
			try {
				// Byte.parseByte throws on anything outside -128..127, so "200" leaves datNum
				// unchanged.
				datNum = Byte.parseByte(eDatNum.getText().toString());
			} catch (NumberFormatException e) {
			}
			if (ictype == 0) {
				// Scan panels: round down to a multiple of 16 and clamp
				hei = (byte) ((hei >> 4) << 4);
				wid = (byte) ((wid >> 4) << 4);
				if (hei < 16) {
					hei = 16;
				} else if (hei > 48) {
					hei = 48;
				}
				if (wid < 16) {
					wid = 16;
				} else if (wid > 64) {
					wid = 64;
				}
			}
			SharedPreferences set = getSharedPreferences("LEDDPF", MODE_PRIVATE);
			// IconPath is not written here, so the path saved by onActivityResult stays as it was.
			set.edit().putInt("Speed", speed).putInt("Width", wid).putInt("Height", hei).putInt("ICType", ictype)
					.putInt("Bright", bright).putBoolean("Single", single).putInt("DATNumber", datNum).commit();
			// The app is relaunched only when the DAT number changed, so the new value takes
			// effect. Other changes are only saved.
			if (oldNum != datNum) {
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
		// Returns the superclass result, so Back still closes the activity after the settings are
		// saved.
		return super.onKeyDown(keyCode, event);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == seekbarSpeed) {
			speed = (byte) progress;
			// Progress 0 is stored as speed 1, so a speed of 0 is never sent.
			if (speed < 1)
				speed = 1;
			textSpeed.setText(Integer.toString(speed));
		} else if (seekBar == seekbarBright) {
			textBright.setText(Integer.toString(progress));
			bright = (byte) progress;
		}
		single = chk.isChecked();
		// Each change starts a new thread, so dragging a bar sends one broadcast per step.
		new Thread(new SendData()).start();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// Broadcasts the current speed/brightness/single settings on the local subnet
	class SendData implements Runnable {
		@Override
		public void run() {
			InetAddress ia = null;
			MulticastSocket MCsocket = null;
			byte[] ip = new byte[4];
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			DhcpInfo di = wifi.getDhcpInfo();
			// DhcpInfo holds the address with its first octet in the low byte. The first three
			// octets are kept and the last is set to 255, giving the x.y.z.255 broadcast address.
			ip[0] = (byte) (di.ipAddress & 0xFF);
			ip[1] = (byte) ((di.ipAddress & 0xff00) >> 8);
			ip[2] = (byte) ((di.ipAddress >> 16) & 0xFF);
			ip[3] = (byte) 255;
			try {
				ia = InetAddress.getByAddress(ip);
				MCsocket = new MulticastSocket(30978);
				// A TTL of 1 keeps the datagram from going past the local network.
				MCsocket.setTimeToLive(1);
				MCsocket.setBroadcast(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte nBuffer[] = new byte[6];
			// The first three bytes are fixed header values. The last three carry speed,
			// brightness and single mode (1 or 0).
			nBuffer[0] = 0x11;
			nBuffer[1] = 1;
			nBuffer[2] = -1;
			nBuffer[3] = speed;
			nBuffer[4] = bright;
			nBuffer[5] = (byte) ((single) ? 1 : 0);
			DatagramPacket sPacket = new DatagramPacket(nBuffer, nBuffer.length, ia, 30977);
			try {
				// The same datagram is sent twice, 50 ms apart, because UDP does not confirm
				// delivery. A failure on either send is ignored.
				MCsocket.send(sPacket);
				SystemClock.sleep(50);
				MCsocket.send(sPacket);
			} catch (IOException e) {
			}
			MCsocket.close();
		}
	}
}
