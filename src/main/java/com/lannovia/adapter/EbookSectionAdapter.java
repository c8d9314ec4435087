/*
 * Binds a caller-owned section list to rows, one per entry in order, with the position as id. Rows
 * are recycled through a ViewHolder kept in the view's tag. Each status branch therefore resets
 * the name colour, the arrow and the middle label's visibility that the other branch changed;
 * otherwise a reused row would keep the previous section's look.
 */
package com.lannovia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.entity.EbookSection;

import java.util.List;

/**
 * Lists the sections of one catalog. A section whose status is not "enabled" is greyed and loses
 * its arrow.
 */
public class EbookSectionAdapter extends BaseAdapter {

	private List<EbookSection> data;
	private LayoutInflater layoutInflater;
	public EbookSectionAdapter(Context context,List<EbookSection> data){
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
		// Only a fresh row inflates and looks up its views; a recycled one reuses the holder
		// stored by setTag below.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.single_ebook_section_item, null);
			viewHolder.tv_section_name = (TextView)convertView.findViewById(R.id.tv_section_name);
			viewHolder.tv_section_name_middle = (TextView)convertView.findViewById(R.id.tv_section_item_middle);
			viewHolder.section_arrow_img = (ImageView)convertView.findViewById(R.id.section_arrow_img);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		EbookSection section = data.get(position);
		viewHolder.tv_section_name.setText(section.getSection_name());
		// Only the exact, case-sensitive status "enabled" shows black with an arrow; anything
		// else, such as "Enabled", is greyed.
		if(section.getStatus().equals("enabled")){
			viewHolder.tv_section_name_middle.setVisibility(View.INVISIBLE);
			viewHolder.tv_section_name.setTextColor(Color.parseColor("#000000"));
			viewHolder.section_arrow_img.setVisibility(View.VISIBLE);
		}else{
			// The arrow is GONE here, but the middle label is only INVISIBLE when enabled, so it
			// still holds its space.
			viewHolder.section_arrow_img.setVisibility(View.GONE);
			viewHolder.tv_section_name.setTextColor(Color.parseColor("#cccccc"));
			viewHolder.tv_section_name_middle.setVisibility(View.VISIBLE);
			viewHolder.tv_section_name_middle.setText("暂未开放");
		}

		return convertView;
	}

	static class ViewHolder{
		public TextView tv_section_name;
		public TextView tv_section_name_middle;
		public ImageView section_arrow_img;
	}

}
