/*
 * Binds a list of ProductProfile items to rows that show a title, author, description and an
 * image. Text is set directly; the image is handed to the caller's ImageLoader with the caller's
 * display options, which fetches and sets it outside this method. Rows are recycled through a
 * ViewHolder stored in each view's tag.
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
import com.lannovia.entity.ProductProfile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TagProductAdapter extends BaseAdapter {

	private List<ProductProfile> data;
	private LayoutInflater layoutInflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	
	/**
	 * The loader and options come from the caller and are held by reference; the adapter neither
	 * creates nor configures them.
	 */
	public TagProductAdapter(Context context, List<ProductProfile> data,ImageLoader imageLoader,DisplayImageOptions displayImageOptions) {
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
		// The id is the position, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.single_product_profile_item, null);
			viewHolder.iv_product_image = (ImageView)convertView.findViewById(R.id.iv_product_image);
			viewHolder.tv_product_title = (TextView)convertView.findViewById(R.id.tv_product_title);
			viewHolder.tv_product_author = (TextView)convertView.findViewById(R.id.tv_product_author);
			viewHolder.tv_product_desc = (TextView)convertView.findViewById(R.id.tv_product_desc);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) convertView.getTag();
		
		ProductProfile productProfile = data.get(position);
		viewHolder.tv_product_title.setText(productProfile.getTitle());
		viewHolder.tv_product_author.setText(productProfile.getP_author());
		viewHolder.tv_product_desc.setText(productProfile.getP_description());
		
		// Called on every bind with the reused ImageView, so the loader is given the URL for the
		// position the row now shows; the image appears once the loader delivers it.
		imageLoader.displayImage(productProfile.getProduct_image(), viewHolder.iv_product_image, displayImageOptions);
		
		return convertView;
	}
	
	private class ViewHolder{
		public ImageView iv_product_image;
		public TextView tv_product_title;
		public TextView tv_product_author;
		public TextView tv_product_desc;
	}

}
