/*
 * On KitKat and newer, a non-fullscreen window gets a translucent status bar. Its content view is
 * painted main_red and padded down by the status bar height so content sits below the bar. A
 * fullscreen window has the flag cleared, a fixed blue background and no padding. The height is
 * read from the internal dimen resource through reflection, with 20 dp as the fallback.
 */
package cn.pelbeno.sahuan.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.pelbeno.sahuan.R;
import cn.yohoutils.SystemUtil;

import java.lang.reflect.Field;

@SuppressLint("InlinedApi")
public class StatusbarTranslucent {
	/**
	 * 设置状态栏
	 * @param activity
	 */
	public static void setup(Activity activity) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			int flag = window.getAttributes().flags;
			// OR-ing FULLSCREEN into the flags changes them only when that bit is unset, so this
			// branch handles non-fullscreen windows.
			if ((WindowManager.LayoutParams.FLAG_FULLSCREEN | flag) != flag) {
				window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				int statusBarHeight = getStatusbarHeight(activity);
				
				View view = window.findViewById(android.R.id.content);
				view.setBackgroundColor(activity.getResources().getColor(R.color.main_red));
				view.setPadding(0, statusBarHeight, 0, 0);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				
				View view = window.findViewById(android.R.id.content);
				view.setBackgroundColor(0xff0099ff);
				view.setPadding(0, 0, 0, 0);
			}
		}
	}
	
	/**
	 * 获取状态栏高度
	 * @param context
	 * @return
	 */
	private static int getStatusbarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			// Reads the resource id of the internal status_bar_height dimen through reflection;
			// any failure falls back to 20 dp converted to pixels.
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object dimenObject = dimenClass.newInstance();
			Field field = dimenClass.getField("status_bar_height");
			int resId = Integer.parseInt(field.get(dimenObject).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(resId);
		} catch (Exception e) {
			e.printStackTrace();
			statusBarHeight = SystemUtil.dip2px(context, 20);
		}
		return statusBarHeight;
	}
}
