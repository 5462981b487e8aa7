/*
 * List adapter over a fixed String array: each row shows one string in its port_item text view. A
 * row is inflated from layoutId only once, and recycled rows are reused through a ViewHolder
 * stored as the row's tag.
 */
package com.symevan.test;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class PortAdapter extends BaseAdapter {
	private Context _context;
	private int layoutId;
	private LayoutInflater inflater;
	private String[] ss;

	public PortAdapter(Context context, int id, String[] strs) {
		this._context = context;
		this.layoutId = id;
		this.ss = strs;
		this.inflater = LayoutInflater.from(_context);
	}

	@Override
	public int getCount() {
		return ss.length;
	}

	@Override
	public Object getItem(int position) {
		return ss[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow array order.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder holder = null;
		// A recycled view already carries its holder as its tag, which skips the findViewById
		// lookup. A new row is inflated without a parent.
		if (view == null) {
			view = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.tv_port = view.findViewById(R.id.port_item);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.tv_port.setText(ss[position]);
		return view;
	}

	static class ViewHolder {
		TextView tv_port;
	}

}
