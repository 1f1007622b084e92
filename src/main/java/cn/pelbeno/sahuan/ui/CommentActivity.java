/*
 * Lets the user rate and review a finished order. init takes the order from the shared
 * TazuApplication.mHashMap, shows the travel picture and the captain, and fills the tag view,
 * first from the manager's cached tags and then from a server request. On commit, send joins the
 * selected tags and the typed text into one content string and posts it with whole-number scores
 * for the captain and the trip. Both requests show a loading dialog from onPreExecute and dismiss
 * it in whichever callback follows.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.OrderInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.SysTagsView;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.List;

public class CommentActivity extends BaseActivity {

    private ImageButton vBack;
    private ImageView vTravelImg;
    private TextView vTravelName;
    private ImageView vCaptainImg;
    private TextView vCaptainName;
    private RatingBar vCaptainRating;
    private RatingBar vTravelRating;
    private EditText vCommentContent = null;
    private RelativeLayout vImgLayout = null;
    private Button vCommit = null;
    private SysTagsView vSysTag;

    private OrderInfo mOrderInfo = null;

    public CommentActivity() {
        super(R.layout.activity_comment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {
        vBack = (ImageButton) findViewById(R.id.back);
        vTravelImg = (ImageView) findViewById(R.id.travel_img);
        vTravelName = (TextView) findViewById(R.id.travel_name);
        vCaptainImg = (ImageView) findViewById(R.id.contact_img);
        vCaptainName = (TextView) findViewById(R.id.contact_name);
        vCaptainRating = (RatingBar) findViewById(R.id.captain_score);
        vTravelRating = (RatingBar) findViewById(R.id.travel_score);
        vCommentContent = (EditText) findViewById(R.id.comment_content);
        vCommit = (Button) findViewById(R.id.commit);
        vImgLayout = (RelativeLayout) findViewById(R.id.img_layout);
        vSysTag = (SysTagsView) findViewById(R.id.sys_tag);
    }

    @Override
    protected void init() {
        mCanFinsh = false;
        // The order is read once and removed from the shared map; without it the screen closes at
        // once, before any view is filled.
        if (TazuApplication.mHashMap.containsKey("orderInfo")) {
            mOrderInfo = (OrderInfo) TazuApplication.mHashMap.get("orderInfo");
            TazuApplication.mHashMap.remove("orderInfo");
        }
        if (mOrderInfo == null) {
            Toast.makeText(getApplicationContext(), "获取活动数据失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 背景和旅行图片
        int imgHeight = TazuApplication.SCREEN_W * 480 / 1080;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vImgLayout.getLayoutParams();
        lp.height = imgHeight;
        vImgLayout.setLayoutParams(lp);

        String imageUrl = ImageUrlUtil.getUserBgImage_600(mOrderInfo.getTravelImg(), 1);
        SelvetraImageLoader.getInstance().displayImage(imageUrl, vTravelImg);
        vTravelName.setText(mOrderInfo.getTravelName());

        // 领队图片和昵称
        User captain = mOrderInfo.getCaptain();
        // Without a captain, the avatar and name views keep their layout defaults.
        if (null != captain) {
            String avatar = ImageUrlUtil.getHeadImageUrl(captain.getAvatar());
            SelvetraImageLoader.getInstance().displayImage(avatar, vCaptainImg, true,
                    SystemUtil.dip2px(getApplicationContext(), 48));
            vCaptainName.setText(captain.getNickname());
        }

        // The cached tags are shown at once; getSysTags then replaces them with the server's tags
        // for this order when its request succeeds.
        List<GeneralInfo> list = MainManager.instance().getSysTagList();
        vSysTag.setDataSource(list);
        getSysTags();
    }

    @Override
    protected void setListeners() {
        vBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * 提交评价
     */
    private void send() {

        // Builds "tag1,tag2|text": e.g. tags Nice and Fun with text "great" give "Nice,Fun|great",
        // tags alone give "Nice,Fun|", and text alone gives "|great".
        String content = "";

        List<GeneralInfo> tags = vSysTag.getSelectedData();
        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                GeneralInfo info = tags.get(i);
                if (info != null) {
                    String tag = info.getContent();
                    // Null entries and empty tag texts are skipped, so they add no empty field
                    // between commas.
                    if (!StringUtil.isEmpty(tag)) {
                        content = content + tag + ",";
                    }
                }
            }
        }
        // Drops the single trailing comma left by the loop.
        if (content.endsWith(",")) {
            content = content.substring(0, content.length() - 1);
        }

        // Ratings are truncated to whole numbers, so a 3.5 star rating is sent as "3".
        String captainScore = String.valueOf((int)vCaptainRating.getRating());
        String travelScore = String.valueOf((int)vTravelRating.getRating());
        String userText = vCommentContent.getText().toString();
        // At least one tag or some text is required; otherwise only a hint is shown and nothing is
        // sent.
        if (StringUtil.isEmpty(content) && StringUtil.isEmpty(userText)) {
            UIUtil.showShortMessage("选择一个标签或者说点什么吧");
        } else {
            if (!StringUtil.isEmpty(userText)) {
                content = content + "|" + userText;
            } else {
                content = content + "|";
            }

            MainManager.instance().commentPublish(mOrderInfo.getOrderID(), captainScore, travelScore, content,
                    new ContentListener<ResultInfo<String>>() {
                        private ProgressDialog mProgressDialog = null;

                        @Override
                        public void onSuccess(ResultInfo<String> result) {
                            // The null check covers a callback that arrives without onPreExecute
                            // having run.
                            if (mProgressDialog != null)
                                mProgressDialog.dismiss();
                            // Only a non-null result closes the screen; on error the message is
                            // shown and the screen stays open for another try.
                            if (result != null) {
                                Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }

                        @Override
                        public void onError(String code, String msg) {
                            if (mProgressDialog != null)
                                mProgressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPreExecute() {
                            mProgressDialog = UIUtil.getLoadingDialog(CommentActivity.this, "评价提交中...");
                            mProgressDialog.show();
                        }
                    });
        }
    }

    /**
     * 获取系统标签
     */
    private void getSysTags() {
        MainManager.instance().getSysTags(mOrderInfo.getOrderID(), new ContentListener<ResultInfo<GeneralInfo>>() {
            private ProgressDialog mProgressDialog = null;

            @Override
            public void onSuccess(ResultInfo<GeneralInfo> result) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();

                // A null result leaves the cached tags in place.
                if (result != null) {
                    List<GeneralInfo> list = result.getInfoList();
                    vSysTag.setDataSource(list);
                }
            }

            @Override
            public void onError(String code, String msg) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPreExecute() {
                mProgressDialog = UIUtil.getLoadingDialog(CommentActivity.this, "...");
                mProgressDialog.show();
            }
        });

    }
}
