/*
 * Shows a payment screen with a QR image and instructions for one of two payment options, switched
 * by a RadioGroup. onCreate fills both instruction texts and builds both image URLs from the
 * R.string.website resource. It then shows option 0's text and starts an ImageLoadTask for option
 * 0's image. Each radio change sets payType, swaps the text and starts a new task. The task
 * downloads on a background thread and sets the result on the ImageView on the UI thread, so a
 * failed download clears the image.
 */
package com.dravavo.ifollow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Pay extends Activity {
    private ImageView imageView;
    /**
     * Tracks the selected option; 0 is the default and matches the text and image loaded in
     * onCreate.
     */
    int payType = 0;  //0 = 微信，1 = 支付宝
    String weixinMessage = null;
    String alipayMessage = null;
    String weixinImageUrl = null;
    String alipayImageUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        weixinMessage = "　　用其他手机的微信扫一扫上面的二维码支付。\n　　或者启动本手机微信扫一扫孩子手机上的“伴随者”的“VIP续费”里的微信支付二维码支付。\n　　转账支付时，金额120元(一年VIP费)，请务必注明你孩子的用户名！！！\n　　转账成功后24小时内将看到你孩子用户的VIP期限将延长1年。如果24小时后还没有看到变化，请联系我们，电话：10000000000。";
        alipayMessage = "　　用其他手机的支付宝扫一扫上面的二维码支付。\n　　或者启动本手机支付宝扫一扫孩子手机上的“伴随者”的“VIP续费”里的支付宝支付二维码支付。\n　　转账支付时，金额120元(一年VIP费)，请务必写明你孩子的用户名，！！！\n　　转账成功后24小时内将看到你孩子用户的VIP期限将延长1年。如果24小时后还没有看到变化，请联系我们，电话：10000000000。";
        // Both URLs are the website string resource with a fixed path appended.
        weixinImageUrl = getApplicationContext().getString(R.string.website) + "/ifollow/wxzf.png";
        alipayImageUrl = getApplicationContext().getString(R.string.website) + "/ifollow/zfbzf.jpg";
        imageView = this.findViewById(R.id.imageView);

        TextView message = this.findViewById(R.id.message);
        message.setText(weixinMessage);
        View btn_back = this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new ImageLoadTask(imageView).execute(weixinImageUrl);

        RadioGroup rg = this.findViewById(R.id.navButton); //获取到页面中的RadioGroup

        // Each change starts a fresh download without cancelling earlier ones. The image shown is
        // whichever task finishes last.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.zifubao:
                        payType = 1;
                        imageView = findViewById(R.id.imageView);
                        TextView tv = findViewById(R.id.message);
                        tv.setText(alipayMessage);
                        new ImageLoadTask(imageView).execute(alipayImageUrl);
                        break;
                    case R.id.weixin:
                        payType = 0;
                        imageView = findViewById(R.id.imageView);

                        tv = findViewById(R.id.message);
                        tv.setText(weixinMessage);
                        new ImageLoadTask(imageView).execute(weixinImageUrl);
                        break;

                }
            }
        });

    }

    private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
        ImageView imageView;

        /**
         * Keeps the ImageView given at construction, which is where onPostExecute draws.
         */
        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap downloadBitmap(String... params) {
            URL url;
            Bitmap bitmap = null;
            InputStream is = null;
            try {
                // Only the first URL argument is used.
                url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each give up after 30 seconds, and the timeout surfaces
                // as an IOException.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(true);
                conn.connect();
                is = conn.getInputStream();
                // decodeStream yields null when the response is not a decodable image.
                bitmap = BitmapFactory.decodeStream(is);
                switch (payType) {
                    case 0:
                    case 1:
                        break;
                }
            } catch (IOException e) {
            } finally {
                // The stream is closed even after a failure, and errors while closing are ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Returns null after any IOException or undecodable response.
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // A null bitmap clears whatever image was shown before.
            imageView.setImageBitmap(bitmap);
        }
    }
}
