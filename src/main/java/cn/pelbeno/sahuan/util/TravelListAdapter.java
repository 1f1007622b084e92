/*
 * Adapts TravelInfo items to rows on top of EfficientAdapter. initView caches a row's subviews in
 * a ViewHolder tag once per inflated view, and bindView reads that tag to fill the image, name,
 * price, ended marker, tag row and icon row. The image height is fixed from the screen width when
 * the adapter is built. The dynamic rows are emptied before refilling because recycled views keep
 * the children of their previous position.
 */
package cn.pelbeno.sahuan.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.model.GeneralInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.util.Imageload.SelvetraImageLoader;
import cn.yohoutils.EfficientAdapter;

import java.util.List;

/** 
 *  旅游活动列表适配器
 *  
 */
public class TravelListAdapter extends EfficientAdapter<TravelInfo> {

	private Context mContext = null;
	private int mImgHeight = 0;
	
	public TravelListAdapter(Context ctx, List<TravelInfo> dataList) {
		super(ctx, dataList);
		mContext = ctx;
		// Keeps a 600:1080 height-to-width ratio, e.g. a 720 px wide screen gives 400 px.
		mImgHeight = TazuApplication.SCREEN_W * 600/1080;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_travel_frgment;
	}

	@Override
	protected void initView(View view) {
		// Recycled views already carry a holder and are not scanned again; bindView depends on
		// this tag being present.
		if(view.getTag() == null){
			ViewHolder holder = new ViewHolder();
			holder.vIconLayout = (LinearLayout) view.findViewById(R.id.icon_layout);
			holder.vImg = (ImageView) view.findViewById(R.id.item_travel_img);
			holder.vTravelName = (TextView) view.findViewById(R.id.travel_name);
			holder.vPrice = (TextView) view.findViewById(R.id.price);
			holder.vStatusLayout = (LinearLayout) view.findViewById(R.id.status_layout);
			holder.vEndTag = (ImageView) view.findViewById(R.id.end_tag);
			view.setTag(holder);
		}
	}

	@Override
	protected void bindView(View view, TravelInfo info, int pos) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// A null item leaves the recycled row showing its previous content.
		if(info != null){
			// The cast requires the image's parent in the row layout to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.vImg.getLayoutParams();
			params.height = mImgHeight;
			holder.vImg.setLayoutParams(params);
			String imgurl = ImageUrlUtil.getUserBgImage_600(info.getTravelImg(), 1);
			SelvetraImageLoader.getInstance().displayImage(imgurl, holder.vImg);
			holder.vTravelName.setText(info.getTravelName());
			String price = "￥"+info.getFee();
			holder.vPrice.setText(price);
			// The ended marker appears only when the trip can no longer be joined.
			if(info.isCanJoin()){
				holder.vEndTag.setVisibility(View.GONE);
			}else{
				holder.vEndTag.setVisibility(View.VISIBLE);
			}
			// Without clearing, tag views from earlier bindings would pile up in a recycled row.
			holder.vStatusLayout.removeAllViews();
			List<GeneralInfo> tagList = info.getTagList();
			if (tagList != null) {
				for (int i = 0; i < tagList.size(); i++) {
					GeneralInfo tag = tagList.get(i);
					if(tag!=null) {
						View v = UIUtil.createDaySingleView(mContext, tag);
						if(v!=null){
							holder.vStatusLayout.addView(v);
						}
					}
				}
			}
			holder.vIconLayout.removeAllViews();
			List<GeneralInfo> iconList = info.getIconList();
			// A null or empty icon list hides the whole icon row, whereas an empty tag list only
			// leaves the tag row empty.
			if(iconList !=null && iconList.size() > 0){
				holder.vIconLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < iconList.size(); i++) {
					GeneralInfo ico = iconList.get(i);
					if(ico!=null) {
						View v = UIUtil.createTravelIconSingleView(mContext, ico);
						if(v!=null){
							holder.vIconLayout.addView(v);
						}
					}
				}
			}else{
				holder.vIconLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Holds the subviews found once in initView, so bindView avoids repeated findViewById calls.
	 */
	private class ViewHolder{
		private LinearLayout vIconLayout;
		private ImageView vImg;
		private TextView vTravelName;
		private TextView vPrice;
		private LinearLayout vStatusLayout;
		private ImageView vEndTag;
	}
}
