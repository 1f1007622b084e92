/*
 * Collects a feedback message and a contact string, then submits them through
 * MainManager.feedback. init prefills the contact field from the stored user, taking the mobile
 * number first and the mail address if the mobile is empty. The send button runs commit, which
 * rejects empty text and otherwise sends the contact and the message joined by a colon. The
 * request listener shows a loading dialog in onPreExecute, dismisses it on either outcome, and
 * closes the screen only on success.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;

/**
 * 意见反馈
 *
 */
public class FeedbackActivity extends BaseActivity{
    /**
     * vContent holds the message body; vMobile holds the contact and may hold an email address,
     * because init falls back to the user's mail.
     */
    private EditText vContent = null;
    private EditText vMobile = null;
    
    private ImageButton vBack;
    private TextView vSend;
    
    /**
     * The layout id goes to the BaseActivity constructor; the views read in findViews come from
     * this layout.
     */
    public FeedbackActivity(){
        super(R.layout.activity_feedback);
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    };
    
    @Override
    protected void findViews() {
        vMobile = (EditText) findViewById(R.id.mobile);
        vContent = (EditText) findViewById(R.id.connent);
        vBack = (ImageButton) findViewById(R.id.back);
        vSend = (TextView) findViewById(R.id.send);
    }

    @Override
    protected void init() {
        User user = ConfigManager.getUser();
        if(user != null){
            String mobile = user.getMobile();
            if(!StringUtil.isEmpty(mobile)){
                vMobile.setText(mobile);
            }else{
                String mail = user.getMail();
                if(!StringUtil.isEmpty(mail)){
                    vMobile.setText(mail);
                }
            }
        }        
    }

    @Override
    protected void setListeners() {
        vBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();              
            }
        });
        vSend.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                commit();               
            }
        });        
    }

    /**
     * When the text is empty, only a prompt is shown and no request is made. Otherwise a contact
     * of "13800000000" and a text of "slow" are sent as "13800000000:slow"; an empty contact field
     * gives ":slow".
     */
    private void commit(){
        String content = vContent.getText().toString();
        if(StringUtil.isEmpty(content)){
            UIUtil.showShortMessage("写点什么吧，你的每一次反馈我们都会用心对待");
        }else{
            String mobile = vMobile.getText().toString();
            content = mobile+":"+content;
            MainManager.instance().feedback(content, new ContentListener<String>() {
                // The dialog is created only in onPreExecute, so the callbacks check it for null
                // in case they run without it.
                private ProgressDialog mProgressDialog = null;

                @Override
                public void onSuccess(String result) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
                    // The screen closes only on success; on error it stays open with the typed
                    // text intact, so the user can send again.
                    FeedbackActivity.this.finish();
                }

                @Override
                public void onError(String code, String msg) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onPreExecute() {
                    mProgressDialog = UIUtil.getLoadingDialog(FeedbackActivity.this, "反馈意见提交中......");
                    mProgressDialog.show();
                }
            });
        }
    }    
}
