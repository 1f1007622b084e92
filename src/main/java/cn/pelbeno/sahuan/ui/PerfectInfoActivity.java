/*
 * Shows a user's profile and lets it be edited: nickname, birthday, sex, city, description, mobile
 * binding, avatar and background image. init takes a User that another screen left in the shared
 * TazuApplication.mHashMap under "UserInfo", then fetches the full profile with getUserInfo and
 * redraws it with updateView. Other screens are started after their inputs are put in the same
 * map, and their results are read back from it in onActivityResult. An image edit runs in order:
 * pick a photo, crop it with the system crop intent, save the bitmap locally, show it, then upload
 * it; mType records which image all these steps act on. Birthday, sex and city changes go through
 * updateUserInfo with only the changed argument set.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.cotroller.UserManager;
import cn.pelbeno.sahuan.model.BaseInfo;
import cn.pelbeno.sahuan.model.CityInfo;
import cn.pelbeno.sahuan.model.UploadFile;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.ImageUrlUtil;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.DatePicker;
import cn.pelbeno.sahuan.widget.RollDialog;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PerfectInfoActivity extends BaseActivity
{
    // 选择图片
    private static final int REQUEST_PHOTO_SELECT = 10;
    // 裁切图片
    private static final int REQUEST_PHOTO_CROP = 11;

    /**
     * Request code for the city list; the chosen city comes back in the shared map under
     * "SelectCity".
     */
    private static final int REQUEST_CITY_SELECT = 12;

    private ImageButton vBack = null;
    private ImageView vBgImg = null;
    private ImageView vContactImg = null;
    private TextView vSex = null;
    private TextView vNickname = null;
    private TextView vSetSex = null;
    private TextView vBirthday = null;
    private TextView vArea = null;
    private TextView vRemark = null;
    private TextView vMobile = null;

    /**
     * A new dialog is built on every tap of the sex row, so this only holds the latest one.
     */
    private RollDialog vSexRollDialog;
    private DatePicker vDatePicker;
    /**
     * Set in init from the shared map and then replaced by the server result in getUserInfo;
     * updateView and the click handlers read it, so it must not be null once the screen is shown.
     */
    private User mUser = null;

    /**
     * The avatar and background click handlers set this before opening the picker. startPhotoZoom,
     * setPicToView, uploadImage and the upload callback read it later, so only one image edit can
     * be under way at a time.
     */
    private int mType = 0;// 0是头像，1是背景图
    
    public PerfectInfoActivity()
    {
        super(R.layout.activity_perfectinfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Runs on every return to this screen, so values changed here or by the screens started
        // from here are drawn from mUser again.
        updateView();
        super.onResume();
    }

    @Override
    protected void findViews()
    {
        vBack = (ImageButton) findViewById(R.id.back);
        vBgImg = (ImageView) findViewById(R.id.bg_img);
        vContactImg = (ImageView) findViewById(R.id.contact_img);
        vSex = (TextView) findViewById(R.id.sex);
        vNickname = (TextView) findView(R.id.set_nickname);
        vSetSex = (TextView) findViewById(R.id.set_sex);
        vBirthday = (TextView) findViewById(R.id.set_birthday);
        vArea = (TextView) findViewById(R.id.set_area);
        vRemark = (TextView) findViewById(R.id.set_remark);
        vMobile = (TextView) findViewById(R.id.set_mobile);
    }

    @Override
    protected void init()
    {
        // The same "UserInfo" key later carries a String to EditActivity, so the entry is removed
        // right after it is read. This stops a later read from casting the wrong kind of value.
        if (TazuApplication.mHashMap.containsKey("UserInfo"))
        {
            mUser = (User) TazuApplication.mHashMap.get("UserInfo");
            TazuApplication.mHashMap.remove("UserInfo");
        }
        if (mUser == null)
        {
            UIUtil.showShortMessage("加载用户资料失败");
            finish();
        }
        else
        {
            // Only the id and nickname of the User handed over are used; the full User from the
            // server replaces it in onSuccess.
            getUserInfo(mUser.getId(), mUser.getNickname());
        }
    }

    // 填充基本数据
    private void updateView()
    {
        vNickname.setText(mUser.getNickname());
        // The birthday is kept in seconds. Multiplying by the long 1000L keeps the product in long
        // range, so 631152000 seconds becomes 631152000000 ms instead of overflowing an int.
        vBirthday.setText(TazuPublicFunction.getTimeByMillis("yyyy-M-d", mUser.getBirthDay() * 1000L));
        vArea.setText(mUser.getLocation());
        vRemark.setText(mUser.getDesc());
        String phone = mUser.getMobile();
        // An empty mobile number is replaced by a prompt asking the user to bind one, and the row
        // opens BindingMobileActivity.
        if (StringUtil.isEmpty(phone))
        {
            phone = "点击绑定手机号";
        }
        vMobile.setText(phone);

        // The background height is 720/1080 of the screen width. The product is taken before the
        // division so integer division loses less: a width of 720 gives 720*720/1080 = 480. This
        // 3:2 shape matches the 3:2 crop used for the background.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vBgImg.getLayoutParams();
        lp.width = TazuApplication.SCREEN_W;
        lp.height = lp.width * 720 / 1080;
        vBgImg.setLayoutParams(lp);

        String url = ImageUrlUtil.getHeadImageUrl(mUser.getAvatar());// 处理头像的大小
        SelvetraImageLoader.getInstance().displayImage(url, vContactImg, true, SystemUtil.dip2px(getApplicationContext(), 80.0F));
        // 背景图
        String bgImgUrl = ImageUrlUtil.getUserBgImage_600(mUser.getBgImgUrl(), 1);
        vBgImg.setBackgroundColor(getResources().getColor(R.color.divideline));
        // With no background image set, the avatar URL is shown blurred in its place.
        if (StringUtil.isEmpty(bgImgUrl))
        {
            bgImgUrl = url;
        }
        SelvetraImageLoader.getInstance().displayBlurImage(bgImgUrl, vBgImg, 0);
        String sex = mUser.getSex();
        setSexBg(sex);

        String age = mUser.getAge();
        // A literal "null" string is treated as a missing age, just like an empty one.
        if (StringUtil.isEmpty(age) || "null".equals(age))
        {
            age = "···";
        }
        vSex.setText(age);
    }

    /**
     * Only "1" counts as male; "2", null or any other value shows the female drawable and text.
     * The sex dialog uses the same ids, "1" for 男 and "2" for 女.
     */
    private void setSexBg(String sex)
    {
        int sexBg = R.drawable.age_girl_b;
        if ("1".equals(sex))
        {
            sexBg = R.drawable.age_boy_b;
            vSetSex.setText("男");
        }
        else
        {
            vSetSex.setText("女");
        }
        vSex.setBackgroundResource(sexBg);
    }

    @Override
    protected void setListeners()
    {
        vBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // No result is asked for; when EditActivity closes, onResume redraws the nickname from
        // mUser.
        vNickname.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), EditActivity.class);
                // EditActivity gets the field type under "id" and the current value under
                // "UserInfo" through the shared map.
                TazuApplication.mHashMap.put("id", EditActivity.INFOTYPE_NICKNAME);
                TazuApplication.mHashMap.put("UserInfo", mUser.getNickname());
                startActivity(intent);
                MobclickAgent.onEvent(getApplicationContext(), "MyChangeNickname");
            }
        });

        vBirthday.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker starts on the birthday text shown now, which updateView writes in
                // "yyyy-M-d", the same format the picked date is parsed with below.
                vDatePicker = new DatePicker(PerfectInfoActivity.this, "选择日期", vBirthday.getText().toString());
                vDatePicker.setListener(new DatePicker.onPickerclickBtnListener()
                {

                    @Override
                    public void onclick(String date, int yearIndex, BaseInfo<String> yearTxt, int MonthIndex, BaseInfo<String> MonthTxt, int dayIndex, BaseInfo<String> dayTxt)
                    {
                        long now = System.currentTimeMillis();
                        long pickedTime = TazuPublicFunction.getMillisByStringTime("yyyy-M-d", date);
                        // A future date leaves the picker open and shows a message, so it is never
                        // saved.
                        if (pickedTime > now)
                        {
                            UIUtil.showShortMessage("我们现在只为地球人服务");
                        }
                        else
                        {
                            vDatePicker.dismiss();
                            vBirthday.setText(date);
                            // mUser is updated as well, so the redraw in onResume keeps the new
                            // birthday and age.
                            mUser.setBirthDay(pickedTime / 1000);
                            // The age helper returns -1 when the birth year is after this year and
                            // 0 when parsing fails, so the age is only changed for results of 0 or
                            // more.
                            int age = getCurrentAgeByBirthdate(date);
                            if (age >= 0)
                            {
                                vSex.setText(String.valueOf(age));
                                mUser.setAge(String.valueOf(age));
                            }
                            // Only the birthday argument is set, so onSuccess shows only the
                            // birthday message and saves only the birthday.
                            updateUserInfo(null, null, date, null, null);
                        }
                    }
                });
                MobclickAgent.onEvent(getApplicationContext(), "MyChangeBirthDay");
            }
        });

        vSetSex.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               
                // The row's current text picks the preselected entry: "男" selects index 0, any
                // other text selects index 1.
                String sex = vSetSex.getText().toString();
                List<BaseInfo<String>> list = new ArrayList<BaseInfo<String>>(2);// 生成一个含有2个元素的集合
                BaseInfo<String> male = new BaseInfo<String>("1", "男");// 给泛性基本信息辅助类赋值
                list.add(male);
                BaseInfo<String> female = new BaseInfo<String>("2", "女");// 给泛性基本信息辅助类赋值
                list.add(female);
                int index = 0;
                if ("男".equals(sex))
                {
                    index = 0;
                }
                else
                {
                    index = 1;
                }
                // The dialog is opened in "single" mode, so only onsingleClick acts on the choice.
                vSexRollDialog = new RollDialog(PerfectInfoActivity.this, "single", list, "选择性别", index);
                vSexRollDialog.setListener(new RollDialog.onRollclickBtnListener()
                {

                    @Override
                    public void onsingleClick(BaseInfo<String> singleTxt, int singleIndex)
                    {
                        // A null selection changes nothing and sends no request.
                        if (singleTxt != null)
                        {
                            vSetSex.setText(singleTxt.getInfo());
                            // mUser is updated together with the label so the redraw in onResume
                            // keeps the new sex.
                            mUser.setSex(singleTxt.getId());
                            updateUserInfo(null, singleTxt.getId(), null, null, null);
                            setSexBg(singleTxt.getId());
                        }
                    }

                    // Two-column result; single mode does not use it, so it has no effect here.
                    @Override
                    public void onclick(BaseInfo<String> leftTxt, BaseInfo<String> rightTxt, int leftIndex, int rightIndex)
                    {
                        // 选择左右点击的结果
                    }
                });
                MobclickAgent.onEvent(getApplicationContext(), "MyChangeSex");
            }
        });

        vRemark.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), EditActivity.class);
                TazuApplication.mHashMap.put("id", EditActivity.INFOTYPE_DESC);
                TazuApplication.mHashMap.put("UserInfo", mUser.getDesc());
                startActivity(intent);
                MobclickAgent.onEvent(getApplicationContext(), "MyChangeDesc");
            }
        });

        vArea.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), CityListActivity.class);
                // These map entries set up CityListActivity to select a location; the result is
                // handled under REQUEST_CITY_SELECT.
                TazuApplication.mHashMap.put("type", CityListActivity.CITY_TYPE_LOCATION);
                TazuApplication.mHashMap.put("isSelect", true);
                TazuApplication.mHashMap.put("id", true);
                startActivityForResult(intent, REQUEST_CITY_SELECT);
                MobclickAgent.onEvent(getApplicationContext(), "MyChangeArea");
            }
        });

        vContactImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
                // Marks the avatar as the target before the picker opens; the crop shape and the
                // upload path depend on it.
                mType = 0;
                // Asks the picker for a single photo; onActivityResult uses only the first path it
                // returns under "SelectPhotos".
                TazuApplication.mHashMap.put("selectSingle", true);
                startActivityForResult(intent, REQUEST_PHOTO_SELECT);
                MobclickAgent.onEvent(getApplicationContext(), "MyChangeAvatarClick");
            }
        });

        vBgImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), PhotoSelectActivity.class);
                // Marks the background as the target, which selects the 3:2 crop and the
                // background upload.
                mType = 1;
                TazuApplication.mHashMap.put("selectSingle", true);
                startActivityForResult(intent, REQUEST_PHOTO_SELECT);
                MobclickAgent.onEvent(getApplicationContext(), "MyChangeBgImgClick");
            }
        });
        vMobile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No result is asked for; onResume redraws the mobile text from mUser on return.
				Intent intent = new Intent(getApplicationContext(), BindingMobileActivity.class);
				startActivity(intent);
				MobclickAgent.onEvent(getApplicationContext(), "MyBindMobile");
			}
		});

    }

    /**
     * Counts full years between today and the given date: first the difference in years, then one
     * less if this year's month and day have not reached the birthday's. For example, if today is
     * month 3, day 10 and the birthday is 20 years earlier on month 3, day 15, the 20 drops to 19.
     * A later birth year gives -1 and any parse failure gives 0.
     */
    private int getCurrentAgeByBirthdate(String birthday)
    {
        int result = 0;
        try
        {
            Calendar rightNow = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Today is formatted and parsed again so both dates go through the same pattern.
            // Parsing with "yyyy-MM-dd" also accepts the one-digit month and day that "yyyy-M-d"
            // produces.
            String formatDate = format.format(rightNow.getTime());
            Date d1 = format.parse(formatDate);
            Date d2 = format.parse(birthday);
            // Date.getYear counts from 1900 on both dates, so the difference is still the number
            // of years.
            result = d1.getYear() - d2.getYear();
            if (result < 0)
            {
                result = -1;
            }
            else if (d1.getMonth() > d2.getMonth())
            {

            }
            else if (d1.getMonth() == d2.getMonth())
            {
                // Same month: one year less only if today's day is before the birthday's day; on
                // the birthday itself the full difference stands.
                if (d1.getDate() < d2.getDate())
                {
                    result--;
                }
            }
            else
            {
                // Today's month is before the birthday's month, so this year's birthday has not
                // come yet.
                result--;
            }
        }
        catch (Exception e)
        {
            result = 0;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored; super still receives every result.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_PHOTO_CROP:
                    if (data != null)
                    {
                        // The crop result carries the bitmap because startPhotoZoom asks for
                        // return-data.
                        setPicToView(data);
                    }
                    break;
                case REQUEST_PHOTO_SELECT:
                    List<String> selectPhotos = null;
                    // The picker returns its paths through the shared map; the entry is removed so
                    // a later pick does not reuse it.
                    if (TazuApplication.mHashMap.containsKey("SelectPhotos"))
                    {
                        selectPhotos = (List<String>) TazuApplication.mHashMap.get("SelectPhotos");
                        TazuApplication.mHashMap.remove("SelectPhotos");
                    }
                    if (selectPhotos != null && selectPhotos.size() > 0)
                    {

                        String path = selectPhotos.get(0);
                        if (!StringUtil.isEmpty(path))
                        {
                            // The picked file goes on to the crop step, which then returns here
                            // under REQUEST_PHOTO_CROP.
                            startPhotoZoom(Uri.fromFile(new File(path)));
                        }
                    }
                    break;
                case REQUEST_CITY_SELECT:
                    if (TazuApplication.mHashMap.containsKey("SelectCity"))
                    {
                        CityInfo cityInfo = (CityInfo) TazuApplication.mHashMap.get("SelectCity");
                        TazuApplication.mHashMap.remove("SelectCity");
                        // The city is shown and kept in mUser first; the city toast and saved city
                        // follow only once the update succeeds.
                        if (cityInfo != null)
                        {
                            String city = cityInfo.getCityName();
                            vArea.setText(city);
                            mUser.setLocation(city);
                            updateUserInfo(null, null, null, city, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 裁剪图片方法实现
    public void startPhotoZoom(Uri uri)
    {

        // Uses the system crop action. The avatar is cropped square at 300x300, while the
        // background is cropped 3:2 with no output size set.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        intent.putExtra("scale", "true");
        if (mType == 0)
        {
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX,outputY 是剪裁图片的宽高
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
        }
        else
        {
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 2);
        }
        intent.putExtra("fullScreen", "true");
        // Asks for the cropped bitmap in the result extras under "data", which setPicToView reads.
        intent.putExtra("return-data", true);

        startActivityForResult(intent, REQUEST_PHOTO_CROP);
    }

    // 将进行剪裁后的图片显示到UI界面上
    private void setPicToView(Intent picdata)
    {
        Bundle bundle = picdata.getExtras();
        if (bundle != null)
        {
            Bitmap photo = bundle.getParcelable("data");
            // 保存到本地
            String name = "UTravel_Crop_" + System.currentTimeMillis() + ".jpg";
            String localPath = ConfigManager.IMG_PATH + name;
            TazuPublicFunction.saveBitmapToLocal(photo, localPath);
            // The local file URI is shown at once and put on the stored user until the upload
            // returns the server URL.
            String uri = "file:///" + localPath;
            User user = ConfigManager.getUser();
            if (mType == 0)
            {
                user.setAvatar(uri);
                SelvetraImageLoader.getInstance().displayImage(uri, vContactImg, true, SystemUtil.dip2px(getApplicationContext(), 80.0F));
            }
            else
            {
                user.setBgImgUrl(uri);
                SelvetraImageLoader.getInstance().displayBlurImage(uri, vBgImg, 0);
            }

            // Uploads the saved file; the upload callback replaces the local URI with the server
            // URL.
            uploadImage(localPath);
        }
    }

    /**
     * Empty paths are skipped. An avatar goes through PublishManager with file type "avatar" and
     * comes back as a map keyed "avatar"; a background goes through UserManager with type "image"
     * and comes back as a URL string.
     */
    private void uploadImage(String filePath)
    {
        if (!StringUtil.isEmpty(filePath))
        {
            List<UploadFile> files = new ArrayList<UploadFile>();
            UploadFile file = new UploadFile();
            file.setFilePath(filePath);
            files.add(file);
            if (mType == 0)
            {
                file.setType("avatar");

                PublishManager.instance().uploadFiles("avatar", files, new ContentListener<HashMap<String, String>>()
                {
                    @Override
                    public void onPreExecute()
                    {
                        // 上传开始之前调用

                    }

                    @Override
                    public void onSuccess(HashMap<String, String> map)
                    {
                        if (map != null)
                        {
                            String key = "avatar";
                            String url = map.get(key);
                            if (!StringUtil.isEmpty(url))
                            {
                                // mType is read again when the response arrives, so if a
                                // background edit has begun since then, the avatar result is
                                // neither shown nor saved.
                                if (mType == 0)
                                {
                                	String avatar = ImageUrlUtil.getHeadImageUrl(url);
                                	SelvetraImageLoader.getInstance().displayImage(avatar, vContactImg, true, SystemUtil.dip2px(getApplicationContext(), 80.0F));
                                	User user = ConfigManager.getUser();
                                    user.setAvatar(url);
                                    // The raw server URL is stored and saved, while the display
                                    // uses the URL from ImageUrlUtil.getHeadImageUrl, as
                                    // updateView does.
                                    ConfigManager.saveUserAvatar(url);
                                    
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String code, String msg)
                    {
                        // 上传失败之后调用
                        Toast.makeText(getApplicationContext(), "fail", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else
            {
                file.setType("image");
                UserManager.instance().uploadUserBG(files, new ContentListener<String>()
                {
                    @Override
                    public void onPreExecute()
                    {
                        // 上传开始之前调用

                    }

                    @Override
                    public void onSuccess(String url)
                    {
                        if (!StringUtil.isEmpty(url))
                        {
                            // display image
                            String bgImgUrl = ImageUrlUtil.getUserBgImage_600(url, 1);
                            vBgImg.setBackgroundColor(getResources().getColor(R.color.divideline));
                            User user = ConfigManager.getUser();
                            user.setBgImgUrl(url);
                            SelvetraImageLoader.getInstance().displayBlurImage(bgImgUrl, vBgImg, 0);
                            ConfigManager.saveUserBgImg(url);
                        }
                    }

                    @Override
                    public void onError(String code, String msg)
                    {
                        // 上传失败之后调用
                        Toast.makeText(getApplicationContext(), "fail", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
    }

    // 更新个人信息
    private void updateUserInfo(final String nickname, final String sex, final String birthday, final String city, String desc)
    {
        // Callers pass only the changed field and null for the rest. onSuccess uses the same empty
        // checks to pick which message to show and which value to save, and it saves none for
        // nickname or description.
        UserManager.instance().updateUserInfo(nickname, sex, birthday, city, desc, new ContentListener<String>()
        {
            @Override
            public void onPreExecute()
            {
                // 网络请求开始时调用
            }

            @Override
            public void onSuccess(String result)
            {
                if (!StringUtil.isEmpty(city))
                {
                    UIUtil.showShortMessage("所在城市修改成功");
                    ConfigManager.saveNewUserCity(city);
                }
                if (!StringUtil.isEmpty(sex))
                {
                    UIUtil.showShortMessage("性别修改成功");
                    ConfigManager.saveNewUserSex(sex);
                }

                if (!StringUtil.isEmpty(birthday))
                {
                    UIUtil.showShortMessage("生日修改成功");
                    // The age saved with the birthday is worked out again from the date string,
                    // using the same helper as the picker.
                    ConfigManager.saveNewBirthday(birthday, String.valueOf(getCurrentAgeByBirthdate(birthday)));
                }
            }

            @Override
            public void onError(String code, String msg)
            {
                UIUtil.showShortMessage(msg);
            }
        });

    }

    /**
     * On success the fetched User replaces mUser and the screen is redrawn. If it equals the
     * stored user by User.equals, it also becomes the stored user. On error the code and message
     * are shown and the screen closes.
     */
    private void getUserInfo(String uid, String nickname)
    {
        UserManager.instance().getUserInfo(uid, nickname, new ContentListener<User>()
        {
            @Override
            public void onPreExecute()
            {
                // 网络请求开始时调用
            }

            @Override
            public void onSuccess(User result)
            {
                mUser = result;
                updateView();

                if (mUser != null && mUser.equals(ConfigManager.getUser()))
                {
                    // The stored session code and id are copied onto the fetched user before it
                    // replaces the stored one, so those values carry over.
                    mUser.setSessionCode(ConfigManager.getUser().getSessionCode());
                    mUser.setId(ConfigManager.getUser().getId());
                    ConfigManager.setUser(mUser, null, false);
                }
            }

            @Override
            public void onError(String code, String msg)
            {
                Toast.makeText(getApplicationContext(), code + ":" + msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
