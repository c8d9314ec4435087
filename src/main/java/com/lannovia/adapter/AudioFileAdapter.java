/*
 * Binds a list of AudioFile items to list rows, reusing recycled rows through a ViewHolder kept in
 * each row's tag. Each bind first restores the default look, then picks one of three displays from
 * the item's status and enable date.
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
import com.lannovia.entity.AudioFile;

import java.util.List;

public class AudioFileAdapter extends BaseAdapter {

	private List<AudioFile> data;
	private LayoutInflater layoutInflater;
	public AudioFileAdapter(Context context,List<AudioFile> data){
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
		// A new row is inflated only when the list has none to recycle; its child views are looked
		// up once and cached in the holder.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.single_audio_file_item, null);
			viewHolder.tv_file_name = (TextView)convertView.findViewById(R.id.tv_file_name);
			viewHolder.tv_file_name_middle = (TextView)convertView.findViewById(R.id.tv_file_item_middle);
			viewHolder.iv_file_arrow_img = (ImageView)convertView.findViewById(R.id.iv_file_arrow_img);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		AudioFile audioFile = data.get(position);
		viewHolder.tv_file_name.setText(audioFile.getFile_name());
		// A recycled row starts again from the layout's look.
		viewHolder.tv_file_name.setTextColor(Color.parseColor("#000000"));
		viewHolder.tv_file_name_middle.setText("");
		viewHolder.iv_file_arrow_img.setVisibility(View.VISIBLE);
		String status = audioFile.getStatus();
		// status must be non-null, since equals is called on it; any value other than "enabled"
		// goes to the else branch.
		if(status.equals("enabled")){
			// The four trailing spaces pad the end of the duration text.
			viewHolder.tv_file_name_middle.setText(audioFile.getFile_duration()+"    ");
		}else{
			String enableDate = audioFile.getEnable_date();
			// With no enable date the row is greyed and loses its arrow; with one, the date is
			// shown where a duration would be.
			if(TextUtils.isEmpty(enableDate)){
				viewHolder.iv_file_arrow_img.setVisibility(View.GONE);
				viewHolder.tv_file_name.setTextColor(Color.parseColor("#cccccc"));
			}else{
				viewHolder.tv_file_name_middle.setText(enableDate);
			}
		}
		
		
		return convertView;
	}
	
	private class ViewHolder{
		public TextView tv_file_name;
		public TextView tv_file_name_middle;
		public ImageView iv_file_arrow_img;
	}

}
