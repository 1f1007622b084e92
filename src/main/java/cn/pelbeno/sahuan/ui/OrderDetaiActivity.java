/*
 * Shows one order's details for the order code passed in the launching intent, loading the order
 * and its share data through MainManager callbacks. Each successful detail load stores the order
 * in mOrderInfo, and updateView redraws every view from it, including an action panel of cancel,
 * pay, refund and comment buttons chosen by order status. For an unpaid order (status "1") a Timer
 * posts a tick every half second to mHandler, which recomputes the payment countdown on the main
 * thread and cancels the order itself once time runs out. Refresh, cancel and refund all end by
 * reloading the detail, so the screen follows the server's latest answer.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.DiscountInfo;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.OrderInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.SkuInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.ShareUtil;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The findViews, init and setListeners overrides are BaseActivity hooks; setListeners and
 * updateView dereference the view fields, so findViews must have run before them.
 */
public class OrderDetaiActivity extends BaseActivity {
    private ImageButton vBack;
    private ImageButton vRefresh;
    private ImageView vTravelImg;
    private TextView vTravelName;
    private TextView vPersonCount;
    private LinearLayout vPersonLayout;
    private TextView vCaptain;
    private TextView vAmount;
    private TextView vStatus;
    private TextView vOrderCode;
    private TextView vCreateTime;
    private TextView vSuccessTime;
    private LinearLayout vOpLayout;
    private ImageView vImg;
    private TextView vNickname;
    private TextView vSex;
    private ImageButton vShare;

    /**
     * Order code taken from the launching intent; every detail, cancel-follow-up and share request
     * is keyed by it, and init closes the screen when it is missing or empty.
     */
    private String mOrderCode;
    /**
     * Latest order returned by the server, null until the first successful load; read by
     * updateView, the click listeners and every countdown tick.
     */
    private OrderInfo mOrderInfo;
    /**
     * Share data filled by getShareInfo; these stay null until that request succeeds, and the
     * share button passes whatever they hold at click time.
     */
    private String mShareUrl;
    private String mImageUrl;
    private String mTitle;
    private String mDesc;
    /**
     * Local path of the downloaded share image, written from the background thread of
     * DownLoadImage.
     */
    private String mPath;
    /**
     * Countdown timer, non-null only while an unpaid order's countdown runs; setOPLayout creates
     * it only when it is null, so repeated refreshes do not stack timers, and it is cancelled and
     * nulled when the countdown ends or the screen is destroyed.
     */
    private Timer mTimer = null;
    private LinearLayout vCouponLayout = null;
    private TextView vCouponName = null;
    private TextView vCouponAmount = null;
    private TextView vOrderAmount = null;
    private TextView vRemark = null;
    private TextView vOrderOriginal = null;
    private LinearLayout vDiscountLayout = null;
    private TextView vDiscountName = null;
    private TextView vDiscountAmount = null;

    /**
     * Created on the main thread, so messages posted from the timer's background thread are
     * handled there; message 0 is a countdown tick and any other code is ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 0:
                showSurplusTime();
                break;
            default: break;
            }
            super.handleMessage(msg);
        }

        
    };
    private boolean mIsImageLoading = false;

    public OrderDetaiActivity() {
        super(R.layout.activity_orderdetail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {
        vBack = (ImageButton) findView(R.id.back);
        vRefresh = (ImageButton) findView(R.id.refresh);
        vTravelImg = (ImageView) findView(R.id.travel_img);
        vTravelName = (TextView) findView(R.id.travel_name);
        vPersonCount = (TextView) findView(R.id.person_count);
        vPersonLayout = (LinearLayout) findView(R.id.person_layout);
        vAmount = (TextView) findView(R.id.amount);
        vStatus = (TextView) findView(R.id.status);
        vOrderCode = (TextView) findView(R.id.oder_code);
        vCreateTime = (TextView) findView(R.id.create_time);
        vSuccessTime = (TextView) findView(R.id.success_time);
        vCaptain = (TextView) findView(R.id.travel_captain);
        vOpLayout = (LinearLayout) findViewById(R.id.opLayout);
        vImg = (ImageView) findViewById(R.id.contact_img);
        vNickname = (TextView) findViewById(R.id.contact_name);
        vSex = (TextView) findViewById(R.id.sex);
        vShare = (ImageButton) findViewById(R.id.order_share);
        vOrderOriginal = (TextView) findViewById(R.id.order_original);
        vDiscountLayout = (LinearLayout) findViewById(R.id.discount_layout);
        vDiscountName = (TextView) findViewById(R.id.discount_name);
        vDiscountAmount = (TextView) findViewById(R.id.discount_amount);
        vCouponLayout = (LinearLayout) findViewById(R.id.coupon_layout);
        vCouponName = (TextView) findViewById(R.id.coupon_name);
        vCouponAmount = (TextView) findViewById(R.id.coupon_amount);
        vOrderAmount = (TextView) findViewById(R.id.order_amount);
        vRemark = (TextView) findViewById(R.id.remark);
    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("orderCode")){
            mOrderCode = intent.getStringExtra("orderCode");
        }
        // Without an order code nothing can be loaded, so the screen closes at once; the return
        // keeps the two requests below from running with an empty code.
        if(StringUtil.isEmpty(mOrderCode)){
            Toast.makeText(getApplicationContext(), "获取订单信息失败", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // Detail and share info are requested independently; neither waits for the other.
        getOrderDetail();
        getShareInfo();
    }

    @Override
    protected void setListeners() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDetaiActivity.this.finish();
            }
        });
        vRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOrderDetail();
            }
        });
        // Tapping the captain's name dials the captain's mobile, and does nothing until an order
        // with a captain has loaded.
        vCaptain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOrderInfo != null && mOrderInfo.getCaptain() != null) {
                    TazuPublicFunction.call(getApplicationContext(), mOrderInfo.getCaptain().getMobile());
                }
            }
        });
        // Name and image both open the travel detail for the loaded order's travel ID and ignore
        // taps before the first load.
        vTravelName.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(mOrderInfo == null) return;
                Intent intent = new Intent(getApplicationContext(),TravelDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("travelID", mOrderInfo.getTravelID());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        vTravelImg.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if(mOrderInfo == null) return;
                Intent intent = new Intent(getApplicationContext(),TravelDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("travelID", mOrderInfo.getTravelID());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // The share fields may still be null here if getShareInfo has not answered yet.
        vShare.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ShareUtil shareUtil = new ShareUtil(OrderDetaiActivity.this);
                shareUtil.showShareDialog(OrderDetaiActivity.this, mTitle, mDesc, mShareUrl, mPath, mImageUrl);
            }
        });
    }
    
    /**
     * Redraws the whole screen from mOrderInfo and does nothing when it is null, so a load that
     * returned no order leaves the previous content on screen.
     */
    private void updateView() {
        if(mOrderInfo != null){
            String travelUrl = ImageUrlUtil.getTravelImageUrl(mOrderInfo.getTravelImg(), 0);
            SelvetraImageLoader.getInstance().displayImage(travelUrl, vTravelImg);
            String showStr = mOrderInfo.getTravelName();
            SkuInfo skuInfo = mOrderInfo.getSkuInfo();
            // With a SKU, the travel name is replaced by the SKU description, plus its start-end
            // time on a second line.
            if(skuInfo != null) {
                showStr = skuInfo.getDesc() + "\n" +
                                skuInfo.getStartTime() + "-" + skuInfo.getEndTime();
            }
            vTravelName.setText(showStr);
            User captain = mOrderInfo.getCaptain();
            if(captain != null) {
                String avatar = ImageUrlUtil.getHeadImageUrl(captain.getAvatar());
                SelvetraImageLoader.getInstance().displayImage(avatar, vImg, true, SystemUtil.dip2px(getApplicationContext(), 48));
                vNickname.setText(captain.getNickname());
                String sex = captain.getSex();
                int resId = R.drawable.age_girl_s;
                // Only sex "1" picks the boy badge; any other value, including null, shows the
                // girl badge.
                if("1".equals(sex)){
                    resId = R.drawable.age_boy_s;
                }
                vSex.setBackgroundResource(resId);
                String age = captain.getAge();
                // An empty age or the literal text "null" shows the placeholder instead.
                if(StringUtil.isEmpty(age) || "null".equals(age)){
                    age = "···";
                }
                vSex.setText(age);
            }
            vPersonCount.setText(mOrderInfo.getOrderNum()+"人");
            vOrderOriginal.setText("￥"+mOrderInfo.getOriginalAmount());
            List<DiscountInfo> discountList = mOrderInfo.getDiscountList();
            // Both rows are hidden first so that a reload with fewer discounts does not leave rows
            // from the previous load visible.
            vDiscountLayout.setVisibility(View.GONE);
            vCouponLayout.setVisibility(View.GONE);
            if(discountList != null){
                DiscountInfo info = null;
                int size = discountList.size();
                for(int i=0;i<size;i++){
                    info = discountList.get(i);
                    if(info != null){
                        // Index 0 fills the discount row and index 1 the coupon row; later entries
                        // are ignored, and a null entry leaves its row hidden. For example, a list
                        // of [null, coupon] shows only the coupon row.
                        if(i==0){
                            vDiscountLayout.setVisibility(View.VISIBLE);
                            vDiscountName.setText(info.getName());
                            vDiscountAmount.setText("-￥"+info.getDiscount());
                        }else if(i==1){
                            vCouponLayout.setVisibility(View.VISIBLE);
                            vCouponName.setText(info.getName());
                            vCouponAmount.setText("-￥"+info.getDiscount());
                        }
                    }
                    
                }
            }
            vAmount.setText("￥"+mOrderInfo.getOrderAmount());
            vOrderAmount.setText("合计：￥"+mOrderInfo.getOrderAmount());
            vStatus.setText(mOrderInfo.getStatusName());
            vOrderCode.setText(mOrderInfo.getOrderID());
            vCreateTime.setText(mOrderInfo.getCreateTime());
            vSuccessTime.setText(mOrderInfo.getSuccessTime());
            vRemark.setText(mOrderInfo.getRemark());
            
            List<GeneralInfo> personList = mOrderInfo.getPersonList();
            if(personList != null){
                // Cleared before refilling so a refresh does not duplicate rows; a null list keeps
                // the rows already shown.
                vPersonLayout.removeAllViews();
                for(int i=0;i< personList.size();i++){
                    TextView tv = getSinglePersonLayout(personList.get(i));
                    if(tv != null){
                        vPersonLayout.addView(tv);
                    }
                }
            }
            // Runs after mOrderInfo is set, since the countdown it may start reads mOrderInfo on
            // each tick.
            setOPLayout(mOrderInfo, vOpLayout);
            // Sharing is offered only for status "2"; MainManager.isOrderOpen picks the red-packet
            // icon over the plain share icon.
            if("2".equals(mOrderInfo.getOrderStatus())) {
                vShare.setVisibility(View.VISIBLE);
                boolean isOpen =  MainManager.instance().isOrderOpen();
                if(isOpen){
                    vShare.setImageResource(R.drawable.icon_hongbao);
                }else{
                    vShare.setImageResource(R.drawable.icon_share);
                }
            }else {
                vShare.setVisibility(View.GONE);
            }
            
        }
    }
    
    /**
     * Builds the action panel for one order and switches its buttons by status. The listeners are
     * set again on every redraw, so they act on the order passed in the latest call.
     */
    private void setOPLayout(OrderInfo info, LinearLayout opLayout) {
        if(opLayout != null){
            String orderStatus = info.getOrderStatus();
            // An empty status, or one found inside "34567" (for instance "3" or "7"), hides the
            // whole panel.
            if(StringUtil.isEmpty(orderStatus) || ("34567".contains(orderStatus))) {
                opLayout.setVisibility(View.GONE);
            }else {
                TextView vSurplusTime = (TextView)vOpLayout.findViewById(R.id.surplus_time);
                TextView vOrderRefund = (TextView)opLayout.findViewById(R.id.order_refund);
                TextView vOrderComment = (TextView)opLayout.findViewById(R.id.order_comment);
                TextView vOrderCancel = (TextView)opLayout.findViewById(R.id.order_cancel);
                TextView vOrderPay = (TextView)opLayout.findViewById(R.id.order_pay);
                opLayout.setVisibility(View.VISIBLE);
                // Status "1" shows cancel, pay and the countdown. The timer starts only when time
                // is left and none is running; the direct showSurplusTime call draws the text at
                // once instead of waiting 500 ms for the first tick, and cancels the order right
                // away if it has already expired.
                if("1".equals(orderStatus)) {
                    vOrderCancel.setVisibility(View.VISIBLE);
                    vOrderPay.setVisibility(View.VISIBLE);
                    long expiredTime = info.getExpiredTime();
                    long curTime = System.currentTimeMillis()/1000;
                    if((expiredTime - curTime > 0) && (mTimer == null)){
                        mTimer = new Timer();
                        TimerTask timeTask = new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(0);
                            }
                        };
                        // First tick after 500 ms, then every 500 ms; each tick only posts message
                        // 0, because the views may be touched only from the main thread.
                        mTimer.scheduleAtFixedRate(timeTask, 500, 500);
                    }
                    showSurplusTime();
                }else {
                    vOrderCancel.setVisibility(View.GONE);
                    vOrderPay.setVisibility(View.GONE);
                    vSurplusTime.setVisibility(View.GONE);
                }
                
                if("2".equals(orderStatus)) {
                    vOrderRefund.setVisibility(View.VISIBLE);
                    
                }else {
                    vOrderRefund.setVisibility(View.GONE);
                }
                
                // An order already evaluated shows a disabled "已评价" label; otherwise the comment
                // button shows only when evaluation is allowed.
                if(info.isHasEvaluate()) {
                    vOrderComment.setVisibility(View.VISIBLE);
                    vOrderComment.setText("已评价");
                    vOrderComment.setEnabled(false);
                }else if (info.isCanEvaluate()) {
                    vOrderComment.setVisibility(View.VISIBLE);
                }else{
                    vOrderComment.setVisibility(View.GONE);
                }
                
                vOrderComment.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // CommentActivity receives the order through the shared
                        // TazuApplication.mHashMap under key "orderInfo", not through the intent.
                        Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
                        TazuApplication.mHashMap.put("orderInfo", info);
                        startActivity(intent);
                    }
                });
                
                vOrderPay.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // PayActivity receives the order as an intent extra together with the from
                        // value.
                        Intent intent = new Intent(getApplicationContext(), PayActivity.class);
                        intent.putExtra("orderInfo", info);
                        intent.putExtra("from", 3);
                        startActivity(intent);
                    }
                });
                
                vOrderRefund.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog("有话好好说，一定要退款吗？", info, 1);
                    }
                });
                vOrderCancel.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog("确认取消该笔订单？", info, 2);
                    }
                });
            }
        }
    }

    /**
     * Redraws the payment countdown; called directly from setOPLayout and by each timer tick
     * through mHandler.
     */
    private void showSurplusTime() {
        // Reads the current mOrderInfo on every tick, so after a refresh the countdown follows the
        // reloaded order. A reload without an order, or with one no longer unpaid, stops it.
        if(mOrderInfo == null || !"1".equals(mOrderInfo.getOrderStatus())) {
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            return;
        }
        long expiredTime = mOrderInfo.getExpiredTime();
        long curTime = System.currentTimeMillis()/1000;
        // expiredTime is compared with the clock in whole seconds, so it is a timestamp in
        // seconds.
        long surplusTime = expiredTime - curTime;
        TextView vSurplusTime = (TextView)vOpLayout.findViewById(R.id.surplus_time);
        String showStr = "请在";
        String timeStr = "";
        if(surplusTime > 0){
            // Worked example: 3725 s left gives 1 hour, 2 minutes and 5 seconds, shown as 1时2分5秒;
            // 3605 s gives 1时5秒 because a zero minute is dropped; 45 s gives 45秒, since seconds
            // are always shown.
            int hour = (int) (surplusTime/3600);
            int minute = (int) ((surplusTime%3600)/60);
            int second = (int) ((surplusTime%3600)%60);
            if(hour > 0){
                timeStr += hour+"时";
            }
            if(minute > 0){
                timeStr += minute+"分";
            }
            timeStr += second+"秒";
            showStr +=  timeStr;
            showStr += "内完成支付，超时系统将自动取消订单";
            // timeStr sits right after the two-character prefix, so start is 2 and end is 2 plus
            // its length; only that span is drawn in main_red.
            int start = showStr.indexOf(timeStr);
            int end = start+timeStr.length();
            TazuPublicFunction.setTextViewMultiColor(vSurplusTime, showStr, start, end, getResources().getColor(R.color.main_red));
            
        }else {
            // The timer is stopped before the automatic cancel, so no new ticks are scheduled;
            // that cancel shows no progress dialog and, on success, reloads the order.
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            cancelOrder(mOrderInfo, false);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Stops the timer and drops any tick already queued, so no countdown update or automatic
        // cancel runs after the screen is gone.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Asks for confirmation in a dialog 90% of the screen wide; OK closes it and runs orderOp with
     * the given type, while Cancel only closes it.
     */
    private void showConfirmDialog(String text, OrderInfo info, int type) {
        final Dialog dialog = new Dialog(this, R.style.ShareDialog);
        dialog.setContentView(R.layout.item_public_dialog);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) ((TazuApplication.SCREEN_W) * 0.9);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        TextView vContent = (TextView) dialog.findViewById(R.id.dialog_content);
        vContent.setText(text);
        View vOK = dialog.findViewById(R.id.dialog_ok);
        View vCancel = dialog.findViewById(R.id.dialog_cancel);
        vOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                orderOp(info, type);
            }
        });
        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Type 1 (from the refund button) and type 2 (from the cancel button) both go to cancelOrder
     * as a user action; any other type does nothing.
     */
    private void orderOp(OrderInfo info, int type) {
        switch(type){
        case 1:
            cancelOrder(info, true);
            break;
        case 2:
            cancelOrder(info, true);
            break;
        default:
            break;
        }
    }

    /**
     * Sends a cancel request for the order. isUserCancel true means a button press: a progress
     * dialog shows while the request runs and the server's message is toasted afterwards. False is
     * the countdown's automatic cancel and stays silent unless the request fails.
     */
    private void cancelOrder(OrderInfo info, final boolean isUserCancel) {
        MainManager.instance().orderCancel(info.getOrderID(), new ContentListener<ResultInfo<OrderInfo>>() {
            // Each request gets its own listener, so this dialog belongs to this request only and
            // stays null for automatic cancels.
            private ProgressDialog mProgressDialog = null;
            @Override
            public void onSuccess(ResultInfo<OrderInfo> result) {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A null result is reported as a failure even for an automatic cancel; any other
                // result reloads the order so the panel follows the new status.
                if(result == null) {
                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
                }else {
                    getOrderDetail();
                    if(isUserCancel){
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String code, String msg) {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPreExecute() {
                if(isUserCancel){
                    mProgressDialog = UIUtil.getLoadingDialog(OrderDetaiActivity.this, "订单取消申请提交中...");
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * Builds one row for the passenger list: content on the first line and id on the second, at
     * 16sp in main_default; a null entry yields null, which updateView skips.
     */
    private TextView getSinglePersonLayout(GeneralInfo info) {
        TextView text = null;
        if(info != null){
            text = new TextView(getApplicationContext());
            text.setText(info.getContent() + "\n" + info.getId());
            text.setTextColor(getResources().getColor(R.color.main_default));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
       return text;
    }

    /**
     * Loads the order for mOrderCode behind a loading dialog; used at start, by the refresh button
     * and after each successful cancel.
     */
    private void getOrderDetail() {
        MainManager.instance().getOrderDetail(mOrderCode, new ContentListener<ResultInfo<OrderInfo>>() {
            private ProgressDialog mProgressDialog = null;
            @Override
            public void onSuccess(ResultInfo<OrderInfo> result) {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // A null result keeps the previous order, but updateView still runs and redraws
                // from it.
                if(result != null){
                    mOrderInfo = result.getInfo();
                }
                updateView();
            }

            @Override
            public void onError(String code, String msg) {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // On error the previously loaded order stays on screen.
                UIUtil.showShortMessage(msg);
            }

            @Override
            public void onPreExecute() {
                mProgressDialog = UIUtil.getLoadingDialog(OrderDetaiActivity.this, getResources().getString(R.string.loading));
                mProgressDialog.show();
            }
        });
    }
    
    /**
     * Loads share data; on success the image it names is downloaded in the background to fill
     * mPath. Failures are ignored, leaving the share fields unset.
     */
    private void getShareInfo() {
        MainManager.instance().getOrderShareInfo(mOrderCode, new ContentListener<JSONObject>() {
            
            @Override
            public void onSuccess(JSONObject result) {
                if(result != null) {
                    // optString returns an empty string for a missing key, so after a successful
                    // response these fields are empty rather than null.
                    mShareUrl = result.optString("url");
                    mImageUrl = result.optString("image");
                    mTitle = result.optString("title");
                    mDesc = result.optString("desc");
                    DownLoadImage load = new DownLoadImage();
                    load.execute(mImageUrl);
                }
            }
            
            @Override
            public void onPreExecute() { }
            
            @Override
            public void onError(String code, String msg) { }
        });
    }
    
    /**
     * Downloads the share image off the main thread; as an inner class it writes mPath and
     * mIsImageLoading on the activity directly.
     */
    class DownLoadImage extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute() {
            mIsImageLoading = true;
        }
        
        @Override
        protected Void doInBackground(String... args) {
            // Runs on the worker thread; the path is written before the flag is cleared.
            mPath = SelvetraImageLoader.getInstance().loadImageForPathSync(args[0]);
            mIsImageLoading = false;
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            mIsImageLoading = false;
        }
    }

}
