/*
 * Binds each grid cell to one entry of the caller's list: the title as text, and the image URL
 * passed to the shared image loader with the shared display options. Both the loader and the
 * options are handed in by the constructor. Cells are recycled through a ViewHolder stored in the
 * view's tag.
 */
package com.lannovia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.entity.IphoneItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The home grid's cover cells: the item's image through the caller's image loader, and its title.
 */
public class IphoneItemAdapter extends BaseAdapter {

	private List<IphoneItem> data;
	private LayoutInflater layoutInflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	public IphoneItemAdapter(Context context, List<IphoneItem> data, ImageLoader imageLoader, DisplayImageOptions displayImageOptions) {
		layoutInflater = LayoutInflater.from(context);
		this.data = data;
		this.imageLoader = imageLoader;
		this.displayImageOptions = displayImageOptions;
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
		// The position doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new cell is inflated without a parent and its two views are cached once; later binds
		// only read the tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.single_iphone_item, null);
			viewHolder.iv_item_image = (ImageView)convertView.findViewById(R.id.iv_item_image);
			viewHolder.tv_item_title = (TextView)convertView.findViewById(R.id.tv_item_title);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) convertView.getTag();

		IphoneItem iphoneItem = data.get(position);
		viewHolder.tv_item_title.setText(iphoneItem.getTitle());
		// Runs on every bind, recycled cells included, so the image view is pointed at this
		// position's URL each time.
		imageLoader.displayImage(iphoneItem.getImageUrl(), viewHolder.iv_item_image, displayImageOptions);

		return convertView;
	}

	private class ViewHolder{
		public ImageView iv_item_image;
		public TextView tv_item_title;
	}

}
