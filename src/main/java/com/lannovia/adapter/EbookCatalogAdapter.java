/*
 * Binds a list of EbookCatalog items to list rows through a cached ViewHolder. An "enabled"
 * catalog shows in black with an arrow; any other status greys the name, hides the arrow and shows
 * either its enable date with a suffix or a fixed notice.
 */
package com.lannovia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.entity.EbookCatalog;

import java.util.List;

public class EbookCatalogAdapter extends BaseAdapter {

	private List<EbookCatalog> data;
	private LayoutInflater layoutInflater;
	public EbookCatalogAdapter(Context context,List<EbookCatalog> data){
		layoutInflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.single_ebook_catalog_item, null);
			viewHolder.tv_catalog_name = (TextView)convertView.findViewById(R.id.tv_catalog_name);
			viewHolder.tv_catalog_name_middle = (TextView)convertView.findViewById(R.id.tv_catalog_item_middle);
			viewHolder.catalog_arrow_img = (ImageView)convertView.findViewById(R.id.catalog_arrow_img);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		EbookCatalog ebookCatalog = data.get(position);
		viewHolder.tv_catalog_name.setText(ebookCatalog.getCatalog_name());
		String status= ebookCatalog.getStatus();
		// Both branches set the middle text's visibility, the name colour and the arrow, so a
		// recycled row never keeps the previous item's look; status must be non-null.
		if(status.equals("enabled")){
			// Only hidden, not cleared: an old date text stays in the view but is not drawn, and
			// INVISIBLE keeps its space.
			viewHolder.tv_catalog_name_middle.setVisibility(View.INVISIBLE);
			viewHolder.tv_catalog_name.setTextColor(Color.parseColor("#000000"));
			viewHolder.catalog_arrow_img.setVisibility(View.VISIBLE);
		}else{
			viewHolder.catalog_arrow_img.setVisibility(View.GONE);
			viewHolder.tv_catalog_name.setTextColor(Color.parseColor("#cccccc"));
			String enableDate = ebookCatalog.getEnable_date();
			viewHolder.tv_catalog_name_middle.setVisibility(View.VISIBLE);
			// TextUtils.isEmpty treats both null and "" as missing, so either falls to the fixed
			// notice.
			if(!TextUtils.isEmpty(enableDate))
				viewHolder.tv_catalog_name_middle.setText(enableDate+"开放");
			else
				viewHolder.tv_catalog_name_middle.setText("暂未开放");
		}
		
		return convertView;
	}
	
	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static class ViewHolder{
		public TextView tv_catalog_name;
		public TextView tv_catalog_name_middle;
		public ImageView catalog_arrow_img;
	}

}
