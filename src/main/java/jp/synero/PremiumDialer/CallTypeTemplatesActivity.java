/*
 * Shows a fixed list of call-type templates under a header and, when one is tapped, opens
 * CallTypeSettingsDialog prefilled to create a new call type from it. Each template string holds a
 * display name, a number pattern and a dialer separated by tabs, and both getView and the click
 * listener split it the same way, passing the pattern through DialerSettings.encodeSlashes.
 * onResume drives setup: the first call builds dialerList, the adapter and the list, and later
 * calls reload dialerList, redraw the rows and clear dialogRunning. Templates whose display name
 * matches a carrierNotices title show that notice before the settings dialog.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CallTypeTemplatesActivity extends PreferenceActivityBase {
	/**
	 * Used by getView for each row's dialer label and icon; created on the first onResume and
	 * reloaded on every later one.
	 */
	private DialerList dialerList;
	private TemplateAdapter adapter;
	/**
	 * Set when a tap launches the dialog or notice and cleared only in onResume, so further taps
	 * before the activity resumes are ignored instead of opening a second dialog.
	 */
	private boolean dialogRunning = false;

	// title=displayName <tab> name=PATTERN <tab> dialer=DIALER
	private static final String[] templates = new String[] {
		"固定電話\t0<1[13_79]|12[1_9]|18[1_9]|[2_4][1_9]|5[1_68_9]|57[1_9]|[6_8][1_9]|9[1_8]|99[1_9]>\tselect",
		"無料050番号 (050 plus)\t050<2403|3[3_7][0_9][0_9]|38[0_5][0_9]|386[0_2]|3900|500[0_3]|55[4_5][0_9]|556[0_6]|860[0_1]>\tcom.ntt.voip.android.com050plus",
		"無料050番号 (LaLa Call)\t050<2525|300[1_9]|301[0_57_9]|302[0_9]|303[0_14_9]|30[4_5][0_9]|306[0_57_9]|307[0_9]|308[0_46_9]|309[0_9]|310[02_9]|311[0_57_9]|312[0_9]|3130|500[4_7]|52[0_9][0_9]|5[34][0_9][0_9]|55[0_37_9][0_9]|560[0_9]|577[7_9]|57[8_9][0_9]|58[0_9][0_9]|6000|6619|662[0_2]|700[0_1]|71[0_2][0_9]|713[0_6]|777[0_9]|7788|80[0_2][0_9]|803[0_8]|820[0_3]|880[0_9]|8810>\tjp.eonet.kopt.voip.android.mobilephone050",
		"無料050番号 (SMARTalk)\t050<52[1_9][0_9]|5[34][0_9][0_9]|55[0_37_9][0_9]|560[0_9]|577[7_9]|57[8_9][0_9]|58[0_9][0_9]|6619|662[0_2]|71[0_2][0_9]|713[0_6]|777[0_9]|7788|80[0_2][0_9]|803[0_8]|820[0_3]|880[0_9]|8810>\tjp.co.fusioncom.smartalk.android",
		"IP電話\t050[1_9]\tselect",
		"携帯電話・PHS\t<090|080|070>[1_9]\tselect",
		"M2Mサービス\t020[1_35_9]\tselect",
		"フリーダイヤル\t0120|0800\tdefault",
		"ナビダイヤル・テレドーム\t0570|0180\tdefault",
		"事業者識別番号\t00\tdefault",
		"110番 (警察)\t110\tdefault",
		"119番 (消防・救急)\t119\tdefault",
		"3桁番号サービス\t1??\tdefault",
		"留守番電話・転送電話\t141?|142?\tdefault",
	};

	// {"title", Html.fromHtml(message)} <array>
	private static final CharSequence[][] carrierNotices = new CharSequence[][] {
		new CharSequence[] {
			"無料050番号 (050 plus)",
			Html.fromHtml(String.format("電話番号種別にIP電話 050[1_9]を設定されている場合は、その設定よりも上に並べ替えてください。" +
					"<br/><br/><small>&#8226; %sのホームページで公表されている情報を基にテンプレートを作成しています。" +
					"<br/><br/>&#8226; 公表されている内容に誤りがあったり、予告なく内容が変更されたり等、無料で通話できなかった場合の責任は一切負いかねます。" +
					"<br/><br/>&#8226; 必ずIP電話アプリの無料通話表示を確認してから発信してください。</small>",
					"050 plus")),
		},
		new CharSequence[] {
			"無料050番号 (LaLa Call)",
			Html.fromHtml(String.format("電話番号種別にIP電話 050[1_9]を設定されている場合は、その設定よりも上に並べ替えてください。" +
					"<br/><br/><small>&#8226; %sのホームページで公表されている情報を基にテンプレートを作成しています。" +
					"<br/><br/>&#8226; 公表されている内容に誤りがあったり、予告なく内容が変更されたり等、無料で通話できなかった場合の責任は一切負いかねます。" +
					"<br/><br/>&#8226; 必ずIP電話アプリの無料通話表示を確認してから発信してください。</small>",
					"LaLa Call")),
		},
		new CharSequence[] {
			"無料050番号 (SMARTalk)",
			Html.fromHtml(String.format("電話番号種別にIP電話 050[1_9]を設定されている場合は、その設定よりも上に並べ替えてください。" +
					"<br/><br/><small>&#8226; %sのホームページで公表されている情報を基にテンプレートを作成しています。" +
					"<br/><br/>&#8226; 公表されている内容に誤りがあったり、予告なく内容が変更されたり等、無料で通話できなかった場合の責任は一切負いかねます。" +
					"<br/><br/>&#8226; 必ずIP電話アプリの無料通話表示を確認してから発信してください。</small>",
					"SMARTalk")),
		},
		new CharSequence[] {
			"110番 (警察)",
			Html.fromHtml(String.format("電話番号種別に3桁番号サービス 1??を設定されている場合は、その設定よりも上に並べ替えてください。" +
					"<br/><br/><small>&#8226; 高度な設定の「緊急通報時に選択 (非推奨)」が有効な場合のみ機能します。" +
					"<br/><br/>&#8226; 意図せず緊急通報できなかった場合の責任は一切負いかねます。" +
					"<br/><br/>&#8226; データ専用SIM使用時など%sに発信できない場合は、%sをショートカット起動するように設定しておくと安心です。</small>",
					"110番", "緊急通報ナビ")),
		},
		new CharSequence[] {
			"119番 (消防・救急)",
			Html.fromHtml(String.format("電話番号種別に3桁番号サービス 1??を設定されている場合は、その設定よりも上に並べ替えてください。" +
					"<br/><br/><small>&#8226; 高度な設定の「緊急通報時に選択 (非推奨)」が有効な場合のみ機能します。" +
					"<br/><br/>&#8226; 意図せず緊急通報できなかった場合の責任は一切負いかねます。" +
					"<br/><br/>&#8226; データ専用SIM使用時など%sに発信できない場合は、%sをショートカット起動するように設定しておくと安心です。</small>",
					"119番", "火事･救急通報ナビ")),
		},
	};

	/**
	 * Holds the raw tab-separated template strings and splits them at bind time; rows are recycled
	 * through TemplateViewHolder.
	 */
	class TemplateAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private int layoutResId;

		/**
		 * The same layout id is given to ArrayAdapter and kept for getView's own inflation.
		 */
		TemplateAdapter(Context context, int resId) {
			super(context, resId);
			this.inflater = LayoutInflater.from(context);
			this.layoutResId = resId;
		}

		/**
		 * Each template must have at least three tab-separated fields, because split[0] to
		 * split[2] are read without a length check.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TemplateViewHolder holder;

			// A new row caches its three TextViews in the view tag, so a recycled row reuses them
			// without calling findViewById again.
			if (convertView == null) {
				view = inflater.inflate(layoutResId, null);
				holder = new TemplateViewHolder();
				holder.title = (TextView)view.findViewById(android.R.id.title);
				holder.summary = (TextView)view.findViewById(android.R.id.summary);
				holder.option = (TextView)view.findViewById(R.id.option);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (TemplateViewHolder)view.getTag();
			}

			String source = getItem(position);
			if (source != null) {
				// displayName <tab> name <tab> dialer
				String[] split = source.split("\t");
				String name = split[0]; // displayName
				// The encoded pattern shown here is the same value that onItemClick passes to the
				// settings dialog.
				String type = DialerSettings.encodeSlashes(split[1]); // name
				String dialer = split[2]; // dialer
				holder.title.setText(name);
				holder.summary.setText(type);
				holder.summary.setSingleLine(true);
				// Label and icon come from dialerList, so onResume reloads it and then calls
				// notifyDataSetChanged to redraw them.
				holder.option.setText(ShortcutUtils.getLabel(activityContext, dialer, dialerList));
				ShortcutUtils.applyIcon(activityContext, dialer, holder.option, dialerList);
				holder.option.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	/**
	 * Caches one row's title, summary and dialer label views.
	 */
	static class TemplateViewHolder {
		TextView title;
		TextView summary;
		TextView option;
	}

	/**
	 * Adds the templates in array order, so the list shows them in that order; calling it twice
	 * would add every row twice, which onResume avoids by calling setupList only once.
	 */
	private void loadTemplates() {
		DebugLog.trace();
		for (String template : templates) {
			adapter.add(template);
		}
	}

	@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
	private void setupList() {
		DebugLog.trace();
		final ListView listView = (ListView)findViewById(android.R.id.list);
		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View header = inflater.inflate(R.layout.listview_header, null);
		TextView title = (TextView)header.findViewById(R.id.title);
		title.setText(R.string.templates);
		listView.setHeaderDividersEnabled(false);
		// The header takes list position 0, so every template sits one position above its adapter
		// index.
		listView.addHeaderView(header);
		loadTemplates();
		listView.setAdapter(adapter);

		// pointToPosition returns -1 over empty space and 0 over the header; both give position -
		// 1 < 0, so the event is consumed and no press or click occurs. A touch on the first
		// template gives position 1, so 0 is returned as false and normal handling continues.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				int position = listView.pointToPosition(
						(int)motionEvent.getX(), (int)motionEvent.getY());
				// intercept event
				return position - 1 < 0;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				DebugLog.trace();

				// Blocks a second tap while the dialog or notice started by an earlier tap is
				// still open.
				if (dialogRunning) {
					DebugLog.verbose("Dialog is running");
					return;
				}

				final int position = pos - 1;  // Allow for header!
				// With the header at list position 0, a tap at pos 1 maps to adapter index 0, the
				// first template.
				String source = adapter.getItem(position);
				if (source == null) {
					DebugLog.error("Can't get call type template");
					return;
				}

				// displayName <tab> name <tab> dialer
				String[] split = source.split("\t");
				final String name = split[0]; // displayName
				final String pattern = DialerSettings.encodeSlashes(split[1]); // name
				final String dialer = split[2]; // dialer

				DebugLog.info("[" + position + "] " + name + " : " + pattern + " : " + dialer);

				// open dialog to input call type settings
				dialogRunning = true;
				Intent intent = new Intent(activityContext, CallTypeSettingsDialog.class);
				intent.putExtra("EXTRA_DIALOG_ID", 0);
				// EXTRA_CALL_TYPE_ID of -1 marks a new call type, and the three template fields
				// fill in its name, pattern and dialer.
				intent.putExtra("EXTRA_CALL_TYPE_ID", -1); // new call type
				intent.putExtra("EXTRA_CALL_TYPE_NAME", name);
				intent.putExtra("EXTRA_CALL_TYPE_CODE", pattern);
				intent.putExtra("EXTRA_CALL_TYPE_DIALER", dialer);

				// Matching uses exact equality between the template's display name and a notice
				// title; templates without a matching title skip the loop and start the dialog
				// directly.
				for (CharSequence[] notice : carrierNotices) {
					if (name.equals(notice[0].toString())) {
						// show notice before the settings dialog
						PopupDialog.showMessageText(activityContext, notice[1], intent);
						// Returns so the settings dialog is not also started here; the intent has
						// already been handed to PopupDialog.showMessageText.
						return;
					}
				}

				startActivity(intent);
			}
		});
	}

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(this.hashCode());
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(this.hashCode());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(this.hashCode());
		super.onDestroy();
	}

	@Override
	public void onResume() {
		DebugLog.traceInstance(this.hashCode());
		super.onResume();

		// Returning from the settings dialog resumes this activity, so taps are accepted again.
		dialogRunning = false;

		if (dialerList == null) {
			dialerList = new DialerList(activityContext);
		} else {
			// reload shortcut list
			dialerList.reload(activityContext);
		}

		// The adapter must exist before setupList runs, since loadTemplates adds rows to it; on
		// later resumes the rows are only redrawn against the reloaded dialerList.
		if (adapter == null) {
			adapter = new TemplateAdapter(activityContext, R.layout.custom_listview);
			setupList();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
}
