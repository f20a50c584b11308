/*
 * Android activity that drives an LED display over UDP on the local network. showPanel swaps
 * between three layouts: a grid of numbered files, a settings form and a drawing canvas. Settings
 * are loaded from the "LEDDPF" SharedPreferences at start and saved on a double-Back exit. A TCPRW
 * worker thread first broadcasts until a controller replies, then loops sending whatever the UI
 * thread has queued through the counters configCount, setCount, fileCount and the canvas
 * sendcount. The worker reports back through handler messages 1 and 4, and opening ConfigActivity
 * stops the worker through runing until the result restarts it.
 */
package com.example.leddpf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener,View.OnClickListener {
	private static final int MENU_MAIN = 0;
	private static final int MENU_DOODLE = 1;
	private static final int MENU_SETTING = 2;
	private static final int MENU_CONFIG = 3;
	private static final int MENU_WLAN = 4;
	Context mContext;
	/**
	 * Volatile because the UI thread clears and sets this flag while the worker thread polls it to
	 * leave its loops.
	 */
	volatile boolean runing = true;
	/**
	 * Starts at 5, which matches no menu id, so the first showPanel(MENU_MAIN) in onCreate is not
	 * skipped by the early return.
	 */
	int panel = 5;
	/**
	 * fileCount, setCount and configCount each count how many more times the worker should send
	 * that kind of packet. The UI raises them and the worker lowers them.
	 */
	int fileCount = 0;
	int setCount = 2;
	int configCount = 0;
	String ssid = null;
	String apssid;
	String password;
	String appassword;
	String sIP = null;
	String sServer;
	CheckBox chk;
	SeekBar seekbarSpeed,seekbarBright;
	TextView textSpeed,textBright;
	private Spinner spinner_rgb;
	private ArrayAdapter<String> aa_rgb;
	String[] sl_rgb = {"RGB","RBG","GRB","GBR","BRG","BGR"};
	private Spinner spin_scu;
	private ArrayAdapter<String> aa_scu;
	String[] sl_scu1 = {"LeftBot return col","LeftBot return row","LeftTop return col","LeftTop return row","Read scu file"};
	String[] sl_scu2 = {"左下起竖向折返","左下起横向折返","左上起竖向折返","左上起横向折返","读造型文件"};
	byte speed = 25;
	byte bright = 31;
	int playtm = 40;
	boolean single = true;
	String iconPath = null;
	EditText eWid,eHei;
	byte wid,hei;
	/**
	 * Frame size in bytes, three per LED. The 32x32 default gives 3072, which the worker sends as
	 * three 1024-byte chunks.
	 */
	int byteNum = 32*32*3;
	/**
	 * Channel order handed to dv.BuildData. SetRGB fills it from the spinner choice.
	 */
	byte[] rgb = new byte[3];
	byte rgb_sel = 0;
	byte scu_sel = 0;
	DoodleView dv = null;	
	ColorPad cpv;
	private GridView mWorkspace;
	private Button selPicture,open,send;
	private Button clear;
	private ImageButton undo;
	private EditText text,size,position;
	long tm1 = 0;
	int m_index = -1;
	String[] name = null;
	/**
	 * Number of grid slots. It can be replaced by the count the controller reports in a
	 * file-select acknowledgment.
	 */
	int datNum = 15;
	byte readname = 0;
	byte version = 0;
	byte binStart = 0;
	byte APA = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("HCX WIFI controller");
		mContext = MainActivity.this; 
		// Preferences are read before the first panel and before the worker starts, so both see
		// the saved size, server address and colour order.
		ReadData();
		Drawable	baseDrawable	=	getResources().getDrawable(R.drawable.bkcolor);
		getWindow().setBackgroundDrawable(baseDrawable);
    	showPanel(MENU_MAIN);
        // The worker runs until runing is cleared, by the config menu or by exiting.
        new Thread(new TCPRW()).start();
    }
	
	/**
	 * Does nothing if the requested panel is already showing. Otherwise it first commits state
	 * from the panel being left, then inflates and wires the new layout.
	 */
	void showPanel(int nPanel){
		if(nPanel == panel)return;
    	// Leaving settings applies the typed size; a value Byte.parseByte rejects keeps the old
    	// one. setCount = 1 queues one settings packet with the new byteNum.
    	if(panel == MENU_SETTING){
    		single = chk.isChecked();
    		try{
    			wid = Byte.parseByte(eWid.getText().toString());
    		}catch(NumberFormatException e){}
    		try{
    			hei = Byte.parseByte(eHei.getText().toString());
    		}catch(NumberFormatException e){}
			byteNum = wid*hei*3;
    		setCount = 1;
    	}else if(panel == MENU_DOODLE){
    		// Leaving the canvas queues the selected file twice and drops any frame sends still
    		// pending.
    		fileCount = 2;
			dv.sendcount = 0;
    	}
    	panel = nPanel;
    	if(panel == MENU_MAIN){
	    	setContentView(R.layout.activity_main);
	        mWorkspace = (GridView) findViewById(R.id.workspace);
	        String ss = null,ss1 = null;
	        if(iconPath != null){
	        	// Derives a name pattern from the chosen icon. For "/sd/pic_3.png", ss is
	        	// "/sd/pic_" and ss1 is ".png", so slot i loads "/sd/pic_" + (i+1) + ".png". With
	        	// no '.', ss1 is empty.
	        	ss = iconPath.substring(0,iconPath.lastIndexOf('_')+1);
	        	ss1 = iconPath.lastIndexOf('.') < 0 ? "" : iconPath.substring(iconPath.lastIndexOf('.'));
	        }
	        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	        Bitmap bmp;
	        for(int i=0;i<datNum;i++){
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            bmp = null;
	            if(iconPath!=null)bmp = BitmapFactory.decodeFile(ss+(i+1)+ss1);
	            if(bmp!=null)map.put("ItemImage", bmp);
	            else map.put("ItemImage", R.drawable.i00);
	            if(name != null && i < name.length && name[i]!=null)map.put("ItemText", name[i]);
	            else map.put("ItemText", "NO."+String.valueOf(i+1));
	            lstImageItem.add(map);
	        }
	        SimpleAdapter saImageItems = new SimpleAdapter(this,lstImageItem,R.layout.app_item,
	            new String[] {"ItemImage","ItemText"}, new int[] {R.id.icon,R.id.app_name});
	        // SimpleAdapter cannot put a Bitmap into an ImageView by itself. This binder handles
	        // that case, and returning false lets the default binding handle the resource id and
	        // the text.
	        saImageItems.setViewBinder(new SimpleAdapter.ViewBinder() {  
	            @Override
	            public boolean setViewValue(View view, Object data, String textRepresentation) {  
	            boolean bRet = false;  
	            //判断是否为我们要处理的对象  
	            if (view instanceof ImageView  & data instanceof Bitmap) {  
	                ImageView iv = (ImageView) view;  
	                Bitmap bm = (Bitmap) data;  
	                iv.setImageBitmap(bm);  
	                bRet = true;  
	            }  
	                return bRet;  
	            }  
	        });
	        mWorkspace.setAdapter(saImageItems);
	        mWorkspace.setOnItemClickListener(new ItemClickListener());
	        mWorkspace.setOnScrollListener(new ScrollListener());
    	}else if(panel == MENU_SETTING){
    		setContentView(R.layout.setting);
    		chk = (CheckBox)findViewById(R.id.checkBox1);
    		chk.setChecked(single);
    		textSpeed = (TextView)findViewById(R.id.Speed);
    		textBright = (TextView)findViewById(R.id.Bright);
    		seekbarSpeed = (SeekBar)findViewById(R.id.seekBar2);
    		seekbarBright = (SeekBar)findViewById(R.id.seekBar3);
    		eWid = (EditText)findViewById(R.id.width);
    		eHei = (EditText)findViewById(R.id.height);
    		spinner_rgb = (Spinner) findViewById(R.id.spinner1);
    		spin_scu = (Spinner) findViewById(R.id.spinner2);
    		selPicture = (Button) findViewById(R.id.selectPicture);
    		selPicture.setOnClickListener(this);
    		aa_rgb = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sl_rgb);
    		aa_rgb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		spinner_rgb.setAdapter(aa_rgb);
    		spinner_rgb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				// For an ArrayAdapter the item id equals the position, so rgb_sel is the index
    				// into sl_rgb.
    				rgb_sel = (byte)spinner_rgb.getSelectedItemId();
    				SetRGB(rgb_sel);
    			}
    			public void onNothingSelected(AdapterView<?> parent) {
    			}
    	    });
    		spinner_rgb.setSelection(rgb_sel, true);
    		// The label language follows the localized "send" string: the English list is used
    		// only when it reads exactly "Send".
    		if(getResources().getString(R.string.send).equals("Send")){
    			aa_scu = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sl_scu1); 
    		}else{
    			aa_scu = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sl_scu2);	
    		}
			aa_scu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin_scu.setAdapter(aa_scu);
			spin_scu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					scu_sel = (byte)spin_scu.getSelectedItemId();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
		    });
			spin_scu.setSelection(scu_sel, true);
			// Toggling single mode queues two settings packets, like a seek bar change.
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					single = isChecked;
					setCount = 2;
				}
			});
			seekbarSpeed.setOnSeekBarChangeListener(this);
			seekbarBright.setOnSeekBarChangeListener(this);
    		eWid.setText(Integer.toString(wid));
    		eHei.setText(Integer.toString(hei));
    		seekbarSpeed.setProgress(speed);
    		seekbarBright.setProgress(bright);
    	}else if(panel == MENU_DOODLE){
    		setContentView(R.layout.doodle);
    		dv = (DoodleView)findViewById(R.id.doodleView1);
    		cpv = (ColorPad)findViewById(R.id.colorPad1);
    		clear = (Button)findViewById(R.id.ClearClr);
    		undo = (ImageButton)findViewById(R.id.imageButton1);
    		send = (Button)findViewById(R.id.Send);
			open = (Button)findViewById(R.id.open);
			open.setOnClickListener(this);
			text = (EditText)findViewById(R.id.editText1);
			size = (EditText)findViewById(R.id.editText2);
			position = (EditText)findViewById(R.id.editText3);
			text.setText("LED");
			size.setText("10");
			position.setText("0");
    		cpv.c = dv.c;
    		Rect rect = new Rect(); 
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			getSharedPreferences("LEDDPF",Context.MODE_PRIVATE);
			// The canvas gets 60% of the visible height and the colour pad 10%; for a
			// 1920-pixel-high frame that is 1152 and 192.
			dv.srcHei = rect.height()*6/10;
    		dv.Init(rect.width(),wid,hei,(byte)1);
    		dv.MakeMap(scu_sel);
    		cpv.sx = 5;
			cpv.srcWid = rect.width()-cpv.sx;
			cpv.srcHei = rect.height()/10;
    		clear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Clears the buffer at dv.cur and queues the frame five times so the display
                	// follows.
                	Arrays.fill(dv.pix[dv.cur],(byte)0);
                	dv.postInvalidate();
        			dv.sendcount = 5;
                }
            });
    		undo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Post-decrement steps back one buffer, and when cur was 0 it wraps to 3, so
                	// buffers 0 to 3 form a ring.
                	if((dv.cur--)==0)dv.cur = 3;
                	dv.postInvalidate();
        			dv.sendcount = 5;
                }
            });
    		send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        			try{
        				// Bad size or position text silently skips the call.
        				dv.PutText(text.getText().toString(),Integer.parseInt(size.getText().toString()),Integer.parseInt(position.getText().toString()));
        			}catch(NumberFormatException e){}
                }
            });
    	}
    }
	
	/**
	 * Maps the spinner position to channel indices in the same order as sl_rgb. For example, 2
	 * ("GRB") gives {1,0,2}, and any value above 4 falls to BGR.
	 */
	void SetRGB(byte sel){
		if(sel == 0){
			rgb[0]=0;rgb[1]=1;rgb[2]=2;
		}else if(sel == 1){
			rgb[0]=0;rgb[1]=2;rgb[2]=1;
		}else if(sel == 2){
			rgb[0]=1;rgb[1]=0;rgb[2]=2;
		}else if(sel == 3){
			rgb[0]=1;rgb[1]=2;rgb[2]=0;
		}else if(sel == 4){
			rgb[0]=2;rgb[1]=0;rgb[2]=1;
		}else{
			rgb[0]=2;rgb[1]=1;rgb[2]=0;
		}
	}
	
	/**
	 * Reads every setting with a default. Speed, brightness, size and selections are stored as int
	 * and narrowed to byte here.
	 */
	private void ReadData(){
		SharedPreferences set = getSharedPreferences("LEDDPF",Context.MODE_PRIVATE); 
		iconPath = set.getString("IconPath",null);
		sServer = set.getString("ServerIP","255.255.255.255");
		datNum = set.getInt("DATNumber",15);
		speed = (byte)set.getInt("Speed", 25);
		// Clamping to at least 1 keeps the division below from dividing by zero; the default speed
		// 25 gives playtm 40.
		if(speed < 1)speed = 1;
		playtm = 1000/speed;
		bright = (byte)set.getInt("Bright", 31);
		single = set.getBoolean("Single", true);
		wid = (byte)set.getInt("Width",32);
		hei = (byte)set.getInt("Height",32);
		rgb_sel = (byte)set.getInt("RGB", 0);
		SetRGB(rgb_sel);
		scu_sel = (byte)set.getInt("ScuSel", 0);
		byteNum = wid*hei*3;
		// The array is sized by the current datNum. A later change to datNum from the controller
		// does not resize it, which is why readers check name.length.
		name = new String[datNum];
		for(int i=0;i<datNum;i++){
			name[i] = set.getString("Name"+i,null);
		}
	}
	
	/**
	 * Each group is committed with its own editor. The name loop is bounded by both datNum and
	 * name.length because datNum may have grown since name was allocated.
	 */
	private void WriteData(){
		SharedPreferences set = getSharedPreferences("LEDDPF",Context.MODE_PRIVATE); 
		set.edit().putInt("ICType",1).putString("IconPath", iconPath).putInt("DATNumber", datNum).commit();
		set.edit().putInt("Speed",speed).putInt("Bright", bright).putBoolean("Single", single).commit();
		set.edit().putInt("Width", wid).putInt("Height", hei).putInt("RGB", rgb_sel).putInt("ScuSel", scu_sel).commit();
		for(int i=0;i<datNum && i<name.length;i++)set.edit().putString("Name"+i, name[i]).commit();
	}
	
	/**
	 * Modal message whose OK button only dismisses it.
	 */
	public void showInfo(String str){
		new AlertDialog.Builder(this).setTitle("HCX")  
	        .setMessage(str)  
	        .setPositiveButton("OK",   
	            new DialogInterface.OnClickListener() {     
	                public void onClick(DialogInterface dialog, int which) {  
	                }  
	        }).show(); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_DOODLE, 0, R.string.doodle).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_SETTING, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, MENU_CONFIG, 0, R.string.menu_config).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_WLAN, 0, R.string.menu_wlan).setIcon(android.R.drawable.stat_sys_speakerphone);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
		case MENU_DOODLE:
			showPanel(MENU_DOODLE);
			break;
		case MENU_CONFIG:
			// If Wi-Fi is not enabled, the user is sent to Wi-Fi settings and the worker keeps
			// running. Otherwise the worker is stopped before ConfigActivity opens with the
			// discovered values.
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			try{    
				if(wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED){  
					Toast.makeText(mContext, "Please open WIFI!", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					break;
				}  
			}catch(Exception e){  
				e.printStackTrace();    
			}
			runing = false;
			intent = new Intent(this,ConfigActivity.class);
			intent.putExtra("APSSID", apssid);
			intent.putExtra("SSID", ssid);
			intent.putExtra("sIP", sIP);
			intent.putExtra("VERSION", version);
			intent.putExtra("BINSTART", binStart);
			// Request code 2 routes the result to onActivityResult, which restarts the worker.
			this.startActivityForResult(intent, 2);
			break;
		case MENU_WLAN:
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			break;
		case MENU_SETTING:
			showPanel(MENU_SETTING);
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on a sub-panel returns to the grid and posts message 3, which re-highlights the
		// selected item once the new grid has children.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(panel!=MENU_MAIN){
            	showPanel(MENU_MAIN);
            	handler.sendEmptyMessage(3);
            }else{
		        long tm2 = SystemClock.uptimeMillis();
		        // A second Back within 1500 ms saves settings, stops the worker and gives it 500
		        // ms before the process exits. Otherwise a toast asks for another press and the
		        // time is recorded.
		        if(tm2 < (tm1+1500)){
		        	runing = false;
		        	WriteData();
		        	SystemClock.sleep(500);
		        	System.exit(0);
		            return super.onKeyDown(keyCode, event);
		        }else Toast.makeText(mContext, "Press again to exit!", Toast.LENGTH_SHORT).show();
		        tm1 = SystemClock.uptimeMillis();
			}
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Both buttons open FileDialog, and the request code tells the result apart: 0 loads a
		// picture into the canvas, 1 sets the icon path.
		if(v.getId() == R.id.open)startActivityForResult(new Intent(this,FileDialog.class),0);
		else if(v.getId() == R.id.selectPicture)startActivityForResult(new Intent(this,FileDialog.class),1);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == 0){
			if (resultCode == RESULT_OK){
				String sPath = intent.getStringExtra("RESULT_PATH");
				dv.SetPicture(sPath);
			}
		}else if(requestCode == 1){
			if (resultCode == RESULT_OK){
				iconPath = intent.getStringExtra("RESULT_PATH");
			}else iconPath = null;
		}else if(requestCode == 2){
			// ConfigActivity reports new credentials with result code 2, and configCount = 2 makes
			// the worker send them twice. The worker is restarted whatever the result.
			if (resultCode == 2){
				ssid  = intent.getStringExtra("SSID");
				apssid  = intent.getStringExtra("APSSID");
				password = intent.getStringExtra("PASSWORD");
				appassword = intent.getStringExtra("APPASSWORD");
				configCount = 2;
			}
			runing = true;
			new Thread(new TCPRW()).start();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar == seekbarSpeed){
			speed = (byte)progress;
			if(speed < 1)speed = 1;
			textSpeed.setText(Integer.toString(speed));
		}else if(seekBar == seekbarBright){
    		textBright.setText(Integer.toString(progress));
    		bright = (byte)progress;
		}
		single = chk.isChecked();
		setCount = 2;
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Grid children are indexed from the first visible position, so an item's child index is its
	 * position minus that start.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
	    public void onItemClick(AdapterView<?> parent,View v,int position,long id) {
			if(m_index != position){
				View view;
				int start = mWorkspace.getFirstVisiblePosition();
				// The old highlight is cleared only when that item is at or after the first
				// visible position.
				if(m_index >= start){
					view = parent.getChildAt(m_index-start);
					if(view!=null)view.setBackgroundColor(0);
				}
				m_index = position;
				// Queues one file-select packet for the new position.
				fileCount = 1;
				parent.getChildAt(m_index-start).setBackgroundColor(0xFF00007F);
			}
		}
	} 
	
	/**
	 * Grid views are recycled while scrolling. This listener therefore clears the highlight when a
	 * drag begins and repaints it on the visible children once scrolling stops.
	 */
	class ScrollListener implements AbsListView.OnScrollListener {
		@Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				View view1;
				int start = mWorkspace.getFirstVisiblePosition();
				// Walks the visible children and stops at the first missing one.
				for(int i=start;i<datNum;i++){
					view1 = mWorkspace.getChildAt(i-start);
					if(view1 == null)break;
					if(i == m_index)view1.setBackgroundColor(0xFF00007F);
					else view1.setBackgroundColor(0);
				}
			}else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				View view1 = mWorkspace.getChildAt(m_index-mWorkspace.getFirstVisiblePosition());
				if(view1!=null)view1.setBackgroundColor(0);
			}
		}
	}
	
	/**
	 * Each pass of the outer loop opens a socket on local port 4882 with broadcast enabled. Its
	 * 600 ms timeout makes receive throw instead of blocking, so the loops keep rechecking runing.
	 */
	class TCPRW implements Runnable{
		public void run(){
			DatagramPacket sPacket,rPacket;
			byte[] buf,sbuf,rbuf;
			int i,j,k,emp;
			InetAddress serverAddress;
			MulticastSocket ds;
			while(runing){
				emp = 0;
				serverAddress = null;
				ds = null;
				try{
					serverAddress = InetAddress.getByName(sServer);
					ds = new MulticastSocket(4882);
					ds.setBroadcast(true);
					ds.setSoTimeout(600);
				}catch(IOException e1){
					e1.printStackTrace();
				}
				// broadcast a discovery request until a controller answers
				while(runing && sIP == null){
					// The request goes to sServer (broadcast by default) on port 4626, and the
					// reply is read into a 100-byte buffer, at most 70 bytes.
					sbuf = new byte[6];
					rbuf = new byte[100];
					sbuf[0] = (byte)0xAB;sbuf[1] = 1;sbuf[2] = 2;sbuf[3] = 0;
					sPacket = new DatagramPacket(sbuf, 4, serverAddress, 4626);
					rPacket = new DatagramPacket(rbuf, 70, serverAddress, 4626);
					try{
						ds.send(sPacket);
						ds.receive(rPacket);
						if(rPacket.getLength()>=2 && (rbuf[0]&0xFF) == 0xAB && rbuf[1] == 2){
							// Later packets go straight to the address that answered. substring(1)
							// drops the '/' that InetAddress.toString puts before the address when
							// no host name is set.
							serverAddress = rPacket.getAddress();
							sIP = serverAddress.toString().substring(1);
							// The ssid runs from index 2 up to the first byte of 0 or less in
							// 3..33. For "ABC" at 2..4 followed by a zero, i stops at 5 and the
							// substring is "ABC". The apssid is read the same way from 34.
							for(i=3;i<34;i++)if(rbuf[i] <= 0)break;
							ssid = new String(rbuf).substring(2,i);
							for(i=35;i<66;i++)if(rbuf[i] <= 0)break;
							apssid = new String(rbuf).substring(34,i);
							binStart = rbuf[68];
							if(rPacket.getLength()>=70)version = rbuf[69];
							break;
						}
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				// Posted once discovery ends; the handler appends a marker to the title.
				handler.sendEmptyMessage(1);
				while(runing) {
					// Each pass sends at most one kind of packet, in priority order: credentials,
					// settings, file select, then frame. There is a 25 ms pause between passes.
					if(configCount>0){
						// 131 bytes: a two-byte header, then ssid, password, apssid and appassword
						// in zero-padded 32-byte fields at 2, 34, 66 and 98, each cut to 32 bytes.
						// No reply is awaited.
						buf = new byte[131];
						Arrays.fill(buf,(byte)0);
						buf[0] = (byte)0xFB;buf[1] = (byte)0xE1;
						System.arraycopy(ssid.getBytes(), 0, buf, 2, Math.min(ssid.getBytes().length, 32));
						System.arraycopy(password.getBytes(), 0, buf, 34, Math.min(password.getBytes().length, 32));
						System.arraycopy(apssid.getBytes(), 0, buf, 66, Math.min(apssid.getBytes().length, 32));
						System.arraycopy(appassword.getBytes(), 0, buf, 98, Math.min(appassword.getBytes().length, 32));
						buf[130] = 0;
						sPacket = new DatagramPacket(buf,131,serverAddress,4626);
						try {
							ds.send(sPacket);
						}catch(IOException e){
							e.printStackTrace();
						}
						configCount--;
				 	}else if(setCount>0){
						// Speed sits at byte 3, brightness at 4 and the single flag at 5. byteNum
						// is little-endian at 7 and 8, so 3072 gives 0x00 then 0x0C.
						buf = new byte[10];
						buf[0] = (byte)0xFB;buf[1] = (byte)0xC1;
						buf[2] = 0;buf[3] = speed;buf[4] = bright;
						buf[5] = (byte) (single?1:0);buf[6] = 0;
						buf[7] = (byte)(byteNum&0xFF);buf[8] = (byte)(byteNum>>8);
						sPacket = new DatagramPacket(buf,10,serverAddress,4626);
						try{
							ds.send(sPacket);
							emp++;
							SystemClock.sleep(400);
							// The reply is read into the same buffer after 400 ms. setCount drops
							// only if the reply starts FB C0; a timeout leaves it set, so the
							// packet is resent next pass. emp counts sends since the last
							// acknowledgment.
							rPacket = new DatagramPacket(buf, 10, serverAddress, 4626);
							ds.receive(rPacket);
							if(rPacket.getLength()>=2 && (buf[0]&0xFF) == 0xFB && (buf[1]&0xFF) == 0xC0){
								setCount--;
								emp = 0;
							}
						}catch(IOException e){
							e.printStackTrace();
						}
					}else if(fileCount>0){
						buf = new byte[10];
						buf[0] = (byte)0xFB;buf[1] = (byte)0xC5;
						// The selected position goes in byte 3, so the initial -1 is sent as 0xFF.
						buf[2] = 0;buf[3] = (byte)m_index;
						sPacket = new DatagramPacket(buf,10,serverAddress,4626);
						try{
							ds.send(sPacket);
							emp++;
							SystemClock.sleep(400);
							rPacket = new DatagramPacket(buf, 10, serverAddress, 4626);
							ds.receive(rPacket);
							if(rPacket.getLength()>=2 && (buf[0]&0xFF) == 0xFB && (buf[1]&0xFF) == 0xC6){
								fileCount--;
								emp = 0;
								// A positive slot count in reply byte 2 that differs from datNum
								// replaces it, and message 4 rebuilds the grid.
								if(rPacket.getLength()>=3 && buf[2]>0 && buf[2] != datNum){
									datNum = buf[2];
									handler.sendEmptyMessage(4);
								}
							}
						}catch(IOException e){
							e.printStackTrace();
						}
					}else if(dv != null && dv.sendcount>0){
						buf = new byte[1028];
						rbuf = new byte[1028];
						// BuildData fills dv.sbuf using the channel order in rgb before the chunks
						// are copied from it.
						dv.BuildData(rgb);
						buf[0] = (byte)0xFB;buf[1] = (byte)0xC2;buf[2] = 0;
						sPacket = new DatagramPacket(buf,1028,serverAddress,4626);
						i = 0;
						// send the frame in 1024-byte chunks, each acknowledged with its chunk number
			            while(i<byteNum){
			            	// Byte 3 numbers the chunk as i >> 10, so a 3072-byte frame sends
			            	// chunks 0, 1 and 2.
			            	buf[3] = (byte) (i>>10);
			            	System.arraycopy(dv.sbuf, i, buf, 4, 1024);
			            	// Each chunk gets up to 50 sends. After each send up to ten replies
			            	// are read, looking for FB C3 with the same chunk number. A receive
			            	// timeout throws out of that read loop and costs one send.
			            	for(j=0;j<50;j++){
			            		try {
									ds.send(sPacket);
									for(k = 0;k<10;k++){
										rPacket = new DatagramPacket(rbuf, 1028, serverAddress, 4626);
										ds.receive(rPacket);
										if(rPacket.getLength()>=4 && (rbuf[0]&0xFF) == 0xFB && (rbuf[1]&0xFF) == 0xC3 && rbuf[3] == buf[3]){
											emp = 0;
											break;
										}
										SystemClock.sleep(10);
									}
									if(k < 10)break;
			            		}catch(IOException e){
			            			e.printStackTrace();
			            		}
			            	}
			            	// After 50 failed sends the frame is abandoned; sendcount is not
			            	// lowered, so the whole frame is retried on a later pass.
			            	if(j >= 50)break;
			            	i += 1024;
			            }
			            // sendcount drops only when every chunk was acknowledged.
			            if(i>=byteNum)dv.sendcount--;
					}
	            	SystemClock.sleep(25);
	            }
				// Closing each pass frees port 4882 so the next pass, or a restarted worker, can
				// bind it again.
				ds.close();
			}
		}
	}
    
	/**
	 * Runs on the main thread, so the worker uses it for UI work: 1 marks the title, 3 restores
	 * the grid highlight and 4 rebuilds the grid.
	 */
	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
    	@Override
		public void handleMessage(Message msg){
    		if(msg.what==1)setTitle("HCX WIFI controller ---");
    		else if(msg.what == 3){
    			View view;
    			if(m_index>=0){
    				view = mWorkspace.getChildAt(m_index-mWorkspace.getFirstVisiblePosition());
    				if(view!=null)view.setBackgroundColor(0xFF00007F);
    			}
    		}else if(msg.what==4){
    			// Setting panel to a value matching no menu id defeats showPanel's early return,
    			// so the grid is rebuilt with the new datNum even while it is already shown.
    			panel = 8;
    			showPanel(MENU_MAIN);
    		}
    	}
    };
}
