/*
 * Shows each DialerList.DialerItem as a list row with its label and a 24dp icon on the left.
 * Subclasses supply the row count and the item for each position through getItem. Each row is
 * inflated once from the given layout and then recycled, with the row's text1 TextView cached in
 * the view tag.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * ダイヤルアプリケーションの一覧を表示するアダプタの基底クラスです。
 */
public abstract class BaseDialerAdapter extends BaseAdapter {
	
	Context context;
	DialerList items;
	private LayoutInflater inflater;
	private int layoutResId;
	
	/**
	 * コンストラクタ。
	 * @param context
	 * @param layoutResId
	 * @param items
	 */
	BaseDialerAdapter(Context context, int layoutResId, DialerList items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
	}
	
	// from Adapter
	@Override
	public abstract DialerList.DialerItem getItem(int position);
	
	// from Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			textView = (TextView)convertView.findViewById(android.R.id.text1);
			// Caching the TextView in the tag lets recycled rows skip findViewById. The else
			// branch relies on every row having been tagged here.
			convertView.setTag(textView);
		} else {
			textView = (TextView)convertView.getTag();
		}
		DialerList.DialerItem item = getItem(position);
		if (item != null) {
			textView.setText(item.label);
			// Converts dp to pixels. At density 2.0 the icon becomes 48 px square; this value is
			// truncated, while the padding below is rounded with +.5 (6 × 1.5 + .5 gives 9).
			final int dp24 = (int)(24f * textView.getResources().getDisplayMetrics().density);
			item.icon.setBounds(0, 0, dp24, dp24);
			textView.setCompoundDrawables(item.icon, null, null, null);
			textView.setCompoundDrawablePadding((int)(6f * textView.getResources().getDisplayMetrics().density + .5f));
		}
		return convertView;
	}
}
