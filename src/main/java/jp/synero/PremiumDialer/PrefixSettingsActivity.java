/*
 * Lists the saved dialing prefixes, then three fixed menu rows (Add, Templates, Initialize), and
 * opens PrefixSettingsDialog or PrefixTemplatesActivity for the tapped row. Each adapter item is
 * one tab-separated string. For a prefix it holds the name, the code and an optional icon, and for
 * a menu row the title and the summary. A header and a footer note surround the items, so each
 * list position is one higher than its adapter index. onResume builds the adapter and list on the
 * first resume, and on later resumes it reloads the items and clears the dialogOpen guard that a
 * click sets.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class PrefixSettingsActivity extends PreferenceActivityBase {
	
	//================================================================================
	// Properties
	//================================================================================

	private PrefixAdapter adapter;
	/**
	 * Set when a click launches another screen and cleared in onResume, so a second tap made
	 * before that screen appears is ignored rather than launching it twice.
	 */
	private boolean dialogOpen = false;
	
	//================================================================================
	// Tasks
	//================================================================================

	private void loadPrefixes() {
		// Appends every stored prefix that has at least a name and a code, then the three menu
		// rows. The click and view code depend on those rows always being last, at indices
		// getCount()-3 to getCount()-1. When reloading, the caller empties the adapter first.
		DebugLog.trace();

		List<String> prefix_settings = DialerSettings.getPrefixSettings(activityContext);

		for (int i = 0; i < prefix_settings.size(); i++) {
			String pref_nam_and_code = prefix_settings.get(i);
			
			String[] prefix = pref_nam_and_code.split("\t");
			// Entries with no tab are left out of the list, because getView and onItemClick read
			// token[1] without checking its length.
			if (prefix.length < 2) {
				DebugLog.warning("Can't get a prefix name and code");
				continue;
			}
			adapter.add(pref_nam_and_code);
		}
		
		// Menu rows reuse the prefix format, so the title fills the name slot and the summary
		// fills the code slot.
		String menu_title = activityContext.getString(R.string.add) + "\t";
		String menu_summary = activityContext.getString(R.string.select_dialer_add_prefix_summary);
		adapter.add(menu_title + menu_summary);

		menu_title = activityContext.getString(R.string.templates) + "\t";
		menu_summary = activityContext.getString(R.string.select_dialer_templates_prefix_summary);
		adapter.add(menu_title + menu_summary);

		menu_title = activityContext.getString(R.string.initialize) + "\t";
		menu_summary = activityContext.getString(R.string.select_dialer_initialize_prefix_summary);
		adapter.add(menu_title + menu_summary);
	}
	
	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
	private void setupListView() {
		// Runs once, after the adapter exists. It adds the header, loads the first set of items,
		// adds the footer, and installs the touch and click handlers.
		DebugLog.trace();

		final ListView listView = (ListView)findViewById(android.R.id.list);

		// Associate a custom header to the activity
		View header = LayoutInflater.from(activityContext).inflate(R.layout.listview_header, null);
		
		TextView header_title = (TextView)header.findViewById(R.id.title);
		header_title.setText(R.string.select_dialer_prefix_settings_title);

		listView.setHeaderDividersEnabled(false);
		listView.addHeaderView(header);
		
		// Load prefixes
		loadPrefixes();
		
		// Associate a custom footer to the activity
		View custom_view = LayoutInflater.from(activityContext).inflate(R.layout.custom_listview, (ViewGroup)findViewById(R.id.custom_listview));
		
		TextView footer_title = (TextView)custom_view.findViewById(android.R.id.title);
		footer_title.setText(R.string.select_dialer_prefix_settings_note_title);
		TextView footer_summary = (TextView)custom_view.findViewById(android.R.id.summary);
		footer_summary.setText(R.string.select_dialer_prefix_settings_note_summary);
		footer_summary.setSingleLine(false);

		listView.addFooterView(custom_view);
		
		// Set after the header and footer are added, because platform versions before KitKat
		// reject addHeaderView and addFooterView once an adapter is set.
		listView.setAdapter(adapter);
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Ignore the header
				int target_position = listView.pointToPosition((int)event.getX(), (int)event.getY()) - 1;
				
				// pointToPosition gives 0 for the header and -1 where there is no row, so
				// target_position is -1 or -2 there. Returning true consumes those touches so no
				// click fires. A touch on any item or the footer returns false and reaches the
				// click listener.
				return target_position < 0;
			}
		});
		
		// Specify the listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With N adapter items, position 0 is the header, 1 to N are the items and N+1 is
				// the footer. For example, two prefixes give N = 5 and a footer at position 6,
				// which the first check below drops.
				DebugLog.trace();
				
				// Ignore the footer
				if (position > adapter.getCount())
					return;
				
				if (dialogOpen) {
					DebugLog.warning("Dialog is running");
					return;
				}
				
				// Adjust position because of existence header
				position -= 1;
				
				String prefix_item = adapter.getItem(position);
				if (prefix_item == null) {
					DebugLog.error("Can't get prefix setting");
					return;
				}
				
				// Menu rows split into a title and a summary, so prefix[1] exists for every row
				// that loadPrefixes added.
				String[] prefix = prefix_item.split("\t");
				String prefixName = prefix[0];
				String prefixCode = prefix[1];
				String prefixIcon = (prefix.length > 2) ? prefix[2] : "";

				DebugLog.info("[" + position + "] " + prefixName + " : " + prefixCode + " : " + prefixIcon);

				// Stays set until onResume runs on return from the launched screen.
				dialogOpen = true;
				
				Intent intent = new Intent(activityContext, PrefixSettingsDialog.class);
				
				// Indices below getCount()-3 are prefixes and open the option menu (dialog 2),
				// with the adapter index as the prefix id. With N = 5, index 2 is Add (dialog 0,
				// id -1 and empty fields), index 3 opens the templates screen and index 4 opens
				// the initialize confirmation (dialog 4).
				if (position < (adapter.getCount() - 3)) {
					intent.putExtra("EXTRA_DIALOG_ID", 2);
					intent.putExtra("EXTRA_PREFIX_ID", position);
					intent.putExtra("EXTRA_PREFIX_NAME", prefixName);
					intent.putExtra("EXTRA_PREFIX_CODE", prefixCode);
					intent.putExtra("EXTRA_PREFIX_ICON", prefixIcon);
				} else if (position == ((adapter.getCount() - 3) + 0)) {
					intent.putExtra("EXTRA_DIALOG_ID", 0);
					intent.putExtra("EXTRA_PREFIX_ID", -1);
					intent.putExtra("EXTRA_PREFIX_NAME", "");
					intent.putExtra("EXTRA_PREFIX_CODE", "");
					intent.putExtra("EXTRA_PREFIX_ICON", "");
				} else if (position == ((adapter.getCount() - 3) + 1)) {
					intent = new Intent(activityContext, PrefixTemplatesActivity.class);
				} else {
					intent.putExtra("EXTRA_DIALOG_ID", 4);
				}
				
				startActivity(intent);
			}
		});
	}

	//================================================================================
	// Inner class
	//================================================================================

	static class ViewHolder {
		/**
		 * Views looked up once per inflated row and kept in the row's tag, so a recycled row skips
		 * findViewById.
		 */
		ImageView icon;
		TextView title;
		TextView summary;
		TextView option;
	}
	
	class PrefixAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;
		/**
		 * Row layout, inflated without a parent for each new row and also given to ArrayAdapter as
		 * its resource.
		 */
		private int layoutResId;
		
		PrefixAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
			layoutResId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			ViewHolder holder;
			
			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);

				holder = new ViewHolder();
				holder.icon = (ImageView)view.findViewById(R.id.icon);
				holder.title = (TextView)view.findViewById(android.R.id.title);
				holder.summary = (TextView)view.findViewById(android.R.id.summary);
				holder.option = (TextView)view.findViewById(R.id.option);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
	
			// Every branch below sets the option visibility, the icon visibility and the line
			// mode. This keeps a recycled row from carrying state over when it switches between a
			// prefix row and a menu row.
			String prefix_item = getItem(position);
			if (prefix_item != null) {
				String[] token = prefix_item.split("\t");
	
				String prefixName = token[0];
				String prefixCode = token[1];
				
				String prefixIcon = null;
				if (token.length > 2)
					prefixIcon = token[2];
				
				Drawable iconDrawable = DialerHelper.getDialerIcon(activityContext, prefixIcon);

				holder.title.setText(prefixName);
				
				// A code such as "12:3" shows "12" as the summary and "3" through the
				// delete_leading_code text in the option view. A code without a colon hides the
				// option view.
				token = prefixCode.split(":");
				holder.summary.setText(token[0]);
				
				if (token.length > 1) {
					String str = getString(R.string.delete_leading_code, token[1]);
					holder.option.setText(str);
					holder.option.setVisibility(View.VISIBLE);
				} else {
					holder.option.setVisibility(View.GONE);
				}

				// Override "summary" width
				if (position < (getCount() - 3)) {

					holder.icon.setImageDrawable(iconDrawable);
					// From Honeycomb on, the icon's LinearLayout parent is shown or hidden as a
					// whole; before that, only the icon is. The cast requires the row layout to
					// wrap the icon in a LinearLayout.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						((LinearLayout) holder.icon.getParent()).setVisibility(View.VISIBLE);
					else
						holder.icon.setVisibility(View.VISIBLE);

					// Prefix rows keep the summary on one line, while menu rows in the else branch
					// let their longer summaries wrap.
					holder.summary.setSingleLine(true);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						((LinearLayout) holder.icon.getParent()).setVisibility(View.GONE);
					else
						holder.icon.setVisibility(View.GONE);

					holder.summary.setSingleLine(false);
				}
			}
			
			return view;
		}
	};
	
	//================================================================================
	// Override
	//================================================================================

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(hashCode());

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		DebugLog.traceInstance(hashCode());

		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		DebugLog.traceInstance(hashCode());

		super.onResume();

		dialogOpen = false;
		
		// The first resume builds the list. Later resumes refill the same adapter, picking up any
		// change saved while another screen was in front.
		if (adapter == null) {
			adapter = new PrefixAdapter(activityContext, R.layout.custom_listview);
			
			setupListView();
		} else {
			adapter.clear();
			
			loadPrefixes();
		}
	}
}
