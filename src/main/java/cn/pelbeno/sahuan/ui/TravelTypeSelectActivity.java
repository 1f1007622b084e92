/*
 * Shows the crowdfunding categories as a set of tappable images. init asks PublishManager for the
 * category list, and the listener shows a loading dialog before the request and dismisses it on
 * success or error. On success, updateView rebuilds the image list. Tapping an image sends a
 * signed-out user to LoginActivity and otherwise opens CrowdfundingCreateActivity with that
 * image's category.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.cotroller.PublishManager;
import cn.pelbeno.sahuan.model.CrowdfundingTypeInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelTypeSelectActivity extends BaseActivity {
    private ImageButton vBack;
	private LinearLayout vRecommendLayout;

	public TravelTypeSelectActivity() {
        super(R.layout.activity_traveltype_select);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViews() {
        vBack =(ImageButton) findView(R.id.back);
		vRecommendLayout = (LinearLayout) findViewById(R.id.type_recommend_layout);
    }

    @Override
    protected void init() {
		getDonationType();
    }

    @Override
    protected void setListeners() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

	/**
	 * 更新页面内容
	 */
	private void updateView(JSONArray result ) {
		if (result != null)
		{
			// Old images are cleared first so a repeated load replaces the list instead of
			// appending to it; a null result leaves the current list as it is.
			vRecommendLayout.removeAllViews();
			for (int iLoop = 0; iLoop < result.length(); iLoop++) {
				JSONObject jo = result.optJSONObject(iLoop);
				// Entries that are not JSON objects are skipped without stopping the loop.
				if (jo == null) {
					continue;
				}
				CrowdfundingTypeInfo info = new CrowdfundingTypeInfo(jo);
				ImageView imageView = new ImageView(getApplicationContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The category is stored on the view so the click handler reads it back from the
				// clicked view v.
				imageView.setTag(info);
				SelvetraImageLoader.getInstance().displayImage(info.getImage(), imageView);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						//判断是否登陆
						if (ConfigManager.getUser() == null) {
							//跳到登陆页面
							Intent intent = new Intent(TravelTypeSelectActivity.this.getApplicationContext(), LoginActivity.class);
							startActivity(intent);
						} else {
							CrowdfundingTypeInfo typeInfo= (CrowdfundingTypeInfo) v.getTag();

							Intent intent = new Intent(getApplicationContext(), CrowdfundingCreateActivity.class);
							// Passing the model as an extra requires CrowdfundingTypeInfo to be
							// Serializable or Parcelable.
							intent.putExtra("type", typeInfo);
							startActivity(intent);
						}

					}
				});
				vRecommendLayout.addView(imageView);
			}
		}
	}

	/**
	 * 获取众筹的分类
	 *
	 */
	private void getDonationType() {

		PublishManager.instance().getDonationType(new ContentListener<JSONArray>() {
			// Set in onPreExecute; the null checks skip dismissal when no dialog was shown.
			private ProgressDialog mProgressDialog = null;
			@Override
			public void onSuccess(JSONArray result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				updateView(result);
			}

			@Override
			public void onError(String code, String msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Only msg is shown to the user, and the error code is not used.
				UIUtil.showShortMessage(msg);
			}

			@Override
			public void onPreExecute() {
				mProgressDialog = UIUtil.getLoadingDialog(TravelTypeSelectActivity.this, getResources().getString(R.string.loading));
				mProgressDialog.show();
			}
		});
	}

}
