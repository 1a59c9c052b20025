/*
 * Drives DockActivity under Robolectric with native graphics and checks what a user would see: the
 * launcher entry, window flags, brightness, orientation, the clock face bitmap, the background
 * gradient and the text its private formatters return. Each test stages settings through the
 * shared editor and then calls start or restart, which commit them and let the activity load them.
 * A restart follows each change because the tests rely on resume to reload settings. Ticks are
 * real: the helpers sleep on the wall clock and then drain the main looper, so the timing checks
 * depend on the current millisecond. Pixel checks count colours within bands of rows of the face
 * rather than reading text.
 */
package com.pelrovo.clock.digital.dockstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockActivityTest {

	/**
	 * Editor shared by a test; its puts stay pending until start or restart commits them, so each
	 * group of puts reaches the activity together.
	 */
	private SharedPreferences.Editor prefs;
	private ActivityController<DockActivity> controller;
	private DockActivity activity;

	/**
	 * Runs before each test: the sticky intent reports 57 out of 100, which dateFormats expects as
	 * "57%", and a fresh editor is opened on the default preferences.
	 */
	@Before
	public void battery() {
		// The sticky broadcast that a device always has.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * Commits before building, so the first load of settings already sees them, then runs create,
	 * start and resume and waits 300 ms for the first ticks to draw the face.
	 */
	private void start() throws Exception {
		prefs.commit();
		controller = Robolectric.buildActivity(DockActivity.class).setup();
		activity = controller.get();
		tick(300);
	}

	/** Pauses, commits the settings and resumes, which reloads them. */
	private void restart() throws Exception {
		controller.pause();
		prefs.commit();
		controller.resume();
		tick(300);
	}

	/** Lets the timer run for the given time, then runs what its ticks posted to the UI thread. */
	private void tick(long mills) throws Exception {
		// A real sleep rather than looper time, because the ticks follow the wall clock; only the
		// idle afterwards runs what they posted to the main thread.
		Thread.sleep(mills);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the given millisecond of the second, then runs what the ticks posted. */
	private void phase(long mills) throws Exception {
		// Milliseconds until the wanted phase: at 12345 ms, phase 200 waits (200 + 1000 - 345) %
		// 1000 = 855; the added 1000 keeps the value non-negative, and a phase equal to the
		// current millisecond waits 0, not a full second.
		tick((mills + 1000 - System.currentTimeMillis() % 1000) % 1000);
	}

	private Bitmap face() {
		// The tests take a new bitmap object on imageClock2 as a redraw and the same object as no
		// redraw.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageClock2)).getDrawable()).getBitmap();
	}

	/** Counts the opaque pixels of the given colour between the two fractions of the height. */
	private static int count(Bitmap bitmap, int color, float from, float to) {
		int n = 0;
		// Rows run from floor(from × height) up to but not including to × height; on an 800 px
		// face, 0.28 to 0.36 covers rows 224 to 287.
		for (int y = (int) (from * bitmap.getHeight()); y < to * bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (near(bitmap.getPixel(x, y), color)) {
					n++;
				}
			}
		}
		return n;
	}

	private static boolean near(int pixel, int color) {
		// Only fully opaque pixels count, and each channel may differ by at most 39, so blended
		// edges are left out; red matches a pixel of 220, 30, 10 but not one of 200, 0, 0.
		return Color.alpha(pixel) == 255 && Math.abs(Color.red(pixel) - Color.red(color)) < 40
				&& Math.abs(Color.green(pixel) - Color.green(color)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}

	/**
	 * Invokes whichever declared method with the name comes first, so overloads are not told
	 * apart; setAccessible opens private formatters, and their exceptions come back wrapped in
	 * InvocationTargetException.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method m : DockActivity.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(activity, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * A fixed day in the default time zone, whose weekday dateFormats expects to be Tuesday; the
	 * milliseconds keep their current value because set does not clear them.
	 */
	private static long at(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, hour, minute, second);
		return c.getTimeInMillis();
	}

	@Test
	public void launcherStartsFullScreenFaceScaledToScreen() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher query for this package must resolve first to DockActivity.
		assertEquals(DockActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0).activityInfo.name);
		start();
		assertTrue((activity.getWindow().getAttributes().flags & LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));
		Bitmap face = face();
		assertTrue(face.getHeight() > face.getWidth());
		// The face height matches the screen height, with one pixel allowed for rounding in the
		// scaling.
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, face.getHeight(), 1);
		assertTrue(count(face, Color.WHITE, 0, 1) > 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDrawsLandscapeFace() throws Exception {
		start();
		assertTrue(face().getWidth() > face().getHeight());
	}

	@Test
	public void secondsTickEverySecondAndAmPmShows() throws Exception {
		prefs.putInt("pref_color_time", Color.RED).putString("list_pref_format_time", "2");
		start();
		// AM/PM would stand 140 px above the centre of the 800 px face.
		assertEquals(0, count(face(), Color.RED, 0.28f, 0.36f));
		Bitmap first = face();
		tick(1100);
		// A second later the face must be a new bitmap, so the seconds tick redrew it.
		assertNotSame(first, face());
		// Resumed 200 ms into a second, the next tick falls on the whole second.
		phase(200);
		controller.pause().resume();
		// Sampling at 850 ms and again at 150 ms of the next second brackets the whole second; had
		// the ticks kept the 200 ms offset, no tick would fall between the two reads.
		phase(850);
		first = face();
		phase(150);
		assertNotSame(first, face());

		prefs.putString("list_pref_format_time", "3").putBoolean("checkbox_show_second", false);
		// Keeps clear of the tick on the whole minute.
		Thread.sleep(Math.max(0, System.currentTimeMillis() % 60000 - 56000));
		restart();
		// Format "3" with seconds off shows red in the AM/PM band, and the face stays the same
		// bitmap over 1.1 s.
		assertTrue(count(face(), Color.RED, 0.28f, 0.36f) > 0);
		first = face();
		tick(1100);
		assertSame(first, face());
	}

	@Test
	public void rowsShowInTheirColoursUnlessHidden() throws Exception {
		String[] keys = { "date", "day_week", "alarm", "battery_level" };
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA };
		for (int i = 0; i < keys.length; i++) {
			prefs.putInt("pref_color_" + keys[i], colors[i]);
		}
		start();
		// Each pass hides one row and shows again the row hidden in the previous pass, so exactly
		// one row is hidden at a time; every other row must still show in its colour.
		for (int hidden = 0; hidden < keys.length; hidden++) {
			prefs.putBoolean("checkbox_show_" + keys[hidden], false);
			if (hidden > 0) {
				prefs.putBoolean("checkbox_show_" + keys[hidden - 1], true);
			}
			restart();
			for (int i = 0; i < keys.length; i++) {
				assertEquals(keys[i], i != hidden, count(face(), colors[i], 0, 1) > 0);
			}
			// The battery row stays off the date's row, 140 px below the centre of the 800 px face.
			assertEquals(0, count(face(), Color.MAGENTA, 0.6f, 0.72f));
		}
	}

	@Test
	public void backgroundIsThreeStopGradientOnLayoutAndWindow() throws Exception {
		prefs.putInt("pref_color_background_1", Color.RED).putInt("pref_color_background_2", Color.GREEN)
				.putInt("pref_color_background_3", Color.BLUE);
		start();
		View screen = activity.getWindow().getDecorView();
		// The layout and the window share one background drawable object.
		assertSame(activity.findViewById(R.id.layouBackground2).getBackground(), screen.getBackground());
		// Drawing the decor view renders the gradient from top to bottom; it is sampled at x = 1
		// to stay off the edge, with the first colour at the top, the second at mid height and the
		// third at the bottom.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		assertTrue(near(bitmap.getPixel(1, 1), Color.RED));
		assertTrue(near(bitmap.getPixel(1, bitmap.getHeight() / 2), Color.GREEN));
		assertTrue(near(bitmap.getPixel(1, bitmap.getHeight() - 2), Color.BLUE));
	}

	@Test
	public void screenFlagsBrightnessAndOrientation() throws Exception {
		start();
		LayoutParams attributes = activity.getWindow().getAttributes();
		// Brightness starts at 0; the pause test shows that with checkbox_bright_min off, alpha 40
		// gives 0.4.
		assertEquals(0f, attributes.screenBrightness, 0);
		int flags = LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_DISMISS_KEYGUARD;
		assertEquals(flags, attributes.flags & flags);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		prefs.putBoolean("checkbox_static_orientation", true);
		// Each code maps to a fixed orientation; "9" gives reverse portrait, the same as "2".
		String[] values = { "1", "0", "3", "2", "9" };
		int[] expected = { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT };
		for (int i = 0; i < values.length; i++) {
			prefs.putString("list_pref_orientation", values[i]);
			restart();
			assertEquals(values[i], expected[i], activity.getRequestedOrientation());
		}
	}

	@Test
	public void pauseStopsTicksAndResumeReloadsSettings() throws Exception {
		start();
		controller.pause();
		// Pausing clears keep-screen-on, and the face stays the same bitmap over 1.1 s, so no
		// ticks are drawn while paused.
		assertEquals(0, activity.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bitmap paused = face();
		tick(1100);
		assertSame(paused, face());

		// Changed while paused; resume must reload these settings and draw a new face.
		prefs.putBoolean("checkbox_bright_min", false).putInt("alpha", 40).putBoolean("checkbox_screen_on", false);
		prefs.commit();
		controller.resume();
		tick(300);
		assertNotSame(paused, face());
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0, activity.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void closeBroadcastFinishesAndDestroyUnregisters() throws Exception {
		start();
		activity.sendBroadcast(new Intent(DockActivity.ACTION_CLOSE));
		// tick(0) drains the looper so the close broadcast reaches the activity's receiver.
		tick(0);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// After destroy, no receiver remains registered on the application.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void debugLogOnlyWhileShown() throws Exception {
		// The flag is static, so the finally block resets it before it can reach other tests in
		// the same run.
		try {
			start();
			assertTrue(ShadowLog.getLogsForTag("DEBUG").isEmpty());
			LogExcange.showLogs = true;
			restart();
			// The first DEBUG entry after the flag is turned on must be the resume message, kept
			// here verbatim.
			assertEquals("onResume старт ", ShadowLog.getLogsForTag("DEBUG").get(0).msg);
		} finally {
			LogExcange.showLogs = false;
		}
	}

	@Test
	public void timeFormats() throws Exception {
		start();
		assertEquals("15:05:09", call("getTime", at(15, 5, 9)));
		assertEquals("00:05:09", call("getTime", at(0, 5, 9)));
		// AM runs through 11:59 and PM starts at noon; the default format gives 24 hours with
		// seconds.
		assertEquals("AM", call("getAmPm", at(11, 59, 0)));
		assertEquals("PM", call("getAmPm", at(12, 0, 0)));
		prefs.putString("list_pref_format_time", "2").putBoolean("checkbox_show_second", false);
		restart();
		assertEquals("03:05", call("getTime", at(15, 5, 9)));
		prefs.putString("list_pref_format_time", "7");
		restart();
		assertEquals("15:05", call("getTime", at(15, 5, 9)));
	}

	@Test
	public void dateFormats() throws Exception {
		start();
		String[] values = { "2", "3", "9", "1" };
		// Codes "9" and "1" give the same dashed form.
		String[] expected = { "05.03.2024", "05 03 2024", "05-03-2024", "05-03-2024" };
		for (int i = 0; i < values.length; i++) {
			prefs.putString("list_pref_format_date", values[i]);
			restart();
			assertEquals(expected[i], call("getDate", at(9, 0, 0)));
		}
		assertEquals("Tuesday", call("getDayWeek", at(9, 0, 0)));
		assertEquals("57%", call("getBatteryLevel"));
	}

	@Test
	public void nextAlarmText() throws Exception {
		start();
		// With no next alarm the text is empty; "Mon 07:30 AM" keeps only its time, while "Fri 9",
		// which has no colon, comes back with its space removed.
		assertEquals("", call("getAlarm"));
		Settings.System.putString(activity.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 07:30 AM");
		assertEquals("07:30", call("getAlarm"));
		Settings.System.putString(activity.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Fri 9");
		assertEquals("Fri9", call("getAlarm"));
	}
}
