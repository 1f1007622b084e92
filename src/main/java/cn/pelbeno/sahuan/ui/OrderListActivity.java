/*
 * Shows the user's orders as a paged list. Every onResume resets to page 1 and calls getOrderList,
 * which asks MainManager for one page. Page 1 replaces mInfoList, later pages append to it, and
 * mCurPage advances after each success. Scrolling near the end fetches the next page while
 * mCurPage has not passed mTotalPage. isLoading is set in onPreExecute and cleared on success or
 * error, and getOrderList returns early while it is set. Each row shows pay, cancel, refund or
 * comment actions by order status; cancel and refund go through a confirm dialog to cancelOrder,
 * which swaps the returned order into the list. A blank layout covers the no-order and
 * network-error states.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.OrderInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderListActivity extends BaseActivity {

    private ListView vList = null;

    private ImageButton vBack = null;

    private TextView vTitle = null;

    private OrderListAdapter mAdapter = null;

    private List<OrderInfo> mInfoList = null;

    /**
     * Total page count from the latest response; it starts at 1 so the first page can be
     * requested.
     */
    private int mTotalPage = 1;

    /**
     * The 1-based page to request next.
     */
    private int mCurPage = 1;

    /**
     * Guards getOrderList against starting a second request while one is pending.
     */
    private boolean isLoading = false;
    
    private LinearLayout vBlankLayout = null;
    
    public OrderListActivity() {
        super(R.layout.activity_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void findViews() {
        vList = (ListView) findViewById(R.id.live_list);
        vBlankLayout = (LinearLayout) findViewById(R.id.layout_blank);
        vBack = (ImageButton) findViewById(R.id.back);
        vTitle = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void init() {
        // The adapter starts with no data because mInfoList is still null here; rows appear once
        // the first page arrives.
        mAdapter = new OrderListAdapter(getApplicationContext(), null);
        vList.setAdapter(mAdapter);
        mAdapter.setDataSource(mInfoList);
        vTitle.setText(R.string.my_order);
    }

    private void getOrderList() {
        // A call during a pending load is dropped, not queued, so a page reset by onResume or
        // retry is not fetched until a later call.
        if (isLoading)
            return;
        MainManager.instance().getOrderList(mCurPage,new ContentListener<ResultInfo<OrderInfo>>() {

                    // Created only for page 1 in onPreExecute, so later page loads show and
                    // dismiss no dialog.
                    private ProgressDialog mProgressDialog = null;

                    @Override
                    public void onSuccess(ResultInfo<OrderInfo> result) {
                        if(mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                        isLoading = false;
                        if(result != null)
                        {
                            mTotalPage = result.getTotalPage();
                            // Page 1 replaces the list outright, so a refresh from onResume or
                            // retry drops pages loaded earlier.
                            if(mCurPage == 1)
                            {
                                mInfoList = result.getInfoList();
                            }
                            else
                            {
                                // The list can still be null here if page 1 returned no list.
                                if(mInfoList == null)
                                    mInfoList = new ArrayList<OrderInfo>();
                                mInfoList.addAll(result.getInfoList());
                            }

                            // State 0 hides the blank layout; state 3 shows the no-order image
                            // with the retry button, while the adapter still receives the empty or
                            // null list.
                            if(mInfoList != null && mInfoList.size() > 0)
                            {
                                setBlakLayoutStatus(0);
                                mAdapter.setDataSource(mInfoList);
                            }
                            else
                            {
                                setBlakLayoutStatus(3);
                                mAdapter.setDataSource(mInfoList);
                            }
                        }
                        // This sits outside the null check, so a null result still moves on to the
                        // next page.
                        mCurPage++;
                    }

                    @Override
                    public void onError(String errorCode, String msg) {
                        if(mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                        isLoading = false;
                        // With nothing on screen the error becomes the no-order blank state; with
                        // rows already shown, a toast keeps them visible instead.
                        if(mInfoList == null || mInfoList.size() == 0)
                        {
                            setBlakLayoutStatus(3);
                        }
                        else {
                            UIUtil.showShortMessage(msg);
                        }
                    }
                    
                    @Override
                    public void onNetWorkError() {
                        // Same split as onError, but an empty list shows the network-error state
                        // (1) with its retry button.
                        if(mInfoList == null || mInfoList.size() == 0)
                        {
                            setBlakLayoutStatus(1);
                        }
                        else{
                            UIUtil.showNetErrorMessage();
                        }
                        super.onNetWorkError();
                    }

                    @Override
                    public void onPreExecute() {
                        isLoading = true;
                        // Only the first page blocks the screen with a loading dialog;
                        // scroll-triggered pages load silently.
                        if(mCurPage == 1)
                        {
                            mProgressDialog =UIUtil.getLoadingDialog(
                                    OrderListActivity.this, getResources()
                                            .getString(R.string.loading));
                            mProgressDialog.show();
                        }

                    }
                });
    }
    
    @Override
    protected void onResume() {
        // Resetting before the fetch makes each return to this screen reload from page 1; if a
        // load is still pending, only the page number is reset.
        mCurPage = 1;
        getOrderList();
        super.onResume();
    }
    @Override
    protected void setListeners() {
        vBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Bounds check, because the clicked position can be past the list if it changed
                // since the rows were drawn.
                if (mInfoList != null && mInfoList.size() > position) {
                    final OrderInfo info = mInfoList.get(position);
                    if (info != null) {
                        Intent intent = new Intent(getApplicationContext(),
                                OrderDetaiActivity.class);
                        // The order ID is sent under the "orderCode" key that the detail screen is
                        // opened with.
                        intent.putExtra("orderCode",info.getOrderID());
                        startActivity(intent);
                    }
                }
            }
        });
        vList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Skips the calls made while the list is still empty.
                if (totalItemCount > 0) {
                    Logger.d("ss", "onScroll: first:" + firstVisibleItem + " visibleCount:" +
                            visibleItemCount + " totalCount:" + totalItemCount);
                    // Fetches when the last visible row is within five rows of the end, e.g. first
                    // 10 + visible 8 = 18 >= 20 - 5 = 15 triggers a load.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
                        // Stops once every page is loaded: with mTotalPage 3, three successes
                        // leave mCurPage at 4.
                        if (mCurPage <= mTotalPage) {
                            getOrderList();
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action closes the screen, and the item still goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    
    /**
     * Sends a cancel request for the order. isUserCancel decides whether a progress dialog is
     * shown, and on success the returned order replaces its match in the list.
     */
    private void cancelOrder(final OrderInfo info,final boolean isUserCancel){
        MainManager.instance().orderCancel(info.getOrderID(), new ContentListener<ResultInfo<OrderInfo>>() {

            private ProgressDialog mProgressDialog = null;

            @Override
            public void onSuccess(ResultInfo<OrderInfo> result) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (result == null) {
                    // A null result shows a fixed failure toast and leaves the list unchanged.
                    Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
                }
                else {
                    if (mInfoList != null) {
                        for (int i = 0; i < mInfoList.size(); i++) {
                            OrderInfo orderInfo = mInfoList.get(i);
                            // Uses OrderInfo.equals to find the first matching entry; removing
                            // then adding at the same index keeps the row in place.
                            if (orderInfo != null && orderInfo.equals(result.getInfo())) {
                                mInfoList.remove(i);
                                mInfoList.add(i, result.getInfo());
                                break;
                            }
                        }
                        // Refreshes the rows even when no entry matched.
                        mAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onError(String errorCode, String msg) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPreExecute() {
                // The dialog is made only for user-started cancels; every call in this file passes
                // true.
                if (isUserCancel) {
                    mProgressDialog = UIUtil.getLoadingDialog(OrderListActivity.this, "订单取消申请提交中...");
                    mProgressDialog.show();
                }
            }
        });
    }
    
    /**
     * Supplies the row layout, attaches a ViewHolder once per row view, and binds each order's
     * text, image, status colour and action buttons.
     */
    public class OrderListAdapter extends EfficientAdapter<OrderInfo> {

        public OrderListAdapter(Context context, List<OrderInfo> dataList) {
            super(context, dataList);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.item_order_list;
        }

        @Override
        protected void initView(View v) {
            // A recycled view already carries its holder, so the lookups run once per view.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.vImg = (ImageView) v.findViewById(R.id.travel_img);
                holder.vOrderCode = (TextView) v.findViewById(R.id.order_code);
                holder.vOrderAmount = (TextView) v.findViewById(R.id.order_amount);
                holder.vTravelName = (TextView) v.findViewById(R.id.travel_name);
                holder.vOrderStatus = (TextView) v.findViewById(R.id.order_status);
                holder.vOrderNum = (TextView) v.findViewById(R.id.order_num);
                holder.vOrderTime = (TextView) v.findViewById(R.id.order_time);
                holder.vOpLayout = (LinearLayout) v.findViewById(R.id.opLayout);
                v.setTag(holder);
            }
        }

        @Override
        protected void bindView(View view, final OrderInfo info, int pos) {
            // Relies on initView having tagged this view with a ViewHolder.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (info != null) {
                // The row image URL is built from the travel image by ImageUrlUtil with argument
                // 0.
                String imgUrl = ImageUrlUtil.getTravelImageUrl(info.getTravelImg(),0);
                SelvetraImageLoader.getInstance().displayImage(imgUrl, holder.vImg);
                holder.vOrderCode.setText("订单编号："+info.getOrderID());
                holder.vOrderAmount.setText("￥" + info.getOrderAmount());
                holder.vTravelName.setText(info.getTravelName());
                // Rows whose status name equals this cancelled-status string get the grey colour;
                // all others get the red one.
                if("报名取消".equals(info.getStatusName()))
                {
                    holder.vOrderStatus.setTextColor(getResources().getColor(R.color.third_default));
                }
                else{
                    holder.vOrderStatus.setTextColor(getResources().getColor(R.color.main_red));
                }
                holder.vOrderStatus.setText(info.getStatusName());
                holder.vOrderNum.setText("人数：" + info.getOrderNum());
                holder.vOrderTime.setText(info.getOrderTime());
                setOPLayout(info, holder.vOpLayout);
            }
        }

        private void setOPLayout(final OrderInfo info, LinearLayout opLayout) {
            if (opLayout != null) {
                String orderStatus = info.getOrderStatus();
                // Hides all actions for an empty status or any substring of "34567", e.g. "3" or
                // "5"; statuses such as "1" and "2" keep the bar.
                if (StringUtil.isEmpty(orderStatus) || "34567".contains(orderStatus)) {
                    opLayout.setVisibility(View.GONE);
                }
                else {
                    TextView vOrderRefund = (TextView) opLayout.findViewById(R.id.order_refund);
                    TextView vOrderComment = (TextView) opLayout.findViewById(R.id.order_comment);
                    TextView vOrderCancel = (TextView) opLayout.findViewById(R.id.order_cancel);
                    TextView vOrderPay = (TextView) opLayout.findViewById(R.id.order_pay);
                    opLayout.setVisibility(View.VISIBLE);
                    // Only status "1" offers cancel and pay.
                    if ("1".equals(orderStatus)) {
                        vOrderCancel.setVisibility(View.VISIBLE);
                        vOrderPay.setVisibility(View.VISIBLE);
                    }
                    else {
                        vOrderCancel.setVisibility(View.GONE);
                        vOrderPay.setVisibility(View.GONE);
                    }

                    // Only status "2" offers a refund.
                    if ("2".equals(orderStatus)) {
                        vOrderRefund.setVisibility(View.VISIBLE);
                    }
                    else {
                        vOrderRefund.setVisibility(View.GONE);
                    }
                    // An already-evaluated order shows a disabled "已评价" label; one that can be
                    // evaluated shows an enabled "评价" button; otherwise the button is hidden.
                    if (info.isHasEvaluate()) {
                        vOrderComment.setVisibility(View.VISIBLE);
                        vOrderComment.setText("已评价");
                        vOrderComment.setEnabled(false);
                    }
                    else {
                        if (info.isCanEvaluate()) {
                            vOrderComment.setVisibility(View.VISIBLE);
                            vOrderComment.setText("评价");
                            vOrderComment.setEnabled(true);
                        }
                        else {
                            vOrderComment.setVisibility(View.GONE);
                        }
                    }
                    // Listeners are set again on every bind so a recycled row acts on its current
                    // order, not the one it was first bound to.
                    vOrderComment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(),CommentActivity.class);
                            // The order goes through the app-wide TazuApplication.mHashMap under
                            // "orderInfo" rather than as an intent extra.
                            TazuApplication.mHashMap.put("orderInfo", info);
                            startActivity(intent);
                        }
                    });
                    vOrderPay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(),PayActivity.class);
                            // Putting OrderInfo in an extra needs it to be Serializable or
                            // Parcelable; "from" is set to 2 for the pay screen.
                            intent.putExtra("orderInfo", info);
                            intent.putExtra("from", 2);
                            startActivity(intent);
                        }
                    });
                    vOrderRefund.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Type 1 is the refund path.
                            showConfirmDialog("有话好好说，一定要退款吗？", info,1);
                        }
                    });
                    vOrderCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Type 2 is the cancel path.
                            showConfirmDialog("确认取消该笔订单?", info,2);
                        }
                    });
                }
            }
        }

        private class ViewHolder {
            private ImageView vImg;

            private TextView vOrderCode;

            private TextView vOrderAmount;

            private TextView vTravelName;

            private TextView vOrderStatus;

            private TextView vOrderNum;

            private TextView vOrderTime;
            
            private LinearLayout vOpLayout;
        }

        /**
         * Shows a confirm dialog with the given text; OK closes it and runs orderOp with the type,
         * and Cancel only closes it.
         */
        private void showConfirmDialog(String text, final OrderInfo info, final int type) {
            final Dialog dialog = new Dialog(OrderListActivity.this, R.style.ShareDialog);
            dialog.setContentView(R.layout.item_public_dialog);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // The dialog is 90% of the screen width, e.g. 1080 gives 972 px.
            layoutParams.width = (int) (TazuApplication.SCREEN_W * 0.9);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);

            TextView vContent = (TextView) dialog.findViewById(R.id.dialog_content);
            vContent.setText(text);
            View vOK = dialog.findViewById(R.id.dialog_ok);
            View vCancel = dialog.findViewById(R.id.dialog_cancel);

            vOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog is closed before the request starts, so the progress dialog from
                    // cancelOrder is not stacked on it.
                    dialog.cancel();
                    orderOp(info,type);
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

        private void orderOp(OrderInfo info,int type){
            // Both type 1 and type 2 call cancelOrder with isUserCancel true; any other type does
            // nothing.
            switch (type) {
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
    }


    /**
     * Switches the blank layout: 0 hides it, 1 shows the network-error image with retry, 2 shows
     * another image without retry, and 3 shows the no-order image with retry. Any other value
     * leaves the visibility unchanged.
     */
    private void setBlakLayoutStatus(int state)
    {
        ImageView blankImage = (ImageView) vBlankLayout.findViewById(R.id.image_blank);
        TextView tryRefresh = (TextView) vBlankLayout.findViewById(R.id.tryrefreshbtn);
        // Set again on every call; retry resets to page 1 so the reload replaces the list.
        tryRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCurPage = 1;
                getOrderList();
            }
        });
        switch (state) {
            case 0: 
                vBlankLayout.setVisibility(View.GONE);
                break;
            case 1:   //网络不给力
                vBlankLayout.setVisibility(View.VISIBLE);
                blankImage.setBackgroundResource(R.drawable.share_unlink);
                tryRefresh.setVisibility(View.VISIBLE);
                break;
            case 2:
                vBlankLayout.setVisibility(View.VISIBLE);
                blankImage.setBackgroundResource(R.drawable.icon_more);
                tryRefresh.setVisibility(View.GONE);
                break;
            case 3: //没有订单
                vBlankLayout.setVisibility(View.VISIBLE);
                blankImage.setBackgroundResource(R.drawable.order_null);
                tryRefresh.setVisibility(View.VISIBLE);
                break;
        }
    }
}
