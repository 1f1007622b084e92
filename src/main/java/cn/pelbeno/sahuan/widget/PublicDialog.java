/*
 * Builds a no-title dialog whose title, message, custom view, OK button and cancel button each
 * appear only when given a non-null value. The constructors only store those values. onCreate runs
 * when the dialog is first shown: it inflates the layout, sizes the window and binds the stored
 * values to the views. Click listeners set before showing replace the default, which just
 * dismisses the dialog. The setDailog* setters edit the views directly, so they work only after
 * onCreate has run.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.yohoutils.Logger;
import cn.yohoutils.SystemUtil;

public class PublicDialog extends Dialog {

	private Context mContext;
	private Button vOKButton = null;
	private Button vCancelButton = null;
	private TextView vTextTitle = null;
	private TextView vTextContent = null;
	private String mTitle = null;
	private RelativeLayout vView = null;
	/**
	 * When non-null, this view is placed inside the layout's RelativeLayout, the title switches to
	 * left alignment and the OK text is recoloured.
	 */
	private View vCustomView = null;
	private String mContent = null;
	private String mOKButtonText = null;
	private String mCancelButtonText = null;
	private View.OnClickListener mOkBtnClicklistener;
	private View.OnClickListener mCancelBtnClicklistener;

	public PublicDialog(Context context, String title, String content, View customView, String okStr,String cancelStr) {
		super(context, R.style.publicdialog);
		mContext = context;
		mTitle = title;
		mContent = content;
		vCustomView = customView;
		mOKButtonText = okStr;
		mCancelButtonText = cancelStr;
	}
	
	public PublicDialog(Context context, String title, String content, String okStr, String cancelStr) {
		this(context, title, content, null, okStr, cancelStr);
	}
	
	public PublicDialog(Context context, String title, View customView, String okStr,String cancelStr) {
		this(context, title, null, customView, okStr, cancelStr);
	}
	
	/**
	 * Message-only variant: title and custom view are null, so both stay hidden.
	 */
	public PublicDialog(Context context, String content, String okStr, String cancelStr) {
		this(context, null, content, null, okStr, cancelStr);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_publicdialog);
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 设置显示窗口大小
		params.width = (int)(displayMetrics.widthPixels * 0.78);
		getWindow().setAttributes(params);
		
		vTextTitle = (TextView)findViewById(R.id.title);
		vView = (RelativeLayout)findViewById(R.id.view);
		vTextContent = (TextView)findViewById(R.id.content);
		vOKButton = (Button)findViewById(R.id.btnOK);
		vCancelButton = (Button)findViewById(R.id.btncancel);
		// Only a null title hides the title row; an empty string still shows it.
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
		if(vCustomView != null){
			vView.setVisibility(View.VISIBLE);
			// The container is cleared first so the custom view is its only child.
			vView.removeAllViews();
			vView.addView(vCustomView);
			vTextTitle.setGravity(Gravity.LEFT);
			int padding32 = SystemUtil.dip2px(mContext, 32.0F);
			int padding16 = SystemUtil.dip2px(mContext, 16.0F);
			// Left padding is 32 dp and top and bottom padding are 16 dp, converted to pixels by
			// SystemUtil.dip2px; right padding is 0.
			vTextTitle.setPadding(padding32, padding16, 0, padding16);
			vOKButton.setTextColor(mContext.getResources().getColor(R.color.main_default));
		}else{
			vView.setVisibility(View.GONE);
		}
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
		// Listeners are read only here, so setOkBtnClicklistener and setCancelBtnClicklistener
		// must be called before the dialog is first shown; later calls do not reach the buttons.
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
		// vTextTitle is null until onCreate runs; a null argument leaves the current title
		// unchanged.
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
	 * Created with the instance, so it is already set when onCreate falls back to it; dismissing
	 * is the only default button action.
	 */
	private View.OnClickListener buttonDefaultClick = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};
	
}
