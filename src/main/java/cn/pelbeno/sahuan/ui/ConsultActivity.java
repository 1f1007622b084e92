/*
 * Shows one contact record and offers actions on it: the record is a JSONObject that init takes
 * from the shared static TazuApplication.mHashMap under "json". updateView adds avatar, name,
 * phone, time-range and note rows to the content layout. The buttons act on the same record: one
 * dials its mobile number, one puts type 1, name and the start and end times back into the shared
 * map and opens TravelPublishActivity, and the avatar opens UserPageActivity with the record's
 * uid. findViews must have set the view fields before init and setListeners use them.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import org.json.JSONObject;

public class ConsultActivity extends BaseActivity {

	private JSONObject mJson = null;
	private LinearLayout vContentLayout = null;
	private ImageView vAvatar = null;
	private Button vCall = null;
	private Button vCreateTravel = null;

	public ConsultActivity() {
		super(R.layout.activity_consult);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		vContentLayout = (LinearLayout) findViewById(R.id.content_layout);
		vAvatar = (ImageView) findViewById(R.id.avator);
		vCall = (Button) findViewById(R.id.callBtn);
		vCreateTravel = (Button) findViewById(R.id.createTravelBtn);
	}

	@Override
	protected void init() {
		// The "json" entry is read and then removed, so only the first instance to start gets it.
		// A later instance finds no entry, shows the parse error message and closes, as its
		// buttons need the record.
		if (TazuApplication.mHashMap.containsKey("json")) {
			mJson = (JSONObject) TazuApplication.mHashMap.get("json");
			TazuApplication.mHashMap.remove("json");
		}
		if (mJson == null) {
			UIUtil.showShortMessage("数据解析错误");
			finish();
		} else {
			updateView();
			setTitle("约!约!约!");
		}
	}

	@Override
	protected void setListeners() {
		vCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtil.call(ConsultActivity.this, mJson.optString("mobile"));
			}
		});
		vCreateTravel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						TravelPublishActivity.class);
				// These values go in the shared static map, not in Intent extras, so they stay
				// there until some code removes them.
				TazuApplication.mHashMap.put("type", 1);
				TazuApplication.mHashMap.put("name",
						mJson.optString("nickname"));
				TazuApplication.mHashMap.put("startTime",
						mJson.optString("start_time"));
				TazuApplication.mHashMap.put("endTime",
						mJson.optString("end_time"));
				startActivity(intent);
			}
		});
		vAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						UserPageActivity.class);
				intent.putExtra("UserID", mJson.optString("uid"));
				startActivity(intent);

			}
		});
	}

	/**
	 * Adds rows in a fixed order (name, phone, time, note) and skips any row for which
	 * getSingleInfoItem returns null. optString gives "" for a missing key, so the joined time
	 * text is at least " - " and is never empty. That means the time row always appears, even as "
	 * - " when both times are missing.
	 */
	private void updateView() {

		SelvetraImageLoader.getInstance().displayImage(mJson.optString("avatar"),
				vAvatar);

		LinearLayout layout = getSingleInfoItem("姓名：",
				mJson.optString("nickname"));
		if (layout != null) {
			vContentLayout.addView(layout);
		}

		layout = getSingleInfoItem("电话：", mJson.optString("mobile"));
		if (layout != null) {
			vContentLayout.addView(layout);
		}

		String startTime = mJson.optString("start_time");
		String endTime = mJson.optString("end_time");

		layout = getSingleInfoItem("时间：", startTime + " - " + endTime);
		if (layout != null) {
			vContentLayout.addView(layout);
		}

		layout = getSingleInfoItem("备注：", mJson.optString("content"));
		if (layout != null) {
			vContentLayout.addView(layout);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// The home item finishes the activity; every item, home included, still goes on to the
		// superclass handler for the return value.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates one title/content row, or returns null when the content is empty or the literal
	 * text "null". That text is what optString gives for a JSON null, so ("电话：", "null") yields no
	 * row. An empty title is shown as "".
	 */
	private LinearLayout getSingleInfoItem(String titleStr, String contentStr) {
		LinearLayout layout = (LinearLayout) View.inflate(
				getApplicationContext(), R.layout.view_item_info, null);

		TextView title = (TextView) layout.findViewById(R.id.info_title);
		TextView content = (TextView) layout.findViewById(R.id.info_content);

		title.setText(StringUtil.isEmpty(titleStr) ? "" : titleStr);
		if (StringUtil.isEmpty(contentStr) || "null".equals(contentStr)) {
			layout = null;
		} else {
			content.setText(contentStr);
		}
		return layout;
	}
}
