/*
 * Lets the user pick the device's access point and enter the station SSID, password and AP
 * password, then returns them to the caller with result code 2. The AP spinner is filled from
 * Wi-Fi scan results sorted by signal strength. ScanAPThread refreshes it by posting message 1 to
 * the main-thread handler, which also starts a rescan. UpdateBin sends an upgrade image from
 * assets to sIP over UDP in 1024-byte chunks. It reports through the shared info field, which it
 * sets before posting message 2 for a toast or message 3 for the upgrade button text. The caller's
 * extras SSID, APSSID, sIP, VERSION and BINSTART seed the fields.
 */
package com.example.leddpf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.List;

public class ConfigActivity extends Activity {
	
	/**
	 * Runs on the main thread; worker threads only set info where needed and post a code here,
	 * since views may only be touched from this thread.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (msg.what==1) {
        		// Rebuilds the list from the current results and starts another scan for the next
        		// refresh.
        		ShowScanResults(); 
        		wifi.startScan();
        	} else if (msg.what==2) {
        		Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
        	} else if (msg.what==3) {
        		upgradeBt.setText(info);
        	}
    	}
    };
    
	public static final int WIFI_STATE_DISABLING = 0;
	public static final int WIFI_STATE_DISABLED = 1;
	public static final int WIFI_STATE_ENABLING = 2;
	public static final int WIFI_STATE_ENABLED = 3;
	public static final int WIFI_STATE_FAILED = 4;
	
	
	public static final int WIFI_AP_STATE_DISABLING = 0;
	public static final int WIFI_AP_STATE_DISABLED = 1;
	public static final int WIFI_AP_STATE_ENABLING = 2;
	public static final int WIFI_AP_STATE_ENABLED = 3;
	public static final int WIFI_AP_STATE_FAILED = 4;
	
	private Button okBt;
	private Button upgradeBt;
	public EditText _ssid;
	public EditText _password;
	public EditText _apPassword;
	public Spinner ap;
    private ArrayAdapter<String> aa;

    Context mContext;
	int select = 0;
	WifiManager wifi;
	private List<ScanResult> mWifiList;
	String[] sl = null;
	boolean bUpgrade = false;	
	String ssid;
	String password;
	String appassword;
	String sIP;
	byte version;
	byte binStart;
	String apssid;
	String info;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		mContext = this;
		
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Starts scanning at once so results exist when ScanAPThread first posts after 100 ms.
		wifi.startScan();
		
		// get parameters from the calling activity
		Intent intent = getIntent();
		ssid = intent.getStringExtra("SSID");
		apssid = intent.getStringExtra("APSSID");
		sIP = intent.getStringExtra("sIP");
		version = intent.getByteExtra("VERSION", (byte)0);
		// A binStart above 1 makes UpdateBin send user2.bin instead of user1.bin.
		binStart = intent.getByteExtra("BINSTART", (byte)0);
		
		okBt = (Button)findViewById(R.id.ok);
		upgradeBt = (Button)findViewById(R.id.upgrade);
		ap = (Spinner)findViewById(R.id.spinner1);
		_apPassword = (EditText)findViewById(R.id.appassword);
		_ssid = (EditText)findViewById(R.id.ssid);
		_password = (EditText)findViewById(R.id.password);
		if (ssid != null) {
			_ssid.setText(ssid);
		}
		
		Drawable bkcolder = getResources().getDrawable(R.drawable.bkcolor);  
    	getWindow().setBackgroundDrawable(bkcolder);

		// show wifi list
		new Thread(new ScanAPThread()).start();
        
        okBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ssid = _ssid.getText().toString();
				password = _password.getText().toString();
				appassword = _apPassword.getText().toString();
				Intent data = new Intent();
				if (apssid == "Not set") {
					apssid = "";
				}
				data.putExtra("APSSID", apssid);
				data.putExtra("SSID", ssid);
				data.putExtra("PASSWORD", password);
				data.putExtra("APPASSWORD", appassword);
				// Result code 2 carries the four extras just set; the back key reports
				// RESULT_CANCELED instead.
				setResult(2, data);
				finish();
			}
		});
        
        upgradeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfo("Do not upgrade");
			}
		});
        
        ap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				select = (byte)ap.getSelectedItemId();
				String t = sl[select];
				// Strips the security suffix added by ShowScanResults, so Home(WPA2) becomes Home;
				// Not set has no '(' and is kept whole.
				int pos = t.lastIndexOf('(');
				if (pos > 0) {
					apssid = t.substring(0, pos);
				}else {
					apssid = t;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets the cancel result before the default handling closes the activity.
			setResult(RESULT_CANCELED, null);
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 创建菜单
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		super.onCreateOptionsMenu(menu);
        
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.menu_wifiinfo).setIcon(android.R.drawable.ic_menu_today);
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.menu_wlan).setIcon(android.R.drawable.stat_sys_speakerphone);
		return true;
	}
	
	// 菜单事件响应
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retValue = true;
		switch(item.getItemId())
		{
		case Menu.FIRST:
			// Shows the access point name currently chosen.
			showInfo(apssid);
			break;
		case Menu.FIRST + 1:
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			break;
		default:
			retValue = false;
			break;
		}
		return retValue;
	}
	
	// 提示框
		public void showInfo(String s) {
			new AlertDialog.Builder(this).setTitle("LEDDPF").setMessage(s)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {						
						}
					}).show();
		}

		// 显示WiFi热点列表，并按照信号强度进行简易排序
		void ShowScanResults() {
			mWifiList = wifi.getScanResults();
	        // Holds one slot more than the results, for the trailing Not set entry.
	        sl = new String[mWifiList.size() + 1];
	        int[] level = new int[mWifiList.size()];
	        int k;
	        for (k = 0; k < mWifiList.size(); k++) {
	        	ScanResult sr = mWifiList.get(k);
	        	int i;
	        	// Insertion sort with the strongest level first: levels -70, -50 and -60 end up
	        	// ordered -50, -60, -70, and sl is shifted in step.
	        	for (i = k; i > 0; i--) {
	        		if (sr.level > level[i - 1]) {
	        			level[i] = level[i - 1];
	        			sl[i] = sl[i - 1];
	        		} else {
	        			break;
	        		}
	        	}
	        	sl[i] = sr.SSID;
	        	// WPA2 is tested before WPA because a WPA2 string also contains WPA.
	        	if (sr.capabilities.indexOf("WPA2") >= 0) {
	        		sl[i] += "(WPA2)";
	        	} else if (sr.capabilities.indexOf("WPA") >= 0) {
	        		sl[i] += "(WPA)";
	        	} else if (sr.capabilities.indexOf("WEP") >= 0) {
	        		sl[i] += "(WEP)";
	        	} else {
	        		sl[i] += "(OPEN)";
	        	}
	        	level[i] = sr.level;
	        }
	        // k equals the result count here, which is the extra last slot.
	        sl[k] = "Not set";
	        if (apssid != null) {
	        	// Preselects the first entry that contains apssid; if none matches, select keeps
	        	// its earlier value.
	        	for (k = 0; k <= mWifiList.size(); k++) {
	        		if (sl[k].indexOf(apssid) >= 0) {
	        			select = k;
	        			break;
	        		}
	        	}
	        }
	        aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sl);
	        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        ap.setAdapter(aa);
	        ap.setSelection(select, true);
		}
		
	class ScanAPThread implements Runnable {
		@Override
		public void run() {
			// i takes the values 1, 11, 21, 31 and 41, so five refreshes follow after 100, 1100,
			// 2100, 3100 and 4100 ms; bUpgrade stops them early.
			for (int i = 1; i < 50; i+=10) {
				if (bUpgrade == true)
					break;
				SystemClock.sleep(i*100);
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	class UpdateBin implements Runnable {
		@Override
		public void run() {
			MulticastSocket socket = null;
			InetAddress ipAddress = null;
			info = "Please wait for the upgrade is complete!";
			handler.sendEmptyMessage(2);
	    	try {
				ipAddress = InetAddress.getByName(sIP);
		    	// Binds local port 4882; the 600 ms timeout turns a missing reply into an
		    	// IOException instead of a blocking wait.
		    	socket = new MulticastSocket(4882);
		    	socket.setBroadcast(true);
		    	socket.setSoTimeout(600);
	    	} catch (IOException e) {
				e.printStackTrace();
				info = "Upgrade fail!";
				handler.sendEmptyMessage(2);
				bUpgrade = false;
				return;
			}
	    	InputStream in;
	    	int len;
			try {
				if (binStart > 1) {
					in = getResources().getAssets().open("user2.bin");
				} else {
					in = getResources().getAssets().open("user1.bin");
				}
				// The whole asset length is taken from available() and used as the byte count to
				// send.
				len = in.available();
			} catch (IOException e) {
				e.printStackTrace();
				info = "Open upgrade file fail!";
				handler.sendEmptyMessage(2);
				bUpgrade = false;
				socket.close();
				return;
			}
			// Counts 4096-byte sectors rounded up, so len 10000 gives 3, sent low byte first in
			// buf[4..5].
			short sec = (short)((len+4095)/4096);
	    	byte[] buf = new byte[6];
	        byte[] rbuf = new byte[70];
	        buf[0] = (byte)193;
	        buf[1] = (byte)234;
	        buf[2] = 0;
	        buf[3] = 0;
	        buf[4] = (byte)(sec & 0xff);
	        buf[5] = (byte)((sec >> 8) & 0xff);
	        DatagramPacket sPacket = new DatagramPacket(buf, 6, ipAddress, 4626);
	        DatagramPacket rPacket = new DatagramPacket(rbuf, rbuf.length, ipAddress, 4626);   
	        int i = 0;
	        try {			
				socket.send(sPacket);
				// Polls up to 20 replies spaced 200 ms apart for the two-byte acknowledgement
				// header; i below 20 afterwards lets the transfer start.
				for (i=0;i<20;i++) {
					SystemClock.sleep(200);
			    	socket.receive(rPacket);
					if (rPacket.getLength() >= 3) {
						if (((rbuf[0]&0xff) == 193) && ((rbuf[1]&0xff) == 235)) {
							break;
			    		}
				    }
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (i < 20) {
				int addr = 0;
				int total = len;
				// running checksum over all data sent so far
				int k = 0;
				// Packet layout is a 2-byte header, a 4-byte address low byte first, a 2-byte
				// chunk length, then 1024 data bytes; the full 1032 bytes go out every time.
				byte[] buf2 = new byte[1032];
				DatagramPacket sPacket2 = new DatagramPacket(buf2, buf2.length, ipAddress, 4626);              		
				buf2[0] = 0x13;
				buf2[1] = (byte)0xda;
				while (len > 0) {
					buf2[2] = (byte)(addr & 0xff);
					buf2[3] = (byte)((addr >> 8) & 0xff);
					buf2[4] = (byte)((addr >> 16) & 0xff);
					buf2[5] = (byte)((addr >> 24) & 0xff);
					try {
						in.read(buf2, 8, 1024);
					} catch (IOException e) {
						e.printStackTrace();
					}
	                int clen;
					if (len > 1024) {
						clen = 1024;
						len -= clen;
					} else {
						clen = len;
						len = 0;
					}
	                buf2[6] = (byte)(clen & 0xff);
	                buf2[7] = (byte)((clen >> 8) & 0xff);
	                addr += clen;
	                // Progress is bytes sent over total, so 1024 of 3000 shows 34%.
	                info = addr*100/total + "%";
	                handler.sendEmptyMessage(3);
	                // k accumulates every data byte of every packet, so each reply is checked
	                // against the sum of the whole transfer so far.
	                for (i=8; i<1032; i++) {
	                	k += buf2[i] & 0xff;
	                }
	                // Sends the same chunk up to 100 times, each send waiting for up to 50 replies
	                // 100 ms apart; i reaching 100 means none matched and the upload stops.
	                for (i = 0; i < 100; i++) {
	                	try {		
		            	  	socket.send(sPacket2);
		            	  	int j;
		            	  	for (j=0; j<50; j++) {
		        				SystemClock.sleep(100);
		        		    	socket.receive(rPacket);
		        				if (rPacket.getLength() >= 7) {
		        					if (((rbuf[0]&0xff) == 19) && ((rbuf[1]&0xff) == 220)) {
		        						// reply carries the checksum in bytes 3..6, low byte first
		        						int rest = k;
		        						int m;
		        						// Example: a k of 0x0001F2A3 must arrive as A3, F2, 01,
		        						// 00.
		        						for (m=3; m<7; m++) {
		        							if ((rbuf[m]&0xff) != (rest&0xff)) {
		        								break;
		        							}
		        							rest >>= 8;
		        						}
		        						if (m >= 7) {
		        							break;
		        						}
		        			    	}
		        				}
		        			}
		        			if (j < 50) {
		        				break;
		        			}
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        			}
	                }
	                if (i >= 100) {
	                	break;
	                }
				}
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				getResources().getAssets().close();
				// A remaining length means the upload stopped early; otherwise a 2-byte finish
				// command is sent after a 500 ms pause.
				if (len > 0) {
					info = "Upgrade fail!";
					handler.sendEmptyMessage(2);
					socket.close();
				} else {
					SystemClock.sleep(500);
					buf2 = new byte[2];
					buf2[0] = 0x13;
					buf2[1] = (byte)0xdb;
					sPacket2 = new DatagramPacket(buf2, 2, ipAddress, 4626);
					try {		
						socket.send(sPacket2);
						SystemClock.sleep(500);
		                socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					info = "Upgrade success!";
					handler.sendEmptyMessage(2);
				}
			} else {
				// If the first request got no acknowledgement, the file and socket are closed
				// without a message.
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket.close();
			}
		}
	}
}
