/*
 * Shows a full-screen clock face that is redrawn as a bitmap on a timer. On each resume the
 * settings are read from the default shared preferences, then the window flags, orientation and
 * gradient background are applied. A Timer is started whose task hops to the UI thread to draw
 * time, date, day of week, next alarm and battery level onto a fixed-size canvas for the current
 * orientation. That canvas is scaled to the display and set on the image view. Pausing cancels the
 * timer, and a broadcast with ACTION_CLOSE finishes the activity.
 */
package com.pelrovo.clock.digital.dockstation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable.ShaderFactory;
import android.graphics.drawable.shapes.RectShape;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockActivity extends Activity {

	
	/**
	 * Action string the receiver listens for; a broadcast carrying it closes the clock.
	 */
	public static final String ACTION_CLOSE = "com.pelrovo.clock.digital.dockstation.ACTION_CLOSE";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it keeps listening while the
	 * activity is paused or stopped.
	 */
	private CloseAvtivityReceiver closeAvtivityReceiver;
	private LinearLayout layoutBackground;
	
	/**
	 * Replaced by a new Timer in every startUpdate, since a cancelled Timer cannot take new tasks.
	 */
	private Timer timerUpdate;
	private TaskUpdateClock taskUpdateClock;
	private Typeface fontDigital;
	private Typeface fontAlarm;
	private ImageView imageClock;
	
	private Boolean mBrightMinimum;
	/**
	 * Window brightness between 0 and 1, from the stored percentage divided by 100.
	 */
	private float levelBright;
	private Boolean mScreenOn;
	
	private Boolean mShow24hour;
	private Boolean mShowAmPm;
	private Boolean mShowDayWeek;
	private Boolean mShowSecond;
	private Boolean mShowDate;
	private Boolean mShowAlarm;
	private Boolean mShowBatteryLevel;
	
	private String dateFormat;
	
	private int colorDate;
	private int colorDayWeek;
	private int colorTime;
	private int colorAlarm;
	private int colorBatteryLevel;
	/**
	 * Three colours, top, middle and bottom, matching the three gradient stops in createGradient.
	 */
	private int[] colorsBackground;
	
	/**
	 * Tick period in milliseconds: 1000 when seconds are shown, 60000 otherwise.
	 */
	private int interval;
	
	private Boolean staticOrientationScreen;
	/**
	 * Stored choice "0" to "3", mapped to an orientation in setOrientationScreen.
	 */
	private String orientationScreen;
	
	private Window wind;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dock_2);
		imageClock = findViewById(R.id.imageClock2);
		layoutBackground = findViewById(R.id.layouBackground2);
		
		colorsBackground = new int[3];
		
		IntentFilter filter = new IntentFilter(ACTION_CLOSE);
		closeAvtivityReceiver = new CloseAvtivityReceiver();
		// The receiver is registered once per activity instance; onDestroy must unregister this
		// same object.
		registerReceiver(closeAvtivityReceiver, filter);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		LogExcange.log("onResume старт ");
		
		// Settings must load before the steps below, because orientation, background colours,
		// brightness and the timer interval all come from the fields it fills.
		loadSettings();
		unlockScreen();
		
		if(staticOrientationScreen){
			setOrientationScreen(orientationScreen);
		}
		
		setBackgroundGradient();
		
		try{
			// Each call builds a fresh timer, matched by the cancel in onPause, so resume and
			// pause must stay paired.
			startUpdate();
		}catch(Exception e){
			LogExcange.log("onResume ошибка"+e);
		}
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try{
			stopUpdate();
		}catch(Exception e){
	
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeAvtivityReceiver);
	}
	
	
	/**
	 * Finishes the activity when a broadcast with ACTION_CLOSE arrives while the receiver is
	 * registered.
	 */
	class CloseAvtivityReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION_CLOSE)){
				finish();
			}
			
		}
		
	}
	
	private void setBackgroundGradient(){
		layoutBackground.setBackground(createGradient(colorsBackground));
	}
	
	/**
	 * Builds a vertical gradient whose shader is recreated on each resize, running from top centre
	 * to bottom centre with stops at 0, 0.5 and 1, so colors must hold exactly three entries to
	 * match the stops.
	 */
	private PaintDrawable createGradient(final int[] colors) {
		ShaderFactory sf = new ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(width / 2, 0, width / 2,
						height, colors, new float[] { 0, 0.5f, 1 },
						TileMode.MIRROR);
			}
		};
		PaintDrawable p = new PaintDrawable();		
		p.setShape(new RectShape());
		p.setShaderFactory(sf);		
		// The same drawable is set as the window background here and as the layout background by
		// the caller.
		getWindow().setBackgroundDrawable(p);		
		return p;
	}
	
	private void loadSettings(){
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		mBrightMinimum = sp.getBoolean("checkbox_bright_min", true);
		mScreenOn = sp.getBoolean("checkbox_screen_on", true);
		// The stored value is a percentage; e.g. the default 10 gives 0.1.
		levelBright = (float)sp.getInt("alpha",10)/100;
		
		staticOrientationScreen = sp.getBoolean("checkbox_static_orientation", false);
		orientationScreen = sp.getString("list_pref_orientation", "0");
		
		// Fonts are loaded again from assets on every resume.
		fontDigital = Typeface.createFromAsset(getApplicationContext().getAssets(), "digital-7(mono).ttf");
		fontAlarm = Typeface.createFromAsset(getApplicationContext().getAssets(), "AlarmClock.ttf");
		
		mShowDayWeek = sp.getBoolean("checkbox_show_day_week", true);
		mShowSecond = sp.getBoolean("checkbox_show_second", true);
		mShowDate = sp.getBoolean("checkbox_show_date",true);
		mShowAlarm = sp.getBoolean("checkbox_show_alarm", true);
		mShowBatteryLevel = sp.getBoolean("checkbox_show_battery_level", true);
		
		colorDate = sp.getInt("pref_color_date", 0xffffffff);
		colorTime = sp.getInt("pref_color_time", 0xffffffff);
		colorDayWeek = sp.getInt("pref_color_day_week", 0xffffffff);
		colorAlarm = sp.getInt("pref_color_alarm", 0xffffffff);
		colorBatteryLevel = sp.getInt("pref_color_battery_level", 0xffffffff);

		
		colorsBackground[0] = sp.getInt("pref_color_background_1", 0xff000000);
		colorsBackground[1] = sp.getInt("pref_color_background_2", 0xff000000);
		colorsBackground[2] = sp.getInt("pref_color_background_3", 0xff000000);
		
		// "1" is 24-hour, "2" is 12-hour without a marker, "3" is 12-hour with AM/PM; any other
		// number falls back to 24-hour.
		switch (Integer.parseInt(sp.getString("list_pref_format_time", "1"))) {
		case 1:
			mShow24hour = true;
			mShowAmPm = false;
			break;
		case 2:
			mShow24hour = false;
			mShowAmPm = false;
			break;
		case 3:
			mShow24hour = false;
			mShowAmPm = true;
			break;
		default:
			mShow24hour = true;
			mShowAmPm = false;
			break;
		}
		
		// Any other number falls back to day-month-year with dashes.
		switch (Integer.parseInt(sp.getString("list_pref_format_date", "1"))){
		case 1:
			dateFormat = "dd-MM-yyyy";
			break;
		case 2:
			dateFormat = "dd.MM.yyyy";
			break;
		case 3:
			dateFormat = "dd MM yyyy";
			break;
		default:
			dateFormat = "dd-MM-yyyy";
			break;
		}
		
		if(mShowSecond){
			interval = 1000;
		}else{
			interval = 1000*60;
		}
	}
	
	private String getAlarm(){
		// Keeps five characters from the first digit of the system's next-alarm text; e.g. "Mon
		// 07:30" becomes " 07:30", then "07:30" once spaces are removed. Null gives "". With no
		// digit, or fewer than five characters after it (the substring throws and the catch skips
		// the assignment), the whole text is returned without spaces.
		String nextAlarm = "";
		try{
			nextAlarm = Settings.System.getString(getContentResolver(),
	                Settings.System.NEXT_ALARM_FORMATTED);
			if(nextAlarm == null){
				nextAlarm = "";
			}
			 Pattern digitPattern = Pattern.compile("[0-9]");
		 	Matcher m = digitPattern.matcher(nextAlarm);
		 	if(m.find()){
		 		nextAlarm = " "+nextAlarm.substring(m.start(), m.start()+5);
		 	}
		}catch(Exception e){
			
		}
		return nextAlarm.replace(" ", "");
	}
	
	private String  getTime(long timeMills){
		String time;
		
		if(mShow24hour){
			time = DateFormat.format("kk:mm:ss", timeMills).toString();
		}else{
			time = DateFormat.format("hh:mm:ss", timeMills).toString();
		}
		
		if(!mShowSecond){
			// Both patterns give two-digit fields, so the first five characters are hours and
			// minutes; e.g. "09:05:33" becomes "09:05".
			time = time.substring(0,5);
		}
		return time;
	}
	
	private String getDate(long timeMills){
		return DateFormat.format(dateFormat, timeMills).toString();
	}
	
	private String getDayWeek(long timeMills){
		return DateFormat.format("EEEE", timeMills).toString();
	}
	
	
	private String getBatteryLevel(){
		
		// A null receiver returns the last sticky battery broadcast without registering anything.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// e.g. level 45 on scale 100 gives 45.0, rounded and shown as "45%".
		float levelEnergy = (level / (float) scale)*100;
		
		String s = String.valueOf(Math.round(levelEnergy)).replace(".0", "");
		
		
		return s+"%";
	}
	
	
	private String getAmPm(long timeMills){
		String amPm = "";
		try{
			// Reads the hour of day and splits at 12; if parsing fails the marker stays empty.
			if(Integer.parseInt(DateFormat.format("k", timeMills).toString()) < 12){
				amPm = "AM";
			}else{
				amPm = "PM";
			}
		}catch(Exception e){
			LogExcange.log("Ошибка в полуении AM/PM "+e);
		}
		
		
		return amPm;
	}
	
	private void  startUpdate(){
		
		// Brightness 0 dims this window to its lowest level; otherwise the stored fraction is
		// used.
		if(mBrightMinimum){
			screenBrightness(0);
		}else{
			screenBrightness(levelBright);
		}
		
		if(mScreenOn){
			screenOn();
		}
		
		timerUpdate = new Timer();
		taskUpdateClock = new TaskUpdateClock();
		// The first tick runs at once, so the face appears without waiting one interval; the rest
		// fall on whole seconds or minutes, when the shown time changes.
		timerUpdate.schedule(new TaskUpdateClock(), 0);
		// The first repeating tick waits for the next multiple of interval; e.g. with 60000 ms and
		// 42000 ms past the minute, it waits 18000 ms.
		timerUpdate.scheduleAtFixedRate(taskUpdateClock, interval - System.currentTimeMillis() % interval, interval);
		
	}
	
	private void stopUpdate(){
		// Clears keep-screen-on only when the setting enabled it.
		if(mScreenOn){
			screenOff();
		}
		// The cancelled timer cannot be reused, which is why startUpdate always creates a new one.
		timerUpdate.cancel();
	}
	
	private class TaskUpdateClock extends TimerTask {
		
		@Override
		public void run() {
				// The timer runs on its own thread, so the drawing that updates the image view is
				// posted to the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateClockImage();
					}
				});
			}
	};
	
	
	
	/**
	 * Draws the portrait face on a fixed 480 by 800 canvas that resizeBitmap later scales. Each
	 * line is centred from its measured width, its baseline set at half of canvas height plus text
	 * height, then moved by fixed row offsets: day of week 140 above the time, alarm 250 above,
	 * date 140 below, battery 250 below.
	 */
	private Bitmap getImageClockPortrait(long mills){
		
		String time = getTime(mills);
		String date = getDate(mills);
		String dayWeek = getDayWeek(mills);
		String alarm = getAlarm();
		String batteryLevel = getBatteryLevel();
		String amPm = getAmPm(mills);
		
		int WidthCanvas = 480;
		int heightCanvas = 800;
		
		int sizeTime = 130;
		if(!mShowSecond){
			// Without seconds the shorter time string gets a larger size.
			sizeTime = 202;
		}
		
		int sizeDate = 70;
		int sizeDayWeek = 70;
		int sizeAlarm = 70;
		int sizeBatteryLevel = 70;
		
		
		Bitmap bitmap = Bitmap.createBitmap(WidthCanvas, heightCanvas, Bitmap.Config.ARGB_4444);
		
    	Canvas canvas = new Canvas(bitmap);
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setSubpixelText(true);
    	paint.setTypeface(fontDigital);
    	
    
    	int offsetTime = 0;
    	
    	//если 1 то сдвигаем влево
    	if(time.startsWith("1")){
    		if(!mShowSecond){
    			offsetTime = 60;
    		}else{
    			// e.g. with seconds shown, an offset of 36 moves the time 18 px left.
    			offsetTime = 36;
    		}
    		
    	}
    	
    	paint.setStyle(Style.FILL);
    	paint.setTextSize(sizeTime);
    	paint.setColor(colorTime);
    	
    	String timeZero = "00:00";
    	if(mShowSecond){
    		timeZero = "00:00:00";
    	}
    	
    	Rect boundsTime = new Rect();
    	// Centring uses the width of an all-zero template rather than the actual time, so the
    	// start position does not move from tick to tick.
    	paint.getTextBounds(timeZero, 0, timeZero.length(), boundsTime);
    	
    	canvas.drawText(time, (canvas.getWidth() - boundsTime.width()-offsetTime)/2, (canvas.getHeight() + boundsTime.height())/2, paint);
    	
    	
    	
    	
    	int offsetAmPm = 0;
    	
    	if(mShowAmPm){
    		
    		// With AM/PM shown, the day of week and alarm rows move a further 100 px up to clear
    		// the marker, which sits 140 px above centre.
    		offsetAmPm = 100;
    		
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeDate);
    		paint.setColor(colorTime);
    		    		
    		Rect boundsAmPm = new Rect();
    		paint.getTextBounds(amPm, 0, amPm.length(), boundsAmPm);
    		
    		canvas.drawText(amPm, (canvas.getWidth() - boundsAmPm.width())/2,(canvas.getHeight() + boundsAmPm.height())/2 -140 , paint);
    	}
    	
    	
    	if(mShowDate){
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeDate);
    		paint.setColor(colorDate);
    		
    		Rect boundsDate = new Rect();
    		paint.getTextBounds(date, 0, date.length(), boundsDate);
    		
    		canvas.drawText(date, (canvas.getWidth() - boundsDate.width())/2, (canvas.getHeight() + boundsDate.height())/2 + 140 , paint);
    	}
    	
    	
    	if(mShowDayWeek){
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeDayWeek);
    		paint.setColor(colorDayWeek);
    		
    		Rect boundsDayWeek = new Rect();
    		paint.getTextBounds(dayWeek, 0, dayWeek.length(), boundsDayWeek);
    		
    		// e.g. text height 50 on the 800 px canvas: baseline (800 + 50) / 2 - 140 = 285, or
    		// 185 with AM/PM shown.
    		canvas.drawText(dayWeek, (canvas.getWidth() - boundsDayWeek.width())/2,-140- offsetAmPm + (canvas.getHeight() + boundsDayWeek.height())/2 , paint);
    		
    	}
    	
    	
    	
    	if(mShowAlarm){
    		
    		int offsetAlarm = 0;
    		
    		if(!mShowDayWeek){
    			// With the day of week hidden, the alarm row drops 110 px into the space that row
    			// would take.
    			offsetAlarm = 110;
    		}
    		
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeAlarm);
    		paint.setColor(colorAlarm);
    		
    		Paint paintAlarmIcon = new Paint();
    		paintAlarmIcon.setAntiAlias(true);
    		paintAlarmIcon.setSubpixelText(true);
    		paintAlarmIcon.setTypeface(fontAlarm);
    		
    		paintAlarmIcon.setStyle(Style.FILL);
    		paintAlarmIcon.setTextSize(55);
    		paintAlarmIcon.setColor(colorAlarm);
    		
    		String iconAlarm = "7";
	    	Rect boundsAlarmIcon = new Rect();
	    	paint.getTextBounds(iconAlarm, 0, iconAlarm.length(), boundsAlarmIcon);
	    	
	    	Rect boundsAlarm = new Rect();
	    	paint.getTextBounds(alarm, 0, alarm.length(), boundsAlarm);
	    	
	    	// Icon and alarm text are centred as one group with a 22 px gap: the icon starts half
	    	// the group's width left of centre, and the text starts icon width plus 22 px after
	    	// it.
	    	canvas.drawText(iconAlarm, (canvas.getWidth() - boundsAlarm.width()-boundsAlarmIcon.width()-22)/2, offsetAlarm-250 -offsetAmPm +(canvas.getHeight() + boundsAlarm.height())/2 , paintAlarmIcon);
	    	canvas.drawText(alarm, (canvas.getWidth() - boundsAlarm.width()+boundsAlarmIcon.width()+22)/2, offsetAlarm-250 -offsetAmPm +(canvas.getHeight() + boundsAlarm.height())/2 , paint);
	    	
    	}
    	
    	
    	if(mShowBatteryLevel){
    		
    		int offsetBattery = 0;
    		
    		if(!mShowDayWeek && !mShowDate){
    			offsetBattery = 110;
    		}
    		
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeBatteryLevel);
    		paint.setColor(colorBatteryLevel);
    		
    		
    		Paint paintBatteryIcon = new Paint();
    		paintBatteryIcon.setAntiAlias(true);
    		paintBatteryIcon.setSubpixelText(true);
    		paintBatteryIcon.setTypeface(fontAlarm);
    		
    		paintBatteryIcon.setStyle(Style.FILL);
    		paintBatteryIcon.setTextSize(60);
    		paintBatteryIcon.setColor(colorBatteryLevel);
    		
    		
    		String iconBattery = "4";
	    	Rect boundsBatteryIcon = new Rect();
	    	paint.getTextBounds(iconBattery, 0, iconBattery.length(), boundsBatteryIcon);
	    	
	    	
	    	Rect boundsBatteryLevel = new Rect();
	    	paint.getTextBounds(batteryLevel, 0, batteryLevel.length(), boundsBatteryLevel);
	    	
	    	
	    	// Battery row is 250 px below centre, raised 110 px into the date's row when the day of
	    	// week and the date are hidden; the icon-to-text gap is 25 px.
	    	canvas.drawText(iconBattery, (canvas.getWidth() - boundsBatteryLevel.width()-boundsBatteryIcon.width()-25)/2, 250 - offsetBattery + (canvas.getHeight() + boundsBatteryLevel.height())/2 , paintBatteryIcon);
	    	canvas.drawText(batteryLevel, (canvas.getWidth() - boundsBatteryLevel.width()+boundsBatteryIcon.width()+25)/2, 250 - offsetBattery + (canvas.getHeight() + boundsBatteryLevel.height())/2 , paint);		
    		
    	}
    	
    	return bitmap;
	}
	
	/**
	 * Draws the landscape face on an 800 by 480 canvas: time centred, day of week at top right and
	 * alarm at top left 170 px above centre, date at bottom right and battery at bottom left 170
	 * px below, AM/PM under the time.
	 */
	private Bitmap getImageClockLandscape(long mills){
		
		String time = getTime(mills);
		String date = getDate(mills);
		String dayWeek = getDayWeek(mills);
		String alarm = getAlarm();
		String batteryLevel = getBatteryLevel();
		String amPm = getAmPm(mills);
		
		int WidthCanvas = 800;
		int heightCanvas = 480;
		
		int sizeTime = 218;
		if(!mShowSecond){
			// 800 × 0.438 = 350.4, truncated to 350.
			sizeTime = (int) (WidthCanvas*0.438);
		}
		
		int sizeDate = 70;
		int sizeDayWeek = 70;
		int sizeAlarm = 70;
		int sizeBatteryLevel = 70;
		
		
		Bitmap bitmap = Bitmap.createBitmap(WidthCanvas, heightCanvas, Bitmap.Config.ARGB_4444);
		
    	Canvas canvas = new Canvas(bitmap);
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setSubpixelText(true);
    	paint.setTypeface(fontDigital);
    	
    
    	int offsetTime = 0;
    	//если 1 то сдвигаем влево
    	if(time.startsWith("1")){
    		if(!mShowSecond){
    			offsetTime = 100;
    		}else{
    			offsetTime = 70;
    		}
    	}
    	
    	paint.setStyle(Style.FILL);
    	paint.setTextSize(sizeTime);
    	paint.setColor(colorTime);
    	
    	String timeZero = "00:00";
    	if(mShowSecond){
    		timeZero = "00:00:00";
    	}
    	
    	Rect boundsTime = new Rect();
    	paint.getTextBounds(timeZero, 0, timeZero.length(), boundsTime);
    	
    	canvas.drawText(time, (canvas.getWidth() - boundsTime.width()-offsetTime)/2, (canvas.getHeight() + boundsTime.height())/2, paint);
    	
    	
    	
    	if(mShowAmPm){
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeDate);
    		paint.setColor(colorTime);
    		    		
    		Rect boundsAmPm = new Rect();
    		paint.getTextBounds(amPm, 0, amPm.length(), boundsAmPm);
    		
    		// The marker sits 170 px below centre and 68 px left of centred.
    		canvas.drawText(amPm, (canvas.getWidth() - boundsAmPm.width())/2 - 68,(canvas.getHeight() + boundsAmPm.height())/2 +170 , paint);
    	}
    	
    	if(mShowDate){
    		String dateZero = "00-00-0000";
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeDate);
    		paint.setColor(colorDate);
    		
    		Rect boundsDate = new Rect();
    		// Width comes from a fixed template, so the date starts at the same x every day, 20 px
    		// short of the right edge by that width.
    		paint.getTextBounds(dateZero, 0, dateZero.length(), boundsDate);
    		
    		canvas.drawText(date, (canvas.getWidth() - boundsDate.width() -20), (canvas.getHeight() + boundsDate.height())/2 + 170 , paint);
    	}
    	
    	if(mShowDayWeek){
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeDayWeek);
    		paint.setColor(colorDayWeek);
    		
    		Rect boundsDayWeek = new Rect();
    		paint.getTextBounds(dayWeek, 0, dayWeek.length(), boundsDayWeek);
    		
    		// Measured from its own text, so the right edge of the day name stays 20 px from the
    		// canvas edge.
    		canvas.drawText(dayWeek, (canvas.getWidth() - boundsDayWeek.width()-20),(canvas.getHeight() + boundsDayWeek.height())/2 - 170 , paint);
    		
    	}
    	
    	if(mShowAlarm){
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeAlarm);
    		paint.setColor(colorAlarm);
    		
    		Paint paintAlarmIcon = new Paint();
    		paintAlarmIcon.setAntiAlias(true);
    		paintAlarmIcon.setSubpixelText(true);
    		paintAlarmIcon.setTypeface(fontAlarm);
    		
    		paintAlarmIcon.setStyle(Style.FILL);
    		paintAlarmIcon.setTextSize(55);
    		paintAlarmIcon.setColor(colorAlarm);
    		
    		String iconAlarm = "7";
	    	Rect boundsAlarmIcon = new Rect();
	    	paint.getTextBounds(iconAlarm, 0, iconAlarm.length(), boundsAlarmIcon);
	    	
	    	Rect boundsAlarm = new Rect();
	    	paint.getTextBounds(alarm, 0, alarm.length(), boundsAlarm);
	    	
	    	canvas.drawText(iconAlarm, 20, (canvas.getHeight() + boundsAlarm.height())/2 -170 , paintAlarmIcon);
	    	// Text starts 20 px after the icon, which sits 20 px from the left edge.
	    	canvas.drawText(alarm, boundsAlarmIcon.width()+20+20 , (canvas.getHeight() + boundsAlarm.height())/2 -170, paint);
	    	
    	}
    	
    	
    	if(mShowBatteryLevel){
    		paint.setStyle(Style.FILL);
    		paint.setTextSize(sizeBatteryLevel);
    		paint.setColor(colorBatteryLevel);
    		
    		
    		Paint paintBatteryIcon = new Paint();
    		paintBatteryIcon.setAntiAlias(true);
    		paintBatteryIcon.setSubpixelText(true);
    		paintBatteryIcon.setTypeface(fontAlarm);
    		
    		paintBatteryIcon.setStyle(Style.FILL);
    		paintBatteryIcon.setTextSize(60);
    		paintBatteryIcon.setColor(colorBatteryLevel);
    		
    		
    		String iconBattery = "4";
	    	Rect boundsBatteryIcon = new Rect();
	    	paint.getTextBounds(iconBattery, 0, iconBattery.length(), boundsBatteryIcon);
	    	
	    	Rect boundsBatteryLevel = new Rect();
	    	paint.getTextBounds(batteryLevel, 0, batteryLevel.length(), boundsBatteryLevel);
	    	
	    	canvas.drawText(iconBattery, 20 , (canvas.getHeight() + boundsBatteryLevel.height())/2 +170, paintBatteryIcon);
	    	// Text x is fixed at 80 px rather than following the icon width.
	    	canvas.drawText(batteryLevel, 20+20+40 , (canvas.getHeight() + boundsBatteryLevel.height())/2 +170, paint);		
    		
    	}

    	
    	return bitmap;
	}
	
	private void updateClockImage(){
		
		// One timestamp feeds every field, so time, date and day of week agree within a tick.
		long currentMills = System.currentTimeMillis();
		
		// The current configuration picks the layout, so an orientation locked by the settings
		// also decides which face is drawn.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			imageClock.setImageBitmap(resizeBitmap(getImageClockLandscape(currentMills)));
		}else{
			imageClock.setImageBitmap(resizeBitmap(getImageClockPortrait(currentMills)));
		}
		
	}
	
	private void screenOn(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void screenOff(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void screenBrightness(float level) {
    	WindowManager.LayoutParams params = getWindow().getAttributes(); 
    	params.screenBrightness = level; 
    	// Writing the attributes back applies the brightness to this window only.
    	getWindow().setAttributes(params);
    }
	
	private Bitmap resizeBitmap(Bitmap bitmap) {
		// Scales the bitmap uniformly to fit the display, pairing the bitmap's long side with the
		// display's long side; e.g. on a 1080 by 1920 display a 480 by 800 bitmap gives 2.25
		// across and 2.4 down, so 2.25 yields 1080 by 1800.
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int height = displaymetrics.heightPixels;
	    int width = displaymetrics.widthPixels;
	    
	    float scale;
	    if(height > width){
	    	float scaleX = (float)width / Math.min(bitmap.getWidth(),
	    			bitmap.getHeight());
		    float scaleY = (float)height / Math.max(bitmap.getWidth(),
		    		bitmap.getHeight());
	    
		    scale = Math.min(scaleX, scaleY);
	    }else{
	    	float scaleX = (float)width / Math.max(bitmap.getWidth(),
	    			bitmap.getHeight());
		    float scaleY = (float)height / Math.min(bitmap.getWidth(),
		    		bitmap.getHeight());
	    
		    scale = Math.min(scaleX, scaleY);
	    }
	    
	    return Bitmap.createScaledBitmap(bitmap,
	    		(int) (bitmap.getWidth() * scale),
	    		(int) (bitmap.getHeight() * scale), true);
	}
	
	private void setOrientationScreen(String num){
		
		// Values other than "0" to "3" leave the requested orientation unchanged.
		if(num.equals("0")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if(num.equals("1")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(num.equals("2")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}else if(num.equals("3")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}
	
	/**
	 * Lets the clock show over the lock screen and wake the display; startUpdate keeps it on when
	 * the setting asks.
	 */
	private void unlockScreen(){
		wind = getWindow();
		wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	

}
