/*
 * Shows the comments on one live post and lets the user post new ones through an emoticon keyboard
 * bar. The travel ID and the post are read once from the shared static map in TazuApplication;
 * then getCommentList loads comments, and the scroll listener asks for more near the end of the
 * list. mCurPage, mTotalPage and isLoading are shared between the request callbacks and the scroll
 * listener to stop overlapping or surplus loads. A successful post is put at the top of the
 * in-memory list. On finish, up to three comments go back to the caller through the same static
 * map.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.model.CommentInfo;
import cn.pelbeno.sahuan.model.LiveDetailItemInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ExpressionUtil;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.MyClickSpan;
import cn.pelbeno.sahuan.widget.OnTextViewClickListener;
import cn.pelbeno.sahuan.widget.SpanTextView;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.keyboard.XhsEmoticonsKeyBoardBar;
import com.keyboard.utils.EmoticonsRexgexUtils;
import com.keyboard.view.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LiveCommentListActivity extends BaseActivity {
    private XhsEmoticonsKeyBoardBar vKvBar;

    private ListView vList = null;
    private CommentListAdapter mAdapter = null;

    private List<CommentInfo> mInfoList = null;

    /**
     * Read from the shared map in init and passed with the live ID when fetching comments; it may
     * stay null if no "travelID" entry was present.
     */
    private String mTravelID = null;
    private LiveDetailItemInfo mItemInfo = null;

    /**
     * mTotalPage comes from each response, and mCurPage counts finished loads starting at 1; the
     * scroll listener keeps loading only while mCurPage <= mTotalPage.
     */
    private int mTotalPage = 1;
    private int mCurPage = 1;
    /**
     * Set in onPreExecute and cleared in both onSuccess and onError, so getCommentList ignores
     * calls while a request is in flight.
     */
    private boolean isLoading = false;

    public LiveCommentListActivity() {
        super(R.layout.activity_comment_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {
        this.vList = (ListView) this.findViewById(R.id.live_list);
        vKvBar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
    }

    @Override
    protected void init() {
        mCanFinsh = false;

        vKvBar.setBuilder(ExpressionUtil.getBuilder(this));
        vKvBar.setAddMediaBtnStatus(View.GONE);

        mAdapter = new CommentListAdapter(getApplicationContext(), null);
        vList.setAdapter(mAdapter);

        // Each value is removed from the static map right after it is read, so a later opening of
        // this screen cannot pick up a stale entry.
        if (TazuApplication.mHashMap.containsKey("travelID")) {
            mTravelID = (String) TazuApplication.mHashMap.get("travelID");
            TazuApplication.mHashMap.remove("travelID");
        }

        if (TazuApplication.mHashMap.containsKey("liveItemInfo")) {
            mItemInfo = (LiveDetailItemInfo) TazuApplication.mHashMap.get("liveItemInfo");
            TazuApplication.mHashMap.remove("liveItemInfo");
        }
        // Without the post (a restored screen) there is nothing to show or comment on.
        if (mItemInfo == null) {
            finish();
            return;
        }

        getCommentList();
        // This runs right after the request starts, so it binds whatever mInfoList holds now; the
        // success callback binds the loaded list again.
        mAdapter.setDataSource(mInfoList);

        this.setTitle("评论详情");
    }

    private void getCommentList() {
        if (!isLoading) {
            // The callback is an anonymous class so the progress dialog made in onPreExecute can
            // be dismissed from whichever of onSuccess or onError runs.
            PublishManager.instance().getLiveCommentList(mTravelID, mItemInfo.getLiveID(), new ContentListener<ResultInfo<CommentInfo>>() {
                private ProgressDialog mProgressDialog = null;

                @Override
                public void onSuccess(ResultInfo<CommentInfo> result) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    isLoading = false;

                    if (result != null) {
                        mTotalPage = result.getTotalPage();

                        // The first load replaces the list; later loads append. With mCurPage at 3
                        // and 10 new items, a 20-item list grows to 30.
                        if (mCurPage == 1) {
                            mInfoList = result.getInfoList();
                        } else {
                            if (mInfoList == null) {
                                mInfoList = new ArrayList<CommentInfo>();
                            }

                            if (result.getInfoList() != null) {
                                mInfoList.addAll(result.getInfoList());
                            }
                        }

                        // An empty or null result leaves the adapter bound to its current data
                        // rather than clearing it.
                        if (mInfoList != null && mInfoList.size() > 0) {
                            mAdapter.setDataSource(mInfoList);
                        }
                    }

                    // This runs even when result is null, so each successful callback moves the
                    // page counter on by one.
                    mCurPage++;
                }

                @Override
                public void onError(String code, String msg) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    isLoading = false;

                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onPreExecute() {
                    isLoading = true;

                    // Only the first load shows a blocking dialog; loads started by scrolling run
                    // without one.
                    if (mCurPage == 1) {
                        mProgressDialog = UIUtil.getLoadingDialog(LiveCommentListActivity.this, getResources().getString(R.string.loading));
                        mProgressDialog.show();
                    }
                }
            });
        }
    }

    @Override
    protected void setListeners() {
        vKvBar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {

            /**
             * 发送消息
             */
            @Override
            public void OnSendBtnClick(String msg) {
                // Blank input is ignored. A signed-out user is sent to LoginActivity and the text
                // is not posted.
                if (!StringUtil.isEmpty(msg)) {
                    User user = ConfigManager.getUser();
                    if (user == null) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    } else {
                        commitContent(msg);
                    }

                }
            }

            @Override
            public void OnMultimediaBtnClick() {
            }

            @Override
            public void OnKeyBoardStateChange(int state, int height) {
            }

            @Override
            public void OnVideoBtnClick() {
            }
        });

        vList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Dragging the list hides the emoticon panel so it does not cover the
                    // comments.
                    case SCROLL_STATE_TOUCH_SCROLL:
                        vKvBar.hideAutoView();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more once the last visible row is within five of the end. Example:
                // totalItemCount 20, firstVisibleItem 10, visibleItemCount 6 gives 16 >= 15, so a
                // load is attempted; getCommentList drops it if one is already running.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 5)) {
                    if (mCurPage <= mTotalPage) {
                        getCommentList();
                    }
                }
            }
        });

        vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check guards against a position that is beyond the loaded list.
                if (mInfoList != null && mInfoList.size() > position) {
                    CommentInfo info = mInfoList.get(position);
                    if (info != null) {
                        User publisher = info.getPublisher();
                        if (publisher != null) {
                            EmoticonsEditText vContent = vKvBar.getEt_chat();
                            Editable editable = vContent.getEditableText();
                            // Puts a prefix such as "回复 abc:" at the start of the input. Once
                            // posted, mWeiboPattern matches it and makes the nickname clickable.
                            editable.insert(0, "回复 " + publisher.getNickname() + ":");
                        }
                    }
                }
            }
        });

        vList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the ListView still handle scrolling and item clicks.
                return false;
            }
        });
    }

    /**
     * The new comment is built locally from the returned ID, the sent text and the current user,
     * so the list updates without a reload.
     */
    private void commitContent(final String content) {
        PublishManager.instance().publishComment(mItemInfo.getLiveID(), content, new ContentListener<ResultInfo<String>>() {

            @Override
            public void onSuccess(ResultInfo<String> result) {
                CommentInfo info = new CommentInfo();
                info.setCommentID(result.getInfo());
                info.setContent(content);
                // The time is stored in seconds; bindView multiplies it by 1000 before formatting.
                info.setTime(System.currentTimeMillis() / 1000);
                info.setPublisher(ConfigManager.getUser());

                if (mInfoList == null) {
                    mInfoList = new ArrayList<>();
                }
                // Index 0 puts the newest comment at the top, which is also the first one finish
                // passes back.
                mInfoList.add(0, info);
                mAdapter.setDataSource(mInfoList);
            }

            @Override
            public void onError(String code, String msg) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPreExecute() {

            }
        });

        // The input is cleared as soon as the request is sent, before any result comes back, so a
        // failed post does not keep the text.
        if (vKvBar != null) {
            vKvBar.hideAutoView();
            vKvBar.clearEditText();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen through the overridden finish, so its result
        // is also set on this path.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // RESULT_OK and the "list" entry are set only when comments were loaded or posted. An
        // early finish from init, when mItemInfo is missing, sets neither.
        if (mInfoList != null && mInfoList.size() > 0) {
            setResult(Activity.RESULT_OK);

            // Hand back up to the first three non-null comments
            List<CommentInfo> list = new ArrayList<>();
            int count = mInfoList.size();

            // The loop stops at three collected items or at the end of the list. Null entries are
            // skipped, so later comments can fill their places.
            for (int i = 0; i < count && list.size() < 3; i++) {
                CommentInfo info = mInfoList.get(i);
                if (info != null) {
                    list.add(info);
                }
            }

            TazuApplication.mHashMap.put("list", list);
        }

        super.finish();
    }

    /**
     * The base adapter calls initView to cache the child views of each row in a ViewHolder tag. It
     * then calls bindView to fill them from one CommentInfo.
     */
    public class CommentListAdapter extends EfficientAdapter<CommentInfo> {
        /**
         * Matches reply prefixes up to the first colon. The lazy group stops at the first ":", so
         * "回复 a:b:" matches only "回复 a:".
         */
        private Pattern mWeiboPattern = Pattern.compile("回复(.*?):");
        /**
         * Matches a scheme and "://" followed by everything up to the next whitespace.
         */
        private Pattern mLinkPatternHttp = Pattern.compile("[a-zA-z]+://[^\\s]*");
        /**
         * Matches case-insensitive text that begins with w characters and continues with URL-like
         * characters, for links typed without a scheme.
         */
        private Pattern mLinkPatternWWW = Pattern.compile("[w]+[w]+[w.]+[0-9A-Za-z:/[-]_#[?][=][.][&]]*", Pattern.CASE_INSENSITIVE);

        @Override
        protected int getItemLayout() {
            return R.layout.item_captain_comment;
        }

        public CommentListAdapter(Context context, List<CommentInfo> dataList) {
            super(context, dataList);
        }

        private class ViewHolder {
            private ImageView vImg;
            private TextView vNickname;
            private RatingBar vScore;
            private SpanTextView vCommentContent;
            private TextView vTravelName;
            private TextView vTime;
        }

        @Override
        protected void initView(View v) {
            // Recycled rows already have a holder, so it is built only once per row view.
            if (v.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.vImg = (ImageView) v.findViewById(R.id.contact_img);
                holder.vNickname = (TextView) v.findViewById(R.id.contact_name);
                holder.vScore = (RatingBar) v.findViewById(R.id.score);
                holder.vCommentContent = (SpanTextView) v.findViewById(R.id.comment_content);
                holder.vTravelName = (TextView) v.findViewById(R.id.travel_name);
                holder.vTime = (TextView) v.findViewById(R.id.comment_time);

                v.setTag(holder);
            }
        }

        @Override
        protected void bindView(View view, CommentInfo info, int pos) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if (info != null) {
                final User user = info.getPublisher();

                // Avatar, nickname and their click handlers are set only when a publisher exists.
                // A recycled row may otherwise keep the previous user's values.
                if (user != null) {
                    // The last argument is 48 dp converted to pixels for the current display
                    // density.
                    SelvetraImageLoader.getInstance().displayImage(
                            ImageUrlUtil.getHeadImageUrl(user.getAvatar()),
                            holder.vImg, true, SystemUtil.dip2px(getApplicationContext(), 48));

                    holder.vNickname.setText(user.getNickname());

                    // The avatar and the nickname both open the publisher's page by user ID. The
                    // user is captured as final for the listener.
                    holder.vImg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
                            intent.putExtra("UserID", user.getId());
                            startActivity(intent);
                        }
                    });

                    holder.vNickname.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
                            intent.putExtra("UserID", user.getId());
                            startActivity(intent);
                        }
                    });
                }

                // The plain text is set first, then setCommentContent replaces it with the styled
                // version.
                holder.vCommentContent.setText(info.getContent());
                holder.vCommentContent.setTextColor(getResources().getColor(R.color.second_default));
                setCommentContent(holder.vCommentContent, info.getContent());
                // The L suffix makes the product a long, so a seconds value such as 1700000000
                // becomes 1700000000000 without int overflow.
                holder.vTime.setText(TazuPublicFunction.getTimeByMillis(info.getTime() * 1000L));

                // These rows hide the score and travel-name views that the row layout also
                // contains.
                holder.vScore.setVisibility(View.GONE);
                holder.vTravelName.setVisibility(View.GONE);
            }
        }

        /**
         * Styles reply prefixes in main_blue with no underline. A click opens UserPageActivity
         * using the nickname instead of a user ID.
         */
        private OnTextViewClickListener mClickListener = new OnTextViewClickListener() {
            @Override
            public void setStyle(TextPaint tp) {
                tp.setColor(getResources().getColor(R.color.main_blue));
                tp.setUnderlineText(false);

            }

            @Override
            public void clickTextView(String clickString) {
                if (clickString != null) {
                    String nickname;
                    if (clickString.startsWith("回复 ")) {
                        // For "回复 abc:", index 3 is just past the prefix and the colon is at 6, so
                        // the nickname is "abc". Text without the space after 回复 is passed whole.
                        nickname = clickString.substring(3, clickString.indexOf(":"));
                    } else {
                        nickname = clickString;
                    }

                    if (nickname != null && nickname.length() > 0) {
                        Intent intent = new Intent(getApplicationContext(), UserPageActivity.class);
                        intent.putExtra("nickname", nickname);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void clickOtherTextView(String clickString) {
            }
        };

        /**
         * Shared by both link patterns; a click opens the matched text in whatever app handles
         * ACTION_VIEW.
         */
        private OnTextViewClickListener mLinkClickListener = new OnTextViewClickListener() {
            @Override
            public void setStyle(TextPaint tp) {
                tp.setColor(getResources().getColor(R.color.main_blue));
                tp.setUnderlineText(false);

            }

            @Override
            public void clickTextView(String clickString) {
                if (clickString != null) {
                    if (!clickString.startsWith("http://") && !clickString.startsWith("https://")) {
                        clickString = "http://" + clickString;
                    }

                    Uri uri = Uri.parse(clickString);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }

            @Override
            public void clickOtherTextView(String clickString) {
            }
        };

        /**
         * All three patterns and the emoticon replacement act on one SpannableString, so their
         * spans add up. Only the final setText shows the combined result.
         */
        private void setCommentContent(SpanTextView textComment, String content) {
            SpannableString style = new SpannableString(content);
            textComment.setKeyworkClickable(style, mWeiboPattern, new MyClickSpan(mClickListener));
            textComment.setKeyworkClickable(style, mLinkPatternHttp, new MyClickSpan(mLinkClickListener));
            textComment.setKeyworkClickable(style, mLinkPatternWWW, new MyClickSpan(mLinkClickListener));
            EmoticonsRexgexUtils.setTextFace(LiveCommentListActivity.this, textComment, content, style, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            textComment.setText(style);
        }
    }
}
