/*
 * Shows a full-screen splash ad whose image Glide loads from a URL passed in the launching
 * intent's extras. It reports a load event and, on tap, a click event plus an APK download through
 * DownloadUtils. Closing goes through a canCloseAd flag that closeAd, onResume and onPause all
 * share, so a first close request only arms the flag and a later one finishes. Every finish
 * returns result code 2 to the caller.
 */
package renveren.cn.android.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renveren.android.restaurant.R;

public class KrSplashActivity extends Activity {

    private static final String TAG = "KrSplashActivity";

    // 承载开屏图片的容器
    private ViewGroup container;
    private ImageView splashHolder;

    // 用于展示点击下载的交互
    private DownloadUtils downloadUtils;
    private String kr_report_url;
    private String kr_apk_url;
    private String kr_apk_name;
    private String kr_ad_id;
    private String kr_img_url;

    // 跳过按钮
    private TextView skipView;

    // 是否处于下载中
    private boolean isDownloading = false;

    private static final String SKIP_TEXT = "点击跳过 %d";
    private boolean canCloseAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kr_activity_splash);

        // Extras are required; with none, bd is null and the reads below throw.
        Bundle bd = getIntent().getExtras();

        kr_report_url = bd.getString("kr_report_url");
        kr_apk_url = bd.getString("kr_apk_url");
        kr_apk_name = bd.getString("kr_apk_name");
        kr_ad_id = bd.getString("kr_ad_id");
        kr_img_url = bd.getString("kr_img_url");

        container = findViewById(R.id.splash_container);
        skipView = findViewById(R.id.skip_view);
        skipView.setVisibility(View.VISIBLE);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });

        // 开屏页可设置开屏页的点击事件。
        splashHolder = new ImageView(this);
        downloadUtils = new DownloadUtils(this);
        splashHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isDownloading stops repeat taps from starting a second report and download. It
                // is set only when an APK URL exists, so taps without one do nothing.
                if(!isDownloading) {
                    if(kr_apk_url != null) {
                        downloadUtils.adDataReport(kr_report_url, kr_ad_id, DownloadUtils.AD_REPORT[3]);
                        downloadUtils.downloadAPK(kr_apk_url, kr_apk_name);
                        isDownloading = true;
                    }
                }
            }
        });

        Glide.with(this).load(kr_img_url)
                .placeholder(R.drawable.empty)
                .error(R.drawable.error)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // A failed load asks to close. Before onResume this only arms the flag and
                        // onResume then finishes; after onResume it finishes at once. Returning
                        // false lets Glide still show the error drawable.
                        closeAd();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                        Log.e(TAG, "图片广告加载完毕。。。。。。。。。"+model);
                        downloadUtils.adDataReport(kr_report_url, kr_ad_id, DownloadUtils.AD_REPORT[2]);
                        return false;
                    }
                })
                .into(splashHolder);

        container.addView(splashHolder);
    }


    public void showAd(Activity activity) {

    }

    /**
     * Two-phase close: a call made while the flag is false only arms it. Example: onCreate, then
     * onResume sets the flag true, then a skip tap finishes.
     */
    private void closeAd() {
        if (canCloseAd) {
            finish();
        }
        canCloseAd = true;
    }

    /**
     * 离开页面时重置关闭标记
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag means that coming back from the background only re-arms it in onResume
        // instead of finishing, so the ad stays until skipped.
        canCloseAd = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (canCloseAd) {
            finish();
        }
        canCloseAd = true;
    }

    @Override
    public void finish(){
        // The launching intent is reused as the result, tagged result=splashFinish under code 2,
        // for every path that ends the screen.
        Intent intent = getIntent();
        intent.putExtra("result","splashFinish");
        this.setResult(2, intent);
        super.finish();
    }

    /**
     * 屏蔽返回键和Home键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                // Returning true consumes these keys so they don't close the splash; other keys
                // keep the default handling.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
