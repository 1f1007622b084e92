/*
 * Collects an amount, a contact mobile number and a message for booking the user passed in
 * mHashMap under "UserInfo", then hands them to PayActivity. init fills in the mobile number from
 * ConfigManager's current user and finishes the screen when no user was passed. commit checks the
 * inputs, puts them on the intent and also stores this activity in mHashMap under "id".
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;

public class AppointmentActivity extends BaseActivity {
	private TextView vTitle = null;
	private EditText vAmount = null;
	private EditText vContent = null;
	private EditText vMobile = null;
	private Button vPay = null;
	
	/**
	 * The user being booked; it is put on the intent with putExtra, so User has to be Serializable
	 * or Parcelable.
	 */
	private User mCaptain=null;

	public AppointmentActivity() {
		super(R.layout.activity_appointment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vTitle = (TextView) findViewById(R.id.title);
		vAmount = (EditText) findViewById(R.id.amount);
		vMobile = (EditText) findViewById(R.id.mobile);
		vContent = (EditText) findViewById(R.id.connent);
		vPay = (Button) findViewById(R.id.payBtn);
	}

	@Override
	protected void init() {
		User user=ConfigManager.getUser();
		if(user!=null){
			String mobile=user.getMobile();
			// Fills in only a non-empty stored number, leaving the field for the user otherwise.
			if(!StringUtil.isEmpty(mobile)){
				vMobile.setText(mobile);
			}
		}
		
		if(TazuApplication.mHashMap.containsKey("UserInfo")){
			mCaptain=(User)TazuApplication.mHashMap.get("UserInfo");
			// A key that is present but holds null is treated the same as a missing key.
			if(mCaptain==null){
				UIUtil.showShortMessage("缺少小友数据");
				finish();
			}else{
				String title = "又旅行-预约" + mCaptain.getNickname();
				vTitle.setText(title);
				setTitle("预约付款");
			}
		}else{
			UIUtil.showShortMessage("缺少小友数据");
			finish();
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void setListeners() {
		vPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	private void commit(){
		String content=vContent.getText().toString();
		String mobile=vMobile.getText().toString();
		// The mobile number is checked first; on failure focus moves to that field and nothing is
		// sent.
		if(StringUtil.isEmpty(mobile)){
			UIUtil.showShortMessage("输入手机号，以便小友和您联系");
			vMobile.requestFocus();
			return;
		}
		
		String amount=vAmount.getText().toString();
		// Text that does not parse becomes 0 here. "abc" gives 0 and is rejected, as is "0"; "50"
		// passes.
		int iAmount=StringUtil.valueOfInt(amount, 0);
		if(StringUtil.isEmpty(amount) || iAmount<=0){
			UIUtil.showShortMessage("请输入不小于0的金额");
			vAmount.requestFocus();
			return;
		}
		
		Intent intent=new Intent();
		intent.setClass(getApplicationContext(), PayActivity.class);
		intent.putExtra("from", 0);
		intent.putExtra("UserInfo", mCaptain);
		// The amount goes on as the typed string, not the parsed int.
		intent.putExtra("amount", amount);
		intent.putExtra("mobile", mobile);
		intent.putExtra("content", content);
		
		// This activity is left in mHashMap under "id" for the next screen to read.
		TazuApplication.mHashMap.put("id", this);
		startActivity(intent);
	}
	
}
