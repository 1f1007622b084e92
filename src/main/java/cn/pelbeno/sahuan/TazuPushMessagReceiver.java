/*
 * Handles push broadcasts, branching on the integer "action" extra. Action 10001 carries a byte
 * payload that is parsed as JSON and shown as a notification. Action 10002 delivers the client id,
 * which is stored in ConfigManager for later rebinding by setUser and bound to the server at once.
 * showNotification posts only when the payload parses and maps to a target intent, and it rotates
 * notification ids through a counter kept in shared preferences.
 */
package cn.pelbeno.sahuan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.BannerInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.yohoutils.Logger;
import cn.yohoutils.StorageUtil;
import cn.yohoutils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TazuPushMessagReceiver extends BroadcastReceiver {

	public static final String TAG = "PushMsgTag";
	private final String FILE_NAME = "tazuPush";
    private final String KEY = "msgID";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		
		// A missing extras bundle maps to 0 and falls through to default, so bundle is non-null
		// inside the cases.
		switch (bundle != null ? bundle.getInt( "action" ) : 0) {
		//通知回调消息
		case 10001: {
			byte[] payload = bundle.getByteArray( "payload" );
			if( payload != null ) {
				// Decoded with the platform default charset.
				String data = new String( payload );
				showNotification( context, data );
				Logger.d( TAG , "Push data:" + data );
			}
			break;
		}
			//初始化回调
		case 10002: {
			String cid = bundle.getString( "clientid" );
			
			ConfigManager.mGetuiClientID = cid;
			// All three callbacks ignore the result, so a failed bind is not retried here.
			MainManager.instance().bindGetuiClientID(cid, new ContentListener<ResultInfo<String>>() {
				@Override
				public void onPreExecute() {
				}
				@Override
				public void onSuccess(ResultInfo<String> result) {
					
				}
				@Override
				public void onError(String errCode, String errDescription) {
				}
			});
			
			Logger.d( TAG , "GET_CLIENTID: " + cid );
			break;
		}
		default: {
			break;
		}
		}
	}

	private void showNotification( Context context ,String data ) {
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService( Context.NOTIFICATION_SERVICE );
		JSONObject jo = null;
		try {
			// Invalid JSON leaves jo null, and the message is then dropped without a notification.
			jo = new JSONObject(data);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if( jo != null ) {
			Notification.Builder builder = new Notification.Builder(context);
			String title = jo.optString("n");
			if(StringUtil.isEmpty(title)){
				title = "撒欢啦";
			}
			String desc = jo.optString("c");
			if(StringUtil.isEmpty(desc)){
				desc = "你有一条未读通知,点击查看";
			}
			// The banner type and value pick the screen to open; when getIntentByPushInfo returns
			// null, no notification is shown.
			BannerInfo bannerInfo = new BannerInfo(jo);
			Intent intentGoto = TazuPublicFunction.getIntentByPushInfo( context ,bannerInfo.getBannerType(), bannerInfo.getBannerValue());
			if(intentGoto != null){
				PendingIntent	contentIntent = PendingIntent
					.getActivity( context, 0, intentGoto, 0 );
				
				builder.setContentIntent( contentIntent )
						.setWhen( System.currentTimeMillis() )
						.setSmallIcon( R.drawable.push )
						.setAutoCancel( true )
						.setContentTitle( title )
						.setContentText( desc );
				Notification notification = builder.getNotification();
			
				// Sound uses the system default, and the LED blinks in the main red color for 500
				// ms on and 500 ms off.
				notification.defaults = Notification.DEFAULT_SOUND;

				notification.ledARGB = context.getResources().getColor( R.color.main_red );
				notification.ledOnMS = 500;
				notification.ledOffMS = 500;
				// Each post increments the stored id and wraps 20 back to 0, so ids cycle through
				// 0 to 19 and the twenty-first notification replaces the one posted twenty
				// earlier.
				int msgID = StorageUtil.getIntDataFromSharedPreferences(context, FILE_NAME , KEY);
				Logger.d( TAG , "GET_CLIENTID: " + "msgID:" + msgID );
				notificationManager.notify( msgID , notification );
				msgID++;
				if(msgID >= 20){
					msgID = 0;
				}
				StorageUtil.saveIntDataBySharedPreferences(context, FILE_NAME, KEY, msgID);
			}
		}
	}
}
