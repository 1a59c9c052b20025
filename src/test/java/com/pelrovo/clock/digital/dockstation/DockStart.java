/*
 * Renders one screenshot of DockActivity as launched from the home screen under Robolectric with
 * native graphics. It posts a sticky battery broadcast with an optional level and optionally
 * switches to landscape qualifiers. It then launches the activity, lets it tick for about three
 * seconds, draws the decor view into a PNG under target and prints the file's path.
 */
package com.pelrovo.clock.digital.dockstation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the device's part for the dock clock under Robolectric and no more. Run it with
 * mvn -q test -Dtest=DockStart [-Dbattery=57] [-Dorientation=land]; it writes target/dock.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockStart {

	@Test
	public void start() throws Exception {
		// The sticky battery broadcast that a device always has.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// The battery system property overrides the level of 57 out of 100; a non-numeric value
		// throws NumberFormatException before the activity starts.
		battery.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(System.getProperty("battery", "57")));
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		if("land".equals(System.getProperty("orientation"))){
			// Set before the activity is built, so landscape resources apply from creation.
			RuntimeEnvironment.setQualifiers("land");
		}
		
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), DockActivity.class);
		DockActivity activity = Robolectric.buildActivity(DockActivity.class, launcher).setup().get();
		// Thirty rounds of a 100 ms sleep followed by draining the main looper give the timer
		// about three seconds to post and draw its ticks.
		for(int i = 0; i < 30; i++){
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		
		View screen = activity.getWindow().getDecorView();
		// Sized to the decor view, so the whole screen, background included, goes into the PNG;
		// the file is overwritten on each run.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/dock.png");
		try(FileOutputStream out = new FileOutputStream(png)){
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png.getAbsolutePath());
	}
}
