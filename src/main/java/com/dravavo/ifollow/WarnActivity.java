/*
 * Shows queued child-location warnings one at a time, each with a map and a way to answer it. The
 * static queue in KernelService2 supplies the messages, and showWarning parses its head. It looks
 * up the sender in the saved friend list, decodes a track or single-point payload into the shared
 * fields, sets the text and buttons, and draws a circle or route on a Baidu map. The head stays
 * queued until the user acknowledges it locally or a reply sent by sendReply succeeds; then the
 * button listener or replyHandler drops it and shows the next one. When the queue is empty, the
 * kernel service is started with action loginOK and the activity closes.
 */
package com.dravavo.ifollow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WarnActivity extends AppCompatActivity {
    // 地图：
    private MapView mapView = null;
    /**
     * Obtained from mapView only when a message has a valid location, so it can still be null when
     * a failed fix is shown; callers check before use.
     */
    private BaiduMap baiduMap = null;
    // 待显示消息：
    private String childName = null;
    private String friendId = null;
    /**
     * Values -3 to -1 show all three reply buttons; 0 and 1 hide two of them and turn the third
     * into an acknowledge button. Single-point messages only ever set 0 or 1, and -1 is also the
     * value reset before each parse.
     */
    private int warnType = -1;
    private String remark = null;
    private String timeText = null;
    /**
     * The raw third '^' field of the current message, sent back unchanged with the reply.
     */
    private String payload = null;
    /**
     * Parallel with longitudes: index i of both lists forms one point. One point draws a circle;
     * more draw a route.
     */
    private ArrayList<Double> latitudes = new ArrayList<>();
    private ArrayList<Double> longitudes = new ArrayList<>();
    /**
     * Accuracy in metres from the payload; type -1 widens it before it sizes the circle and picks
     * the zoom.
     */
    private int accuracy = 0;
    // 本地信息：
    private String userId;
    // 静态标志：
    public static boolean visible = false;
    /**
     * Spinner shown while a reply is in flight; replyHandler dismisses it whatever the result.
     */
    private ProgressDialog progressDialog;

    /**
     * The separator is escaped with a backslash so regex metacharacters such as '^' and '|' match
     * literally. String.split drops trailing empty fields, so a trailing separator first gets a
     * space: "a|b|" becomes "a|b| " and yields ["a","b"," "] rather than ["a","b"].
     */
    private String[] splitFields(String splitStr, char separator) {
        if (splitStr.length() > 0) {
            if (splitStr.charAt(splitStr.length() - 1) == separator) {
                splitStr += " ";
            }
        }
        return splitStr.split("\\" + separator);
    }

    /**
     * Decodes a '|' track payload: type, epoch seconds, accuracy, remark, then latitude/longitude
     * pairs appended to the shared lists.
     */
    private void parseTrackPoints(String points) {
        String[] fields = points.split("\\|");
        warnType = Integer.parseInt(fields[0]);
        Calendar cal = Calendar.getInstance();
        // The payload holds seconds and Date needs milliseconds, hence the factor of 1000.
        cal.setTime(new Date(Long.parseLong(fields[1]) * 1000));
        timeText = new String();
        // Calendar months are zero-based, hence +1. No field is zero-padded, so hour 9, minute 5
        // prints as "9:5".
        timeText = cal.get(Calendar.YEAR) + "." + (cal.get(Calendar.MONTH) + 1) + "."
                + cal.get(Calendar.DATE) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":"
                + cal.get(Calendar.MINUTE);
        accuracy = Integer.parseInt(fields[2]);
        remark = fields[3];
        // Each pass reads two fields, advancing i once in the body and once in the header; fields
        // 4 to 9 give three points.
        for (int i = 4; i < fields.length; i++) {
            latitudes.add(Double.parseDouble(fields[i]));
            longitudes.add(Double.parseDouble(fields[++i]));
        }
    }

    /**
     * Decodes a single-point payload: epoch seconds, accuracy, latitude, longitude, with an empty
     * remark.
     */
    private void parseEventPoint(String points, String msgCode) {
        String[] fields = points.split("\\|");
        warnType = 0;
        // Only code 23 can be late: a report more than 40 minutes (2400 s) old becomes type 1, so
        // a gap of 2500 s gives 1 and 2000 s stays 0. Code 25 always stays 0.
        if (msgCode.equals("23")) { // 是否超时
            long now = System.currentTimeMillis() / 1000;
            long tm = Long.parseLong(fields[0]);
            if ((now - tm) > 40 * 60) {
                warnType = 1;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(Long.parseLong(fields[0]) * 1000));
        timeText = new String();
        // Same unpadded layout as track times, with year, month and day characters between the
        // parts.
        timeText = cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1) + "月"
                + cal.get(Calendar.DATE) + "日 " + cal.get(Calendar.HOUR_OF_DAY) + ":"
                + cal.get(Calendar.MINUTE);
        remark = "";
        accuracy = Integer.parseInt(fields[1]);
        latitudes.add(Double.parseDouble(fields[2]));
        longitudes.add(Double.parseDouble(fields[3]));
    }

    /**
     * Returns false without showing anything when the friend list is under 3 characters, the
     * sender is not in it, or the code is not 20, 28, 23 or 25. Each of those paths drops the
     * queue head itself, so callers can simply loop to the next message. On true the head stays
     * queued; it is removed only after the user acknowledges or a reply succeeds.
     */
    private boolean showWarning(String message) {
        ///< 获取报警消息和好友列表
        childName = null;
        friendId = null;
        warnType = -1;
        remark = null;
        timeText = null;
        payload = null;
        latitudes.clear();
        longitudes.clear();
        // Message layout: code ^ sender id ^ payload.
        String[] msgs = splitFields(message, '^');
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
        ApiHelper.SettingsStore reader = apiHelper.new SettingsStore();
        String friends = reader.getString("Friend");
        if (friends.length() < 3) {
            if (KernelService2.pendingWarnMessages.size() > 0)
                KernelService2.pendingWarnMessages.remove(0);
            return false;
        }
        ///< 在好友列表中获取好友名称
        childName = null;
        // Saved friends are '#'-separated entries of id|name; the first entry whose id equals the
        // sender id supplies the name.
        String[] items = splitFields(friends, '#');
        for (int i = 0; i < items.length; i++) {
            String[] fields = splitFields(items[i], '|');
            if (fields[0].equals(msgs[1])) {
                childName = new String(fields[1]);
                break;
            }
        }
        if (childName == null) {
            if (KernelService2.pendingWarnMessages.size() > 0)
                KernelService2.pendingWarnMessages.remove(0);
            return false;
        }
        ///< 保存：
        friendId = new String(msgs[1]);
        // Kept for sendReply, which sends it as the replying user.
        userId = new String(KernelService2.userId);
        String msgCode = new String(msgs[0]);
        ///< 判断：
        if (msgCode.equals("20") || msgCode.equals("28")) {///< 轨迹消息
            parseTrackPoints(msgs[2]);
        } else if (msgCode.equals("23") || msgCode.equals("25")) {///< 单点消息
            parseEventPoint(msgs[2], msgCode);
        } else {
            if (KernelService2.pendingWarnMessages.size() > 0)
                KernelService2.pendingWarnMessages.remove(0);
            return false;
        }
        // Set only after a known code has been parsed.
        payload = new String(msgs[2]);
        // 显示消息：
        String showStr = new String();
        // The accuracy the text names, before type -1 widens it for the circle.
        int reportedAccuracy = accuracy;
        // The text shows a red circle when accuracy is up to 100 m, and a green, approximate one
        // above 100 m. The negative types add instructions for the three buttons.
        switch (warnType) {
            case -3:
                // 设置界面
                ((Button) findViewById(R.id.safe)).setEnabled(true);
                ((Button) findViewById(R.id.safe)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.nosafe)).setEnabled(true);
                ((Button) findViewById(R.id.nosafe)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.travel)).setText("旅途或外出游玩中");
                // 显示文本：
                showStr = childName + "，" + timeText + "，应该回到宿舍，但还在地图中红色圆圈范围内(定位精度正负" + accuracy + "米)。";
                break;
            case -2:
                // 设置界面
                ((Button) findViewById(R.id.safe)).setEnabled(true);
                ((Button) findViewById(R.id.safe)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.nosafe)).setEnabled(true);
                ((Button) findViewById(R.id.nosafe)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.travel)).setText("外出游玩");
                // 显示文本：
                showStr = childName + "，" + timeText + "，在地图中红色的道路上行走或坐车(定位精度正负" + accuracy + "米)。\n" +
                        "\t如果此时应该在此路行走，点击下面“应该”。如果不应该或不确定，点击下面“不应该”。" +
                        "如果是你同意的旅游或外出游玩中，点击“外出游玩”。" +
                        "根据实际点击下面按钮。";
                break;
            case -1:
                if (accuracy > 100) {// 精度过低
                    // Code 20 adds that the child stayed there 20 minutes.
                    if (msgCode.equals("20")) {
                        showStr = childName + "，" + timeText + "，在地图中绿色圆圈内或外附近" +
                                "(定位精度正负" + accuracy + "米，精度过低，位置仅供参考)停留20分钟。\n" +
                                "\t如果此时应该在此停留，点击下面“应该”。如果不应该或不确定，点击下面“不应该”。" +
                                "如果是你同意的旅游或外出游玩中，点击“外出游玩”。" +
                                "根据实际点击下面按钮。";
                    } else {
                        showStr = childName + "，" + timeText + "，在地图中绿色圆圈内或外附近" +
                                "(定位精度正负" + accuracy + "米，精度过低，位置仅供参考)。\n" +
                                "\t如果此时应该在此，点击下面“应该”。如果不应该或不确定，点击下面“不应该”。" +
                                "如果是你同意的旅游或外出游玩中，点击“外出游玩”。" +
                                "根据实际点击下面按钮。";
                    }
                } else {
                    if (msgCode.equals("20")) {
                        showStr = childName + "，" + timeText + "，在地图中红色圆圈范围内(定位精度正负" + accuracy + "米)停留20分钟。\n" +
                                "\t如果此时应该在此停留，点击下面“应该”。如果不应该或不确定，点击下面“不应该”。" +
                                "如果是你同意的旅游或外出游玩中，点击“外出游玩”。" +
                                "根据实际点击下面按钮。";
                    } else {
                        showStr = childName + "，" + timeText + "，在地图中红色圆圈范围内(定位精度正负" + accuracy + "米)。\n" +
                                "\t如果此时应该在此，点击下面“应该”。如果不应该或不确定，点击下面“不应该”。" +
                                "如果是你同意的旅游或外出游玩中，点击“外出游玩”。" +
                                "根据实际点击下面按钮。";
                    }
                }
                // 设置界面
                ((Button) findViewById(R.id.safe)).setEnabled(true);
                ((Button) findViewById(R.id.safe)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.nosafe)).setEnabled(true);
                ((Button) findViewById(R.id.nosafe)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.travel)).setText("外出游玩");
                // error range:
                accuracy *= 2;
                // Widens only the drawn circle and the zoom choice, not the text already built: 8
                // m becomes 16 and then 25, 30 m becomes 60, and 80 m becomes 160 and then 100.
                if (accuracy < 25) accuracy = 25;
                if (accuracy > 100) accuracy = 100;
                break;
            case 0:
                if (accuracy > 100) {// 精度过低
                    showStr = childName + "，" + timeText + "，在地图中绿色圆圈内或外附近" +
                            "(定位精度正负" + accuracy + "米，精度过低，位置仅供参考)";
                } else {
                    showStr = childName + "，" + timeText + "，在地图中红色圆圈范围内(定位精度正负" + accuracy + "米)";
                }
                // 设置界面
                ((Button) findViewById(R.id.safe)).setEnabled(false);
                ((Button) findViewById(R.id.safe)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.nosafe)).setEnabled(false);
                ((Button) findViewById(R.id.nosafe)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.travel)).setText("知道了");
                break;
            // A late single-point report. The text adds advice to check the child's phone
            // settings, power and network.
            case 1://  时间过长
                // 设置界面
                ((Button) findViewById(R.id.safe)).setEnabled(false);
                ((Button) findViewById(R.id.safe)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.nosafe)).setEnabled(false);
                ((Button) findViewById(R.id.nosafe)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.travel)).setText("知道了");
                // 显示文本：
                if (accuracy > 100) {// 精度过低
                    showStr = childName + "，" + timeText + "，在地图中绿色圆圈内或外附近" +
                            "(定位精度正负" + accuracy + "米，精度过低，位置仅供参考)";
                } else {
                    showStr = childName + "，" + timeText + "，在地图中红色圆圈范围内(定位精度正负" + accuracy + "米)";
                }
                showStr += "\n\t这个孩子太久没有发送信息，可能他的手机设置有问题、已关机或者没有网络信号，" +
                        "也有可能孩子有意关闭网络、定位等修改手机设置使软件不能正常运行。" +
                        "方便的时候运行他的手机里的伴随者的“检测手机设置”检查是否有问题！" +
                        "对照本应用里的手机设置说明并检查设置！";
                break;
        }
        // 显示消息
        final WarnActivity that = this;
        ((TextView) findViewById(R.id.message)).setText(showStr); // show msg
        ((Button) findViewById(R.id.safe)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reply 0 means the child should be there.
                WarnActivity.this.sendReply(0);
            }
        });
        ((Button) findViewById(R.id.nosafe)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reply 1 means the child should not be there, or the parent is unsure.
                WarnActivity.this.sendReply(1);
            }
        });
        ((Button) findViewById(R.id.travel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For types 0 and 1 this button only acknowledges. The head is dropped with no
                // network call, and the loop shows the next message that displays; rejected
                // messages drop themselves, so the loop keeps advancing. With the queue empty, the
                // kernel service is started with action loginOK and the activity leaves.
                if (warnType == 0 || warnType == 1) { // 按照 知道了 处理
                    if (KernelService2.pendingWarnMessages.size() > 0)
                        KernelService2.pendingWarnMessages.remove(0);
                    while (true) {
                        String msg = that.peekPendingMessage();
                        if (msg != null) {
                            if (that.showWarning(msg)) break; // 显示第一个
                        } else { // 消息已读完不处理
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            intent.setPackage("com.dravavo.ifollow");
                            intent.setAction("com.dravavo.ifollow.KernelService2");
                            bundle.putString("action", "loginOK");
                            intent.putExtras(bundle);
                            startServiceCompat(that.getApplicationContext(), intent);
                            that.returnToCheckSet(); // 返回
                            break;
                        }
                    }
                } else { // 回复报警信息
                    // Every other type sends reply 2, an approved outing.
                    that.sendReply(2);
                }
            }
        });
        // 显示地图：
        if (latitudes.get(0) < 0) {
            // A negative first latitude marks a failed fix. Only the failure text is shown,
            // earlier overlays are cleared, and the message still counts as shown. Its buttons
            // were wired above, so it can still be answered.
            showStr = childName + timeText + ":获取位置失败!";
            ((TextView) findViewById(R.id.message)).setText(showStr);
            if (baiduMap != null) baiduMap.clear();
            return true;
        }
        mapView = (MapView) findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        baiduMap.clear();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Worse accuracy gives a wider view. For example, 120 m gives zoom 17 and 600 m gives zoom
        // 15.
        int zoom = 18;
        if (accuracy < 75) {
            zoom = 18;
        } else if (accuracy <= 150) {
            zoom = 17;
        } else if (accuracy <= 250) {
            zoom = 16;
        } else if (accuracy <= 700) {
            zoom = 15;
        } else if (accuracy <= 1500) {
            zoom = 14;
        } else if (accuracy <= 3500) {
            zoom = 13;
        } else {
            zoom = 12;
        }
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
        ApiHelper.CoordConverter transformation = (new ApiHelper(null)).new CoordConverter();
        if (latitudes.size() == 1) {
            LatLng myPosition = transformation.toMapLatLng(latitudes.get(0).doubleValue()
                    , longitudes.get(0).doubleValue()
            );
            CircleOptions circleOptions = new CircleOptions();
            // The circle radius is the accuracy, with a floor of 30 m.
            int rang = 30; // 最小30米范围
            if (accuracy > rang) rang = accuracy;
            // Red for a reported accuracy up to 100 m, green above it, matching the circle colours
            // named in the message text.
            if (reportedAccuracy <= 100)
                circleOptions.center(myPosition).radius(rang).fillColor(0xa0ff0000);
            else
                circleOptions.center(myPosition).radius(rang).fillColor(0xa000ff00);
            baiduMap.addOverlay(circleOptions);
            // Labels the same point with the child's name, and the view is then centred on it.
            TextOptions textOptions = new TextOptions()
                    .bgColor(0xffff00)
                    .fontSize(40)
                    .fontColor(0x60000000 | 0x000000FF)
                    .text(childName + "在这里")
                    .rotate(0)
                    .position(myPosition);
            baiduMap.addOverlay(textOptions);
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(myPosition));
        } else {
            // Two or more points are converted in order and drawn as one route.
            List<LatLng> points = new ArrayList<>();
            for (int i = 0; i < latitudes.size(); i++) {
                points.add(transformation.toMapLatLng(latitudes.get(i).doubleValue(),
                        longitudes.get(i).doubleValue()));
            }
            drawRoute(points); // 画红色路线
        }
        return true;
    }

    // 获取Message缓冲中的第一条
    private String peekPendingMessage() {
        //保证要处理的消息不为空
        if (KernelService2.pendingWarnMessages.size() > 0) {
            // Only peeks at the head; the code that finishes handling a message removes it.
            return KernelService2.pendingWarnMessages.get(0);
        }
        return null;
    }

    /**
     * Opens CheckSetActivity, flagged as coming from a notification, only when that screen has a
     * pending message longer than 10 characters. This activity finishes either way.
     */
    private void returnToCheckSet() {
        // 回到设置主界面：
        if (CheckSetActivity.pendingMessage.length() > 10) {
            CheckSetActivity.fromNotification = true;
            startActivity(new Intent(this, CheckSetActivity.class));
        }
        finish();
    }

    public void startServiceCompat(Context context, final Intent intent) {
        // From Android 8 (API 26), a background app must use startForegroundService, and the
        // started service must call startForeground soon afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Draws the points as a dotted red polyline, 20 wide, using one arrow texture from assets;
     * every point uses texture index 0. Needs at least one point, since the view is centred on the
     * first.
     */
    protected void drawRoute(List<LatLng> points) {
        List<BitmapDescriptor> customTextureList = new ArrayList<BitmapDescriptor>();
        customTextureList.add(BitmapDescriptorFactory.fromAsset("icon_road_red_arrow.png"));
        List<Integer> textureIndexs = new ArrayList<Integer>();
        for (int i = 0; i < points.size(); i++) {
            textureIndexs.add(0);
        }
        PolylineOptions polylineOptions = new PolylineOptions()
                .textureIndex(textureIndexs)
                .customTextureList(customTextureList)
                .dottedLine(true)
                .color(0xa0ff0000)
                .width(20)
                .points(points);
        baiduMap.addOverlay(polylineOptions);
        // 视图中心移至第一个坐标
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(points.get(0)));
    }

    /**
     * Sends reply code 0, 1 or 2 together with the friend id, user id and original payload; the
     * result arrives in replyHandler. Depends on progressDialog, which is created in onCreate.
     */
    void sendReply(int reply) {
        ApiHelper apiHelper = new ApiHelper(getApplicationContext());
        ApiHelper.ControlSender controlSender = apiHelper.new ControlSender();
        progressDialog.setMessage("信息发送中...");
        progressDialog.show();
        controlSender.send(getApplicationContext().getString(R.string.website)
                + "/im/ifw_msg.asp", replyHandler, 1,
                friendId, userId,
                reply + "", payload);
    }

    /**
     * When the result bundle's flag is true, drops the head and shows the next displayable
     * message, or hands back to the service when none is left. Otherwise it shows a network toast
     * and keeps the head, so the same message can be answered again.
     */
    Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.dismiss();
            if (msg.getData().getBoolean("flag")) { // 成功
                if (KernelService2.pendingWarnMessages.size() > 0)
                    KernelService2.pendingWarnMessages.remove(0);
                while (true) {
                    String message = peekPendingMessage();
                    if (message != null) { // 显示此消息
                        if (showWarning(message)) break;
                    } else if (message == null) { // 消息已读完不处理
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        intent.setPackage("com.dravavo.ifollow");
                        intent.setAction("com.dravavo.ifollow.KernelService2");
                        bundle.putString("action", "loginOK");
                        intent.putExtras(bundle);
                        startServiceCompat(getApplicationContext(), intent);
                        returnToCheckSet(); // 返回
                        break;
                    }
                }
                return;
            }
            Toast toast = Toast.makeText(getApplicationContext(),
                    "网络故障，检查网络是否打开!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
    };

    /**
     * Does not call super, so Back cannot dismiss an unanswered warning. A toast shown for 5000 ms
     * names the buttons that fit the current type.
     */
    @Override
    public void onBackPressed() {
        String message;
        if (warnType >= 0) message = "请点击屏幕上的“知道了”按钮";
        else message = "请点击屏幕上的“应该”或者“不应该”或者“外出游玩”按钮";
        Toast toast = Toast.makeText(getApplicationContext(),
                message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        ApiHelper apiHelper = new ApiHelper(null);
        apiHelper.showToast(toast, 5000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK is initialised before the layout holding the map view is inflated.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_warn);
        setTitle("告知孩子信息");
        final WarnActivity that = this;
        // 对话框初始化------------------
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("请等待");
        // 尝试显示消息
        while (true) {
            String message = peekPendingMessage();
            if (message != null) {
                if (!showWarning(message))
                    continue;
            } else if (message == null) { // 消息已读完不处理
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.setPackage("com.dravavo.ifollow");
                intent.setAction("com.dravavo.ifollow.KernelService2");
                bundle.putString("action", "loginOK");
                intent.putExtras(bundle);
                startServiceCompat(that.getApplicationContext(), intent);
                that.returnToCheckSet(); // 返回
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The static visible flag tells other code whether this screen is in the foreground.
        visible = false;
        // mapView exists only once a map has been drawn, hence the null check before forwarding
        // lifecycle calls.
        if (mapView != null) mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (mapView != null) mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The map view is released before the activity's own teardown.
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }
}
