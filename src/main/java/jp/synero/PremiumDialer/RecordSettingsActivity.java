/*
 * Lists the known dialers, each with a checkbox, and lets the user choose which ones are in the
 * record settings stored by DialerSettings. The choice is held in selectedKeys as a list of
 * package names. onResume reloads that list and rebuilds the rows, each tap adds or removes one
 * package name and saves the whole list, and getView checks a row when its package name is in the
 * list.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

@SuppressLint("ExportedPreferenceActivity")
public class RecordSettingsActivity extends PreferenceActivityBase {

	class RecordAdapter extends ArrayAdapter<DialerList.DialerItem> {
		private LayoutInflater inflater;
		private int layoutResId;

		RecordAdapter(Context context, int id) {
			super(context, id);
			inflater = LayoutInflater.from(context);
			layoutResId = id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, null);
				holder = new RecordViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.title = (TextView)convertView.findViewById(android.R.id.title);
				holder.summary = (TextView)convertView.findViewById(android.R.id.summary);
				holder.checkBox = (CheckBox)convertView.findViewById(android.R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (RecordViewHolder)convertView.getTag();
			}

			DialerList.DialerItem entry = getItem(position);
			if (entry != null) {

				// アイコン
				Drawable.ConstantState d = entry.icon.getConstantState();
				if (d != null) {
					Drawable dr = d.newDrawable().mutate();
					// 画面密度から48dp相当のサイズを求める
					float scale = getResources().getDisplayMetrics().density;
					// 48 dp in pixels; for example, a density of 2.0 gives 96.
					int size = (int)(scale * 48.0F);
					dr.setBounds(0, 0, size, size);
					holder.icon.setImageDrawable(dr);
				}

				holder.title.setText(entry.label);
				holder.summary.setVisibility(View.GONE);

				holder.checkBox.setChecked(selectedKeys.contains(entry.packageName));
			}

			return convertView;

		}

	}

	static class RecordViewHolder {
		ImageView icon;
		TextView title;
		TextView summary;
		CheckBox checkBox;
	}

	private RecordAdapter adapter;
	/**
	 * Package names of the checked dialers. Stays null until the first onResume, which must run
	 * before any bind or tap.
	 */
	private List<String> selectedKeys;

	private void loadRecordSettings() {
		DebugLog.trace();

		DialerList dialerList = new DialerList(activityContext);
		for (int i = 0; i < dialerList.getDialerCount(); i++) {
			DialerList.DialerItem entry = dialerList.getDialer(i);

			// Entries whose package name starts with "default" never reach the adapter, so they
			// can't be toggled.
			if (entry.packageName.startsWith("default"))
				continue;

			adapter.add(entry);
		}
	}

	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	private void setupListView() {
		DebugLog.trace();
		final ListView listView = (ListView)findViewById(android.R.id.list);
		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View header = inflater.inflate(R.layout.listview_header, null);
		((TextView)header.findViewById(R.id.title)).setText(R.string.select_dialer_record_settings_title);
		listView.setHeaderDividersEnabled(false);
		listView.addHeaderView(header);
		listView.setAdapter(adapter);

		// ヘッダー上やアイテム外へのタッチは無視する
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// pointToPosition gives 0 on the header and -1 off any row. Both are consumed
				// here, so only dialer rows reach onItemClick.
				int position = listView.pointToPosition((int)e.getX(), (int)e.getY());
				if (position - 1 < 0)
					return true;
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.trace();

				// Subtracting 1 skips the header row at list position 0.
				DialerList.DialerItem entry = adapter.getItem(position - 1);
				if (entry == null) {
					DebugLog.error("Can't get record setting");
					return;
				}

				// Toggles the package name in the list. remove(Object) drops its first match.
				if (selectedKeys.contains(entry.packageName)) {
					selectedKeys.remove(entry.packageName);
				} else {
					selectedKeys.add(entry.packageName);
				}

				// The full list is saved on every tap, and then the rows are redrawn so the
				// checkboxes follow selectedKeys.
				DialerSettings.setRecordSettings(activityContext, selectedKeys);
				adapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(hashCode());
		super.onCreate(savedInstanceState);

		// The adapter is created here, before onResume clears and refills it. setupListView
		// attaches it to the list once.
		adapter = new RecordAdapter(activityContext, R.layout.custom_checkbox);
		setupListView();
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

		selectedKeys = DialerSettings.getRecordSettings(activityContext);
		// Clearing first stops the rows from doubling on each resume. The rows are then rebuilt
		// from a new DialerList.
		adapter.clear();
		loadRecordSettings();
		adapter.notifyDataSetChanged();
	}

}
