package com.dravavo.ifollow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 应用的公共帮助类：配置存储、网络请求、控制信息发送、坐标换算、基站信息、分享和提示。
 */
public class ApiHelper {
    private Context context;

    public ApiHelper(Context context) {
        this.context = context;
    }

    //本机品牌和系统版本号
    public String[] getDeviceInfo() {
        return new String[]{Build.BRAND, Build.VERSION.RELEASE};
    }

    //让toast保持显示ms毫秒
    public void showToast(final Toast toast, int ms) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final long end = SystemClock.uptimeMillis() + ms;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (SystemClock.uptimeMillis() >= end) {
                    toast.cancel();
                    return;
                }
                toast.show();
                handler.postDelayed(this, Math.min(3000, end - SystemClock.uptimeMillis()));
            }
        });
    }

    //配置信息存储
    public class SettingsStore {
        private SharedPreferences preferences = context.getSharedPreferences("ifollow", Context.MODE_PRIVATE);

        public String getString(String key) {
            return preferences.getString(key, "");
        }

        public void putString(String key, String value) {
            preferences.edit().putString(key, value).commit();
        }

        public long getLong(String key) {
            return preferences.getLong(key, 0);
        }

        public void putLong(String key, long value) {
            preferences.edit().putLong(key, value).commit();
        }

        //整数也按长整型保存，getLong可以读出
        public void putInt(String key, int value) {
            putLong(key, value);
        }

        public void remove(String key) {
            preferences.edit().remove(key).commit();
        }
    }

    //向服务器POST表单数据
    public class HttpRequester {
        //表单字段值编码，让&、=、+和汉字原样送到服务器
        public String encode(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }

        //后台线程发送，结果通过handler的what消息返回：flag(是否成功)、data(返回内容)、path、post
        public void post(final String url, final String data, final Handler handler, final int what) {
            new Thread() {
                @Override
                public void run() {
                    String reply = null;
                    try {
                        reply = send(url, data);
                    } catch (Exception e) {
                    }
                    Message msg = handler.obtainMessage(what);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("flag", reply != null);
                    bundle.putString("data", reply == null ? "" : reply);
                    bundle.putString("path", url);
                    bundle.putString("post", data);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }.start();
        }

        //同步发送，返回服务器的回复；HTTP状态不是200时返回null
        public String send(String url, String data) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) bytes.write(buffer, 0, len);
            in.close();
            conn.disconnect();
            return new String(bytes.toByteArray(), "UTF-8");
        }
    }

    //发送关注、静音禁玩时段、监护人电话、老师和回复等控制信息
    public class ControlSender {
        private HttpRequester requester = new HttpRequester();

        public void unfollow(String url, Handler handler, int what, String childId, String myId) {
            requester.post(url, "ID=" + myId + "&FriendID=" + childId + "&Oper=del", handler, what);
        }

        public void fetchTimeCtrl(String base, Handler handler, int what, String usrID, boolean all) {
            requester.post(base + "im/ifw_ctrl.asp", "Oper=gettime&usrID=" + usrID + "&All=" + (all ? 1 : 0), handler, what);
        }

        //老师设置的时段
        public void fetch(String base, Handler handler, int what, String teacherId) {
            fetchTimeCtrl(base, handler, what, teacherId, true);
        }

        public void fetchGuardianPhones(String base, Handler handler, int what, String usrID) {
            requester.post(base + "im/ifw_ctrl.asp", "Oper=getphone&usrID=" + usrID, handler, what);
        }

        public void fetchTeacher(String base, Handler handler, int what, String usrID) {
            requester.post(base + "im/ifw_tch.asp", "Oper=get&usrID=" + usrID, handler, what);
        }

        public void modifyTimeCtrl(String base, Handler handler, int what, String usrID, int kind, int no, String repeat, int begin, int end) {
            requester.post(base + "im/ifw_ctrl.asp", "Oper=settime&usrID=" + usrID + "&Kind=" + kind + "&CtrlNO=" + no
                    + "&Repeat=" + repeat + "&Begin=" + begin + "&End=" + end, handler, what);
        }

        public void deleteTimeCtrl(String base, Handler handler, int what, String usrID, int no) {
            requester.post(base + "im/ifw_ctrl.asp", "Oper=deltime&usrID=" + usrID + "&CtrlNO=" + no, handler, what);
        }

        public void modifyPhone(String base, Handler handler, int what, String usrID, int no, String phone) {
            requester.post(base + "im/ifw_ctrl.asp", "Oper=setphone&usrID=" + usrID + "&NO=" + no + "&Phone=" + phone, handler, what);
        }

        public void deletePhone(String base, Handler handler, int what, String usrID, int no) {
            requester.post(base + "im/ifw_ctrl.asp", "Oper=delphone&usrID=" + usrID + "&NO=" + no, handler, what);
        }

        //把静音或禁玩时段作为27号消息发给孩子
        public void sendTimeControl(String url, Handler handler, int what, String childId, String myId, int kind,
                                    String[] repeat, long[] beginTime, long[] endTime, int num) {
            String msg = "27^" + childId + "^1|" + kind;
            for (int i = 0; i < num; i++) msg += "|" + repeat[i] + "|" + beginTime[i] + "|" + endTime[i];
            send(url, handler, what, childId, myId, msg);
        }

        //把监护人电话作为27号消息发给孩子
        public void sendGuardianPhones(String url, Handler handler, int what, String childId, String myId, int kind,
                                       String[] phones, int num) {
            String msg = "27^" + childId + "^1|" + kind;
            for (int i = 0; i < num; i++) msg += "|" + phones[i];
            send(url, handler, what, childId, myId, msg);
        }

        private void send(String url, Handler handler, int what, String usrID, String myId, String msg) {
            requester.post(url, "Oper=send&ID=" + myId + "&usrID=" + usrID + "&Msg=" + requester.encode(msg), handler, what);
        }

        //设置老师
        public void send(String base, Handler handler, int what, String usrID, String teacherName) {
            requester.post(base + "im/ifw_tch.asp", "Oper=set&usrID=" + usrID + "&Teacher=" + requester.encode(teacherName), handler, what);
        }

        //删除老师
        public void send(String base, Handler handler, int what, String usrID) {
            requester.post(base + "im/ifw_tch.asp", "Oper=del&usrID=" + usrID, handler, what);
        }

        //回复孩子的20号消息(21号消息)：0应该，1不应该，2外出游玩
        public void send(String url, Handler handler, int what, String friendId, String userId, String reply, String payload) {
            send(url, handler, what, friendId, userId, "21^" + userId + "^" + reply + "|" + payload);
        }
    }

    //坐标换算
    public class CoordConverter {
        private static final double EARTH_RADIUS = 6378137.0;

        //地球上两点间的距离(米)
        public double distance(double lat1, double lng1, double lat2, double lng2) {
            double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
            double h = Math.pow(Math.sin((b - a) / 2), 2)
                    + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
            return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
        }

        //经纬度投影到平面(米)，返回{x, y}
        public double[] project(double lat, double lng) {
            return new double[]{EARTH_RADIUS * Math.toRadians(lng) * Math.cos(Math.toRadians(lat)), EARTH_RADIUS * Math.toRadians(lat)};
        }

        public double distanceBetween(double x1, double y1, double x2, double y2) {
            return Math.hypot(x2 - x1, y2 - y1);
        }

        //点(px, py)到线段(ax, ay)-(bx, by)的距离
        public double distanceToSegment(double ax, double ay, double bx, double by, double px, double py) {
            double dx = bx - ax, dy = by - ay;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
            t = Math.max(0, Math.min(1, t));
            return distanceBetween(ax + t * dx, ay + t * dy, px, py);
        }

        //GPS(WGS-84)坐标换成地图坐标：先按公开的公式换成GCJ-02，再换成BD-09
        public LatLng toMapLatLng(double lat, double lng) {
            if (lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
                double a = 6378245.0, ee = 0.00669342162296594323;
                double x = lng - 105.0, y = lat - 35.0;
                double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                        + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                        + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                        + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
                double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                        + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                        + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                        + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
                double radLat = lat / 180.0 * Math.PI;
                double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
                double sqrtMagic = Math.sqrt(magic);
                lat += (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
                lng += (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
            }
            double xPi = Math.PI * 3000.0 / 180.0;
            double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
            double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
            return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
        }
    }

    //当前服务基站的位置区域码、基站编号和系统识别码，取不到时为-1
    public class LastLocation {
        public int lac = -1;
        public int cellId = -1;
        public int systemId = -1;

        public LastLocation() {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                CellLocation location = tm.getCellLocation();
                if (location instanceof GsmCellLocation) {
                    lac = ((GsmCellLocation) location).getLac();
                    cellId = ((GsmCellLocation) location).getCid();
                    systemId = 0;
                } else if (location instanceof CdmaCellLocation) {
                    lac = ((CdmaCellLocation) location).getNetworkId();
                    cellId = ((CdmaCellLocation) location).getBaseStationId();
                    systemId = ((CdmaCellLocation) location).getSystemId();
                }
            } catch (Exception e) {
            }
        }
    }

    //用系统的分享界面分享文字
    public class ShareHelper {
        private Context shareContext;

        public ShareHelper(Context context) {
            shareContext = context;
        }

        public void share(String title, String text, int scene, Bitmap bitmap) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(intent, title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareContext.startActivity(chooser);
        }
    }
}
