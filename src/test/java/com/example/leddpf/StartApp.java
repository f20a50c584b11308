package com.example.leddpf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the app in its host, Robolectric, against the controller at 127.0.0.1; not part of the test run.
// Start the stand-in controller first (java stubs/LedController.java), then: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity a = App.start();
		// Turns the looper for 5 s of real time, so the controller's replies are handled before
		// the screen is read.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
			App.idle();
		System.out.println("title: " + a.getTitle());
		GridView g = (GridView) a.findViewById(R.id.workspace);
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			System.out.println("slot " + (i + 1) + ": " + ((Map<?, ?>) g.getAdapter().getItem(i)).get("ItemText"));
		View screen = a.getWindow().getDecorView();
		// createBitmap throws if the decor view has zero width or height.
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		// Relative to the working directory, which is the project folder under Maven.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
		// Ends the communication thread before the test runner shuts down.
		App.stop(a);
	}
}
