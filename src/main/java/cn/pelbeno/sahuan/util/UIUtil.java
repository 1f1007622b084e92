/*
 * Static helpers for an Android app: reading a file or stream fully into a byte array, showing
 * toasts through one guarded method, creating a progress dialog, and building item views for live
 * streams, banners, users, trips and weekday or icon tags. Each create*SingleView method returns
 * null for a null model, inflates a layout, and sizes its image or container to the caller's pixel
 * width and height. It then loads images through SelvetraImageLoader, fills text with placeholders
 * where values are empty, and attaches a click listener that starts a detail activity with the
 * model or its id as an extra. createTravelSingleView builds its weekday row by calling
 * createDaySingleView once per tag. All toast overloads funnel into showToastMessage, and those
 * without a Context use the application context from TazuApplication.
 */
package cn.pelbeno.sahuan.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.LivingInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.ui.LiveDetailActivity;
import cn.pelbeno.sahuan.ui.TravelDetailActivity;
import cn.pelbeno.sahuan.ui.UrlActivity;
import cn.pelbeno.sahuan.ui.UserPageActivity;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class UIUtil {
    private static final String TAG = "UIUtil";
    
    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private UIUtil() {}
    
    /**
     * Reads the whole file at filePath into memory in 1000-byte chunks. Any exception, such as a
     * missing file or a read error, prints a stack trace and returns null, so callers must check
     * for null. An empty file gives a zero-length array, not null.
     */
    public static byte[] getBytes(String filePath) {
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            // read returns -1 only at end of stream and may fill fewer than 1000 bytes, so only
            // the first n bytes are copied each round; a 2500-byte file is copied as 1000 + 1000 +
            // 500.
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            // toByteArray is taken after close, which works because closing a
            // ByteArrayOutputStream has no effect on its collected bytes.
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }    
    
    /**
     * Same chunked copy as getBytes, but from a caller-supplied stream, which this method closes
     * after a full read. It returns null after any exception, and a zero-length array for a stream
     * that is already at its end.
     */
    public static byte[] getBytesByInput(InputStream input) {
        byte[] buffer = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = input.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            input.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }
	
    /**
     * Single sink for every toast helper. A null context or message is ignored silently. Any
     * Throwable from creating or showing the toast, such as calling from a thread without a
     * Looper, is logged instead of reaching the caller.
     */
    private static void showToastMessage(final Context context,final String message, final int duration) {
        if (context == null || message == null) {
            return;
        }
        try {
            Toast.makeText(context, message, duration).show();
        } catch (Throwable e) {
        	if(e != null){
        		Logger.e(TAG, "show toast error ,e :" + e.getMessage());
        	}
        }
    }
    
    /**
     * Resolves the resource through the application context from TazuApplication, so it can be
     * called without an Activity at hand.
     */
    public static void showShortMessage(int resId) {
        Context con = TazuApplication.getContext();
        showShortMessage(con, con.getString(resId));
    }
    
    /**
     * 显示网络错误信息消息
     */
    public static void showNetErrorMessage() {
        Context con = TazuApplication.getContext();
        // Looks up the R.string.network_error text and shows it as a short toast through the
        // String overload.
        showShortMessage(con.getResources().getString(R.string.network_error));
    }

    public static void showShortMessage(String message) {
       // Short toast on the application context; a null message is dropped inside
       // showToastMessage.
       showToastMessage(TazuApplication.getContext(), message, Toast.LENGTH_SHORT);
    }
    
    public static void showShortMessage(Context context,String message) {
        showToastMessage(context, message, Toast.LENGTH_SHORT);
     }
    
    public static void showLongMessage(Context context, String message) {
    	// Same path as showShortMessage(Context, String), but with Toast.LENGTH_LONG.
    	showToastMessage(context, message, Toast.LENGTH_LONG);
    }
    
    public static void showShortMessage(Context context,int resId) {
        // The null check comes first because getString needs a live context; a null context shows
        // nothing.
        if (context != null){
            showShortMessage(context, context.getString(resId));
        }
    }
    
    /**
     * Only builds the dialog with its message. The caller must call show() and later dismiss() it.
     */
    public static ProgressDialog getLoadingDialog(Context context, String text) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        return dialog;
    }
    
    /**
     * 创建单个直播的View
     * 
     * @param context
     * @param info
     */
    public static View createLiveSingleView(final Context context, final LivingInfo info, int w, int h) {
        // Returns null for a null model, so callers can skip adding it. w and h are pixel sizes
        // applied to the content block, not to the whole row.
        if (info == null)
            return null;
        View view = View.inflate(context, R.layout.item_live_list, null);
        //背景大小
        RelativeLayout vContentLayout = (RelativeLayout) view.findViewById(R.id.live_item_content);
        // New LinearLayout.LayoutParams replace whatever size the layout XML gave the content
        // block, fixing it at w by h pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        vContentLayout.setLayoutParams(lp);
        //背景图片
        ImageView vImg = (ImageView) view.findViewById(R.id.item_live_img);
        //标题
        TextView vTravelName = (TextView) view.findViewById(R.id.live_name);
        //点赞数
        TextView vLikeCount = (TextView) view.findViewById(R.id.liveing_like);
        //评论数
        TextView vCommentCount = (TextView) view.findViewById(R.id.comment_count);
        //观看数
        TextView vHitsCount = (TextView) view.findViewById(R.id.record_count);
        //更新时间
        TextView vUpdateTime = (TextView) view.findViewById(R.id.update_time);
        
        // The stored image reference is turned into a sized image URL by ImageUrlUtil before the
        // image is loaded into vImg.
        String bgImgUrl = ImageUrlUtil.getUserBgImage_720(info.getLiveImg(), 1);
        SelvetraImageLoader.getInstance().displayImage(bgImgUrl, vImg);
        
        vTravelName.setText(info.getTravelName());
        
        // Empty like, comment and view counts each show "0" instead of a blank label.
        if(StringUtil.isEmpty(info.getLikeCount())){
        	vLikeCount.setText("0");
        }else{
        	vLikeCount.setText(info.getLikeCount());
        }
        
        if(StringUtil.isEmpty(info.getCommentCount())){
        	vCommentCount.setText("0");
        }else{
        	vCommentCount.setText(info.getCommentCount());
        }
        
        if(StringUtil.isEmpty(info.getHitsCount())){
        	vHitsCount.setText("0");
        }else{
        	vHitsCount.setText(info.getHitsCount());
        }
        
        // The update time is scaled from seconds to milliseconds, and the long literal 1000L keeps
        // the product in long arithmetic; 90 becomes 90000 before formatting with the given
        // pattern.
        vUpdateTime.setText(TazuPublicFunction.getTimeByMillis("yyyy-MM-dd HH:mm:ss", info.getLastUpdateTime() * 1000L));
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
                Intent intent = new Intent(context, LiveDetailActivity.class);
                // The whole LivingInfo travels in the intent under the key "liveInfo".
                intent.putExtra("liveInfo", info);
                context.startActivity(intent);
                
            }
        });
        
        return view;
    }
    
    
    /**
     * 创建单个广告的View
     * 
     * @param context
     * @param info
     */
    public static View createUrlSingleView(final Context context, final BannerInfo info, int w, int h) {
    	// Unlike the other builders, this one has a single exit: view stays null when info is
    	// null.
    	View view = null;
        if (info != null){
	        view = View.inflate(context, R.layout.item_index_url, null);
	        //标题
	        TextView vTitle = (TextView) view.findViewById(R.id.url_title);
	        //背景图片
	        ImageView vImg = (ImageView) view.findViewById(R.id.item_url_img);
	        // Reuses the image's existing RelativeLayout params from the XML, so its alignment
	        // rules survive, and overrides only width and height.
	        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vImg.getLayoutParams();
	        lp.width = w;
	        lp.height = h;
	        vImg.setLayoutParams(lp);
	        
	        //背景
	        String bgImgUrl = ImageUrlUtil.getUserBgImage_720(info.getBannerImg(), 1);
	        SelvetraImageLoader.getInstance().displayImage(bgImgUrl, vImg);
	        
	        vTitle.setText(info.getTitle());
	        
	        view.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	            	
	                Intent intent = new Intent(context, UrlActivity.class);
	                // Only the banner's value string is handed on, under the key "url", to
	                // UrlActivity.
	                intent.putExtra("url", info.getBannerValue());
	                context.startActivity(intent);
	                
	            }
	        });
	        
        }
        
        return view;
    }
    
    /**
     * 创建单个用户的View
     * 
     * @param context
     * @param info
     */
    public static View createUserSingleView(final Context context, final User info, int w, int h) {
        // Null model gives null. w and h fix the captain content block's size in pixels, as in
        // createLiveSingleView.
        if (info == null)
            return null;
        View view = View.inflate(context, R.layout.item_index_captain, null);
        //背景大小
        RelativeLayout vCaptainLayout = (RelativeLayout) view.findViewById(R.id.captain_item_content);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        vCaptainLayout.setLayoutParams(lp);
        //头像
        ImageView vImg = (ImageView) view.findViewById(R.id.contact_img);
        //名称
        TextView vNickname = (TextView) view.findViewById(R.id.contact_name);
        //描述
        TextView vExplain = (TextView) view.findViewById(R.id.contact_explain);
        //评分
        RatingBar vScore = (RatingBar) view.findViewById(R.id.score);
        //类型
        TextView vType = (TextView) view.findViewById(R.id.contact_type);
        //性别
        TextView vSex = (TextView) view.findViewById(R.id.sex);
        //MARK
        TextView vInfo = (TextView) view.findViewById(R.id.contact_info);
        
        String avatar = ImageUrlUtil.getHeadImageUrl(info.getAvatar());
        // The avatar goes through the loader overload that takes a boolean flag and a size, here
        // 80dp converted to pixels for this screen.
        SelvetraImageLoader.getInstance().displayImage(avatar, vImg, true, SystemUtil.dip2px(context, 80));
        
        vNickname.setText(info.getNickname());
        
        // The literal text "null" counts as missing too, so the description line is hidden instead
        // of showing that word.
        if(StringUtil.isEmpty(info.getDesc()) || "null".equals(info.getDesc())){
        	vExplain.setVisibility(View.GONE);
        }else{
        	vExplain.setVisibility(View.VISIBLE);
        	vExplain.setText(info.getDesc());
        }
        
        vScore.setRating(info.getScore());
        
        vInfo.setText(info.getMark().trim());
        
        String type = info.getType();
        // A non-empty type is shown in parentheses, e.g. "guide" becomes "(guide)". An empty type
        // leaves whatever text the layout gave the view.
        if(!StringUtil.isEmpty(type)){
	        vType.setText("(" + type + ")");
        }
        
        String sex = info.getSex();
        // The girl badge is the default. Only sex "1" switches to the boy badge, so any other
        // value, including null, shows the girl badge.
        int resId = R.drawable.age_girl_b;
        if ("1".equals(sex)) {
        	resId = R.drawable.age_boy_b;
        }
        
        vSex.setBackgroundResource(resId);
        
        String age = info.getAge();
        // A missing age, empty or the text "null", is shown as "..." inside the sex badge.
        if(StringUtil.isEmpty(age) || "null".equals(age)){
        	age = "...";
        }
        vSex.setText(age);
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context, UserPageActivity.class);
            	// Only the user id is passed, under the key "UserID".
            	intent.putExtra("UserID", info.getId());
                context.startActivity(intent);
                
            }
        });
        
        return view;
    }
    
    /**
     * 创建单个行程Item的View
     * 
     * @param context
     * @param info
     */
    public static View createTravelSingleView(final Context context, final TravelInfo info, int w,int h) {
        // Null model gives null. w and h size the trip image, not the whole item.
        if (info == null)
            return null;
        View view = View.inflate(context, R.layout.item_travel_list, null);
        //背景图片
        ImageView vImg = (ImageView) view.findViewById(R.id.item_travel_img);
        // Keeps the image's XML RelativeLayout rules and overrides only its size, as in
        // createUrlSingleView.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)vImg.getLayoutParams();
        rl.height = h;
        rl.width = w;
        vImg.setLayoutParams(rl);
        //标题
        TextView vTravelName = (TextView) view.findViewById(R.id.travel_name);
        //价格
        TextView vPrice = (TextView) view.findViewById(R.id.price);
        //行程安排
        LinearLayout vStatusLayout = (LinearLayout) view.findViewById(R.id.status_layout);
        //TAG
        TextView vTag = (TextView)view.findViewById(R.id.travel_tag);
        //Desc
        TextView vDesc = (TextView)view.findViewById(R.id.travel_desc);
        
        //背景
        String bgImgUrl = ImageUrlUtil.getUserBgImage_600(info.getTravelImg(), 1);
        // Uses the _600 image variant, where the live and banner views use _720.
        SelvetraImageLoader.getInstance().displayImage(bgImgUrl, vImg);
        
        vTravelName.setText(info.getTravelName());
        
        String title = info.getTitle();
        // The tag and description lines are hidden when their text is empty, so no blank gap is
        // left in the item.
        if(StringUtil.isEmpty(title)){
        	vTag.setVisibility(View.GONE);
        }else{
        	vTag.setVisibility(View.VISIBLE);
        	vTag.setText(title);
        }
        
        String desc = info.getDesc();
        if(StringUtil.isEmpty(desc)){
        	vDesc.setVisibility(View.GONE);
        }else{
        	vDesc.setVisibility(View.VISIBLE);
        	vDesc.setText(info.getDesc());
        }
        
        // The fee is appended to the currency sign by string concatenation, e.g. a fee of 299
        // shows "￥299".
        String price = "￥" + info.getFee();
        vPrice.setText(price);
        
        // Clears any children the layout XML placed in the row before the per-tag labels are
        // added.
        vStatusLayout.removeAllViews();
        
        List<GeneralInfo> tagList = info.getTagList();
        
        // Each non-null tag becomes one weekday label from createDaySingleView, added in list
        // order. A null or empty list leaves the row empty.
        if(tagList != null){
        	for (int i = 0; i < tagList.size(); i++) {
        		GeneralInfo tag = tagList.get(i);
				if(tag != null){
					View v = UIUtil.createDaySingleView(context,tag);
					if(v != null){
						vStatusLayout.addView(v);
					}
				}
			}
        }
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TravelDetailActivity.class);
                // The trip travels as a Serializable inside a Bundle under "travelInfo", unlike
                // the live view, which uses putExtra directly.
                Bundle bundle = new Bundle();
                bundle.putSerializable("travelInfo", info);
                intent.putExtras(bundle);
                context.startActivity(intent);
                
            }
            
        });
        
        return view;
    }
    
    /**
     * 创建单个示例领队的View
     * 
     * @param context
     * @param info
     * @return
     */
    public static View createSampleCaptainSingleView(final Context context, final User info) {
        // Null model gives null. This builder takes no size, so the layout's own dimensions apply.
        if (info == null)
            return null;
        View view = View.inflate(context, R.layout.item_captain_list, null);
        //头像
        ImageView vImg = (ImageView) view.findViewById(R.id.contact_img);
        //名称
        TextView vNickname = (TextView) view.findViewById(R.id.contact_name);
        //描述
        TextView vExplain = (TextView) view.findViewById(R.id.contact_explain);
        //评分
        RatingBar vScore = (RatingBar) view.findViewById(R.id.score);
        //类型
        TextView vType = (TextView) view.findViewById(R.id.contact_type);
        //性别
        TextView vSex = (TextView) view.findViewById(R.id.sex);
        
        String avatar = ImageUrlUtil.getHeadImageUrl(info.getAvatar());
        // Same avatar path as createUserSingleView, but at 48dp.
        SelvetraImageLoader.getInstance().displayImage(avatar, vImg, true, SystemUtil.dip2px(context, 48));
        
        vNickname.setText(info.getNickname());
        
        // Here an empty or "null" description keeps the view and sets a single space instead of
        // hiding it, so the line keeps its space in the item.
        if(!StringUtil.isEmpty(info.getDesc()) && !"null".equals(info.getDesc())){
        	vExplain.setVisibility(View.VISIBLE);
        	vExplain.setText(info.getDesc());
        }else{
        	vExplain.setText(" ");
        }
        
        vScore.setRating(info.getScore());
        
        String type = info.getType();
        if(!StringUtil.isEmpty(type)){
	        vType.setText("(" + type + ")");
        }
        
        String sex = info.getSex();
        // Same sex rule as createUserSingleView, but with the small badge drawables.
        int resId = R.drawable.age_girl_s;
        if ("1".equals(sex)) {
        	resId = R.drawable.age_boy_s;
        }
        
        vSex.setBackgroundResource(resId);
        
        String age = info.getAge();
        if(StringUtil.isEmpty(age) || "null".equals(age)){
        	age = "...";
        }
        vSex.setText(age);
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context, UserPageActivity.class);
            	// Besides the intent extra, the id is also written to the shared static
            	// TazuApplication.mHashMap under "UserID", replacing any earlier value.
            	TazuApplication.mHashMap.put("UserID", info.getId());
            	intent.putExtra("UserID", info.getId());
                context.startActivity(intent);
            }
        });
        
        return view;
    }
    
    /**
     * 创建星期的单个View
     * 
     * @param context
     * @param info
     * @return
     */
    public static View createDaySingleView(final Context context,final GeneralInfo info){
    	// Builds a centred 12sp label with 4dp side margins. Its text is the fixed prefix followed
    	// by the tag's id, e.g. id "3" gives "周3". Content "1" colours it main_red, and any other
    	// value colours it second_default.
    	if(info == null)
    		return null;
    	TextView view = new TextView(context);
    	view.setGravity(Gravity.CENTER);
    	view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	int margin = SystemUtil.dip2px(context, 4);
    	lp.rightMargin = margin;
    	lp.leftMargin = margin;
	    view.setLayoutParams(lp);
    	String name = "周" + info.getId();
    	String status = info.getContent();
    	view.setText(name);
    	if("1".equals(status)){
    		view.setTextColor(context.getResources().getColor(R.color.main_red));
    	}else{
    		view.setTextColor(context.getResources().getColor(R.color.second_default));
    	}
    	return view;
    }
    
    /**
     * 创建旅游图标的单个View
     * 
     * @param context
     * @param info
     * @return
     */
    public static View createTravelIconSingleView(final Context context,final GeneralInfo info){
    	// Builds a centre-cropped, wrap_content ImageView with 4dp side margins. The URL from
    	// getImg is loaded as it is, without the ImageUrlUtil sizing used for the other images.
    	if(info == null)
    		return null;
    	ImageView view = new ImageView(context);
    	view.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	int margin = SystemUtil.dip2px(context, 4);
    	lp.rightMargin = margin;
    	lp.leftMargin = margin;
	    view.setLayoutParams(lp);
    	//背景
        String bgImgUrl = info.getImg();
        SelvetraImageLoader.getInstance().displayImage(bgImgUrl, view);
    	return view;
    }
    
    
}
