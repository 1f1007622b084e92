/*
 * Sends share requests to WeChat chat or timeline, Weibo (through an ACTION_SEND intent), QQ and
 * Qzone (through the Tencent SDK), and to the clipboard, either from a dialog of share buttons or
 * from the direct WeChat methods. The constructor fills the static TazuApplication.mWXApi, and
 * every WeChat path calls it. WeChat thumbnails pass through comp, which subsamples the image to
 * about 150 px and then hands it to compressImage, which lowers JPEG quality until the bytes fit
 * in 32 KB. QQ and Qzone results arrive at the shared listener field.
 */
package cn.pelbeno.sahuan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.yohoutils.StringUtil;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** 
 * 分享帮助类
 */
public class ShareUtil {
	/**
	 * The WeChat API is created and registered only while the static field is null; later
	 * instances reuse it.
	 */
	public ShareUtil(Context context){
		if (TazuApplication.mWXApi == null) {
			TazuApplication.mWXApi = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
			TazuApplication.mWXApi.registerApp("YOUR_WEIXIN_APP_ID");
		}
	}
	
	/**
	 * Passes onlyPic as false, so the WeChat chat button sends a web page card.
	 */
	public void showShareDialog(final Activity activity, final String title,final String description, final String shareUrl, final String imgFile, final String imgUrl) {
		showShareDialog(activity, title, description, shareUrl, imgFile, imgUrl, false);
	}
	
	/**
	 * onlyPic changes only the WeChat chat button. imgFile is a local path used for thumbnails and
	 * Weibo; imgUrl is a network address used for QQ and Qzone.
	 */
	public void showShareDialog(final Activity activity, final String title,
			final String description, final String shareUrl, final String imgFile, final String imgUrl, final boolean onlyPic) {
		final Dialog dialog = new Dialog(activity, R.style.ShareDialog);
		dialog.setContentView(R.layout.item_share_dialog);
		
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The dialog takes 90% of the screen width, e.g. 1080 px gives 972 px.
		params.width = (int) (TazuApplication.SCREEN_W * 0.9);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		
		View vShareWeixin = dialog.findViewById(R.id.share_weixin_lly);
		View vShareWeixinpengyou = dialog.findViewById(R.id.share_weixinpengyou_lly);
		View vShareSina = dialog.findViewById(R.id.share_sina_lly);
		View vShareQQ = dialog.findViewById(R.id.share_qq_lly);
		View vShareQZone = dialog.findViewById(R.id.share_qzone_lly);
		View vShareCopy = dialog.findViewById(R.id.share_copy_lly);
		View vShareCancle = dialog.findViewById(R.id.share_cancle_lly);
		
		vShareWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returning here leaves the dialog open.
				if (!TazuApplication.mWXApi.isWXAppInstalled()) {
					UIUtil.showShortMessage("未检测到微信客户端,请安装");
					return;
				}
				
				WXMediaMessage msg = null;
				// An image-only message uses imgFile as its content, and the same file also
				// supplies the thumbnail below.
				if(onlyPic){
					WXImageObject imgObj = new WXImageObject();
					imgObj.setImagePath(imgFile);
					msg = new WXMediaMessage();
					msg.mediaObject = imgObj;
				}else{
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareUrl;
					msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = description;
				}
				// 缩略图
				Bitmap thumb = BitmapFactory.decodeFile(imgFile);
				// decodeFile yields null for a missing or undecodable file; the message is then
				// sent without a thumbnail.
				if(thumb!=null){
					msg.thumbData =  comp(thumb);
					thumb.recycle();
				}
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();  
				req.message = msg;
				// The current time in milliseconds serves as the request's transaction id.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.scene = SendMessageToWX.Req.WXSceneSession;
				boolean isSuccess = TazuApplication.mWXApi.sendReq(req);
				
				// The dialog closes only when sendReq reports success, so the user can retry
				// otherwise.
				if(isSuccess && dialog!=null)dialog.dismiss();
			}
		});

		vShareWeixinpengyou.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the chat button, this one ignores onlyPic and closes the dialog even when
				// WeChat is absent.
				if (!TazuApplication.mWXApi.isWXAppInstalled()) {
					UIUtil.showShortMessage("未检测到微信客户端,请安装");
				} else {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = description;
					// 缩略图
					Bitmap thumb = BitmapFactory.decodeFile(imgFile);
					if(thumb!=null){
						msg.thumbData =  comp(thumb);
						thumb.recycle();
					}
					SendMessageToWX.Req req = new SendMessageToWX.Req();  
					req.message = msg;
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					TazuApplication.mWXApi.sendReq(req);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		vShareSina.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Weibo text is the description followed by "详情：" and the link. A null intent
					// or any exception gives the same not-installed message.
					Intent intent = share2sina(
							activity,
							description+"详情："+shareUrl,
							imgFile,
							title
							);
				    if (intent != null) {
				        activity.startActivity(intent);
				        dialog.cancel();
				    } else {
				    	UIUtil.showShortMessage("未检测到微博客户端,请安装");
				    }
				} catch (Exception e) {
					UIUtil.showShortMessage("未检测到微博客户端,请安装");
				}
			}
		});
		vShareQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes right after the hand-off; the outcome reaches the listener
				// field.
				shareToQQ(activity, title, description, shareUrl, imgUrl);
				dialog.cancel();
			}
		});
		vShareQZone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareToQzone(activity, title, description, shareUrl, imgUrl);
				dialog.cancel();
			}
		});
		vShareCopy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// The copied text is the title, then "|详情：", then the link.
				ClipData clip = ClipData.newPlainText("simple text", title+"|详情："+shareUrl);
		        clipboard.setPrimaryClip(clip);
				UIUtil.showShortMessage("复制到剪贴板");
				dialog.cancel();
			}
		});

		vShareCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Works like the chat button, but falls back to the launcher icon when imgFile is empty and
	 * does not report whether sending worked.
	 */
	public void shareToWeixin(Context context, final String shareUrl,
			final String title, final String description, final String imgFile) {
		if (!TazuApplication.mWXApi.isWXAppInstalled()) {
			UIUtil.showShortMessage("未检测到微信客户端,请安装");
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		// 缩略图，没有图片文件时用应用图标
		Bitmap thumb = null;
		if(StringUtil.isEmpty(imgFile)){
			thumb  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		}else{
			thumb = BitmapFactory.decodeFile(imgFile);
		}
		if(thumb!=null){
			msg.thumbData =  comp(thumb);
			thumb.recycle();
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();  
		req.message = msg;
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = SendMessageToWX.Req.WXSceneSession;
		TazuApplication.mWXApi.sendReq(req);
	}
	
	/**
	 * Timeline counterpart of shareToWeixin, with the same launcher-icon fallback for the
	 * thumbnail.
	 */
	public void shareToPyquan(Context context, final String shareUrl,
			final String title, final String description, final String imgFile) {
		if (!TazuApplication.mWXApi.isWXAppInstalled()) {
			UIUtil.showShortMessage("未检测到微信客户端,请安装");
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		// 缩略图，没有图片文件时用应用图标
		Bitmap thumb = null;
		if(StringUtil.isEmpty(imgFile)){
			thumb  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		}else{
			thumb = BitmapFactory.decodeFile(imgFile);
		}
		if(thumb!=null){
			msg.thumbData =  comp(thumb);
			thumb.recycle();
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();  
		req.message = msg;
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		TazuApplication.mWXApi.sendReq(req);
	}
	
	/**
	 * Shared by the QQ and Qzone shares: errors show the SDK message, cancel shows a notice, and
	 * completion shows nothing.
	 */
	IUiListener listener = new IUiListener() {

		@Override
		public void onError(UiError error) {
			UIUtil.showShortMessage(error.errorMessage);
		}

		@Override
		public void onComplete(Object response) {
			JSONObject jsonResponse = (JSONObject) response;
		}

		@Override
		public void onCancel() {
			UIUtil.showShortMessage("用户取消");
		}
	};
	
	/**
	 * Creates a Tencent instance on each call and sends req_type 1 with the title, summary, target
	 * link, network image address and app name.
	 */
	private void shareToQQ(Activity activity, String title, String desc, String url, String imageUrl) {

		Tencent mTencent = Tencent.createInstance(
				"YOUR_QQ_APP_ID", activity.getApplicationContext());
		
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);// 标题
		params.putString("summary", desc);// 摘要
		params.putString("targetUrl", url);// 内容地址
		params.putString("imageUrl", imageUrl);// 网络图片地址
		params.putString("appName", activity.getResources().getString(R.string.app_name));
		mTencent.shareToQQ(activity, params, listener);
	}

	/**
	 * Qzone takes the image as a one-entry list under imageUrl and is given no app name.
	 */
	private void shareToQzone(Activity activity, String title, String desc, String url, String imageUrl) {

		Tencent mTencent = Tencent.createInstance(
				"YOUR_QQ_APP_ID", activity.getApplicationContext());
		
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);// 标题
		params.putString("summary", desc);// 摘要
		params.putString("targetUrl", url);// 内容地址
		ArrayList<String> imgUrlList = new ArrayList<String>(2);
		imgUrlList.add(imageUrl);
		params.putStringArrayList("imageUrl", imgUrlList);
		mTencent.shareToQzone(activity, params, listener);
	}


	
	// 新浪微博分享
    private Intent share2sina(Context ctx, String content, String path, String title) {
        boolean hasSina = false;
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        File f = null;
        if (path != null && path.length() > 0) {
            f = new File(path);
        }

        intent.setType("image/*");
        final List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains("com.sina.weibo")
                        || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains("com.sina.weibo")) {

                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    // The stream is attached only for an existing file, so a text-only share is
                    // still possible.
                    if (f != null && f.exists()) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                    }

                    intent.setPackage(info.activityInfo.packageName);
                    hasSina = true;
                    break;
                }
            }
        }
        if (!hasSina) {
            intent = null;
        }
        return intent;
    }
    
	/**
	 * 根据图片的长宽来进行等比缩放
	 * 
	 * @param image
	 * @return
	 */
	private byte[] comp(Bitmap image) {

		// Encodes at JPEG quality 100 first; output above 524288 bytes (512 KB) is re-encoded at
		// quality 50 before the size pass.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		if (baos.toByteArray().length > 524288) {// 判断如果图片大于0.5M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;

		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 150f;
		float ww = 150f;
		int be = 1;
		// The sample size is the longer side divided by 150 and truncated, e.g. 1200x800 gives 8
		// and decodes to about 150x100; a 100x80 image keeps 1.
		if (w >= h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		// Keeps the sample size at least 1, for example when the bounds decode reported zero
		// sizes.
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;
		// A fresh stream is needed because the bounds decode consumed the first one.
		isBm = new ByteArrayInputStream(baos.toByteArray());
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}

	/**
	 * 质量压缩
	 * 
	 * @param image
	 * @return
	 */
	private byte[] compressImage(Bitmap image) {

		// Encodes at quality 100, then loops while the output exceeds 32768 bytes. The first pass
		// repeats quality 100, and later passes drop by 2 each time (98, 96, ...).
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int quality = 100;
		while (baos.toByteArray().length > 32768) { // 循环判断如果压缩后图片是否大于32KB,大于继续压缩
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 2;// 每次都减少2
		}
		return baos.toByteArray();
	}
}
