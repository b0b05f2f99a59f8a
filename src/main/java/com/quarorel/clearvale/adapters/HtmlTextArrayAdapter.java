package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A plain ArrayAdapter whose rows show their item as HTML, so marks such as
 * <font color='#FF0000'> in the items are drawn rather than printed.
 */
public class HtmlTextArrayAdapter extends ArrayAdapter<String> {

	/**
	 * textViewResourceId is a layout whose root is a TextView.
	 */
	public HtmlTextArrayAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(Html.fromHtml(getItem(position)));
		return view;
	}
}
