/*
 * Feeds a GridView with thumbnails of background image names. getView reuses inflated i_item views
 * through an ItemHolder kept in the view's tag, and for every bind it asks the shared
 * BackgroundLoader for a scaled thumbnail, decoded synchronously.
 */
package com.talvetor.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvetor.square.R;

import java.util.List;

public class BackgroundAdapter extends BaseAdapter {

	private Context context;
	private List<String> items;
	private BackgroundLoader loader;
	
	public BackgroundAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
		this.loader = BackgroundLoader.getInstance(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		String item = (String)getItem(position);
		ItemHolder holder = null;
		if (convertView == null) {			
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.i_item, parent, false);
			holder = new ItemHolder();
			holder.imageView = convertView.findViewById(R.id.imageView1);
			holder.position = position;
			convertView.setTag(holder);
		}
		// The holder is read from the tag for new and recycled views alike, so the code below
		// handles both the same way.
		holder = (ItemHolder)convertView.getTag();
		holder.position = position;
		
		// Each holder owns the bitmap it shows. The old one is detached from the ImageView before
		// recycle(), so the view never draws a recycled bitmap, and then a new thumbnail is loaded
		// for this position.
		if (holder.bitmap != null) {
			holder.imageView.setImageBitmap(null);
			holder.bitmap.recycle();
		}
		holder.bitmap = loader.loadThumbnail(item);
		if (holder.bitmap != null) {
			holder.imageView.setImageBitmap(holder.bitmap);
		}		
		
		return convertView;
	}
		
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
	}


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the id, so an id follows the position, not the name, when
		// the list changes.
		return position;
	}

	static class ItemHolder {
		Bitmap bitmap;
		ImageView imageView;
		int position;
	}
}
