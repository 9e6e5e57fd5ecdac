/*
 * Turns a list of DrawerRowItem entries into drawer rows. Each row is inflated from the drawerrow
 * layout and filled with the item's icon resource and title. updateRowItemList swaps the list and
 * tells the list view to rebuild its rows.
 */
package com.taldelia.pubplus.storefront.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnorex.autoweek.R;

import java.util.List;

/**
 * One drawer row per item: its icon and its title string.
 */
public class DrawerAdapter extends BaseAdapter {
	Context context;
	List<DrawerRowItem> rowItems;

	public DrawerAdapter(Context context, List<DrawerRowItem> items) {
		this.context = context;
		rowItems = items;
	}

	/**
	 * Replaces the rows and redraws the list at once.
	 */
	public void updateRowItemList(List<DrawerRowItem> items) {
		rowItems = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so the icon and title below are set every time.
		// Otherwise the row would keep showing the earlier item's values.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drawerrow, parent, false);
		}

		DrawerRowItem item = rowItems.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.drawerIcon);
		icon.setImageResource(item.getIcon());
		TextView title = (TextView) convertView.findViewById(R.id.drawerTitle);
		title.setText(item.getTitle());

		return convertView;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so the ids shift whenever the list is replaced.
		return position;
	}
}
