/*
 * Runs as the parent-side background service, with a Baidu location client and a GPS listener. It
 * keeps itself in the foreground and polls a web server for messages about linked children. It
 * turns those messages into notifications, stored settings and activity launches. Commands arrive
 * as an "action" extra in onStartCommand; once logged in, each start that falls through launches
 * one KeepAliveThread cycle, which sends startGps, reciveMessage and checkChildIsAcive back to the
 * service, waits for replies, schedules the next alarm and stops GPS. Every HTTP reply returns to
 * responseHandler keyed by a request type. The shared counter pendingRequests, the retry queue and
 * the locks are created in onCreate, so onCreate must run before anything else.
 */
package com.dravavo.ifollow;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class KernelService2 extends Service {
	/**
	 * Set true only by startForegroundMode; it gates the keep-alive thread start in onStartCommand
	 * and every poll, request and foreground switch below.
	 */
	private boolean loggedIn=false;
	/**
	 * True from onCreate until onDestroy; it is static, so other classes can read it without a
	 * service reference.
	 */
	public static boolean serviceRunning=false;
	/**
	 * Guarded by startLock and cleared at the end of KeepAliveThread.run, so at most one
	 * keep-alive cycle runs at a time.
	 */
	private boolean threadRunning=false;
	/**
	 * All four are created in onCreate. requestLock guards pendingRequests, friendLock guards
	 * friendInfos and startLock guards threadRunning.
	 */
	private Lock startLock,locationLock,requestLock,friendLock;
	/**
	 * Raised before each post and lowered in responseHandler for each reply, whether it succeeded
	 * or failed, and never below 0. KeepAliveThread polls it to decide when to stop waiting, then
	 * forces it back to 0.
	 */
	private int pendingRequests=0;
	/**
	 * A plain Binder with no methods, returned from onBind.
	 */
	private Binder binder;
	private WatchServiceConnection watchConnection;
	/**
	 * Set only after bindService succeeds for the bindWatchService action, so onDestroy unbinds
	 * only a connection that exists.
	 */
	private boolean watchBound=false;
	private GpsLocationListener gpsListener;
	private BaiduLocationListener baiduListener;
	private LocationManager locationManager;
	private LocationClient baiduClient;
	/**
	 * True only when requestLocationUpdates succeeded, so stopGpsUpdates removes the listener only
	 * when it was registered.
	 */
	private boolean gpsActive;
	/**
	 * Set when the first KeepAliveThread is launched; later keepAliveStart actions then return
	 * without falling through.
	 */
	private boolean keepAliveStarted;
	/**
	 * Time of the last poll, in epoch seconds. fetchNewMessages skips any call within 90 seconds
	 * of it. It is reset to 0 in onCreate, so the first poll always passes.
	 */
	private long lastUpdateTime;
	/**
	 * Latest position per friend, filled from code 24 messages under friendLock; an entry is added
	 * only for an id found in the stored "Friend" list.
	 */
	private ArrayList<FriendInfo> friendInfos=new ArrayList<FriendInfo>();
	/**
	 * Static queue of warning strings. showPendingWarning keeps relaunching WarnActivity while the
	 * queue is non-empty.
	 */
	public static ArrayList<String>pendingWarnMessages=new ArrayList<String>();
	/**
	 * Failed posts awaiting a retry. It is created in onCreate and touched only by responseHandler
	 * and onStartCommand, both on the main thread.
	 */
	public ArrayList<PendingRequest>retryQueue=null;
	/**
	 * Loaded from the stored "ID" in startForegroundMode and sent as ID= in every message post.
	 */
	public static String userId;
	/**
	 * The two most recent distinct next-alarm-clock trigger times in milliseconds, with the older
	 * in [0] and the newer in [1]. keepForeground measures the distance to both.
	 */
	private long[]alarmTimes=new long[2];
	/**
	 * Registered in startForegroundMode, replaced on a repeated login and unregistered in
	 * onDestroy.
	 */
	private ScreenOnOffReceiver screenReceiver;
	/**
	 * A post that failed and will be sent again from the reciveMessage action once its retryTime
	 * has passed.
	 */
	public class PendingRequest
	{
		/**
		 * The msg.what of the original request, so the retried reply reaches the same branch of
		 * responseHandler.
		 */
		public int type;
		/**
		 * True when the post body was empty; only entries with false are resent.
		 */
		public boolean noPostData;
		/**
		 * Epoch seconds: the failure time plus 180.
		 */
		public long retryTime;
		public String url;
		public String postData;
	}
	private class FriendInfo
	{
		public String id;
		public String name;
		/**
		 * Report timestamp from the code 24 message; a report with a smaller time than the stored
		 * one is ignored.
		 */
		public int time;
		public int accuracy;
		public double x;
		public double y;
	}
	/**
	 * Downloads one URL into a private file named fileName on a background thread. Afterwards it
	 * either unpacks a zip or compares a version number, depending on the file name.
	 */
	private class UpdateDownloadTask extends AsyncTask<String, Void, Void> {
		String fileName;
		/**
		 * Set only by the two-argument constructor and stored as CurSetHelpVersion after a
		 * successful unzip; otherwise it stays 0.
		 */
		int version;


		public UpdateDownloadTask(String filename) {
			super();
			fileName = filename;
		}

		public UpdateDownloadTask(String filename,int version) {
			super();
			fileName = filename;
			this.version=version;
		}

		/**
		 * Reads filename from the app's files directory and writes each entry under pathName. An
		 * entry that fails is closed and skipped, and the loop moves on to the next entry; a
		 * failure opening or reading the archive itself ends the whole unzip.
		 */
		private void unzip(String filename, String pathName) {
			ZipInputStream in = null;
			try {
				FileInputStream infile = new FileInputStream(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + filename);
				in = new ZipInputStream(new BufferedInputStream(infile));
				ZipEntry entry;
				// Canonical form, so each entry is compared on resolved paths rather than on the
				// raw text.
				String basePath = new File(pathName).getCanonicalPath();

				while ((entry = in.getNextEntry()) != null) {
					FileOutputStream outfile = null;
					try {
						byte[] buffer = new byte[4096];
						String compName = entry.getName();

						// create directories if necessary
						File newFile = new File(pathName + "/" + compName);
						// An entry such as "../x" resolves outside basePath and is skipped. The
						// required trailing separator also rejects a sibling directory whose name
						// merely starts with the same text.
						if (!newFile.getCanonicalPath().startsWith(basePath + File.separator))
							continue;
						File parent = new File(newFile.getParent());
						if (!parent.exists())
							parent.mkdirs();

						outfile = new FileOutputStream(newFile);
						BufferedOutputStream out = new BufferedOutputStream(outfile, buffer.length);
						int len;
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies just one entry.
						while ((len = in.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();
						out.close();
						outfile.close();
					} catch (Exception e) {
						try { if (outfile != null) outfile.close(); } catch (IOException e1) {}
					}
				}
				in.close();
			} catch (Exception e) {
				try { if (in != null) in.close(); } catch (IOException e1) {}
			}
		}

		@Override
		protected Void doInBackground(String... url) {
			int count;
			InputStream input = null;
			boolean complete = false;


			try {
				URL u = new URL(url[0]);
				HttpURLConnection conn = (HttpURLConnection) u
						.openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setUseCaches(true);
				// now connect
				conn.connect();
				input = conn.getInputStream();
				FileOutputStream out = null;
				try {
					int buf_len = 1024;

					// MODE_PRIVATE replaces any earlier file with the same name.
					out = openFileOutput(fileName, Context.MODE_PRIVATE);
					byte data[] = new byte[buf_len];
					while ((count = input.read(data)) != -1) {
						// writing data to output file
						out.write(data, 0, count);

					}
					out.close();
					complete = true;
				} catch (Exception e1) {
					try { if (out != null) out.close(); } catch (IOException e2) {}
				}
			} catch (IOException e1) {}
			finally {
				try {
					if (input != null) {
						input.close();
						// This runs in finally and only if a stream was opened. A zip downloaded
						// whole is unpacked into the files directory and its version recorded.
						// sethelpversion.txt instead holds a version number to compare.
						if (fileName.contains(".zip") && complete){
							unzip(fileName, getApplicationContext().getFilesDir().getAbsolutePath());
							new ApiHelper(getApplication()).new SettingsStore().putInt("CurSetHelpVersion", version);
						}
						else if (fileName.equals("sethelpversion.txt"))
						{
							try {
								FileInputStream infile = openFileInput(fileName);
								// Only a single read of up to 100 bytes is done, so the version
								// text must fit in 100 bytes.
								byte []buffer=new byte[100];
								// For an empty file read returns -1, so the array allocation
								// throws and the catch below ends the check with no effect.
								final int len=infile.read(buffer);
								byte []b=new byte[len];
								infile.close();
								int i;
								for (i=0;i<len;i++) b[i]=buffer[i];
								if (len>0)
								{
									String filestr=new String(b,"UTF-8");
									// The text is trimmed before parsing; non-numeric content
									// throws and is swallowed by the catch.
									int newversion=Integer.valueOf(filestr.trim());
									ApiHelper.SettingsStore settingsStore = new ApiHelper(
											getApplication()).new SettingsStore();
									int curversion=(int) settingsStore.getLong("CurSetHelpVersion");
									// A missing or non-positive stored version counts as 1. For
									// example, a stored 0 and a file holding "3" give 1 < 3, so
									// the zip is requested.
									if (curversion<=0) curversion=1;
									if (curversion<newversion) {
										// Sends downloadSetHelp with the new version back to this
										// service; onStartCommand then starts a second task that
										// fetches sethelp.zip and records that version after
										// unzipping.
										Intent intent = new Intent();
										Bundle b1 = new Bundle();
										intent.setPackage("com.dravavo.ifollow");
										intent.setAction("com.dravavo.ifollow.KernelService2");
										b1.putInt("version",newversion);
										b1.putString("action", "downloadSetHelp");
										intent.putExtras(b1);
										startServiceCompat(getApplicationContext(), intent);
									}
								}
							} catch (Exception e) {}
						}
					}
				} catch (IOException e) {}
			}
			return null;
		}
	}
    /**
     * Below Android O, restarts and rebinds the watch service whenever it disconnects, then tells
     * it to bind back with isParent set.
     */
    class WatchServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                Intent intent = new Intent();
				intent.setAction("com.dravavo.ifollow.WatchService");
				intent.setPackage("com.dravavo.ifollow");
                startService(intent);
                // Rebinds with this same connection object, so every later disconnect repeats the
                // restart.
                bindService(intent, watchConnection, Context.BIND_IMPORTANT);
				Bundle b = new Bundle();
				b.putString("action", "bindKernelService");
				b.putBoolean("isParent", true);
				// The extras are added after the first start, so only the second start carries the
				// bindKernelService action.
				intent.putExtras(b);
				startServiceCompat(getApplicationContext(), intent);
            }
        }
    }
	/**
	 * Receives the result of every ApiHelper post. msg.what is the type passed to post; the bundle
	 * carries "flag" for success, "path" and "post" for the request, and "data" for the reply. A
	 * Handler built without a Looper uses the constructing thread's looper, which for a service is
	 * the main thread.
	 */
	Handler responseHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The count drops for every reply, success or failure, so KeepAliveThread can stop
			// waiting as soon as all requests have answered.
			requestLock.lock();
			pendingRequests --;
			if (pendingRequests <0) pendingRequests =0;
			requestLock.unlock();
			Bundle b=msg.getData();
			boolean requestSucceed=b.getBoolean("flag");
			String []listStrSplit;
			if (requestSucceed==false)
			{
				// failed requests other than message polling are retried after 3 minutes
				if (msg.what!=1)
				{
					Toast toast = Toast.makeText(getApplicationContext(), "网络故障，检查网络是否打开,3分钟后将再次自动发送信息！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					ApiHelper apiHelper=new ApiHelper(null);
					apiHelper.showToast(toast, 9000);
					PendingRequest pr=new PendingRequest();
					pr.url=b.getString("path");
					pr.postData=b.getString("post");
					pr.type=msg.what;
					// Epoch seconds, compared with the current seconds in the reciveMessage
					// action.
					pr.retryTime=(System.currentTimeMillis()/1000)+180;
					// noPostData is false exactly when there is post data, and only those entries are
					// sent again.
					if (pr.postData.length()>0) pr.noPostData=false;
					else pr.noPostData=true;
					retryQueue.add(pr);
				}
			}
			else
			{
				// Type 1 is the message poll. The first character of the reply is dropped and the
				// rest is split on "@%". For example, "x20^5^a@%24^5^b" becomes the two messages
				// "20^5^a" and "24^5^b".
				if (msg.what ==1)
				{
					String strResponse = b.getString("data");
					strResponse=strResponse.substring(1);
					if (strResponse.length()>=2)
					{
						// splitByString may append a space, producing a final " " item that
						// handleServerMessage matches with no code and so ignores.
						listStrSplit = splitByString(strResponse, "@%");
						for (int i = 0; i < listStrSplit.length; i++) {
							handleServerMessage(listStrSplit[i]);
						}
					}
				}
				else if (msg.what ==2)
				{
					// Type 2 is the friend list. Field 1 is saved as "Friend", a '#'-separated
					// list of entries whose first two '|' fields are the id and the name.
					String strResponse = b.getString("data");

					listStrSplit = splitByChar(strResponse,'^');
					ApiHelper apiHelper=new ApiHelper(getApplicationContext());
					ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
					if (listStrSplit.length>1)
						settingsStore.putString("Friend", listStrSplit[1]);

					else settingsStore.putString("Friend", " ");
                    Intent intent = new Intent();
                    intent.setAction("com.dravavo.ifollow.KERNELSERVICE");
                    intent.putExtra("Type", "FriendUpdate");
                    sendBroadcast(intent);
					// After the list is stored, each friend's current message is fetched with type
					// 6.
					requestAllFriendMessages();
				}
				else if (msg.what ==3)
				{
					Toast toast = Toast.makeText(getApplicationContext(), "看位置请求信息发送成功，他的位置信息返回后将提示您！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					ApiHelper apiHelper=new ApiHelper(null);
					apiHelper.showToast(toast, 8000);
				}
				else if (msg.what ==4)
				{
					Toast toast = Toast.makeText(getApplicationContext(), "静音与玩耍控制发送成功，新的控制5分钟左右后在孩子手机起作用！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					ApiHelper apiHelper=new ApiHelper(null);
					apiHelper.showToast(toast, 9000);
				}
				else if (msg.what ==5)
				{
					// Type 5 answers a watchPos request; a leading '0' means the server has no
					// position.
					String strResponse = b.getString("data");
					if (strResponse.charAt(0)=='0') {
						Toast toast = Toast.makeText(getApplicationContext(), "没有获取到他的位置信息，他首次使用要等10分钟后才能获取位置信息！", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						ApiHelper apiHelper=new ApiHelper(null);
						apiHelper.showToast(toast, 10000);
					}
					else {
						listStrSplit = splitByChar(strResponse, '^');
						saveChildActiveTime(listStrSplit[1]);
						// Rebuilds the reply as a code 23 warning, "23^" + field 1 + "^" + fields
						// 6|9|4|5, so WarnActivity gets it in the same form as a pushed warning.
						String message="23^"+listStrSplit[1]+"^"+listStrSplit[6]+"|"+listStrSplit[9]+"|"+listStrSplit[4]+"|"+listStrSplit[5];
						pendingWarnMessages.add(new String(message));
						showPendingWarning();
					}
				}
                else if (msg.what ==6)
                {
					ApiHelper apiHelper=new ApiHelper(getApplicationContext());
					ApiHelper.SettingsStore settingsStore =apiHelper.new SettingsStore();
					// Storing "No" here means later logins in startForegroundMode skip the
					// friend-list request.
					settingsStore.putString("isFirstLogin","No");
                    String strResponse = b.getString("data");
                    if (strResponse.charAt(0)!='0') {
                        listStrSplit = splitByChar(strResponse, '^');
						if (listStrSplit.length>=9)
						{
							// Fields 2, 3 and 7 each hold either one control block of the form
							// "kind|…" or a value under 2 characters meaning none; at least 9
							// fields are required before any is read.
							int timeTypes[]={2,3,7};
							for (int ii=0;ii<3;ii++)
							{
								int timeType=timeTypes[ii];
								if (listStrSplit[timeType].length()<2) continue;
								String childId=listStrSplit[1];
								String [] listCtrlSplit=splitByChar(listStrSplit[timeType],'|');
								int sec=0;
								String key=childId;
								if (listCtrlSplit[0].equals("1"))
									key+="disableRingTime";
								else if (listCtrlSplit[0].equals("2"))
									key+="disablePlayTime";
								else if (listCtrlSplit[0].equals("3"))
								{
									key+="guardianPhoneNum";
									// Kind 3 holds guardian phones: "3|p0|p1" stores a count of 2,
									// p0 under guardianPhone0 and p1 under guardianPhone1.
									int phoneNum=listCtrlSplit.length-1;
									settingsStore.putInt(key, phoneNum);
									for (int i=1;i<listCtrlSplit.length;i++)
									{
										settingsStore.putString(childId + "guardianPhone" + (i - 1), listCtrlSplit[i]);
									}
									continue;
								}
								else continue;
								// Kinds 1 and 2 hold repeat/begin/end triples. For example,
								// "1|daily|100|200|wk|300|400" has 7 parts, so (7 - 1) / 3 = 2
								// windows, and window 0 gets repeat "daily", begin 100 and end
								// 200. Integer division drops an incomplete trailing triple, and
								// sec is always 0, so offsets start at index 1.
								long num=(listCtrlSplit.length-1)/3;
								settingsStore.putLong(key+"Num", num);
								for (int i=0;i<num;i++) {
									settingsStore.putString(key+i+"repeat",listCtrlSplit[sec+i*3+1]);
									settingsStore.putLong(key+i+"beginTime",Long.parseLong(listCtrlSplit[sec+i*3+2]));
									settingsStore.putLong(key+i+"endTime",Long.parseLong(listCtrlSplit[sec+i*3+3]));
								}
							}
						}
                    }
                }
				else if (msg.what ==7)
				{
					// Type 7 comes from checkChildActive through requestFriendMessage.
					String strResponse = b.getString("data");
					if (strResponse.charAt(0)!='0') {
						listStrSplit = splitByChar(strResponse, '^');
						saveChildActiveTime(listStrSplit[1]);
						long curSec = System.currentTimeMillis() / 1000;
						// Warns only when field 6, a time in epoch seconds, is at least 2400
						// seconds (40 minutes) old. With a current second of 10000 and a field
						// value of 7000, 3000 >= 2400, so the warning is queued.
						if (curSec-Long.parseLong(listStrSplit[6])>=40*60) {
							String message = "23^" + listStrSplit[1] + "^" + listStrSplit[6] + "|" + listStrSplit[9] + "|" + listStrSplit[4] + "|" + listStrSplit[5];
							pendingWarnMessages.add(new String(message));
							showPendingWarning();
						}
					}
				}
			}
		}
	};

	/**
	 * String.split drops trailing empty fields, so a separator at the end first gets a space
	 * appended. For example, "a^b^" becomes "a^b^ " and yields ["a","b"," "], keeping the field
	 * count. The separator is backslash-escaped into a regex; the callers pass '^', '|' and '#'.
	 * An empty input yields [""], so index 0 always exists.
	 */
	private static String[] splitByChar(String strSplit, char chSplit)
	{
		if (strSplit.length()>0 && strSplit.charAt(strSplit.length()-1)==chSplit) strSplit+=" ";
		return strSplit.split("\\" + chSplit);
	}
	private String[] splitByString(String strSplit, String strSpliter)
	{
		// Only the separator's second character is checked at the end, and each of its two
		// characters is escaped separately. For example, "A@%B@%" becomes "A@%B@% " and splits
		// into ["A","B"," "].
		if (strSplit.length()>0 && strSplit.charAt(strSplit.length()-1)==strSpliter.charAt(1)) strSplit+=" ";
		return strSplit.split("\\" + strSpliter.charAt(0) + "\\" + strSpliter.charAt(1));
	}
	/**
	 * From Android M up, arms a wake-up alarm for BlockDozeBroadcastReceiver1 with request code 1,
	 * which keeps it apart from the request-code-0 keep-alive alarm. Before 06:00 the delay runs
	 * to 06:00, with a floor of 20 minutes; otherwise it is 20 minutes. For example, 05:50 gives
	 * 10 minutes, raised to 20; 03:00 gives 180 minutes; 14:00 gives 20 minutes.
	 */
	private void scheduleDozeAlarm()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
			int d,delayMs;
			Intent intent = new Intent(getApplicationContext(), BlockDozeBroadcastReceiver1.class);
			PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			Calendar cal = Calendar.getInstance();
			d = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			// before 6:00 wait until 6:00 (at least 20 minutes), otherwise 20 minutes
			if (d < 360) {
				d = 360 - d;
				if (d < 20) d = 20;
				delayMs = d * 60 * 1000;
			} else delayMs = 1200 * 1000;
			// setAlarmClock takes a wall-clock time, while setExact and set take elapsed-realtime
			// values.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delayMs, pIntent), pIntent);
			else if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT)
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pIntent);
			else
			    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pIntent);
        }
	}
	/**
	 * Updating by ComponentName rewrites the text of every placed NewAppWidget instance.
	 */
	private void updateWidget(String text)
	{
		ComponentName cn = new ComponentName(this, com.dravavo.ifollow.NewAppWidget.class);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.new_app_widget);
		views.setTextViewText(R.id.appwidget_text, text);
		AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(cn, views);
	}

	/**
	 * Runs on the loginOK action, and from onCreate when a user name is stored. It marks the
	 * service logged in, loads userId and swaps the login-prompt notification for a "running" one
	 * that opens MainActivity2. It also registers the screen on/off receiver, arms the doze alarm,
	 * and requests the friend list until a type 6 reply has stored isFirstLogin as "No".
	 */
	private void startForegroundMode()
	{
        loggedIn=true;
        BlockDozeBroadcastReceiver1.timeWindowMode=1;
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
        ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
        userId=settingsStore.getString("ID");
		Notification.Builder builder = new Notification.Builder(this);
		Intent nfIntent = new Intent(this, MainActivity2.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
				.setContentText("正常运行中...") // 设置上下文内容
				.setAutoCancel(false)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker("伴随者 - 家长 正常运行中...")
				.setContentTitle("伴随者 - 家长");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setGroup("one");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=null;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification = builder.build();
		else
			notification = builder.getNotification();
		// On O and later the channel is deleted and recreated, so its silent settings (no lights,
		// vibration or sound) take effect. The notification is then rebuilt on that channel,
		// replacing the one from the builder above.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			notificationManager.deleteNotificationChannel("KernelService");
			NotificationChannel mChannel = new NotificationChannel("KernelService", "伴随者", NotificationManager.IMPORTANCE_HIGH);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mChannel.setSound(null, null);
			notificationManager.createNotificationChannel(mChannel);
			notification = new Notification.Builder(getApplicationContext(), "KernelService")
					.setChannelId("KernelService")
					.setContentText("正常运行中...")
					.setAutoCancel(false)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setTicker("伴随者 - 家长 正常运行中...")
					.setContentTitle("伴随者 - 家长")
					.setVisibility(Notification.VISIBILITY_PRIVATE)
					.setGroup("one")
					.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
					.build();
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PRIVATE);
		// Foreground id 1 is also the id used for message notifications, so those replace this
		// one.
		startForeground(1, notification);
		// The earlier receiver is dropped first so a repeated login does not register a second
		// one.
		if (screenReceiver!=null) unregisterReceiver(screenReceiver);
		screenReceiver=new ScreenOnOffReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
        scheduleDozeAlarm();
        String firstLogin=settingsStore.getString("isFirstLogin");
        if (!firstLogin.equals("No"))
			requestFriendList();
	}
	/**
	 * Dispatches one server message by the code in field 0: 20/23/25/28 are warnings, 29 is a
	 * settings report, 24 is a position, 14 triggers a friend-list refresh and 27 carries control
	 * settings. Any other code is ignored.
	 */
	private void handleServerMessage(String message)
	{
		String[] listStrSplit = splitByChar(message, '^');
		if (listStrSplit[0].equals("20") || listStrSplit[0].equals("23") || listStrSplit[0].equals("25") || listStrSplit[0].equals("28"))
		{
			// warning from a child's phone
			saveChildActiveTime(listStrSplit[1]);
			// The message is queued before the notification is shown, so WarnActivity finds it
			// once opened.
			pendingWarnMessages.add(new String(message));
			Intent intent = new Intent(getBaseContext(), WarnActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setContentTitle("伴随者 - 家长")
					.setContentText("收到新的信息，请点击我查看！")
					.setTicker("收到新的信息，请点击我查看！")
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_HIGH)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(false)
					.setOngoing(false)
					.setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(pi);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setGroup("one");
			Notification notification = null;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				notification = builder.build();
			else
				notification = builder.getNotification();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel("KernelServiceWarn", "伴随者", NotificationManager.IMPORTANCE_HIGH);
				mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
				mChannel.enableLights(true);
				mChannel.enableVibration(true);
				mChannel.shouldShowLights();
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				notificationManager.createNotificationChannel(mChannel);
				notification = new Notification.Builder(getApplicationContext(), "KernelServiceWarn")
						.setContentTitle("伴随者 - 家长")
						.setContentText("收到新的信息，请点击我查看！")
						.setTicker("收到新的信息，请点击我查看！")
						.setWhen(System.currentTimeMillis())
						.setPriority(Notification.PRIORITY_HIGH)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setAutoCancel(false)
						.setOngoing(false)
						.setDefaults(Notification.DEFAULT_ALL)
						.setContentIntent(pi)
						.setGroup("one")
						.build();
			}
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PRIVATE);
			// Both notify and startForeground use id 1, so the warning replaces the "running"
			// notification and becomes the foreground notification.
			notificationManager.notify(1, notification);
			startForeground(1, notification);
			Intent intent1 = new Intent();
			intent1.setAction("com.dravavo.ifollow.KERNELSERVICE");
			intent1.putExtra("Type", "WarnMessage");
			sendBroadcast(intent1);
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "StartupReceiver");
			// A dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; it is released
			// automatically after 3 seconds.
			wl.acquire(3000);
		}
		else if (listStrSplit[0].equals("29"))
		{
			// settings report from a child's phone
			ApiHelper apiHelper = new ApiHelper(getApplicationContext());
			ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
			String friends=settingsStore.getString("Friend");
			// A stored list under 3 characters, such as the single space from a type 2 reply,
			// means there are no friends, so the report is dropped.
			if (friends.length()<3) return;
			String[] listFriends = splitByChar(friends, '#');
			String friendName=null;
			for (int i = 0; i < listFriends.length; i++)
			{
				String[] listFriendSplit = splitByChar(listFriends[i], '|');
				// Matches the sender id in field 1 against each entry's id; the name is the
				// entry's second field.
				if (listFriendSplit[0].equals(listStrSplit[1]))
				{
					friendName=new String(listFriendSplit[1]);
					break;
				}
			}
			if (friendName==null) return;
			// The separator is added only when the pending text is already longer than 10
			// characters, so the first report starts clean.
			if (CheckSetActivity.pendingMessage.length()>10)
				CheckSetActivity.pendingMessage=CheckSetActivity.pendingMessage+"<br>====================================<br><br>";
			CheckSetActivity.pendingMessage=CheckSetActivity.pendingMessage+friendName+"的手机：\n\n"+listStrSplit[2];
			Intent intent = new Intent(getBaseContext(), CheckSetActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setContentTitle("伴随者 - 家长")
					.setContentText("收到新的信息，请点击我查看！")
					.setTicker("收到新的信息，请点击我查看！")
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_HIGH)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(false)
					.setOngoing(false)
					.setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(pi);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setGroup("one");
			Notification notification = null;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				notification = builder.build();
			else
				notification = builder.getNotification();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel("KernelServiceWarn", "伴随者", NotificationManager.IMPORTANCE_HIGH);
				mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
				mChannel.enableLights(true);
				mChannel.enableVibration(true);
				mChannel.shouldShowLights();
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				notificationManager.createNotificationChannel(mChannel);
				notification = new Notification.Builder(getApplicationContext(), "KernelServiceWarn")
						.setContentTitle("伴随者 - 家长")
						.setContentText("收到新的信息，请点击我查看！")
						.setTicker("收到新的信息，请点击我查看！")
						.setWhen(System.currentTimeMillis())
						.setPriority(Notification.PRIORITY_HIGH)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setAutoCancel(false)
						.setOngoing(false)
						.setDefaults(Notification.DEFAULT_ALL)
						.setContentIntent(pi)
						.setGroup("one")
						.build();
			}
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.notify(1, notification);
			startForeground(1, notification);
			Intent intent1 = new Intent();
			intent1.setAction("com.dravavo.ifollow.KERNELSERVICE");
			intent1.putExtra("Type", "checkSetMessage");
			sendBroadcast(intent1);
		}
		else if (listStrSplit[0].equals("24"))
		{
			// position report: time|x|y|accuracy
			friendLock.lock();
			int index=-1;
			for (int i = 0; i < friendInfos.size(); i++)
			{
				if (friendInfos.get(i).id.equals(listStrSplit[1]))
				{
					index=i;
					break;
				}
			}
			// Field 2 is "time|x|y|accuracy", for example "1000|116.4|39.9|30".
			String[] listPosSplit = splitByChar(listStrSplit[2], '|');
			FriendInfo friendInfo;
			if (index<0)
			{
				String friends=new ApiHelper(getApplicationContext()).new SettingsStore().getString("Friend");
				if (friends.length()<3)
				{
					friendLock.unlock();
					return;
				}
				String friendName=null;
				String[] listFriends = splitByChar(friends, '#');
				for (int i = 0; i < listFriends.length; i++)
				{
					String[] listFriendSplit = splitByChar(listFriends[i], '|');
					if (listFriendSplit[0].equals(listStrSplit[1]))
					{
						friendName=new String(listFriendSplit[1]);
						break;
					}
				}
				if (friendName==null)
				{
					friendLock.unlock();
					return;
				}
				friendInfo=new FriendInfo();
				friendInfo.id=new String(listStrSplit[1]);
				friendInfo.name=new String(friendName);
				friendInfos.add(friendInfo);
			}
			else
			{
				friendInfo=friendInfos.get(index);
				// ignore reports older than the stored one
				if (friendInfo.time>Integer.parseInt(listPosSplit[0]))
				{
					friendLock.unlock();
					return;
				}
			}
			// A report with a time equal to the stored one still overwrites the position.
			friendInfo.x=Double.parseDouble(listPosSplit[1]);
			friendInfo.y=Double.parseDouble(listPosSplit[2]);
			friendInfo.accuracy=Integer.parseInt(listPosSplit[3]);
			friendInfo.time=Integer.parseInt(listPosSplit[0]);
			friendLock.unlock();
		}
		else if (listStrSplit[0].equals("14"))
		{
			requestFriendList();
		}
		else if (listStrSplit[0].equals("27"))
		{
			// control settings of a child
			saveControl(getApplicationContext(), listStrSplit[1], listStrSplit[2]);
		}
	}
	/**
	 * Stores a child's windows or guardian phones from a message 27 payload ("1|kind|…").
	 * KernelService stores its own the same way.
	 */
	static void saveControl(Context context, String strUserId, String ctrl)
	{
		// The payload must start with "1"; field 1 is the kind. For example, "1|2|daily|100|200"
		// has 5 parts, giving (5 - 2) / 3 = 1 window stored under id + "disablePlayTime".
		// "1|3|p0|p1" stores 2 guardian phones.
		ApiHelper.SettingsStore settingsStore = new ApiHelper(context).new SettingsStore();
		String[] listCtrlSplit = splitByChar(ctrl, '|');
		if (listCtrlSplit[0].equals("1"))
		{
			String key;
			if (listCtrlSplit[1].equals("1"))
				key=strUserId+"disableRingTime";
			else if (listCtrlSplit[1].equals("2"))
				key=strUserId+"disablePlayTime";
			else
			{
				if (listCtrlSplit[1].equals("3"))
				{
					settingsStore.putInt(strUserId+"guardianPhoneNum", listCtrlSplit.length-2);
					for (int i=2;i<listCtrlSplit.length;i++)
					{
						settingsStore.putString(strUserId+"guardianPhone"+(i-2), listCtrlSplit[i]);
					}
				}
				return;
			}
			// Offsets are one higher than in the type 6 parse because of the leading "1"; integer
			// division drops an incomplete trailing triple.
			long num=(listCtrlSplit.length-2)/3;
			settingsStore.putLong(key+"Num", num);
			for (int i=0;i<num;i++)
			{
				settingsStore.putString(key+i+"repeat", listCtrlSplit[i*3+2]);
				settingsStore.putLong(key+i+"beginTime", Long.parseLong(listCtrlSplit[i*3+3]));
				settingsStore.putLong(key+i+"endTime", Long.parseLong(listCtrlSplit[i*3+4]));
			}
		}
	}
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	@Override
	public void onDestroy() {
		// Cleanup mirrors onCreate and startForegroundMode: the screen receiver, the Baidu client
		// and the watch binding are each released.
		if (screenReceiver!=null) unregisterReceiver(screenReceiver);
		stopBaiduLocation();
		if (watchBound) unbindService(watchConnection);
		super.onDestroy();
        serviceRunning=false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Most actions return at once. loginOK, the first keepAliveStart, an unknown action, a
		// missing bundle or a null intent fall through to the keep-alive start below.
		if (intent!=null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String action = bundle.getString("action");
				if (action.equals("bindWatchService")) {
				    // On O and later no watch binding is made.
				    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) return START_STICKY;
					Intent intent1 = new Intent();
					intent1.setAction("com.dravavo.ifollow.WatchService");
					intent1.setPackage("com.dravavo.ifollow");
					 if (bindService(intent1, watchConnection, Context.BIND_IMPORTANT)) watchBound=true;
					return START_STICKY;
				}
				else if (action.equals("loginOK"))
				{
					startForegroundMode();
				}
				if (action.equals("downloadSetHelp"))
				{
					new UpdateDownloadTask("sethelp.zip",bundle.getInt("version")).execute(getApplicationContext().getString(R.string.website)+"/ifollow_update/sethelp.zip");
					return START_STICKY;
				}
				if (action.equals("checkChildIsAcive"))
				{
					checkChildActive();
					return START_STICKY;
				}
				else if (action.equals("mayStartWarnMessage"))
				{
					showPendingWarning();
					return START_STICKY;
				}
				else if (action.equals("getUsrCtrl"))
				{
					requestAllFriendMessages();
					return START_STICKY;
				}
				else if (action.equals("startGps"))
				{
					startGpsUpdates();
					return START_STICKY;
				}
				else if (action.equals("stopGps"))
				{
					stopGpsUpdates();
					return START_STICKY;
				}
				else if (action.equals("startBD"))
				{
					startBaiduLocation();
					return START_STICKY;
				}
				else if (action.equals("stopBD"))
				{
					stopBaiduLocation();
					return START_STICKY;
				}
				else if (action.equals("reciveMessage"))
				{
					// Due entries are removed in place, so i advances only past entries not yet
					// due. For example, [due, later, due] removes index 0, skips "later" at index
					// 0 and then removes the entry at index 1.
					int num=retryQueue.size();
					if (num>0)
					{
						int nTime = (int) (System.currentTimeMillis() / 1000);
						ApiHelper apiHelper = new ApiHelper(getApplicationContext());
						ApiHelper.HttpRequester httpRequest = apiHelper.new HttpRequester();
						for (int i=0;i<num;)
						{
							PendingRequest pr=retryQueue.get(i);
							if (nTime<pr.retryTime)
							{
								i++;
								continue;
							}
							requestLock.lock();
							pendingRequests++;
							requestLock.unlock();
							// Each retry counts as a pending request and may bring MainActivity2
							// forward while the screen is off.
							keepForeground(true,false);
							// Only entries with noPostData false are sent again. Every due entry is
							// removed either way.
							if (pr.noPostData==false) {
								try {
									httpRequest.post(pr.url, pr.postData, responseHandler, pr.type);
								} catch (Exception e) {
								}
							}
							retryQueue.remove(i);
							num--;
						}
					}
					// After the retries, the regular poll runs; it still applies its own 90-second
					// throttle.
					fetchNewMessages();
					return START_STICKY;
				}
				else if (action.equals("sendCtrl"))
				{
					ApiHelper apiHelper = new ApiHelper(getApplicationContext());
					ApiHelper.ControlSender controlSender = apiHelper.new ControlSender();
					requestLock.lock();
					pendingRequests++;
					requestLock.unlock();
					keepForeground(true,false);
					// ctrlType 3 sends guardian phones and any other type sends time windows. A
					// num of 0 sends null arrays with a count of 0. Each reply arrives as type 4,
					// which only shows a toast.
					if (bundle.getInt("ctrlType")==3) {
						if (bundle.getInt("num")>0)
							controlSender.sendGuardianPhones(getApplicationContext().getString(R.string.website) + "/im/ifw_msg.asp", responseHandler, 4, bundle.getString("ID"), userId, bundle.getInt("ctrlType"), bundle.getStringArray("guardianPhone"), bundle.getInt("num"));
						else
							controlSender.sendGuardianPhones(getApplicationContext().getString(R.string.website)+"/im/ifw_msg.asp", responseHandler, 4, bundle.getString("ID"), userId, bundle.getInt("ctrlType"), null,0);
					}
					else {
						if (bundle.getInt("num")>0)
							controlSender.sendTimeControl(getApplicationContext().getString(R.string.website)+"/im/ifw_msg.asp", responseHandler, 4, bundle.getString("ID"), userId, bundle.getInt("ctrlType"), bundle.getStringArray("repeat"), bundle.getLongArray("begin_time"), bundle.getLongArray("end_time"), bundle.getInt("num"));
						else
							controlSender.sendTimeControl(getApplicationContext().getString(R.string.website)+"/im/ifw_msg.asp", responseHandler, 4, bundle.getString("ID"), userId, bundle.getInt("ctrlType"), null,null, null,0);

					}
					return START_STICKY;
				}
				else if (action.equals("watchPos"))
				{
					requestUserMessage(bundle.getString("ID"));
					return START_STICKY;
				}
				else if (action.equals("keepForeground"))
				{
					// Defaults are foreground true and screenON false, the same values sent by the
					// endless thread in onCreate.
					keepForeground(bundle.getBoolean("foreground",true),bundle.getBoolean("screenON",false));
					return START_STICKY;
				}
				else if (action.equals("screenON"))
				{
					// screenON tries to move MainActivity2 to the back. screenOFF tries to bring
					// it forward and re-arms the doze alarm.
					keepForeground(false,true);
					return START_STICKY;
				}
				else if (action.equals("screenOFF"))
				{
					keepForeground(true,false);
                    scheduleDozeAlarm();
					return START_STICKY;
				}
				else if (action.equals("keepAliveStart"))
				{
					if (keepAliveStarted) return START_STICKY;
				}
			}
		}
		if (loggedIn) {
			// The check and the set of threadRunning happen under startLock, so two quick starts
			// cannot launch two keep-alive threads.
			startLock.lock();

			if (threadRunning) startLock.unlock();
			else {
				threadRunning = true;
				startLock.unlock();
				new KeepAliveThread().start();
                keepAliveStarted=true;
			}
		}
		return START_STICKY;
	}
	/**
	 * On O and later the started service must call startForeground shortly after being started;
	 * this service does so in onCreate.
	 */
	public void startServiceCompat(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		}
		else
			context.startService(intent);
	}
	/**
	 * Throttled to one call per 90 seconds while logged in. It stamps the widget with the time,
	 * runs CheckSetActivity.runAutoCheck and posts a notification when that returns false, then
	 * posts Oper=recive with type 1.
	 */
	void fetchNewMessages() {
		if (loggedIn==false) return;
		long curSec = System.currentTimeMillis() / 1000;
		// For example, a last poll at 1000 and now 1080 gives 80 < 90, so this call returns. The
		// stamp is set before the post, so a failed poll also waits the full 90 seconds.
		if ((curSec - lastUpdateTime) < 90) return;
		Calendar cal = Calendar.getInstance();
		// Fields have no zero padding: 9:05 on 3 May renders as "2024-5-3 9:5" with the current
		// year.
		String timeText=cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
		updateWidget(getString(R.string.appwidget_text)+timeText);
		lastUpdateTime=System.currentTimeMillis()/1000;
        if (!CheckSetActivity.runAutoCheck()) {
            Intent intent = new Intent(getBaseContext(), CheckSetActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle("伴随者 - 家长")
                    .setContentText("收到新的信息，请点击我查看！")
                    .setTicker("收到新的信息，请点击我查看！")
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pi);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setGroup("one");
            Notification notification = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification = builder.build();
            else
                notification = builder.getNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("KernelServiceWarn", "伴随者", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                mChannel.shouldShowLights();
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(mChannel);
                notification = new Notification.Builder(getApplicationContext(), "KernelServiceWarn")
                        .setContentTitle("伴随者 - 家长")
                        .setContentText("收到新的信息，请点击我查看！")
                        .setTicker("收到新的信息，请点击我查看！")
                        .setWhen(System.currentTimeMillis())
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(false)
                        .setOngoing(false)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pi)
                        .setGroup("one")
                        .build();
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.notify(1, notification);
            // Uses the same id 1 as the other notifications, replacing whatever was shown in the
            // foreground.
            startForeground(1, notification);
            {
                Intent intent1 = new Intent();
                intent1.setAction("com.dravavo.ifollow.KERNELSERVICE");
                intent1.putExtra("Type", "checkSetMessage");
                sendBroadcast(intent1);
            }
        }
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.HttpRequester httpRequest = apiHelper.new HttpRequester();
		requestLock.lock();
		pendingRequests++;
		requestLock.unlock();
		String path = new String("");
		path = getApplicationContext().getString(R.string.website)+"/im/ifw_msg.asp";
		// userId is filled by startForegroundMode, which also sets loggedIn, so the check above
		// means it is loaded.
		String post = "ID="+userId+"&Oper=recive";
		keepForeground(true,false);
		try {
			{
				httpRequest.post(path, post, responseHandler, 1);
			}
		}catch (Exception e){}
	}
	/**
	 * Asks for one user's current message; the reply arrives as type 5 and always produces a
	 * warning or a "no position" toast.
	 */
	void requestUserMessage(String usrID) {
		if (loggedIn==false) return;
		ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.HttpRequester httpRequest = apiHelper.new HttpRequester();
		requestLock.lock();
		pendingRequests++;
		requestLock.unlock();
		String path = new String("");
		path = getApplicationContext().getString(R.string.website)+"/im/ifw_msg.asp";
		String post = "ID="+userId+"&Oper=getusrcurmsg&usrID="+usrID;
		keepForeground(true,false);
		try {
            {
                httpRequest.post(path, post, responseHandler, 5);
            }
		}catch (Exception e){}



	}
	/**
	 * Sends one type 6 post per stored friend id. Each post raises pendingRequests, so
	 * KeepAliveThread waits for all of them.
	 */
	void requestAllFriendMessages()
	{
		if (loggedIn==false) return;
		ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
		String friends=settingsStore.getString("Friend");
		if (friends.length()>2) {
			String[] listStrSplit = splitByChar(friends, '#');
			ApiHelper.HttpRequester httpRequest;
			for (int i = 0; i < listStrSplit.length; i++)
			{
				String[] listFriendSplit = splitByChar(listStrSplit[i], '|');
				apiHelper = new ApiHelper(getApplicationContext());
				httpRequest = apiHelper.new HttpRequester();
				requestLock.lock();
				pendingRequests++;
				requestLock.unlock();
				String path = new String("");
				path = getApplicationContext().getString(R.string.website)+"/im/ifw_msg.asp";
				String post = "ID="+userId+"&Oper=getusrcurmsg&usrID="+listFriendSplit[0];
				keepForeground(true,false);
				try {
            		httpRequest.post(path, post, responseHandler, 6);
				}catch (Exception e){}
			}
		}
	}
	/**
	 * Same request as requestUserMessage, but the reply arrives as type 7, which warns only about
	 * stale positions.
	 */
	void requestFriendMessage(String usrID)
	{
		if (loggedIn==false) return;
		ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.HttpRequester httpRequest;
		httpRequest = apiHelper.new HttpRequester();
		requestLock.lock();
		pendingRequests++;
		requestLock.unlock();
		String path = new String("");
		path = getApplicationContext().getString(R.string.website)+"/im/ifw_msg.asp";
		String post = "ID="+userId+"&Oper=getusrcurmsg&usrID="+usrID;
		keepForeground(true,false);
		try {
            httpRequest.post(path, post, responseHandler, 7);
		}catch (Exception e){}
	}
	/**
	 * With force set, it tries to bring MainActivity2 to the front, and gives up when an alarm
	 * clock is within 70 seconds, a clock app is on top (before Lollipop), the screen state
	 * differs from fromScreenON or a call is active. With fromScreenON it also gives up when
	 * CheckSetActivity was shown within 5 minutes or the keyguard is locked. Without force it
	 * moves MainActivity2 to the back.
	 */
	private void keepForeground(boolean force,boolean fromScreenON)
	{
		if (loggedIn==false) return;
		if (force) {
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			TelephonyManager tm = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			{
				// don't interrupt an alarm clock that is due within 70 seconds
				long curSec;
				String packageName;
				// 10000 seconds by default, so no alarm at all never blocks.
				int d=10000;
				AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
				// An alarm counts when it has no show intent, or when its creator package name
				// contains "clock".
				AlarmManager.AlarmClockInfo aci=am.getNextAlarmClock();
				if (aci!=null) {
					PendingIntent pi = aci.getShowIntent();
					if (pi==null)
					{
						// Keeping the previous trigger in [0] lets a just-fired alarm still block.
						// For example, with an alarm at T and the next one a day later, alarmTimes
						// becomes [T, T+1 day], and at T+30 s |T - now| = 30 <= 70, so nothing is
						// launched.
						if (aci.getTriggerTime() != alarmTimes[1])
						{
							alarmTimes[0] = alarmTimes[1];
							alarmTimes[1] = aci.getTriggerTime();
						}
						curSec = (aci.getTriggerTime() - System.currentTimeMillis()) / 1000;
						d = (int) curSec;
					}
					else
					{
						packageName=pi.getCreatorPackage();
						if (packageName!=null && packageName.toLowerCase().contains("clock")) {
							if (aci.getTriggerTime() != alarmTimes[1])
							{
								alarmTimes[0] = alarmTimes[1];
								alarmTimes[1] = aci.getTriggerTime();
							}
							curSec = (aci.getTriggerTime() - System.currentTimeMillis()) / 1000;
							d = (int) curSec;
						}
					}
				}
				// Both slots start at 0 from onCreate, giving a distance of decades that never
				// blocks.
				curSec=(Math.abs(alarmTimes[0]-System.currentTimeMillis()))/1000;
				if (curSec<d) d=(int)curSec;
				curSec=(Math.abs(alarmTimes[1]-System.currentTimeMillis()))/1000;
				if (curSec<d) d=(int)curSec;
				if (d<=70) return;
			}
			else
			{
				try {
					ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
					if (taskList != null && taskList.size()!=0) {
						ComponentName cn = taskList.get(0).baseActivity;
						String packageName;
						packageName = cn.getPackageName();
						if (packageName != null && packageName.toLowerCase().contains("clock"))
							return;
					}
				}catch (Exception e){}
			}
			// From background polls (fromScreenON false) the activity is launched only while the
			// screen is off; from screenON only while it is on.
			if (pm.isScreenOn()!=fromScreenON)
				return;
			if (tm.getCallState()!=TelephonyManager.CALL_STATE_IDLE) return;
			if (fromScreenON) {
				long curSec = System.currentTimeMillis() / 1000;
				if (curSec - CheckSetActivity.getLastShowTime() < 5*60) return;
				KeyguardManager km= (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
				if (km.inKeyguardRestrictedInputMode()) return;

			}
			Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else if (MainActivity2.instance!=null)
		{
			// get() may return null; the resulting exception is caught along with any failure of
			// moveTaskToBack.
			MainActivity2 activity = MainActivity2.instance.get();
			try {
				activity.moveTaskToBack(true);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Posts the URL-encoded user name and the stored ID to ifw_usr.asp with Oper=getfriend; the
	 * reply is handled as type 2. Unlike the message requests, it does not check loggedIn.
	 */
	private void requestFriendList() {
		ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.HttpRequester httpRequest = apiHelper.new HttpRequester();
		ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
		requestLock.lock();
		pendingRequests++;
		requestLock.unlock();
		String id = settingsStore.getString("ID");
		String userName = settingsStore.getString("UserName");
		String path = new String("");
		path = getApplicationContext().getString(R.string.website)+"/im/ifw_usr.asp";
		String post = "UserName="+httpRequest.encode(userName)+"&ID="+id;
		keepForeground(true,false);
		try {
			httpRequest.post(path, post+"&Oper=getfriend", responseHandler, 2);
		}catch (Exception e){}
	}
	private void saveChildActiveTime(String strUserId)
	{
		ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
		long curSeconds=System.currentTimeMillis()/1000;
		// Stored in epoch seconds per child id; checkChildActive compares against it.
		settingsStore.putLong("ChildActiveTime"+strUserId,curSeconds);
	}
	/**
	 * Does nothing before 10:00. From then on, it sends a type 7 request for each friend not heard
	 * from for more than 14400 seconds (4 hours). For example, last seen 08:00 and now 12:30 gives
	 * 4.5 hours, so a request is sent.
	 */
	private void checkChildActive()
	{
		long curSeconds;
		int hour;
		Calendar cal = Calendar.getInstance();
		hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) return;
		ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
		String friends=settingsStore.getString("Friend");
		curSeconds=System.currentTimeMillis()/1000;
		if (friends.length()>2) {
			String[] listStrSplit = splitByChar(friends, '#');
			for (int i = 0; i < listStrSplit.length; i++)
			{
				String[] listFriendSplit = splitByChar(listStrSplit[i], '|');
				// no sign of life for more than 4 hours
				if ((curSeconds-settingsStore.getLong("ChildActiveTime"+listFriendSplit[0]))>4*60*60)
					requestFriendMessage(listFriendSplit[0]);
			}
		}
	}
	/**
	 * Skipped while MainActivity2.isStartingUp is set. It launches WarnActivity when warnings are
	 * queued, otherwise CheckSetActivity when its pendingMessage is over 10 characters. A helper
	 * thread then relaunches up to 5 times, 2 seconds apart (about 10 seconds), stopping early
	 * once the queue empties or the activity reports itself visible.
	 */
	private void showPendingWarning()
	{
		if (MainActivity2.isStartingUp) return;
		if (pendingWarnMessages.size()>0)
		{
			Intent intent = new Intent(getApplicationContext(), WarnActivity.class);
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
				Thread t=new Thread()
				{
					@Override
					public void run() {
						super.run();
						for (int i=0;i<5;i++) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {}
							if (pendingWarnMessages.size()<=0 || WarnActivity.visible) break;
							Intent intent = new Intent(getApplicationContext(), WarnActivity.class);
							if (intent==null) break;
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(intent);
						}
					}
				};
				t.start();
			}
		}
		else {
            if (CheckSetActivity.pendingMessage.length()>10) {
                Intent intent = new Intent(getApplicationContext(), CheckSetActivity.class);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            for (int i = 0; i < 5; i++) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                }
                                if (CheckSetActivity.pendingMessage.length()<=0 || CheckSetActivity.isForeground) break;
                                Intent intent = new Intent(getApplicationContext(), CheckSetActivity.class);
                                if (intent == null) break;
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(intent);
                            }
                        }
                    };
                    t.start();
                }
            }
        }
	}

	private boolean isGpsEnabled(LocationManager lm) {
		// A false result makes startGpsUpdates skip registration and leave gpsActive false.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	/** The keep-alive alarm of both kernel services, which starts the next cycle. */
	static void scheduleNextCycle(Context context)
	{
		// Before 06:00 the delay is the minutes left until 06:00, clamped to 4–60; otherwise it is
		// 4 minutes. For example, 02:00 gives 60, 05:58 gives 4 and 14:00 gives 4. The same
		// receiver and request code 0 give an equal PendingIntent each time, so AlarmManager
		// replaces the earlier alarm instead of adding one.
		int d,delayMs;
		Calendar cal = Calendar.getInstance();
		d = cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);
		if (d<6*60)
		{
			d=6*60-d;
			if (d>60) d=60;
			if (d<4) d=4;
			delayMs=d*60*1000;
		}
		else delayMs=4*60*1000;
		Intent intent1 = new Intent(context, AlarmBroadcastReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent1, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+delayMs,pIntent),pIntent);
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+delayMs,pIntent);
		else am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delayMs, pIntent);
	}
	/**
	 * Runs one keep-alive cycle: it holds a partial wake lock throughout, triggers GPS, polling
	 * and the activity check, waits for replies, schedules the next cycle and stops GPS.
	 */
	private class KeepAliveThread extends Thread {
		@Override
		public void run() {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KernelService");
			wl.acquire();
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			intent.setPackage("com.dravavo.ifollow");
			intent.setAction("com.dravavo.ifollow.KernelService2");
			bundle.putString("action", "startGps");
			intent.putExtras(bundle);
			// The same intent and bundle are reused, with "action" overwritten before each start.
			// Each start is delivered to onStartCommand on the main thread in the order sent.
			startServiceCompat(getApplicationContext(), intent);
			bundle.putString("action", "reciveMessage");
			intent.putExtras(bundle);
			startServiceCompat(getApplicationContext(), intent);
			bundle.putString("action", "checkChildIsAcive");
			intent.putExtras(bundle);
			startServiceCompat(getApplicationContext(), intent);
			try {
				// The first pause gives onStartCommand time to run those actions and raise
				// pendingRequests before the count is first checked.
				sleep(2000);
			}catch (InterruptedException e){}
			// wait up to 10 seconds for pending requests
			for (int i=0;i<5;i++)
			{
				requestLock.lock();
				if (pendingRequests<=0)
				{
					requestLock.unlock();
					break;
				}
				requestLock.unlock();
				try {
					sleep(2000);
				}catch (InterruptedException e){}
			}
			requestLock.lock();
			// Forced back to 0 so replies that never came do not stretch the next cycle's wait;
			// late replies clamp at 0 in the handler.
			pendingRequests=0;
			requestLock.unlock();
			// The next cycle's alarm is armed before GPS is stopped and the wake lock is released.
			scheduleNextCycle(getApplicationContext());
			bundle.putString("action", "stopGps");
			intent.putExtras(bundle);
			startServiceCompat(getApplicationContext(), intent);

			if (wl!=null) wl.release();
			startLock.lock();
			// Cleared last, so starts arriving during the cycle do not launch a second thread.
			threadRunning=false;
			startLock.unlock();
		}
	}
	/**
	 * Reads the whole err_log file, deletes it and posts its text URL-encoded as FileBody. If
	 * reading fails partway, whatever text was read is still posted. The file name joins hour,
	 * minute and second with no padding, so 3 May 9:05:07 gives "P_5_3_957.txt".
	 */
	private class ErrorLogUploader extends Thread {
		@Override
		public void run() {
			File file=new File(getApplicationContext().getFilesDir(), "err_log");
			if (file.exists()) {
				int read=0;
				byte []buffer=new byte[1024];
				StringBuilder strRet=new StringBuilder("");
				FileInputStream infile;
				try {
					infile = getApplicationContext().openFileInput("err_log");
					do {
						read=infile.read(buffer);
						if (read<=0) break;
						strRet.append(new String(buffer,0,read));
					}while (true);
					infile.close();
					file.delete();
				}catch (Exception e){}
				try {
					ApiHelper apiHelper = new ApiHelper(getApplicationContext());
					ApiHelper.HttpRequester httpRequest = apiHelper.new HttpRequester();
					String post;
					Calendar cal = Calendar.getInstance();
					post = "Password=YOUR_PASSWORD&FileName=P_"+(cal.get(Calendar.MONTH)+1)+"_"+cal.get(Calendar.DAY_OF_MONTH)+"_"+cal.get(Calendar.HOUR_OF_DAY)+
							cal.get(Calendar.MINUTE)+cal.get(Calendar.SECOND)+".txt&FileBody="+ URLEncoder.encode(strRet.toString(),"UTF-8");
					httpRequest.send(getApplicationContext().getString(R.string.website)+"/im/ifw_err_log.asp", post);
				}catch (Exception e){}
			}
		}
	}
	private class BaiduLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			if (bdLocation!=null) {
				locationLock.lock();
				locationLock.unlock();
			}
		}

	}
	private class GpsLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			locationLock.lock();
			locationLock.unlock();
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
	/**
	 * Registers only when the GPS provider is enabled, with a 60-second minimum interval and no
	 * distance threshold. A SecurityException, thrown without location permission, leaves
	 * gpsActive false.
	 */
	private void startGpsUpdates() {
		gpsActive=false;
		if (isGpsEnabled(locationManager)) {
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 1000, 0, gpsListener);
			}catch (SecurityException e){return;}
			gpsActive=true;
		}
	}
	private  void stopGpsUpdates() {
		if (locationManager!=null) {
			if (gpsListener!=null && gpsActive)
				locationManager.removeUpdates(gpsListener);
		}
	}
	private void startBaiduLocation() {
		baiduClient.start();
	}
	private void stopBaiduLocation() {
		baiduClient.stop();
	}
	/**
	 * Builds the "not logged in" notification that opens PhonePwdLoginActivity and goes foreground
	 * at once. It then creates the locks, the retry queue, the location clients and the binder. It
	 * logs in automatically when a user name is stored, checks the help version every 10 days and
	 * starts an endless keep-foreground thread.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		serviceRunning=true;
		AnrMonitor.register(this);
		Notification.Builder builder = new Notification.Builder(this);
		loggedIn=false;
		Intent nfIntent = new Intent(this, PhonePwdLoginActivity.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
				.setContentText("没有登陆，未运行，请点击我登陆！") // 设置上下文内容
				.setAutoCancel(false)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker("伴随者 - 家长 没有登陆，未运行!")
				.setContentTitle("伴随者 - 家长");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setGroup("one");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=null;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification = builder.build();
		else
			notification = builder.getNotification();
		// On O and later the notification is rebuilt on the silent "KernelService" channel.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("KernelService", "伴随者", NotificationManager.IMPORTANCE_HIGH);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mChannel.setSound(null,null);
			notificationManager.createNotificationChannel(mChannel);
			notification = new Notification.Builder(getApplicationContext(), "KernelService").setChannelId("KernelService")
					.setContentText("没有登陆，未运行，请点击我登陆！")
					.setAutoCancel(false)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setTicker("伴随者 - 家长 没有登陆，未运行!")
					.setContentTitle("伴随者 - 家长")
					.setVisibility(Notification.VISIBILITY_PRIVATE)
					.setGroup("one")
					.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)).build();
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(Notification.VISIBILITY_PRIVATE);
		// Going foreground immediately meets the requirement that follows startForegroundService.
		startForeground(1, notification);
		PowerManager pm=(PowerManager)getApplicationContext().getSystemService(getApplicationContext().POWER_SERVICE);
		PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"StartupReceiver");
		wl.acquire(3000);
		lastUpdateTime=0;
        keepAliveStarted=false;
		alarmTimes[0]=0;
		alarmTimes[1]=0;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent();
			intent.setClass(this, JobHandlerService.class);
			startService(intent);
		}
		ApiHelper apiHelper = new ApiHelper(getApplicationContext());
		ApiHelper.SettingsStore settingsStore = apiHelper.new SettingsStore();
		settingsStore.putLong("KernelCreateTime",System.currentTimeMillis()/1000);
		CheckSetActivity.init(getApplicationContext(), false);
        CheckSetActivity.kernelStarted=true;
		ErrorLogUploader errorLogUploader=new ErrorLogUploader();
		errorLogUploader.start();
		// Must come before startForegroundMode below, which calls requestFriendList and takes
		// requestLock.
		retryQueue=new ArrayList<PendingRequest>();
		startLock=new ReentrantLock();
		locationLock=new ReentrantLock();
		requestLock=new ReentrantLock();
		friendLock=new ReentrantLock();
		binder=new Binder();
		watchConnection=new WatchServiceConnection();
		threadRunning=false;
		gpsListener=new GpsLocationListener();
		baiduListener=new BaiduLocationListener();
		SDKInitializer.initialize(getApplicationContext());
		locationManager	= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		baiduClient=new LocationClient(getApplicationContext());
		baiduClient.registerLocationListener(baiduListener);
		LocationClientOption option=new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("gcj02");
		option.setScanSpan(0);
		baiduClient.setLocOption(option);
		// A stored user name longer than 2 characters logs in at once.
		if (settingsStore.getString("UserName").length()>2) startForegroundMode();
        long help,cur;
	    help=settingsStore.getLong("sethelpUpdateTime");
        cur=System.currentTimeMillis();
        // check for a new help version every 10 days
        if (((cur-help)/1000/3600/24)>10)
        {
            UpdateDownloadTask updateDownloadTask=new UpdateDownloadTask("sethelpversion.txt");
            updateDownloadTask.execute(getApplicationContext().getString(R.string.website)+"/ifollow_update/sethelpversion.txt");
            settingsStore.putLong("sethelpUpdateTime",System.currentTimeMillis());
        }
		Calendar cal = Calendar.getInstance();
		String timeText=cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH)+" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
		updateWidget(getString(R.string.appwidget_text)+timeText);
		// Loops with no exit condition, sending keepForeground every 2 seconds. keepForeground
		// then launches MainActivity2 only while logged in, with the screen off, no call active
		// and no alarm close.
		Thread t=new Thread()
		{
			@Override
			public void run() {
				super.run();
				while (true) {
                    try {
                        Thread.sleep(2000);
                    }catch (InterruptedException e){}
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    intent.setPackage("com.dravavo.ifollow");
                    intent.setAction("com.dravavo.ifollow.KernelService2");
                    b.putString("action", "keepForeground");
                    b.putBoolean("foreground", true);
                    b.putBoolean("screenON", false);
                    intent.putExtras(b);
                    // On O and later startForegroundService is required to start a service from
                    // the background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(intent);
                    else
                        startService(intent);
                }
			}
		};
		t.start();
	}
}
