/*
 * Each screen creates one observer for its code field and registers it with the content resolver.
 * The Handler given to the constructor decides the thread that onChange runs on, and setText needs
 * that thread to be the UI thread. Every change to the store runs the same query again, so a
 * repeated change just writes the same code once more.
 */
package cn.pelbeno.sahuan.util;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS store (registered by the login, register, reset-password and bind-mobile
 * screens on content://sms/). When it changes, the newest unread inbox message is read and its
 * verification code, the first run of 4 to 8 digits, is put into the target field.
 */
public class SmsContentUtil extends ContentObserver {
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	/**
	 * find takes the first run of digits, up to 8 of them: "code 123456, valid 5 min" gives
	 * "123456", and "123456789" gives "12345678".
	 */
	private static final Pattern CODE = Pattern.compile("\\d{4,8}");

	private Activity mActivity;
	private EditText mTarget;

	public SmsContentUtil(Activity activity, Handler handler, EditText target) {
		super(handler);
		mActivity = activity;
		mTarget = target;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// Only unread messages are read, newest first; moveToFirst is false when there are
			// none, and nothing happens.
			cursor = mActivity.getContentResolver().query(SMS_INBOX, new String[] { "body" },
					"read=?", new String[] { "0" }, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(0);
				Matcher matcher = CODE.matcher(body == null ? "" : body);
				if (matcher.find()) {
					String code = matcher.group();
					mTarget.setText(code);
					// Puts the cursor after the code, so typing goes on at the end.
					mTarget.setSelection(code.length());
				}
			}
		} catch (SecurityException e) {
			// Without the READ_SMS permission the code is typed by hand.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
