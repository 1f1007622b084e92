// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: an input bar with a row of [emoticons button, edit text, "+" button, send button] and a
// panel below it. The emoticons button opens a grid of the builder's emoticons (a tap inserts the
// emoticon's text, shown as its image, at the cursor; "删除" deletes back); the "+" button opens the
// views given to add(); touching the edit text closes the panel.
package com.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;
import com.keyboard.utils.EmoticonsKeyboardBuilder;
import com.keyboard.utils.EmoticonsRexgexUtils;
import com.keyboard.utils.imageloader.ImageBase;
import com.keyboard.view.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;

public class XhsEmoticonsKeyBoardBar extends LinearLayout {

	public interface KeyBoardBarViewListener {
		void OnKeyBoardStateChange(int state, int height);

		void OnSendBtnClick(String msg);

		void OnVideoBtnClick();

		void OnMultimediaBtnClick();
	}

	private final LinearLayout mChatLayout;
	private final EmoticonsEditText mEtChat;
	private final Button mMediaBtn;
	private final FrameLayout mAutoView;
	private final LinearLayout mFaceView;
	private final GridView mFaceGrid;
	private final Button mDelBtn;
	private final List<View> mAddedViews = new ArrayList<View>();
	private final List<EmoticonBean> mEmoticons = new ArrayList<EmoticonBean>();
	private KeyBoardBarViewListener mListener;

	public XhsEmoticonsKeyBoardBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
		int match = ViewGroup.LayoutParams.MATCH_PARENT;

		mChatLayout = new LinearLayout(context);
		Button faceBtn = new Button(context);
		faceBtn.setText("表情");
		mEtChat = new EmoticonsEditText(context);
		mMediaBtn = new Button(context);
		mMediaBtn.setText("+");
		Button sendBtn = new Button(context);
		sendBtn.setText("发送");
		mChatLayout.addView(faceBtn, new LayoutParams(wrap, wrap));
		mChatLayout.addView(mEtChat, new LayoutParams(0, wrap, 1f));
		mChatLayout.addView(mMediaBtn, new LayoutParams(wrap, wrap));
		mChatLayout.addView(sendBtn, new LayoutParams(wrap, wrap));
		addView(mChatLayout, new LayoutParams(match, wrap));

		mAutoView = new FrameLayout(context);
		mAutoView.setVisibility(GONE);
		mFaceView = new LinearLayout(context);
		mFaceView.setOrientation(VERTICAL);
		mFaceGrid = new GridView(context);
		mFaceGrid.setAdapter(new FaceAdapter());
		mDelBtn = new Button(context);
		mDelBtn.setText("删除");
		mFaceView.addView(mFaceGrid, new LayoutParams(match, wrap));
		mFaceView.addView(mDelBtn, new LayoutParams(wrap, wrap));
		mAutoView.addView(mFaceView, new FrameLayout.LayoutParams(match, wrap));
		addView(mAutoView, new LayoutParams(match, wrap));

		faceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePanel(mFaceView);
			}
		});
		mMediaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePanel(null);
				if (mListener != null) {
					mListener.OnMultimediaBtnClick();
				}
			}
		});
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.OnSendBtnClick(mEtChat.getText().toString());
				}
			}
		});
		mDelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteBeforeCursor();
			}
		});
		mFaceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insertEmoticon(mEmoticons.get(position).getContent());
			}
		});
		mEtChat.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					hideAutoView();
				}
				return false;
			}
		});
	}

	/** Fills the emoticon grid with the emoticons of every set, laid out as the first set says. */
	public void setBuilder(EmoticonsKeyboardBuilder builder) {
		mEmoticons.clear();
		ArrayList<EmoticonSetBean> sets = builder.getEmoticonSetBeanList();
		for (EmoticonSetBean set : sets) {
			mEmoticons.addAll(set.getEmoticonList());
		}
		if (!sets.isEmpty()) {
			EmoticonSetBean first = sets.get(0);
			mFaceGrid.setNumColumns(Math.max(first.getRow(), 1));
			mFaceGrid.setVerticalSpacing(first.getVerticalSpacing());
			mFaceGrid.setPadding(first.getItemPadding(), first.getItemPadding(), first.getItemPadding(), 0);
			mDelBtn.setVisibility(first.isShowDelBtn() ? VISIBLE : GONE);
			// Shows getLine() rows at a time; more scroll.
			int cell = (int) (40 * getResources().getDisplayMetrics().density);
			ViewGroup.LayoutParams lp = mFaceGrid.getLayoutParams();
			lp.height = first.getLine() * (cell + first.getVerticalSpacing()) + first.getItemPadding();
			mFaceGrid.setLayoutParams(lp);
		}
		((BaseAdapter) mFaceGrid.getAdapter()).notifyDataSetChanged();
	}

	/** Adds a view to the panel that the "+" button opens. */
	public void add(View view) {
		view.setVisibility(GONE);
		mAddedViews.add(view);
		mAutoView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Shows or hides the input row; hiding it also closes the panel. */
	public void setChatLayoutStaus(int visibility) {
		mChatLayout.setVisibility(visibility);
		if (visibility != VISIBLE) {
			hideAutoView();
		}
	}

	public void setAddMediaBtnStatus(int visibility) {
		mMediaBtn.setVisibility(visibility);
	}

	public void hideAutoView() {
		mAutoView.setVisibility(GONE);
	}

	public void clearEditText() {
		mEtChat.setText("");
	}

	public EmoticonsEditText getEt_chat() {
		return mEtChat;
	}

	public void setOnKeyBoardBarViewListener(KeyBoardBarViewListener listener) {
		mListener = listener;
	}

	/** Opens the panel on the emoticons (face) or on the added views (null); again closes it. */
	private void togglePanel(View face) {
		boolean faceShown = mFaceView.getVisibility() == VISIBLE;
		if (mAutoView.getVisibility() == VISIBLE && (face != null) == faceShown) {
			hideAutoView();
			return;
		}
		mFaceView.setVisibility(face != null ? VISIBLE : GONE);
		for (View v : mAddedViews) {
			v.setVisibility(face != null ? GONE : VISIBLE);
		}
		mAutoView.setVisibility(VISIBLE);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mEtChat.getWindowToken(), 0);
		}
	}

	private void insertEmoticon(String content) {
		if (content == null) {
			return;
		}
		SpannableString face = new SpannableString(content);
		EmoticonsRexgexUtils.setTextFace(getContext(), mEtChat, content, face, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Editable text = mEtChat.getText();
		int start = Math.max(Math.min(mEtChat.getSelectionStart(), mEtChat.getSelectionEnd()), 0);
		int end = Math.max(Math.max(mEtChat.getSelectionStart(), mEtChat.getSelectionEnd()), 0);
		text.replace(start, end, face);
	}

	/** Deletes the emoticon or the character before the cursor. */
	private void deleteBeforeCursor() {
		Editable text = mEtChat.getText();
		int end = mEtChat.getSelectionStart();
		if (end <= 0) {
			return;
		}
		int start = end - 1;
		for (ImageSpan span : text.getSpans(end - 1, end, ImageSpan.class)) {
			if (text.getSpanEnd(span) == end) {
				start = Math.min(start, text.getSpanStart(span));
			}
		}
		text.delete(start, end);
	}

	private class FaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mEmoticons.size();
		}

		@Override
		public Object getItem(int position) {
			return mEmoticons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(parent.getContext());
				int cell = (int) (40 * getResources().getDisplayMetrics().density);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell));
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			view.setImageBitmap(ImageBase.getBitmap(getContext(), mEmoticons.get(position).getIconUri()));
			return view;
		}
	}
}
