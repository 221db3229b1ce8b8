/*
 * Shows a fixed list of call prefix templates under a header. Tapping one opens
 * PrefixSettingsDialog, prefilled as a new prefix with that template's name, code and icon
 * package. Templates listed in templateDescriptions first show a notice through PopupDialog, which
 * is given the same intent. The dialogRunning flag drops further taps until onResume runs again.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

public class PrefixTemplatesActivity extends PreferenceActivityBase {

	/**
	 * Each entry is a name, a prefix code and an icon package name, separated by tabs. A code may
	 * carry a ':' suffix, as in "006751:0". Entries are added in array order, so this is also the
	 * display order.
	 */
	private static final String[] templates = {
			"050 Free\t00912020\tcom.brastel.android",
			"b-mobile電話\t00328246\tjp.co.jcom.prefix",
			"BIGLOBEでんわ\t0077500\tjp.ne.biglobe.biglobedenwa",
			"DMMトーク\t0037692\tcom.dmm.dmmtalk",
			"Fiimoおトクでんわ\t0037692\tjp.co.rakuten.comm.yellowtail",
			"G-Call 携帯･国際電話宛\t0063\tjp.co.gap",
			"G-Call 固定･IP電話宛\t006751:0\tjp.co.gap",
			"Jmobaでんわ\t0037692\tcom.kiraristar.app.jmobadenwa",
			"LIBMOかけ放題\t003545\tcom.ntt.ocndenwa.prefix003545",
			"MatePhone\t003545\tjp.co.logiclinks.matephone",
			"mineoでんわ\t0088292\tjp.mineo.app.phone",
			"NifMo 半額ダイヤル\t003545\tcom.nifty.hangakudenwa",
			"nuroモバイルでんわ\t0037692\tjp.nuro.mobile.phone",
			"OCNでんわ\t003544\tcom.ntt.ocndenwa",
			"QTモバイル電話\t0037692\tjp.qtmobile.denwa",
			"U-CALL\t0063\tjp.unext.umobile.ucall",	// 0063など公表していないので注意
			"U-CALL MAX\t00328246\tjp.unext.umobile.ucallmax",
			"いつでも電話 携帯･国際電話宛\t0063\tcom.linecorp.linemobile.android",
			"いつでも電話 固定･IP電話宛\t006751:0\tcom.linecorp.linemobile.android",
			"おとくコール\t0063\tcom.freebit.otokucall",
			"だれでもカケホーダイ\t00328299\tjp.freetel.freeteldenwa.app",
			"みおふぉんダイアル\t0037691\tjp.ad.iij.miodial",
			"イオンでんわ\t0037691\tjp.aeonretail.aeondenwa",
			"ケーブルスマホ\t0037692\tjp.co.jdserve.jdsdialer.dialer",
			"スマートコール\t0037692\tjp.smamoba.prefix",
			"スマート通話定額プレミアム\t003545\tcom.ntt.ocndenwa.prefix003545",
			"モバイルチョイス\t003766\tjp.co.rakuten.comm.yellowtail",
			"モバイルチョイス050\t003767\tjp.co.rakuten.comm.yellowtail",
			"モバイル通話録音サービス\t0037690\tjp.co.rakuten.comm.yellowtail",
			"楽天でんわ\t003768\tjp.co.rakuten.denwa",
			"通話料いきなり半額\t00326035\tjp.freetel.prefix.app",

	};

	/**
	 * Pairs of a template name and its notice text. The name must equal the first field of a
	 * templates entry exactly, because onItemClick matches them with equals.
	 */
	private static final CharSequence[][] templateDescriptions = {
		{
			"BIGLOBEでんわ",
			Html.fromHtml("BIGLOBEでんわの利用には、BIGLOBEでんわアプリ上で利用開始手続きが必要な場合があります。<br/><br/>詳しくはBIGLOBEでんわの公式ヘルプをご覧ください。"),
		},
		{
			"U-CALL",
			Html.fromHtml(String.format("%sはプレフィックスが公表されていないため、インターネット上の非公式情報を基にテンプレートを作成しています。<br/><br/>%sの料金で通話できなかった場合の責任は一切負いかねますので、ご自身の責任においてご利用ください。", "U-CALL", "U-CALL")),
		},
	};

	class TemplateAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private int layoutResId;

		TemplateAdapter(Context context, int id) {
			super(context, id);
			inflater = LayoutInflater.from(context);
			layoutResId = id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TemplateViewHolder holder;

			// A new row is inflated only when no recycled view is passed in. Its child views are
			// cached in a TemplateViewHolder tag, so later binds skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, null);
				holder = new TemplateViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.title = (TextView)convertView.findViewById(android.R.id.title);
				holder.summary = (TextView)convertView.findViewById(android.R.id.summary);
				holder.option = (TextView)convertView.findViewById(R.id.option);
				convertView.setTag(holder);
			} else {
				holder = (TemplateViewHolder)convertView.getTag();
			}

			String data = getItem(position);
			if (data != null) {
				String[] token = data.split("\t");
				String name = token[0];
				String code = token[1];
				// Stays null when the entry has no third field, whereas the click handler uses an
				// empty string in the same case.
				String icon = null;
				if (token.length > 2)
					icon = token[2];
				Drawable drawable = DialerHelper.getDialerIcon(activityContext, icon);
				holder.icon.setImageDrawable(drawable);
				// From Honeycomb on, the icon's parent is cast to LinearLayout and shown, so the
				// row layout must nest the icon in one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					((LinearLayout)holder.icon.getParent()).setVisibility(View.VISIBLE);
				else
					holder.icon.setVisibility(View.VISIBLE);
				holder.title.setText(name);
				// ":"以降は先頭から削除する桁数
				token = code.split(":");
				// For "006751:0" the summary shows "006751" and the option line is formatted with
				// "0". For "0063" there is only one token, so the option line is hidden.
				holder.summary.setText(token[0]);
				if (token.length > 1) {
					holder.option.setText(getString(R.string.delete_leading_code, token[1]));
					holder.option.setVisibility(View.VISIBLE);
				} else {
					// A recycled row may still show the option text of another template, so the
					// option line is hidden explicitly here.
					holder.option.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	static class TemplateViewHolder {
		ImageView icon;
		TextView title;
		TextView summary;
		TextView option;
	}

	/**
	 * Set when a tap launches the settings dialog or the notice, and cleared in onResume.
	 */
	private boolean dialogRunning = false;
	private TemplateAdapter adapter;

	private void loadTemplates() {
		DebugLog.trace();
		for (String template : templates)
			adapter.add(template);
	}

	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
	private void setupListView() {
		DebugLog.trace();
		final ListView listView = (ListView)findViewById(android.R.id.list);
		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View header = inflater.inflate(R.layout.listview_header, null);
		((TextView)header.findViewById(R.id.title)).setText(R.string.templates);
		listView.setHeaderDividersEnabled(false);
		// The header takes list position 0, which shifts every template down by one. Both the
		// touch filter and onItemClick subtract 1 to account for it.
		listView.addHeaderView(header);
		loadTemplates();
		listView.setAdapter(adapter);

		// ヘッダー上やアイテム外へのタッチは無視する
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// pointToPosition gives 0 on the header and -1 outside any row. Both make position
				// - 1 negative, so the touch is consumed, while touches on template rows pass on
				// to click handling.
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

				// ダイアログが開いているときの重複指定を無視
				if (dialogRunning) {
					DebugLog.verbose("Dialog is running");
					return;
				}

				// Turns the list position into an adapter index. For example, tapping the first
				// template gives 1, which becomes index 0.
				position--;
				String template = adapter.getItem(position);
				if (template == null) {
					DebugLog.error("Can't get prefix template");
					return;
				}

				String[] token = template.split("\t");
				String name = token[0];
				String code = token[1];
				String icon = "";
				if (token.length > 2)
					icon = token[2];
				DebugLog.info("[" + position + "] " + name + " : " + code + " : " + icon);

				// Set before either launch path, so a second tap during the transition is dropped.
				dialogRunning = true;

				///////////////////////////////////////
				// プレフィックス設定アクティビティを起動
				///////////////////////////////////////
				Intent intent = new Intent(activityContext, PrefixSettingsDialog.class);
				// ダイアログのID
				intent.putExtra("EXTRA_DIALOG_ID", 0);
				// 新規であること
				intent.putExtra("EXTRA_PREFIX_ID", -1);
				// テンプレートの中身
				intent.putExtra("EXTRA_PREFIX_NAME", name);
				intent.putExtra("EXTRA_PREFIX_CODE", code);
				intent.putExtra("EXTRA_PREFIX_ICON", icon);
				// 注意書きのあるテンプレートは注意書きを表示する
				for (CharSequence[] templateDescription : templateDescriptions) {
					if (name.equals(templateDescription[0].toString())) {
						// ここでdialogRunningはtrueのままにしておく
						PopupDialog.showMessageText(activityContext, templateDescription[1], intent);
						return;
					}
				}

				startActivity(intent);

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

		// 戻ってきたらダイアログRunningを解除
		dialogRunning = false;

		// The adapter also marks the first run: the list is built only on the first resume, and
		// later resumes only clear dialogRunning.
		if (adapter == null) {
			adapter = new TemplateAdapter(activityContext, R.layout.custom_listview);
			setupListView();
		}
	}
}
