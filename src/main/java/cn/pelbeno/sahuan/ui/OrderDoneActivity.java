/*
 * Shows the confirmation screen after an order is placed. It reads the order code from the
 * launching intent, sizes and picks the share banner, then asks MainManager for the order's share
 * info. When that info arrives, the image URL goes to a background task that loads the image to a
 * local path. Tapping the banner passes the title, description, URL, path and image URL to
 * ShareUtil, using whatever has been set so far and null before that. The show-order button opens
 * the detail screen for the same code and closes this one.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.ShareUtil;

import org.json.JSONObject;

public class OrderDoneActivity extends BaseActivity{

    private ImageButton vBack = null;
    private ImageView vShare = null;
    private Button vShowOrder = null;
    /**
     * Stays null when the intent has no "orderCode" extra, and is still sent to the share request
     * and the detail screen.
     */
    private String mOrderCode = null;
    /**
     * These four are filled from the share-info response; optString gives an empty string, not
     * null, for a missing key.
     */
    private String mShareUrl = null;
    private String mImageUrl = null;
    private String mTitle = null;
    private String mDesc = null;
    /**
     * Local path of the share image, written on the background thread by DownLoadImage.
     */
    private String mPath = null;
    private boolean mIsImageLoading = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    public OrderDoneActivity() {
        // The layout is handed to BaseActivity rather than set in onCreate.
        super(R.layout.activity_orderdone);
    }
    @Override
    protected void findViews() {
        vBack = (ImageButton) findViewById(R.id.back);
        vShowOrder = (Button)findViewById(R.id.show_order);
        vShare = (ImageView) findViewById(R.id.share_img);
    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("orderCode"))
        {
            mOrderCode = intent.getStringExtra("orderCode");
        }
        // Keeps the banner at a 1080:960 width-to-height ratio, e.g. SCREEN_W 1080 gives 960 and
        // 720 gives 640; while SCREEN_W is not positive the layout's own height is kept.
        if(TazuApplication.SCREEN_W > 0)
        {
            int bannerHeight = TazuApplication.SCREEN_W * 960 / 1080;
            // The cast needs vShare's parent to be a RelativeLayout, and vShare must already be
            // set by findViews.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vShare.getLayoutParams();
            lp.height = bannerHeight;
            vShare.setLayoutParams(lp);
        }
        boolean isOpen = MainManager.instance().isOrderOpen();
        if(isOpen)
            vShare.setImageResource(R.drawable.share_hongbao);
        else
            vShare.setImageResource(R.drawable.share_normal);
        // Runs after mOrderCode is read so the request carries the code.
        getShareInfo();
    }

    @Override
    protected void setListeners() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vShowOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),OrderDetaiActivity.class);
                intent.putExtra("orderCode",mOrderCode);
                startActivity(intent);
                // Closing here means going back from the detail screen skips this screen.
                finish();
            }
        });
        vShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtil shareUtil = new ShareUtil(OrderDoneActivity.this);
                shareUtil.showShareDialog(OrderDoneActivity.this,mTitle,mDesc,mShareUrl,mPath,mImageUrl);
            }
        });
    }
    
    private void getShareInfo(){
        // A null result or an error leaves the share fields as they were, so sharing still opens
        // with unset values.
        MainManager.instance().getOrderShareInfo(mOrderCode,new ContentListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if(result != null)
                {
                    mShareUrl = result.optString("url");
                    mImageUrl = result.optString("image");
                    mTitle = result.optString("title");
                    mDesc = result.optString("desc");
                    // The download starts only once mImageUrl has been set from the response.
                    new DownLoadImage().execute(mImageUrl);
                }
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onError(String errorCode, String msg) {

            }
        });
    }
    
    /**
     * Loads the share image off the main thread so mPath can be given to the share dialog.
     */
    class DownLoadImage extends AsyncTask<String, Void, Void>{

        @Override
        protected void onPreExecute() {
            mIsImageLoading = true;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // urls[0] is the single image URL passed to execute; the loader's returned path is
            // stored for the next share tap.
            mPath = SelvetraImageLoader.getInstance().loadImageForPathSync(urls[0]);
            mIsImageLoading = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mIsImageLoading = false;
        }
        
    }
}
