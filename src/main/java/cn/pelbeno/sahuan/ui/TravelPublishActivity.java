/*
 * Drives a form that publishes either a live broadcast or an activity, chosen by mType, which the
 * caller passes through TazuApplication.mHashMap under "type". init fills in defaults and values
 * handed over in the shared map, and the date-picker callback and onActivityResult update the
 * start/end dates, city and photo list. commit validates the fields, shows a progress dialog and
 * calls upLoadPhotos, which shrinks each photo with zoomPhoto2Local and uploads them. Its success
 * callback collects the returned URLs into mUpLoadUrlList and calls finalSend, which posts the
 * form and opens the matching detail screen. Keys read from the shared map are removed right after
 * reading, so a later visit does not see them again.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.model.BaseInfo;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.DatePicker;
import cn.yohoutils.FileUtil;
import cn.yohoutils.SafetyUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TravelPublishActivity extends BaseActivity {

    /**
     * Values of mType. With the default CREATE_LIVE the price row is hidden and the remark is
     * optional. With CREATE_TRAVEL the remark must be longer than 20 trimmed characters, and the
     * price is required for captains.
     */
    public static final int CREATE_LIVE = 0;
    public static final int CREATE_TRAVEL = 1;
    private int mType = CREATE_LIVE;
    private RelativeLayout vStartTimeLayout;
    private TextView vStartTime;
    private RelativeLayout vEndTimeLayout;
    private TextView vEndTime;
    private RelativeLayout vPlaceLayout;
    private TextView vPlace;
    private EditText vTravelRemark;
    private EditText vTravelName;
    private EditText vUserName;
    private EditText vFlagName;
    private LinearLayout vTravelImagesLayout;
    /**
     * Local paths of the chosen photos, in display order. setTravelImgs allows at most five, and
     * commit requires at least one.
     */
    private List<String> mImgs;
    private Button vTravelCommit;
    private TextView vPriceHint;
    private EditText vTravelPrice;
    private View vPriceLine;
    private static final int REQUEST_PHOTO_SELECT = 0;
    private static final int REQUEST_CITY_SELECT = 1;
    private TextView vNameHint;
    /**
     * Which date the open picker edits: 0 for the start date, 1 for the end date. The click
     * listeners set it before they call showDatePicker, and the picker callback reads it when the
     * user confirms.
     */
    private int mSelectTimeType = 0;

    public TravelPublishActivity() {
        // The base class receives the layout resource, and it appears to call findViews, init and
        // setListeners itself, since this class never calls them.
        super(R.layout.activity_travel_publish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {
        vTravelName = (EditText) findViewById(R.id.travel_name);
        vPriceHint = (TextView) findViewById(R.id.travel_price_hint);
        vTravelPrice = (EditText) findViewById(R.id.travel_price);
        vPriceLine = findViewById(R.id.price_line);
        vStartTimeLayout = (RelativeLayout) findViewById(R.id.start_time_layout);
        vStartTime = (TextView) findViewById(R.id.start_time_text);
        vEndTimeLayout = (RelativeLayout) findViewById(R.id.end_time_layout);
        vEndTime = (TextView) findViewById(R.id.end_time_text);
        vPlaceLayout = (RelativeLayout) findViewById(R.id.place_layout);
        vPlace = (TextView) findViewById(R.id.place_text);
        vTravelRemark = (EditText) findViewById(R.id.travel_remark);
        vTravelImagesLayout = (LinearLayout) findView(R.id.travel_imgs);
        vUserName = (EditText) findViewById(R.id.user_name);
        vFlagName = (EditText) findViewById(R.id.flag_name);
        vTravelCommit = (Button) findViewById(R.id.travel_commit);
        vNameHint = (TextView) findViewById(R.id.name_hint);
    }

    @Override
    protected void init() {
        // The caller may pre-fill the participant name field. The key is removed once it is read,
        // so it does not carry over to the next screen that checks it.
        if (TazuApplication.mHashMap.containsKey("name")) {
            String name = (String) TazuApplication.mHashMap.get("name");
            TazuApplication.mHashMap.remove("name");
            vUserName.setText(name);
        }
        // The destination defaults to the current location's city, when both the location and its
        // city are known.
        if (ConfigManager.mCurLocalInfo != null) {
            CityInfo cityInfo = ConfigManager.mCurLocalInfo.getCityInfo();
            if (cityInfo != null) {
                vPlace.setText(cityInfo.getCityName());
            }
        }
        vStartTime.setText(TazuPublicFunction.getTimeByMillis(
                "yyyy-MM-dd",
                System.currentTimeMillis()));
        // The default end date is one day after today. For example, if today is 2-28 in a non-leap
        // year, Calendar rolls the day over to 3-1.
        java.sql.Date cur = new java.sql.Date(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTime(cur);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        vEndTime.setText(TazuPublicFunction.getTimeByMillis(
                "yyyy-MM-dd",
                cal.getTimeInMillis()));
        // These run after the defaults above on purpose, so dates passed in through the shared map
        // replace today and tomorrow.
        if (TazuApplication.mHashMap.containsKey("startTime")) {
            String start = (String) TazuApplication.mHashMap.get("startTime");
            TazuApplication.mHashMap.remove("startTime");
            vStartTime.setText(start);
        }
        if (TazuApplication.mHashMap.containsKey("endTime")) {
            String end = (String) TazuApplication.mHashMap.get("endTime");
            TazuApplication.mHashMap.remove("endTime");
            vEndTime.setText(end);
        }
        // The type must be read before the price-visibility and title branches below, because both
        // depend on it.
        if (TazuApplication.mHashMap.containsKey("type")) {
            mType = (Integer) TazuApplication.mHashMap.get("type");
            TazuApplication.mHashMap.remove("type");
        }
        User user = ConfigManager.getUser();
        // The price row is hidden for live broadcasts, and for any logged-in user who is not a
        // captain. If no user is logged in, an activity form still shows the price. commit asks
        // for a price only when the user is a captain and the type is activity.
        if ((user != null && (!user.isCaptain()))
                || mType == CREATE_LIVE) {
            vPriceHint.setVisibility(View.GONE);
            vTravelPrice.setVisibility(View.GONE);
            vPriceLine.setVisibility(View.GONE);
        }

        if (mType == CREATE_TRAVEL) {
            setTitle("创建活动");
            vNameHint.setText("活动名称");
            vTravelRemark.setHint("请填写活动相关说明（不少于20字）");
        } else {
            setTitle("创建直播");
            vNameHint.setText("直播名称");
            vTravelRemark.setHint("请填写直播相关说明（选填）");
        }
        // Draws the empty photo strip, which holds only the add tile because mImgs starts out
        // empty.
        setTravelImgs();
    }

    private void showDatePicker(String title, String curDate) {
        // The callback dismisses the picker only when the choice passes validation. An invalid
        // date shows a short message and leaves the picker open so the user can pick again.
        final DatePicker vDatePicker = new DatePicker(this, title, curDate);
        vDatePicker
                .setListener(new DatePicker.onPickerclickBtnListener() {
                    @Override
                    public void onclick(final String text, int yearIndex,
                                        BaseInfo<String> year,
                                        int monthIndex,
                                        BaseInfo<String> month,
                                        int dayIndex, BaseInfo<String> day) {
                        if (mSelectTimeType == 0) { //开始时间
                            String endTime = vEndTime.getText().toString();
                            // Both dates are compared as day-precision millis in the "yyyy-M-d"
                            // format. Today's time is formatted and parsed back, which drops the
                            // hours. Choosing today gives select - curTime = 0, which is accepted;
                            // choosing yesterday gives a negative value, which is rejected.
                            long select = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", text);
                            long curTime = System.currentTimeMillis();
                            String strCurTime = TazuPublicFunction.getTimeByMillis("yyyy-M-d", curTime);
                            curTime = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", strCurTime);
                            if ((select - curTime) < 0) {
                                UIUtil.showShortMessage("开始时间需要大于当前时间");
                                return;
                            }
                            // The start date may equal the end date, because only end - select < 0
                            // is rejected. The check is skipped when the end field is empty.
                            if (!StringUtil.isEmpty(endTime)) {
                                long end = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", endTime);
                                if ((end - select) < 0) {
                                    UIUtil.showShortMessage("开始时间需要在结束时间之前");
                                    return;
                                }
                            }
                            vDatePicker.dismiss();
                            vStartTime.setText(text);
                        } else if (mSelectTimeType == 1) {  //结束时间
                            String startTime = vStartTime.getText().toString();
                            long select = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", text);
                            long curTime = System.currentTimeMillis();
                            String strCurTime = TazuPublicFunction.getTimeByMillis("yyyy-M-d", curTime);
                            curTime = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", strCurTime);
                            if ((select - curTime) < 0) {
                                UIUtil.showShortMessage("结束时间需要大于当前时间");
                                return;
                            }
                            // This mirrors the start-date check: the end date may equal the start
                            // date, and it may not come before it.
                            if (!StringUtil.isEmpty(startTime)) {
                                long start = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", startTime);
                                if ((start - select) > 0) {
                                    UIUtil.showShortMessage("结束时间需要在开始时间后面");
                                    return;
                                }
                            }
                            vDatePicker.dismiss();
                            vEndTime.setText(text);
                        }
                    }
                });
    }

    @Override
    protected void setListeners() {
        vStartTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is set before the picker opens, so the shared callback knows which
                // field to validate and fill.
                mSelectTimeType = 0;
                String time = vStartTime.getText().toString();
                if (StringUtil.isEmpty(time)) {
                    // When the field is empty, the picker opens on today's date, formatted the
                    // same way the picker callback parses it.
                    time = TazuPublicFunction.getTimeByMillis("yyyy-M-d", System.currentTimeMillis());
                }
                showDatePicker("选择开始时间", time);
                hideKeyboard();
            }
        });
        vEndTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectTimeType = 1;
                String time = vEndTime.getText().toString();
                if (StringUtil.isEmpty(time)) {
                    time = TazuPublicFunction.getTimeByMillis("yyyy-M-d", System.currentTimeMillis());
                }
                showDatePicker("选择结束时间", time);
                hideKeyboard();
            }
        });
        vPlaceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CityListActivity.class);
                // This flag is read by CityListActivity. The chosen city comes back through the
                // "SelectCity" key, which is handled in onActivityResult.
                TazuApplication.mHashMap.put("isSelect", true);
                startActivityForResult(intent, REQUEST_CITY_SELECT);
                hideKeyboard();
            }
        });
        vTravelCommit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
    }

    /**
     * Fields are checked in the order the form shows them. Each failure shows a message, moves
     * focus to the faulty field where one applies, and stops before any upload.
     */
    private void commit() {
        String travelName = vTravelName.getText().toString();
        if (StringUtil.isEmpty(travelName)) {
            UIUtil.showShortMessage("请输入名字");
            vTravelName.requestFocus();
            return;
        }
        User user = ConfigManager.getUser();
        String travelPrice = vTravelPrice.getText().toString();
        // The price is mandatory only for a logged-in captain creating an activity, which matches
        // the case where init leaves the price row visible.
        if (StringUtil.isEmpty(travelPrice) && user != null && user.isCaptain() && mType == CREATE_TRAVEL) {
            UIUtil.showShortMessage("价格得写一下");
            vTravelPrice.requestFocus();
            return;
        }
        String startTime = vStartTime.getText().toString();
        if (StringUtil.isEmpty(startTime)) {
            UIUtil.showShortMessage("请选择开始时间");
            vStartTime.requestFocus();
            return;
        }
        String endTime = vEndTime.getText().toString();
        if (StringUtil.isEmpty(endTime)) {
            UIUtil.showShortMessage("请选择结束时间");
            vEndTime.requestFocus();
            return;
        }
        String place = vPlace.getText().toString();
        if (StringUtil.isEmpty(place)) {
            UIUtil.showShortMessage("请选择目的地");
            vPlace.requestFocus();
            return;
        }
        String travelRemark = vTravelRemark.getText().toString();
        if (mType == CREATE_TRAVEL) {
            if (StringUtil.isEmpty(travelRemark)) {
                UIUtil.showShortMessage("请填写不少于20字的相关说明");
                vTravelRemark.requestFocus();
                return;
            } else if (travelRemark.trim().length() <= 20) {
                UIUtil.showShortMessage("相关说明最少20个字");
                vTravelRemark.requestFocus();
                return;
            }
        }
        if (mImgs == null || mImgs.size() == 0) {
            UIUtil.showShortMessage("请至少上传一张图片");
            return;
        }
        String users = vUserName.getText().toString();
        String flags = vFlagName.getText().toString();

        // The dialog stays open across both network steps. It is dismissed in the upload error
        // callback, and in both callbacks of finalSend.
        mProgressDialog = UIUtil.getLoadingDialog(this, "发布中,请稍候...");
        mProgressDialog.show();
        upLoadPhotos(travelName, travelPrice, startTime, endTime, place,
                travelRemark, users, flags);
    }

    private void finalSend(String travelName, String travelPrice,
                           String startTime, String endTime, String place,
                           String travelRemark, String users, String flags) {

        // The URL list passed here was built by the upload success callback just before this call.
        // It is null when the upload returned no entries.
        PublishManager.instance().travelPublish(travelName, travelPrice,
                startTime, endTime, place, travelRemark, users, flags,
                mUpLoadUrlList, new ContentListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Toast.makeText(getApplicationContext(), "发送成功",
                                Toast.LENGTH_SHORT).show();
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        // When the result is null, the success toast has already been shown and
                        // the dialog closed, but the screen stays open.
                        if (result != null) {
                            Intent intent = null;
                            // An activity opens its detail screen by the "activity_id" field of
                            // the response. A live broadcast builds a LivingInfo from the whole
                            // response and passes it as a "liveInfo" extra. In both cases this
                            // screen then finishes.
                            if (mType == CREATE_TRAVEL) {
                                intent = new Intent(getApplicationContext(), TravelDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("travelID", result.optString("activity_id"));
                                intent.putExtras(bundle);
                            } else if (mType == CREATE_LIVE) {
                                LivingInfo info = new LivingInfo(result);
                                intent = new Intent(getApplicationContext(), LiveDetailActivity.class);
                                intent.putExtra("liveInfo", info);
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                            finish();
                        }
                    }

                    // The server's error message is shown as is, and the form stays filled so the
                    // user can submit again.
                    public void onError(String errorCode, String errorMsg) {
                        Toast.makeText(getApplicationContext(), errorMsg,
                                Toast.LENGTH_SHORT).show();
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }

                    public void onPreExecute() {

                    }

                });
        if (mUpLoadUrlList != null) {
            mUpLoadUrlList.clear();
        }
    }

    /**
     * This dialog is created in commit and shared by both network callbacks, which dismiss it.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Holds the uploaded image URLs, in the order of the "liveimgN" keys.
     */
    private List<String> mUpLoadUrlList;

    private void upLoadPhotos(final String travelName,
                              final String travelPrice, final String startTime,
                              final String endTime, final String place,
                              final String travelRemark, final String users,
                              final String flags) {

        // Only paths whose file still exists are uploaded, so a deleted photo is dropped without a
        // message. Each one is first replaced by its shrunken copy, and every entry is tagged
        // "liveimg".
        List<UploadFile> fileList = new ArrayList<UploadFile>();
        if (mImgs != null) {
            for (int i = 0; i < mImgs.size(); i++) {
                UploadFile uploadFile = new UploadFile();
                String filePath = mImgs.get(i);
                File file = new File(filePath);
                if (file.exists()) {
                    filePath = zoomPhoto2Local(filePath);
                    uploadFile.setType("liveimg");
                    uploadFile.setFilePath(filePath);
                    fileList.add(uploadFile);
                }
            }
        }

        PublishManager.instance().uploadFiles("liveimg", fileList,
                new ContentListener<HashMap<String, String>>() {

                    public void onSuccess(HashMap<String, String> result) {
                        result.entrySet().iterator();
                        // Entries are read as "liveimg0", "liveimg1", and so on up to the map size
                        // minus one, so the URLs keep the upload order. Missing keys and empty
                        // values are skipped. For example, a map of size 2 is read at "liveimg0"
                        // and "liveimg1" only.
                        if (result != null && result.size() > 0) {
                            mUpLoadUrlList = new ArrayList<String>();
                            for (int i = 0; i < result.size(); i++) {
                                String key = "liveimg" + i;
                                if (result.containsKey(key)) {
                                    String val = result.get(key);
                                    if (!StringUtil.isEmpty(val)) {
                                        mUpLoadUrlList.add(val);
                                    }
                                }
                            }
                        }
                        // finalSend runs whenever the upload reports success, even when no URLs
                        // were collected.
                        finalSend(travelName, travelPrice, startTime, endTime,
                                place, travelRemark, users, flags);
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // On an upload error only the dialog is closed. No message is shown, and
                        // finalSend is not called.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onPreExecute() {
                    }
                });
    }

    /**
     * Writes a reduced copy of the photo and returns the copy's path. It returns null for an empty
     * path, and the input path when the copy file cannot be opened.
     */
    private String zoomPhoto2Local(String filePath) {
        // 将图片保存到本地
        if (StringUtil.isEmpty(filePath))
            return null;

        // The cache file is named after the MD5 of the source path, so the same photo always maps
        // to the same file, which is overwritten on each upload.
        String md5Name = SafetyUtil.encryptStringToMd5(filePath, "32");
        File f = FileUtil.createFile(ConfigManager.IMG_PATH + md5Name + ".jpg");
        // 调整photo大小与质量
        // 获取这个图片的宽和高
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // This first decode reads only the image size; no pixels are loaded, so the bitmap it
        // returns is not used.
        opts.inJustDecodeBounds = true;
        Bitmap storedBitmap = BitmapFactory.decodeFile(filePath, opts);
        int baseWidth = 1000;
        if (opts.outWidth > baseWidth) {
            // The sample size is the integer ratio of the width to 1000, and it is bumped by one
            // when the result would still be at least 1500 wide. For example, a width of 1900
            // gives 1, and since 1900 >= 1500 it becomes 2. A width of 3500 gives 3, and since
            // 3500/3 = 1166 the value stays 3.
            opts.inSampleSize = opts.outWidth / baseWidth;
            if (opts.outWidth / opts.inSampleSize >= baseWidth * 1.5) {
                opts.inSampleSize++;
            }
        }

        opts.inJustDecodeBounds = false;
        storedBitmap = BitmapFactory.decodeFile(filePath, opts);
        int degree = TazuPublicFunction.getImageDegree(filePath);
        // The decoded bitmap is turned by the angle getImageDegree reports for the file, so the
        // uploaded copy is upright.
        storedBitmap = TazuPublicFunction.rotateImageView(degree, storedBitmap);
        Log.d("ss", "==degree==" + degree + ",filePath:" + filePath);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // No cache file to write: the original photo is uploaded as it is.
            return filePath;
        }
        // The copy is re-encoded as JPEG at quality 70, on top of the downsampling above.
        storedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f.getAbsolutePath();
    }

    /**
     * Rebuilds the photo strip from mImgs. It runs on init, after a photo is removed, and after
     * photos are picked.
     */
    private void setTravelImgs() {
        vTravelImagesLayout.removeAllViews();

        if (mImgs == null) {
            mImgs = new ArrayList<String>();
        }
        // The strip is built from a copy, so the "MORE" placeholder tile never enters mImgs.
        final List<String> imgList = new ArrayList<String>(mImgs);
        final String MORE = "MORE";
        // The add tile appears only while fewer than five photos are chosen. With five photos, all
        // five tiles are images.
        if (imgList.size() < 5) {
            imgList.add(imgList.size(), MORE);
        }
        // Each square tile is one fifth of the screen width, less 16dp of padding on each side and
        // the 1dp left and right margins of all five tiles. For example, at 3 pixels per dp on a
        // 1080-pixel screen: (1080 - (96 + 30)) / 5 = 190.
        final int w = (TazuApplication.SCREEN_W - (SystemUtil.dip2px(
                getApplicationContext(), 16) * 2 + SystemUtil.dip2px(
                getApplicationContext(), 1) * 10)) / 5;
        final int h = w;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);

        final int margin = SystemUtil.dip2px(getApplicationContext(), 1);
        lp.leftMargin = margin;
        lp.rightMargin = margin;

        for (int i = 0; i < imgList.size(); i++) {
            final int index = i;
            String srcUrl, url = imgList.get(i);
            if (StringUtil.isEmpty(url))
                continue;
            srcUrl = url;
            RelativeLayout imageLayout = (RelativeLayout) View.inflate(
                    getApplicationContext(), R.layout.item_travel_img, null);
            ImageView imgView = (ImageView) imageLayout.findViewById(R.id.img);
            ImageButton del = (ImageButton) imageLayout.findViewById(R.id.del);
            imageLayout.setLayoutParams(lp);
            if (srcUrl.equals(MORE)) {
                imgView.setBackgroundResource(R.drawable.selector_travel_img_add);
                del.setVisibility(View.GONE);
                imgView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(),
                                PhotoSelectActivity.class);
                        // The photo picker receives the limit of five and the current list. The
                        // selection comes back through the same "SelectPhotos" key in
                        // onActivityResult.
                        TazuApplication.mHashMap.put("index", 5); //最多五张
                        TazuApplication.mHashMap.put("SelectPhotos", mImgs);
                        startActivityForResult(intent, REQUEST_PHOTO_SELECT);
                    }
                });
            } else {
                // Local paths are given a file URI scheme so the image loader reads them from
                // storage; web URLs are passed unchanged.
                if (!srcUrl.startsWith("http://")
                        && !srcUrl.startsWith("https://")) {
                    srcUrl = "file:///" + srcUrl;
                }

                SelvetraImageLoader.getInstance().displayImage(srcUrl, imgView);
                del.setVisibility(View.VISIBLE);
                imgView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), PicShowActivity.class);
                        // The preview screen receives the full list and the tapped position
                        // through the shared map.
                        TazuApplication.mHashMap.put("list", mImgs);
                        TazuApplication.mHashMap.put("index", index);
                        startActivity(intent);
                    }
                });
                final String finalUrl = url;
                del.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The path is removed by value, which drops its first match, and then the
                        // whole strip is rebuilt.
                        mImgs.remove(finalUrl);
                        setTravelImgs();
                    }
                });
            }
            vTravelImagesLayout.addView(imageLayout);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PHOTO_SELECT:
                    // The picker's list replaces mImgs entirely. Empty paths are skipped, and so
                    // are files whose bounds-only decode yields no width, so the strip keeps only
                    // images the decoder can read.
                    if (TazuApplication.mHashMap.containsKey("SelectPhotos")) {
                        List<String> imgs = (List<String>) TazuApplication.mHashMap.get("SelectPhotos");
                        if (imgs != null) {
                            mImgs = new ArrayList<String>();
                            for (int i = 0; i < imgs.size(); i++) {
                                String imgUrl = imgs.get(i);
                                if (StringUtil.isEmpty(imgUrl)) {
                                    continue;
                                }
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imgUrl, opts);
                                if (opts.outWidth <= 0 || opts.outWidth <= 0) {
                                    continue;
                                }
                                mImgs.add(imgUrl);
                            }
                        }
                        TazuApplication.mHashMap.remove("SelectPhotos");

                    }
                    // Focus moves to the photo strip before it is rebuilt, whether or not the
                    // picker returned a list.
                    vTravelImagesLayout.requestFocus();
                    setTravelImgs();
                    break;
                case REQUEST_CITY_SELECT:  //城市选择
                    if (TazuApplication.mHashMap.containsKey("SelectCity")) {
                        CityInfo cityInfo = (CityInfo) TazuApplication.mHashMap.get("SelectCity");
                        TazuApplication.mHashMap.remove("SelectCity");
                        // A city without a name leaves the current destination unchanged, but the
                        // key is still removed.
                        if (cityInfo != null && !StringUtil.isEmpty(cityInfo.getCityName())) {
                            vPlace.setText(cityInfo.getCityName());
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // The base class receives every result, including cancelled ones and those handled above.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button closes the form without saving. The item is still
                // passed on to the base class.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in this window would give the same token; the name field is used only to reach
        // the window.
        imm.hideSoftInputFromWindow(vTravelName.getWindowToken(), 0);
    }
}
