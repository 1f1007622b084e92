/*
 * Shows one image per ChatEmojiInfo cell, decoding it from the app's assets each time a cell is
 * bound. Entries with no file name get a placeholder asset instead.
 */
package cn.pelbeno.sahuan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.model.ChatEmojiInfo;
import cn.yohoutils.EfficientAdapter;
import cn.yohoutils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ExpressionAdapter extends EfficientAdapter<ChatEmojiInfo> {
	private Context mContext = null;

	public ExpressionAdapter(Context context, List<ChatEmojiInfo> dataList) {
		super(context, dataList);
		this.mContext = context;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_expression;
	}

	@Override
	protected void initView(View v) {
		// The holder is created once per inflated view and kept on its tag, so a recycled view
		// reuses it; bindView reads it back from that tag.
		if (v.getTag() == null) {
			ViewHolder holder = new ViewHolder();
			holder.vImg = (ImageView) v.findViewById(R.id.item_face);
			v.setTag(holder);
		}
	}

	@Override
	protected void bindView(View view, ChatEmojiInfo info, int pos) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// A null item leaves whatever image a recycled view last showed.
		if (info != null) {
			String fileName = info.getFileName();
			// Padding entries from ExpressionUtil.getData carry no file name, so they get the
			// placeholder image here.
			if (StringUtil.isEmpty(fileName)) {
				InputStream is;
				try {
					is = mContext.getResources()
							.getAssets().open("expression/kong.png");
					Bitmap bm = BitmapFactory.decodeStream(is);
					holder.vImg.setImageBitmap(bm);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// The file name is used directly as an asset path, e.g. "delete.png" for the
					// paging delete entry.
					InputStream is = mContext.getResources()
							.getAssets()
							.open(fileName);
					Bitmap bm = BitmapFactory.decodeStream(is);
					holder.vImg.setImageBitmap(bm);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ViewHolder {
		private ImageView vImg;
	}
}
