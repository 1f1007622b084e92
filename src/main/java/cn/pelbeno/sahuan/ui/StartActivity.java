/*
 * Splash screen that starts the push service, begins an emoticon database build on a pool thread,
 * and sends an init-data request whose result is ignored. After a delay it moves on to the guide
 * screen on first run, or to the main screen otherwise. When MainManager supplies a start banner,
 * the banner is shown for 3 s instead of 2 s. Tapping the banner jumps at once and stacks the
 * banner's target on top of the next screen.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.core.TazuPoolExecutor;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ExpressionUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.StatusbarTranslucent;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.yohoutils.StorageUtil;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 启动页
 */
public class StartActivity extends Activity {

    private ImageView vStart;
    /**
     * Delay in ms before leaving the splash. init raises it to 3000 when a banner exists, which
     * only takes effect because onCreate calls init before delayTime posts the runnable.
     */
    private int SPLASH_DISPLAY_DELAY_TIME = 2 * 1000;
    private boolean isClickAd = false;
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PushManager.getInstance().initialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getSystemInit();
        init();
        delayTime();
    }

    private void init() {
        vStart = (ImageView) findViewById(R.id.start_img);
        final BannerInfo info = MainManager.instance().getStartInfo();
        if (info != null) {
            //设置图片显示时长
            SPLASH_DISPLAY_DELAY_TIME = 3000;
            // 加载广告图
            SelvetraImageLoader.getInstance().displayImage(info.getBannerImg(), vStart);
            // 点击广告
            vStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = TazuPublicFunction.getIntentByPushInfo(getApplicationContext(), info.getBannerType(),
                            info.getBannerValue());
                    isClickAd = true;
                    // A stored value of 0 is treated as first run and sends the user to the guide
                    // screen; this is the same choice loadUI makes.
                    int showFlg = StorageUtil.getIntDataFromSharedPreferences(getApplicationContext(), "showFlag", "firstShow");
                    Intent nextIntent = new Intent();
                    if (showFlg == 0) {
                        // 第一次运行程序。跳转引导页
                        nextIntent.setClass(getApplicationContext(), GuideShowActivity.class);
                    } else {
                        nextIntent.setClass(getApplicationContext(), MainActivity.class);
                    }
                    Intent[] intents;
                    if (intent != null) {
                        // startActivities opens these in order, so the banner's target sits on
                        // top, and pressing back returns to the guide or main screen.
                        intents = new Intent[]{nextIntent, intent};
                    } else {
                        intents = new Intent[]{nextIntent};
                    }
                    startActivities(intents);
                    // Removes the splash from the back stack, so back never returns to it.
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }
    }

    /**
     * 延时
     */
    private void delayTime() {
        // isClickAd keeps the runnable from starting loadUI after an ad click; onDestroy removes it
        // when the splash is left before it runs.
        Runnable intentRunnable = new Runnable() {

            @Override
            public void run() {
                // Skips the jump if a banner tap has already navigated away.
                if (!isClickAd) {
                    loadUI();
                }
            }
        };
        mHandler.postDelayed(intentRunnable, SPLASH_DISPLAY_DELAY_TIME);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        // 透明的状态栏
        StatusbarTranslucent.setup(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending post on mHandler, including the delayed jump.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadUI() {
        int showFlg = StorageUtil.getIntDataFromSharedPreferences(getApplicationContext(), "showFlag", "firstShow");
        Intent nextIntent = new Intent();
        if (showFlg == 0) {
            // 第一次运行程序。跳转引导页
            nextIntent.setClass(getApplicationContext(), GuideShowActivity.class);
        } else {
            nextIntent.setClass(getApplicationContext(), MainActivity.class);
        }
        startActivity(nextIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void getSystemInit() {
        // 启动线程初始化表情数据库
        TazuPoolExecutor.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // 降低线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                ExpressionUtil.initEmoticonsDB(getApplicationContext());
            }
        });

        // The init-data request is fired for its side effects only; all of its callbacks are
        // empty.
        MainManager.instance().getInitData(new ContentListener<String>() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onError(String code, String msg) {

            }

            @Override
            public void onSuccess(String result) {

            }
        });
    }
}
