/*
 * Edits one profile field, nickname or signature, chosen by an "id" value the caller puts in
 * TazuApplication.mHashMap along with the current text under "UserInfo"; both keys are removed
 * once read. Commit sends only that field through UserManager.updateUserInfo, and on success it
 * saves the new value locally and closes the screen.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.UserManager;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.Logger;

public class EditActivity extends BaseActivity {

	/**
	 * The caller stores one of these values under "id" to pick the edited field; mInfoType is
	 * compared against them in init, on commit and on success.
	 */
	public static int INFOTYPE_NICKNAME = 0; // 修改昵称
	public static int INFOTYPE_DESC = 1; // 签名

	private ImageButton vBack = null;// 返回按钮
	private TextView vTitle = null;// 标题
	private TextView vCommit = null;
	private EditText vEdit = null;

	private int mInfoType = INFOTYPE_NICKNAME;

	public EditActivity() {
		super(R.layout.activity_edit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 查找view
	 */
	protected void findViews() {
		vEdit = (EditText) findViewById(R.id.edit_text);
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vCommit = (TextView) findViewById(R.id.commit);
	}

	/**
	 * 数据初始化
	 */
	protected void init() {
		if (TazuApplication.mHashMap.containsKey("id")) {
			// If "id" is absent the type stays INFOTYPE_NICKNAME. Any value other than the two
			// constants leaves the title unset and makes commit do nothing.
			mInfoType = (Integer) TazuApplication.mHashMap.get("id");
			TazuApplication.mHashMap.remove("id");
		}
		// Without "UserInfo" the editor starts empty.
		String content = "";
		if (TazuApplication.mHashMap.containsKey("UserInfo")) {
			content = (String) TazuApplication.mHashMap.get("UserInfo");
			TazuApplication.mHashMap.remove("UserInfo");
		}
		vEdit.setText(content);

		// The nickname is kept to one line, and the signature gets at least five lines.
		if (mInfoType == INFOTYPE_NICKNAME) {
			vTitle.setText("编辑昵称");
			vEdit.setSingleLine(true);
		} else if (mInfoType == INFOTYPE_DESC) {
			vTitle.setText("编辑签名");
			vEdit.setMinLines(5);
		}

	}

	/**
	 * 设置监听
	 */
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
				// Only the edited field is passed, and the other four arguments are null. The text
				// is sent without checks, so an empty string is submitted too.
				String content = vEdit.getText().toString();
				if (mInfoType == INFOTYPE_NICKNAME) {
					updateUserInfo(content, null, null, null, null);
				} else if (mInfoType == INFOTYPE_DESC) {
					updateUserInfo(null, null, null, null, content);
				}
			}
		});

		// The watcher only logs; it does not change or validate the text.
		vEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.d("ss", "vEdit:onTextChanged");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Logger.d("ss", "vEdit:beforeTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				Logger.d("ss", "vEdit:afterTextChanged");
			}
		});
	}

	/**
	 * nickname and desc are final so onSuccess can save the value that was submitted, choosing
	 * which one by mInfoType.
	 */
	private void updateUserInfo(final String nickname, String sex, String birthday, String city, final String desc) {
		UserManager.instance().updateUserInfo(nickname, sex, birthday, city, desc, new ContentListener<String>() {
			private ProgressDialog mProgressDialog = null;

			@Override
			public void onSuccess(String result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (mInfoType == INFOTYPE_NICKNAME) {
					UIUtil.showShortMessage("昵称修改成功");
					ConfigManager.saveNewNickname(getApplicationContext(), nickname);
				} else if (mInfoType == INFOTYPE_DESC) {
					UIUtil.showShortMessage("个人说明修改成功");
					ConfigManager.saveNewUserDesc(getApplicationContext(), desc);
				}
				// The screen closes only on success; on error it stays open with the text for
				// another try.
				finish();
			}

			@Override
			public void onError(String code, String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				UIUtil.showShortMessage(msg);
			}

			@Override
			public void onPreExecute() {
				// The dialog is shown before the request and dismissed in both onSuccess and
				// onError.
				mProgressDialog = UIUtil.getLoadingDialog(EditActivity.this, "数据提交中...");
				mProgressDialog.show();
			}
		});
	}
}
