/*
 * Checks FileDialog by tapping list entries by their text, first alone and then started from the
 * doodle and settings panels through App.pick, which hands its result back to the caller. Pictures
 * are written into external storage by png, so each test works on the files it made itself.
 */
package com.example.leddpf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The file dialog, alone and as the doodle and settings panels use it
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
	MainActivity a;

	@After
	public void end() throws InterruptedException {
		if (a != null)
			App.stop(a);
	}

	/**
	 * Writes a PNG one pixel high with one pixel per colour, so two colours give a 2 x 1 picture;
	 * parent folders are created first.
	 */
	static File png(File dir, String name, int... colors) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Test
	public void walksIntoAFolderAndReturnsTheTappedFile() throws Exception {
		File pics = new File(Environment.getExternalStorageDirectory(), "pics");
		File picture = png(pics, "a.png", 0xFFFF0000);
		// The folder is listed on entering pics and deleted before it is tapped, so opening it
		// fails with a toast and the location stays put.
		File gone = new File(pics, "gone");
		gone.mkdirs();
		FileDialog fd = Robolectric.buildActivity(FileDialog.class).setup().get();
		App.tap(fd, "pics/");
		TextView path = (TextView) fd.findViewById(R.id.path);
		assertEquals("Location: " + pics.getPath(), path.getText().toString());
		// Inside a folder the first entry leads back up.
		assertEquals("../", ((java.util.Map<?, ?>) fd.getListView().getAdapter().getItem(0)).get("ItemText"));
		gone.delete();
		App.tap(fd, "gone/");
		assertEquals(fd.getString(R.string.cant_read_folder), ShadowToast.getTextOfLatestToast());
		assertEquals("Location: " + pics.getPath(), path.getText().toString());
		App.tap(fd, "a.png");
		assertTrue(fd.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
		// Tapping a file ends the dialog with RESULT_OK and the file's absolute path.
		assertEquals(picture.getAbsolutePath(), shadowOf(fd).getResultIntent().getStringExtra("RESULT_PATH"));

		fd = Robolectric.buildActivity(FileDialog.class).setup().get();
		// Back with nothing chosen cancels the dialog.
		App.back(fd);
		assertTrue(fd.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fd).getResultCode());
	}

	@Test
	public void openPictureScalesItOntoTheLedGrid() throws Exception {
		File pics = png(new File(Environment.getExternalStorageDirectory(), "pics"), "p.png", 0xFFFF0000, 0xFF0000FF).getParentFile();
		new File(pics, "notes.txt").createNewFile();
		a = App.start();
		App.stop(a);
		App.menu(a, "Doodle");
		DoodleView dv = (DoodleView) a.findViewById(R.id.doodleView1);
		a.findViewById(R.id.open).performClick();
		// A text file is not drawn, so nothing is sent.
		App.pick(a, "pics/", "notes.txt");
		assertEquals(0, dv.sendcount);
		a.findViewById(R.id.open).performClick();
		App.pick(a, "pics/", "p.png");
		// The 2 x 1 picture is scaled over the whole grid, so the first and last LEDs hold the two
		// different colour values, with five sends expected after it.
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF }, AppTest.cell(dv, 0, 0));
		assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0 }, AppTest.cell(dv, dv.wid - 1, dv.hei - 1));
		assertEquals(5, dv.sendcount);
	}

	@Test
	public void chosenIconPatternFillsTheSlots() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "icons");
		for (String n : new String[] { "x_1.png", "x_2.png", "x_7.png" })
			png(dir, n, 0xFF00FF00);
		new File(dir, "readme").createNewFile();
		a = App.start();
		App.stop(a);
		App.menu(a, "Settings");
		a.findViewById(R.id.selectPicture).performClick();
		// A file without the underscore-and-number form is picked before the real one, and the
		// grid must still come out as checked below.
		App.pick(a, "icons/", "readme");
		App.back(a);
		App.menu(a, "Settings");
		a.findViewById(R.id.selectPicture).performClick();
		App.pick(a, "icons/", "x_7.png");
		App.back(a);
		GridView g = (GridView) a.findViewById(R.id.workspace);
		// Choosing x_7.png fills each slot that has a matching x_N file, 1, 2 and 7 here, while
		// slot 3, with no file, keeps i00.
		for (int i : new int[] { 0, 1, 6 })
			assertTrue("slot " + (i + 1), icon(g, i).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.i00, shadowOf(icon(g, 2).getDrawable()).getCreatedFromResId());
	}

	static ImageView icon(GridView g, int i) {
		return (ImageView) g.getChildAt(i).findViewById(R.id.icon);
	}
}
