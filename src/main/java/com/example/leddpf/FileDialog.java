/*
 * A file picker: onCreate opens external storage, getDir rebuilds the list for one folder, and a
 * tap either opens the tapped folder or returns the tapped file's absolute path and finishes.
 * addItem fills files and the adapter rows together, so a row's position indexes its File.
 */
package com.example.leddpf;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// Lists a folder's folders, then its files; a tapped file is returned as RESULT_PATH, Back cancels
public class FileDialog extends ListActivity {
	public static final String RESULT_PATH = "RESULT_PATH";
	ArrayList<File> files = new ArrayList<File>();
	TextView myPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		myPath = (TextView)findViewById(R.id.path);
		getDir(Environment.getExternalStorageDirectory());
	}

	void getDir(File dir){
		File[] list = dir.listFiles();
		// An unreadable folder returns before files is cleared, so the current listing and its
		// positions stay valid.
		if(list == null){
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
			return;
		}
		Arrays.sort(list);
		files.clear();
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// The parent row takes position 0, except at the filesystem root, where getParentFile is
		// null.
		if(dir.getParentFile() != null)addItem(items, dir.getParentFile(), "../");
		for(File f : list)if(f.isDirectory())addItem(items, f, f.getName()+"/");
		for(File f : list)if(!f.isDirectory())addItem(items, f, f.getName());
		myPath.setText(getText(R.string.location) + ": " + dir.getPath());
		setListAdapter(new SimpleAdapter(this, items, R.layout.file_dialog_row,
			new String[] {"ItemImage","ItemText"}, new int[] {R.id.fdrowimage,R.id.fdrowtext}));
	}

	void addItem(ArrayList<HashMap<String, Object>> items, File f, String text){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", f.isDirectory() ? R.drawable.folder : R.drawable.file);
		map.put("ItemText", text);
		items.add(map);
		files.add(f);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = files.get(position);
		if(f.isFile()){
			// The path is added to the launching intent, which is sent back as the result.
			setResult(RESULT_OK, getIntent().putExtra(RESULT_PATH, f.getAbsolutePath()));
			finish();
		}else getDir(f);
	}
}
