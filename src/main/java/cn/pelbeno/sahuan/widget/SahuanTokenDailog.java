/*
 * Shows a no-title dialog with an optional image loaded from a URL, above an optional title,
 * message and up to two buttons; each part is shown only when its value is present. The
 * constructor only stores the values; onCreate inflates view_sahuantoken, sizes the window and
 * binds them. Button listeners set before showing replace the default, which dismisses the dialog.
 * The setDailog* setters need the views that onCreate looks up.
 */
package cn.pelbeno.sahuan.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.yohoutils.Logger;
import cn.yohoutils.StringUtil;

public class SahuanTokenDailog extends Dialog {

	private Context mContext;
	private Button vOKButton = null;
	private Button vCancelButton = null;
	private TextView vTextTitle = null;
	private TextView vTextContent = null;
	private ImageView vImage = null;
	private String mImageUrl = null;
	private String mTitle = null;
	private String mContent = null;
	private String mOKButtonText = null;
	private String mCancelButtonText = null;
	private View.OnClickListener mOkBtnClicklistener;
	private View.OnClickListener mCancelBtnClicklistener;

	public SahuanTokenDailog(Context context, String imageUrl, String title, String content, String okStr,String cancelStr) {
		// Uses the same publicdialog style as PublicDialog; any text argument may be null to hide
		// its view.
		super(context, R.style.publicdialog);
		mContext = context;
		mImageUrl = imageUrl;
		mTitle = title;
		mContent = content;
		mOKButtonText = okStr;
		mCancelButtonText = cancelStr;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_sahuantoken);
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 设置显示窗口大小
		params.width = (int)(displayMetrics.widthPixels * 0.9);
		getWindow().setAttributes(params);
		
		vImage = (ImageView)findViewById(R.id.token_img);
		vTextTitle = (TextView)findViewById(R.id.title);
		vTextContent = (TextView)findViewById(R.id.content);
		vOKButton = (Button)findViewById(R.id.btnOK);
		vCancelButton = (Button)findViewById(R.id.btncancel);
		// The image is hidden when StringUtil.isEmpty reports the URL empty. Otherwise it is
		// handed to SelvetraImageLoader for display.
		if (StringUtil.isEmpty(mImageUrl)) {
			vImage.setVisibility(View.GONE);
		} else {
			SelvetraImageLoader.getInstance().displayImage(mImageUrl, vImage);
			vImage.setVisibility(View.VISIBLE);
		}
		// The title and message are hidden only when null, while the image URL is tested with
		// StringUtil.isEmpty instead.
		if(mTitle != null){
			vTextTitle.setVisibility(View.VISIBLE);
			vTextTitle.setText(mTitle);
		}else{
			vTextTitle.setVisibility(View.GONE);
		}
		if(mContent != null){
			vTextContent.setText(mContent);
		}else{
			vTextContent.setVisibility(View.GONE);
		}
		// A null button text hides that button; if both texts are null, no button is visible.
		if(mOKButtonText != null){
			vOKButton.setText(mOKButtonText);
			vOKButton.setGravity(Gravity.CENTER);
		}else{
			vOKButton.setVisibility(View.GONE);
		}
		if(mCancelButtonText != null){
			vCancelButton.setText(mCancelButtonText);
			vCancelButton.setGravity(Gravity.CENTER);
		}else{
			vCancelButton.setVisibility(View.GONE);
		}
		// Listeners are read only here, so setters called after the dialog is first shown do not
		// reach the buttons.
		if(mOkBtnClicklistener != null){
			vOKButton.setOnClickListener(mOkBtnClicklistener);
		}else{
			vOKButton.setOnClickListener(buttonDefaultClick);
		}
		if(mCancelBtnClicklistener != null){
			vCancelButton.setOnClickListener(mCancelBtnClicklistener);
		}else{
			vCancelButton.setOnClickListener(buttonDefaultClick);
		}
	}
	
	/**
	 * 修改对话框的标题
	 */
	public void setDailogTitle(String text) {
		// vTextTitle is assigned in onCreate, so calling this before the dialog is shown meets a
		// null view.
		if(text != null){
			vTextTitle.setText(text);
		}
	    
	}
	
	/**
	 * 修改对话框的消息内容
	 */
	public void setDailogContext(String text) {
		if(text != null){
			vTextContent.setText(text);
		}
	}
	
	/**
	 * 修改确定按钮文字
	 */
	public void setDailogOKStr(String text) {
		// Changes only the text; a button hidden because its OK text was null stays hidden.
		if(text != null){
			vOKButton.setText(text);
		}
	}
	
	/**
	 * 修改取消按钮文字
	 */
	public void setDailogCancelStr(String text) {
		if(text != null){
			vCancelButton.setText(text);
		}
	}
	
	public void setOkBtnClicklistener(View.OnClickListener okBtnClicklistener) {
		mOkBtnClicklistener = okBtnClicklistener;
	}
	
	public void setCancelBtnClicklistener(View.OnClickListener cancelBtnClicklistener) {
		this.mCancelBtnClicklistener = cancelBtnClicklistener;
	}
	
	@Override
	protected void onStop() {
		Logger.d("TAG", "+++++++++++++++++++++++++++");
	}
	
	/**
	 * Created with the instance, so it is non-null when onCreate falls back to it.
	 */
	private View.OnClickListener buttonDefaultClick = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};
	
}
