/*
 * Shows the user's saved contacts in a list and lets them add, edit and delete entries through a
 * slide-up form and a confirm dialog. init starts a fetch through MainManager, and the result
 * fills mInfoList, which then feeds the inner adapter. mInfoList is shared: the fetch replaces it,
 * while the save and delete callbacks change it in place and hand it back to the adapter.
 * mCurContactID records which contact the form is editing (null means a new one); both the form's
 * button label and the save request read it. init uses vList, so findViews must have run before
 * it.
 */
package cn.pelbeno.sahuan.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.ContactInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @use 报名人列表
 */
public class PeopleListActivity extends BaseActivity {
	
	private ListView vList = null;
	private ImageButton vBack = null;
	private TextView vTitle = null;	
	private ImageView vTitleAdd = null;
	private LinearLayout vBlankLayout = null;
	
	private PeopleListAdapter mAdapter = null;
	/**
	 * Null until the fetch returns or a first save creates it. Its indexes are taken to match list
	 * positions, because the click handlers index it with the tapped position.
	 */
	private List<ContactInfo> mInfoList = null;
	
	private RelativeLayout vAddPersonLayout = null;
	private LinearLayout vAddPersonBackground = null;
	private Button vAdd = null;
	private Button vCancel = null;
	/**
	 * Null or empty means the form adds a new contact; otherwise it holds the id of the row being
	 * edited and is sent with the save.
	 */
	private String mCurContactID = null; 

	public PeopleListActivity() {
		super(R.layout.activity_people_list);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void findViews() {
		vList = (ListView) findViewById(R.id.list);
		vBack = (ImageButton) findViewById(R.id.back);
		vTitle = (TextView) findViewById(R.id.title);
		vTitleAdd = (ImageView) findViewById(R.id.title_add);
		vAddPersonLayout = (RelativeLayout) findViewById(R.id.addPersonLayout);
		vAddPersonBackground = (LinearLayout) findViewById(R.id.addPersonBackground);
		vAdd = (Button) findViewById(R.id.add);
		vCancel = (Button) findViewById(R.id.cancel);
		vBlankLayout = (LinearLayout) findViewById(R.id.layout_blank);
	}

	@Override
	protected void init() {
		// The adapter starts with no data; getContactList fills it later, when its callback runs.
		mAdapter = new PeopleListAdapter(getApplicationContext(), null);
		vList.setAdapter(mAdapter);
		
		getContactList();
		
		vTitle.setText("报名人列表");
	}
	
	@Override
	protected void setListeners() {
		vBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		vTitleAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the id before opening makes the form a new-contact form, so the button
				// shows the add label and the save sends a null id.
				mCurContactID = null;
				showOrHideAddPersonLayout(null);
			}
		});
		
		vList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list may still be null before the fetch finishes, and the position may lie
				// beyond its end; either case ignores the tap.
				if(mInfoList != null && mInfoList.size() > position) {
					ContactInfo info = mInfoList.get(position);
					mCurContactID = info.getId();
					showOrHideAddPersonLayout(info);
				}
			}
		});
		
		vList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mInfoList != null && mInfoList.size() > position) {
					// Returning true consumes the long press, so the ordinary item click does not
					// also open the edit form.
					showConfirmDialog("确认删除?", mInfoList.get(position), position);
					return true;
				}
				return false;
			}
		});
		
		vAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in order (name, mobile, ID card). The first failure shows a
				// toast, focuses that field and stops, so nothing is sent.
				final EditText vName = (EditText) vAddPersonBackground.findViewById(R.id.name);
				final String name = vName.getText().toString();
				if(StringUtil.isEmpty(name)) {
					Toast.makeText(getApplicationContext(), "请输入姓名", Toast.LENGTH_SHORT).show();
					vName.requestFocus();
					return;
				}
				
				final EditText vMobile= (EditText) vAddPersonBackground.findViewById(R.id.phone);
				final String mobile = vMobile.getText().toString();
				// Only a lower bound applies: 10 characters are rejected, while 11 or 12 pass.
				if(StringUtil.isEmpty(mobile) || mobile.length() < 11) {
					Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
					vMobile.requestFocus();
					return;
				}
				
				final EditText vIdCard = (EditText) vAddPersonBackground.findViewById(R.id.idCard);
				final String idCard = vIdCard.getText().toString();
				// The length must be exactly 15 or 18; for example 17 characters are rejected.
				if(StringUtil.isEmpty(idCard) || (idCard.length()!= 15 && idCard.length()!= 18)) {
					Toast.makeText(getApplicationContext(), "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
					vIdCard.requestFocus();
					return;
				}
				
				// This local copy of the typed values is what goes into the list on success, so
				// the screen updates without fetching again.
				final ContactInfo contactInfo = new ContactInfo();
				contactInfo.setId(mCurContactID);
				contactInfo.setName(name);
				contactInfo.setMobile(mobile);
				contactInfo.setCard(idCard);
				
				MainManager.instance().setContact(mCurContactID, name, mobile, idCard, new ContentListener<ResultInfo<ContactInfo>>() {
					// A separate dialog exists per request: onPreExecute creates it, and success
					// or error dismisses it. The null checks cover a callback that arrives without
					// onPreExecute having run.
					private ProgressDialog mProgressDialog = null;
					@Override
					public void onSuccess(ResultInfo<ContactInfo> result) {
						if(mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if(result != null) {
							if(mInfoList == null) {
								mInfoList = new ArrayList<ContactInfo>();
							}
							
							// When editing, every entry that ContactInfo.equals judges equal is
							// replaced; when adding, the new contact is appended at the end.
							if(!StringUtil.isEmpty(mCurContactID)) {
								for(int i=0; i<mInfoList.size(); i++) {
									ContactInfo info = mInfoList.get(i);
									if(info !=null && contactInfo.equals(info)) {
										mInfoList.set(i, contactInfo);
									}
								}
							}else {
								mInfoList.add(contactInfo);
							}
							// a new row takes the id the server gave it, so it can be edited or deleted
							if(result.getInfo() != null) contactInfo.setId(result.getInfo().getId());
							// The displayed list changes once the server has saved the contact;
							// onError only shows the message.
							mAdapter.setDataSource(mInfoList);
							// The form is open at this point, so this call hides it; the fields
							// are then cleared again and the edit id reset.
							showOrHideAddPersonLayout(null);
							mCurContactID = null;
							vName.setText("");
							vMobile.setText("");
							vIdCard.setText("");
						}
					}
					@Override
					public void onPreExecute() {
						mProgressDialog = UIUtil.getLoadingDialog(PeopleListActivity.this, "数据提交中...");
						mProgressDialog.show();
					}
					@Override
					public void onError(String code, String msg) {
						if(mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						UIUtil.showShortMessage(msg);
					}
				});
			}
		});
		
		vCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideAddPersonLayout(null);
			}
		});
		
		// Consume clicks so they don't reach the outer layout, which closes the form
		vAddPersonBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		vAddPersonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideAddPersonLayout(null);
			}
		});
	}

	/**
	 * Toggles the form. The three fields are always cleared first, so hiding discards typed input.
	 * If the form is hidden, it is filled from info when given and slides up from one own-height
	 * below over 200 ms; if visible, it slides back down. The button label comes from
	 * mCurContactID, so callers must set it before calling. Visibility changes right after each
	 * animation starts, so the next call already sees the new state.
	 */
	private void showOrHideAddPersonLayout(ContactInfo info) {
		EditText vName = (EditText) vAddPersonBackground.findViewById(R.id.name);
		EditText vMobile= (EditText) vAddPersonBackground.findViewById(R.id.phone);
		EditText vIdCard = (EditText) vAddPersonBackground.findViewById(R.id.idCard);
		vName.setText("");
		vMobile.setText("");
		vIdCard.setText("");
		if(!StringUtil.isEmpty(mCurContactID)) {
			vAdd.setText("修改");
		}else {
			vAdd.setText("添加");
		}
		if(vAddPersonLayout.getVisibility() == View.GONE) {
			if(info != null) {
				vName.setText(info.getName());
				vMobile.setText(info.getMobile());
				vIdCard.setText(info.getCard());
			}
			TranslateAnimation showaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			showaction.setDuration(200);
			vAddPersonLayout.startAnimation(showaction);
			vAddPersonLayout.setVisibility(View.VISIBLE);
		} else if (vAddPersonLayout.getVisibility() == View.VISIBLE) {
			TranslateAnimation hideaction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			hideaction.setDuration(200);
			vAddPersonLayout.startAnimation(hideaction);
			vAddPersonLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open form first and leaves the screen only when the form is hidden.
		if(vAddPersonLayout.getVisibility() == View.VISIBLE) {
			showOrHideAddPersonLayout(null);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Builds a confirm dialog 90% of TazuApplication.SCREEN_W wide; for example, 1080 gives 972
	 * pixels. On OK, the row at pos is removed and the adapter refreshed before the delete request
	 * goes out; the request's callbacks only show a toast.
	 */
	private void showConfirmDialog(String text, final ContactInfo info, final int pos) {
		final Dialog dialog = new Dialog(this, R.style.ShareDialog);
		dialog.setContentView(R.layout.item_public_dialog);
		
		LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = (int) (TazuApplication.SCREEN_W * 0.9);
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(layoutParams);
		
		TextView vContent = (TextView)dialog.findViewById(R.id.dialog_content);
		vContent.setText(text);
		
		View vOK = dialog.findViewById(R.id.dialog_ok);
		View vCancel = dialog.findViewById(R.id.dialog_cancel);

		vOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				// The list is checked again because it may have changed between opening the dialog
				// and confirming.
				if(mInfoList!= null && mInfoList.size() > pos) {
					mInfoList.remove(pos);
					mAdapter.setDataSource(mInfoList);
					MainManager.instance().delContact(info.getId(), new ContentListener<ResultInfo<String>>() {
						@Override
						public void onSuccess(ResultInfo<String> result) {
							// Uses the server's message, falling back to a fixed success text when
							// it is empty.
							String msg = result.getMessage();
							if(StringUtil.isEmpty(msg)) {
								msg = "操作成功";
							}
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onPreExecute() {
						}
						@Override
						public void onError(String code, String msg) {
							if(!StringUtil.isEmpty(msg)) {
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
					
					
			}
		});

		vCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();	
	}
	private void getContactList() {
		MainManager.instance().getContactList(new ContentListener<ResultInfo<ContactInfo>>() {
			@Override
			public void onSuccess(ResultInfo<ContactInfo> result) {
				if(result != null) {
					// Replaces the whole list with the server's. The adapter is updated only when
					// the list has entries, so an empty or null response leaves the adapter
					// unchanged; errors are ignored here.
					mInfoList = result.getInfoList();
					if(mInfoList != null && mInfoList.size() != 0) {
						mAdapter.setDataSource(mInfoList);
					}
				}
			}
			@Override
			public void onPreExecute() {
			}
			@Override
			public void onError(String code, String msg) {
			}
		});
	}

	private void setBlakLayoutStatus(int status) {
		final ImageView blankImage = (ImageView) vBlankLayout.findViewById(R.id.image_blank);
		final TextView tryRefresh = (TextView) vBlankLayout.findViewById(R.id.tryrefreshbtn);
		switch (status) {
		case 0:
			vBlankLayout.setVisibility(View.GONE);
			break;
		case 1:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.share_unlink);
			tryRefresh.setVisibility(View.VISIBLE);
			tryRefresh.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getContactList();
				}
			});
			break;
		case 2:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.icon_more);
			tryRefresh.setVisibility(View.GONE);
			break;
		case 3:
			vBlankLayout.setVisibility(View.VISIBLE);
			blankImage.setBackgroundResource(R.drawable.data_null);
			blankImage.setBackgroundResource(R.drawable.live_null);
			tryRefresh.setText("添加一个");
			tryRefresh.setVisibility(View.VISIBLE);
			tryRefresh.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), PeopleListActivity.class);
					startActivity(intent);
				}
			});
			break;
		default:
			break;
		}

	}
	
	/**
	 * getItemLayout names the row layout. initView stores the row's TextViews in a ViewHolder as
	 * the view's tag, and bindView reads that holder back to fill the row.
	 */
	public class PeopleListAdapter extends EfficientAdapter<ContactInfo>{

		public PeopleListAdapter(Context context, List<ContactInfo> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.item_people_list;
		}

		@Override
		protected void initView(View v) {
			// A view that already carries a holder skips the lookups, so a reused row keeps its
			// first holder.
			if(v.getTag() == null) {
				ViewHolder holder = new ViewHolder();
				holder.vName = (TextView) v.findViewById(R.id.name);
				holder.vMobile = (TextView) v.findViewById(R.id.mobile);
				holder.vCard = (TextView) v.findViewById(R.id.card);
				v.setTag(holder);
			}
		}

		@Override
		protected void bindView(View view, ContactInfo info, int pos) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.vName.setText(info.getName());
			
			// Show only the first 3 and last 4 characters of mobile and ID card
			String mobile = info.getMobile();
			// For example, a mobile "12345678901" is shown as "123****8901", and an 18-character
			// card shows only 11 characters, the middle being replaced by four asterisks.
			if(mobile != null) {
				mobile = mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
				holder.vMobile.setText(mobile);
			}
			
			String card = info.getCard();
			if(card != null) {
				card = card.substring(0, 3) + "****" + card.substring(card.length() - 4);
				holder.vCard.setText(card);
			}
		}
		
		private class ViewHolder {
			private TextView vName;
			private TextView vMobile;
			private TextView vCard;
		}
		
	}
}
