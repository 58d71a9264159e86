package com.dravavo.ifollow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The child's kernel service, the twin of KernelService2: foreground notification, the keep-alive
 * cycle (poll messages, report position), the mute and no-play windows that message 27 sets for
 * this child, the settings check report (message 29), and the LocationTracker whose stays and
 * tracks (message 20) and arrivals (message 25) go to its followers.
 */
public class KernelService extends Service {
	public static boolean isRunning=false;
	public static boolean isLoggedIn=false;
	/**
	 * The child's windows, loaded from the settings that message 27 writes: repeat (7 flags, index
	 * 0 Sunday), begin and end in minutes of the day. null before login.
	 */
	public static ArrayList<TimeRange> disableRingRanges=null;
	public static ArrayList<TimeRange> disablePlayRanges=null;
	private String userId;
	private boolean threadRunning=false;
	private boolean keepAliveStarted=false;
	private Lock startLock=new ReentrantLock(),requestLock=new ReentrantLock();
	private int pendingRequests=0;
	private Binder binder=new Binder();
	private LocationManager locationManager;
	private FixListener fixListener=new FixListener();
	private Location lastFix=null;
	private LocationTracker tracker;
	private boolean fixInCycle=false;
	private Handler mainHandler=new Handler(Looper.getMainLooper());
	private ScreenOnOffReceiver screenReceiver;

	public static class TimeRange
	{
		public String repeat;
		public long beginTime;
		public long endTime;
	}

	/**
	 * what 1 is the message poll, 2 the position report, 3 a message to the followers. Every reply
	 * decrements pendingRequests, which KeepAliveThread waits on.
	 */
	Handler responseHandler=new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			requestLock.lock();
			pendingRequests--;
			if (pendingRequests<0) pendingRequests=0;
			requestLock.unlock();
			Bundle b=msg.getData();
			if (!b.getBoolean("flag") || msg.what!=1) return;
			// The first character of the poll reply is dropped; messages are separated by "@%".
			String strResponse=b.getString("data").substring(1);
			if (strResponse.length()<2) return;
			String[] messages=strResponse.split("@%");
			for (int i=0;i<messages.length;i++) handleServerMessage(messages[i]);
		}
	};

	//21：家长对20号消息的回复；27：家长设置的本用户的静音、禁玩时段或监护人电话，按KernelService2的方式保存
	private void handleServerMessage(String message)
	{
		String[] parts=message.split("\\^");
		if (parts.length<3) return;
		if (parts[0].equals("21"))
		{
			addAuthPoints(parts[2]);
			return;
		}
		if (!parts[0].equals("27") || !parts[1].equals(userId)) return;
		KernelService2.saveControl(getApplicationContext(), userId, parts[2]);
		loadRanges();
		keepForeground(true);
	}

	/**
	 * A reply 0 (应该) to a message 20 (reply|type|time|accuracy|remark|lat|lng|…) makes its
	 * place (type -1) or route (type -2) known, so it is not reported again.
	 */
	private void addAuthPoints(String answer)
	{
		String[] fields=answer.split("\\|");
		if (!fields[0].equals("0") || fields.length<7) return;
		int n=(fields.length-5)/2;
		double[] lats=new double[n];
		double[] lngs=new double[n];
		for (int i=0;i<n;i++)
		{
			lats[i]=Double.parseDouble(fields[5+i*2]);
			lngs[i]=Double.parseDouble(fields[6+i*2]);
		}
		tracker.addAuthPoints(lats, lngs, n, Integer.parseInt(fields[2]), fields[1].equals("-1"));
	}

	//发给关注本用户的家长
	private void sendMessage(String message)
	{
		post("ID="+userId+"&Oper=send&Msg="+new ApiHelper(getApplicationContext()).new HttpRequester().encode(message),3);
	}

	/**
	 * A stay (-1) or a track (-2) is sent as message 20 with pendingStay
	 * (type|time|accuracy||lat|lng|…); otherwise an arrival that isStayTime accepts goes as
	 * message 25 (time|accuracy|lat|lng). Nothing is sent once the VIP has expired.
	 */
	private void onTrackResult(int result,int t)
	{
		if (!isVipValid()) return;
		if (result==-1 || result==-2)
		{
			LocationTracker.StayResult stay=tracker.pendingStay;
			String payload=stay.type+"|"+t+"|"+stay.source+"|";
			for (int i=0;i<stay.count;i++) payload+="|"+stay.lats[i]+"|"+stay.lngs[i];
			sendMessage("20^"+userId+"^"+payload);
		}
		else if (tracker.isStayTime())
			sendMessage("25^"+userId+"^"+t+"|"+tracker.accuracy+"|"+tracker.latitude+"|"+tracker.longitude);
	}

	//扫描到的wifi的MAC地址
	private ArrayList<String> scannedMacs()
	{
		ArrayList<String> macs=new ArrayList<String>();
		try {
			List<ScanResult> results=((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults();
			if (results!=null)
				for (ScanResult result : results) macs.add(result.BSSID);
		}catch (SecurityException e){}
		return macs;
	}

	private ArrayList<TimeRange> loadRanges(ApiHelper.SettingsStore settingsStore,String key)
	{
		ArrayList<TimeRange> ranges=new ArrayList<TimeRange>();
		long num=settingsStore.getLong(key+"Num");
		for (int i=0;i<num;i++)
		{
			TimeRange range=new TimeRange();
			range.repeat=settingsStore.getString(key+i+"repeat");
			range.beginTime=settingsStore.getLong(key+i+"beginTime");
			range.endTime=settingsStore.getLong(key+i+"endTime");
			ranges.add(range);
		}
		return ranges;
	}

	private void loadRanges()
	{
		ApiHelper.SettingsStore settingsStore=new ApiHelper(getApplicationContext()).new SettingsStore();
		disableRingRanges=loadRanges(settingsStore,userId+"disableRingTime");
		disablePlayRanges=loadRanges(settingsStore,userId+"disablePlayTime");
	}

	/**
	 * True when now lies inside a window of the type ("DisableRingTime" or "DisablePlayTime"):
	 * today's flag is set and begin <= minute of the day < end. It reads only static state.
	 */
	public boolean isRangeActive(String type)
	{
		ArrayList<TimeRange> ranges=type.equals("DisablePlayTime")?disablePlayRanges:disableRingRanges;
		if (ranges==null) return false;
		Calendar cal=Calendar.getInstance();
		int day=cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY;
		int minute=cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);
		for (int i=0;i<ranges.size();i++)
		{
			TimeRange range=ranges.get(i);
			if (range.repeat.length()>day && range.repeat.charAt(day)=='1' && minute>=range.beginTime && minute<range.endTime)
				return true;
		}
		return false;
	}

	//VIP过期后只保留看位置功能
	private boolean isVipValid()
	{
		return CheckSetActivity.isNotExpired(new ApiHelper(getApplicationContext()).new SettingsStore().getString("VIPEndDate"));
	}

	/**
	 * Sets the ringer silent inside a mute window and normal outside it, when mute windows are set.
	 * With force, inside a no-play window and with the screen on, it brings MainActivity to the
	 * front and locks the screen when the device admin is active. Never during a call.
	 */
	private void keepForeground(boolean force)
	{
		if (!isLoggedIn || !isVipValid()) return;
		if (disableRingRanges!=null && disableRingRanges.size()>0)
		{
			AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int mode=isRangeActive("DisableRingTime")?AudioManager.RINGER_MODE_SILENT:AudioManager.RINGER_MODE_NORMAL;
			try {
				if (am.getRingerMode()!=mode) am.setRingerMode(mode);
			}catch (SecurityException e){}
		}
		if (!force || !isRangeActive("DisablePlayTime")) return;
		PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
		TelephonyManager tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (!pm.isScreenOn() || tm.getCallState()!=TelephonyManager.CALL_STATE_IDLE) return;
		Intent intent=new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		DevicePolicyManager dpm=(DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (dpm.isAdminActive(new ComponentName(this, MyDeviceAdminReceiver.class))) dpm.lockNow();
	}

	private void post(String post,int what)
	{
		requestLock.lock();
		pendingRequests++;
		requestLock.unlock();
		new ApiHelper(getApplicationContext()).new HttpRequester().post(getString(R.string.website)+"/im/ifw_msg.asp", post, responseHandler, what);
	}

	private void fetchNewMessages()
	{
		if (!isLoggedIn) return;
		Calendar cal=Calendar.getInstance();
		String timeText=cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
		RemoteViews views=new RemoteViews(getPackageName(), R.layout.new_app_widget);
		views.setTextViewText(R.id.appwidget_text, getString(R.string.appwidget_text)+timeText);
		AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(new ComponentName(this, NewAppWidget.class), views);
		// Records the receive time; a failed automatic check is sent to the followers (sendCheckSet).
		CheckSetActivity.runAutoCheck();
		post("ID="+userId+"&Oper=recive",1);
	}

	//把最近的定位发给服务器作为当前位置
	private void reportPosition()
	{
		if (!isLoggedIn) return;
		Location location=lastFix;
		try {
			if (location==null) location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location==null) location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}catch (SecurityException e){}
		if (location==null) return;
		post("ID="+userId+"&Oper=pos&Lat="+location.getLatitude()+"&Lng="+location.getLongitude()
				+"&Time="+location.getTime()/1000+"&Acc="+(int) location.getAccuracy(),2);
	}

	/**
	 * GPS fixes go to processLocation; network fixes go to onCellFix with the serving cell and the
	 * scanned Wi-Fi list.
	 */
	private class FixListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			lastFix=location;
			fixInCycle=true;
			int t=(int) (location.getTime()/1000);
			int accuracy=(int) location.getAccuracy();
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
				onTrackResult(tracker.processLocation(location.getLatitude(), location.getLongitude(), true, t, accuracy, true, false), t);
			else
			{
				ApiHelper.LastLocation cell=new ApiHelper(getApplicationContext()).new LastLocation();
				onTrackResult(tracker.onCellFix(cell.lac, cell.cellId, cell.systemId, TextUtils.join("|", scannedMacs()),
						location.getLatitude(), location.getLongitude(), t, accuracy), t);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	private void startGpsUpdates()
	{
		try {
			((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
			// each cycle asks again: that replaces the listener's request and takes a provider turned on since
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				// every 20 s at most: LocationTracker needs 10 fixes within 6 minutes for a track
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20*1000, 0, fixListener);
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60*1000, 0, fixListener);
		}catch (SecurityException e){}
	}

	//上一轮以来没有定位时按基站和wifi匹配已记录的位置
	private void matchIfNoFix()
	{
		if (!fixInCycle)
		{
			int t=(int) (System.currentTimeMillis()/1000);
			onTrackResult(tracker.matchCellTower(scannedMacs(), "", t), t);
		}
		fixInCycle=false;
	}

	/**
	 * One keep-alive cycle: the tracker's day check, the Wi-Fi scan and location request again and a poll, up to
	 * 12 seconds for the replies, the next alarm (4 minutes; before 6:00 until 6:00, 4 to 60 minutes), then the
	 * position report and, when no fix came since the previous cycle, the cell and Wi-Fi match. Location updates
	 * stay on from login until onDestroy.
	 */
	private class KeepAliveThread extends Thread {
		@Override
		public void run() {
			PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KernelService");
			wl.acquire();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					tracker.onNewDay((int) (System.currentTimeMillis()/1000));
					startGpsUpdates();
					fetchNewMessages();
				}
			});
			for (int i=0;i<6;i++)
			{
				try {
					sleep(2000);
				}catch (InterruptedException e){}
				requestLock.lock();
				boolean done=pendingRequests<=0;
				requestLock.unlock();
				if (done) break;
			}
			requestLock.lock();
			pendingRequests=0;
			requestLock.unlock();
			KernelService2.scheduleNextCycle(getApplicationContext());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					reportPosition();
					matchIfNoFix();
					keepForeground(true);
				}
			});
			wl.release();
			startLock.lock();
			threadRunning=false;
			startLock.unlock();
		}
	}

	private Notification buildNotification(String text,Class<?> target)
	{
		NotificationManager nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			NotificationChannel mChannel=new NotificationChannel("KernelService", "伴随者", NotificationManager.IMPORTANCE_HIGH);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mChannel.setSound(null, null);
			nm.createNotificationChannel(mChannel);
		}
		return new NotificationCompat.Builder(getApplicationContext(), "KernelService")
				.setContentText(text)
				.setAutoCancel(false)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker("伴随者 - 孩子 "+text)
				.setContentTitle("伴随者 - 孩子")
				.setGroup("one")
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, target), 0))
				.build();
	}

	private void startForegroundMode()
	{
		if (isLoggedIn) return;
		isLoggedIn=true;
		userId=new ApiHelper(getApplicationContext()).new SettingsStore().getString("ID");
		tracker=new LocationTracker(getApplicationContext(), (int) (System.currentTimeMillis()/1000));
		startGpsUpdates();
		startForeground(1, buildNotification("正常运行中...", MainActivity.class));
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver=new ScreenOnOffReceiver();
		registerReceiver(screenReceiver, filter);
		loadRanges();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning=true;
		AnrMonitor.register(this);
		// Foreground before any other work, as startForegroundService requires.
		startForeground(1, buildNotification("没有登陆，未运行，请点击我登陆！", PhonePwdLoginActivity.class));
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) startService(new Intent(this, JobHandlerService.class));
		ApiHelper.SettingsStore settingsStore=new ApiHelper(getApplicationContext()).new SettingsStore();
		settingsStore.putLong("KernelCreateTime",System.currentTimeMillis()/1000);
		CheckSetActivity.init(getApplicationContext(), true);
		CheckSetActivity.kernelStarted=true;
		locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (settingsStore.getString("UserName").length()>2) startForegroundMode();
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(fixListener);
		if (screenReceiver!=null) unregisterReceiver(screenReceiver);
		isRunning=false;
		isLoggedIn=false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bundle=intent==null?null:intent.getExtras();
		if (bundle!=null && bundle.getString("action")!=null) {
			String action=bundle.getString("action");
			if (action.equals("bindWatchService")) {
				// From API 26 on, WatchService is not bound.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
					Intent watchIntent=new Intent();
					watchIntent.setAction("com.dravavo.ifollow.WatchService");
					watchIntent.setPackage("com.dravavo.ifollow");
					bindService(watchIntent, new ServiceConnection() {
						@Override
						public void onServiceConnected(ComponentName name, IBinder service) {
						}

						@Override
						public void onServiceDisconnected(ComponentName name) {
						}
					}, Context.BIND_IMPORTANT);
				}
				return START_STICKY;
			}
			else if (action.equals("loginOK")) startForegroundMode();
			else if (action.equals("sendCheckSet"))
			{
				if (isLoggedIn) sendMessage("29^"+userId+"^"+bundle.getString("checkResult"));
				return START_STICKY;
			}
			else if (action.equals("keepForeground"))
			{
				keepForeground(bundle.getBoolean("foreground",true));
				return START_STICKY;
			}
			else if (action.equals("screenON") || action.equals("screenOFF"))
			{
				keepForeground(action.equals("screenON"));
				return START_STICKY;
			}
			else if (action.equals("keepAliveStart") && keepAliveStarted) return START_STICKY;
		}
		// startLock ensures only one KeepAliveThread runs at a time.
		if (isLoggedIn) {
			startLock.lock();
			boolean start=!threadRunning;
			threadRunning=true;
			startLock.unlock();
			if (start) {
				new KeepAliveThread().start();
				keepAliveStarted=true;
			}
		}
		return START_STICKY;
	}
}
