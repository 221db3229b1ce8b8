/*
 * Shows the dialers as a reorderable list, followed by two fixed settings rows for the default
 * dialer label and the prefix label format. Each dialer row shows its icon, a summary for default:
 * entries, and a visibility text built from the disabled-dialer list. Pressing a row's handle
 * starts a drag. Moves during the drag reorder the adapter and save the order through
 * DialerSettings, and lifting the finger ends the drag. Tapping a row opens ListSettingsDialog
 * with an id for the kind of row. onResume reloads the disabled list and entries, and builds the
 * list only on the first resume.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListSettingsActivity extends PreferenceActivityBase {
    /**
     * Binds items through a ViewHolder kept in each row's tag. The last two positions are the
     * settings rows: they hide the icon, option text and drag handle, and show their value in a
     * multi-line summary.
     */
    class DialerAdapter extends ArrayAdapter<DialerList.DialerItem> {
        private LayoutInflater inflater;
        private int layoutResId;

        DialerAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            layoutResId = resource;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
                holder.summaryView = (TextView) convertView.findViewById(android.R.id.summary);
                holder.optionView = (TextView) convertView.findViewById(R.id.option);
                holder.handleView = (ImageView) convertView.findViewById(R.id.handle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DialerList.DialerItem item = getItem(position);

            if (item != null) {
                holder.titleView.setText(item.label);

                // Dialer rows are all positions except the last two.
                if (position < getCount() - 2) {
                    // The icon is drawn from a mutated copy of its constant state, so setting
                    // bounds leaves the shared drawable alone. Icons without a constant state are
                    // skipped.
                    if (item.icon.getConstantState() != null) {
                        Drawable d = item.icon.getConstantState().newDrawable().mutate();

                        // 48 dp converted to pixels, e.g. 96 px at density 2.0.
                        int px = (int) (48 * getResources().getDisplayMetrics().density);

                        d.setBounds(0, 0, px, px);
                        holder.iconView.setImageDrawable(d);
                        // From Honeycomb on, visibility is set on the icon's parent layout rather
                        // than on the icon itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ((LinearLayout) holder.iconView.getParent()).setVisibility(View.VISIBLE);
                        } else {
                            holder.iconView.setVisibility(View.VISIBLE);
                        }
                    }
                    // For default:-prefixed names, the summary is the text between default: and
                    // the next colon, e.g. default:Phone:x gives Phone. Otherwise INVISIBLE,
                    // unlike GONE, keeps the summary's space in the layout.
                    if (item.packageName.startsWith("default:")) {
                        holder.summaryView.setText(item.packageName.replace("default:", "")
                                .split(":")[0]);
                        holder.summaryView.setVisibility(View.VISIBLE);
                    } else {
                        holder.summaryView.setVisibility(View.INVISIBLE);
                    }
                    holder.summaryView.setSingleLine(true);
                    holder.optionView.setText(ListSettingsActivity.this.getVisibilityText(item.packageName));
                    holder.optionView.setVisibility(View.VISIBLE);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ((LinearLayout) holder.iconView.getParent()).setVisibility(View.GONE);
                    } else {
                        holder.iconView.setVisibility(View.GONE);
                    }
                    // Settings rows show the item's packageName text, wrapped over as many lines
                    // as needed.
                    holder.summaryView.setText(item.packageName);
                    holder.summaryView.setVisibility(View.VISIBLE);
                    holder.summaryView.setSingleLine(false);
                    holder.optionView.setVisibility(View.GONE);
                }
            }

            // Settings rows get no handle. On a dialer row, ACTION_DOWN on the handle starts a
            // drag of that row, and returning false leaves the touch unconsumed.
            if (position >= getCount() - 2) {
                holder.handleView.setVisibility(View.GONE);
                holder.handleView.setEnabled(false);
            } else {
                holder.handleView.setImageResource(R.mipmap.ic_sort_enabled);
                holder.handleView.setVisibility(View.VISIBLE);
                holder.handleView.setEnabled(true);
                holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                            ListSettingsActivity.this.startDrag(position, item);
                        }
                        return false;
                    }
                });
            }

            // The dragged item is highlighted with a translucent colour; every other row,
            // including recycled views, is reset to transparent.
            if ((selectedEntry != null) && selectedEntry.equals(item)) {
                convertView.setBackgroundColor(Color.parseColor("#9933e5b5"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    private DialerAdapter adapter;
    /**
     * Tab-separated entries: a package name, then optional start and end times as HHMM.
     */
    private List<String> disabledEntries;
    /**
     * True from a handle press until the list's touch listener sees the drag end.
     */
    private boolean dragging = false;
    /**
     * Index of the dragged entry within the adapter, not counting the list header.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;
    private DialerList.DialerItem selectedEntry;
    /**
     * Blocks a second tap from opening another ListSettingsDialog; onResume clears it.
     */
    private boolean dialogRunning = false;

    static class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView summaryView;
        TextView optionView;
        ImageView handleView;
    }

    /**
     * Appends every dialer from DialerList in its order, then the two settings rows. onResume
     * clears the adapter before reloading, so rows are not duplicated.
     */
    private void loadEntries() {
        DebugLog.trace();

        DialerList list = new DialerList(activityContext);

        for (int i = 0; i < list.getDialerCount(); i++) {
            DialerList.DialerItem entry = list.getDialer(i);

            adapter.add(entry);
        }

        String defaultDialerLabel = DialerSettings.getDefaultDialerLabel(activityContext);
        String defaultPrefixLabelFormat = DialerSettings.getPrefixLabelFormat(activityContext);
        String prefixName = activityContext.getString(R.string.select_dialer_prefix_label_format_prefix_name);

        adapter.add(new DialerList.DialerItem(activityContext.getString(
                R.string.select_dialer_default_dialer_label), null, null, defaultDialerLabel, null));
        // The format row's value is the template filled with the default dialer label and a sample
        // prefix name.
        adapter.add(new DialerList.DialerItem(activityContext.getString(
                R.string.select_dialer_prefix_label_format), null, null,
                DialerSettings.fillLabelTemplate(defaultPrefixLabelFormat, defaultDialerLabel, prefixName),
                null));
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void setupList() {
        DebugLog.trace();

        final ListView listView = (ListView) findViewById(android.R.id.list);
        View headerView = LayoutInflater.from(activityContext).inflate(
                R.layout.listview_header, null);
        TextView header = (TextView) headerView.findViewById(R.id.title);

        header.setText(R.string.select_dialer_list_settings_title);
        listView.setHeaderDividersEnabled(false);
        // The header shifts list positions by one, which is why both listeners below subtract one.
        listView.addHeaderView(headerView);

        loadEntries();
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pointToPosition returns INVALID_POSITION (-1) off any row, so after the header
                // shift the header gives -1 and empty space gives -2.
                int pos = listView.pointToPosition((int) event.getX(), (int) event.getY());

                pos--; // header

                if (dragging) {
                    switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                        stopDrag();
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        // Only another dialer row is a move target; the header and the two
                        // settings rows are excluded.
                        if ((pos != selectedPosition) && (pos >= 0)
                                && (pos < adapter.getCount() - 2)) {
                            moveEntryTo(pos);
                        }
                        return true;
                    case android.view.MotionEvent.ACTION_CANCEL:
                    case android.view.MotionEvent.ACTION_OUTSIDE:
                        stopDrag();
                        return true;
                    default:
                        break;
                    }
                }

                // Outside a drag, touches on the header or on empty space are consumed, and
                // touches on rows are left to the list.
                return pos < 0;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DebugLog.trace();
                if (dialogRunning) {
                    DebugLog.verbose("Dialog is running");
                    return;
                }
                dialogRunning = true;

                position--; // header

                Intent intent = new Intent(activityContext, ListSettingsDialog.class);

                // Dialog id 0 means a dialer row, 3 the default label row, and 4 the prefix format
                // row. For example, with 5 dialers the count is 7, so position 5 gives 3 and
                // position 6 gives 4.
                intent.putExtra("EXTRA_DIALOG_ID", (position < adapter.getCount() - 2) ?
                        0 :
                            (position == adapter.getCount() - 2) ?
                            3 : 4);

                DialerList.DialerItem item = adapter.getItem(position);

                if (item != null) {
                    intent.putExtra("EXTRA_PACKAGE_NAME", item.packageName);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Uses the first disabled entry whose first field matches. With fewer than three fields the
     * dialer is never shown. Otherwise the text gives the hidden time range, e.g. 2230 and 0600
     * become 22:30 - 06:00 in the locale's time format. No match means always.
     */
    private String getVisibilityText(String packageName) {
        String always = getString(R.string.list_visibility_always);

        for (int i = 0; i < disabledEntries.size(); i++) {
            String[] fields = disabledEntries.get(i).split("\t");

            // An entry made only of tabs splits into no fields and is skipped.
            if (fields.length < 1) {
                DebugLog.verbose("Can't get a disabled dialer");
            } else if (fields[0].equals(packageName)) {
                if (fields.length < 3) {
                    return getString(R.string.list_visibility_never);
                }

                int start = Integer.parseInt(fields[1]);
                int end = Integer.parseInt(fields[2]);
                Calendar calStart = Calendar.getInstance();
                // HHMM is split by division, e.g. 2230 gives hour 22 and minute 30; only the time
                // of day is used.
                calStart.set(Calendar.HOUR_OF_DAY, start / 100);
                calStart.set(Calendar.MINUTE, start % 100);
                Calendar calEnd = Calendar.getInstance();
                calEnd.set(Calendar.HOUR_OF_DAY, end / 100);
                calEnd.set(Calendar.MINUTE, end % 100);
                StringBuilder timeRange = new StringBuilder();
                timeRange.append(DateFormat.getTimeFormat(activityContext).format(
                        calStart.getTimeInMillis()));
                timeRange.append(" - ");
                timeRange.append(DateFormat.getTimeFormat(activityContext).format(
                        calEnd.getTimeInMillis()));

                return getString(R.string.never_if_timezone, timeRange.toString());
            }
        }

        return always;
    }

    private void startDrag(int position, DialerList.DialerItem item) {
        DebugLog.trace();

        selectedPosition = position;
        dragging = true;
        selectedEntry = item;
        // Redrawing shows the highlight on the dragged row.
        adapter.notifyDataSetChanged();
    }

    private void stopDrag() {
        DebugLog.trace();

        selectedPosition = AdapterView.INVALID_POSITION;
        dragging = false;
        selectedEntry = null;
        // Redrawing removes the highlight.
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the dragged item to pos and saves the whole dialer order immediately, so every step of
     * a drag is written.
     */
    private void moveEntryTo(int pos) {
        DebugLog.trace();

        selectedPosition = pos;
        adapter.remove(selectedEntry);
        adapter.insert(selectedEntry, selectedPosition);

        List<String> packageNames = new ArrayList<>();
        // The two settings rows at the end are left out of the saved order.
        int count = adapter.getCount() - 2;

        for (int i = 0; i < count; i++) {
            DialerList.DialerItem item = adapter.getItem(i);

            if (item != null) {
                packageNames.add(item.packageName);
            }
        }

        DialerSettings.setOrderOfDialers(activityContext, packageNames);
    }

    @Override
    public void finalize() throws Throwable {
        DebugLog.traceInstance(this.hashCode());

        super.finalize();
    }

    @Override
    public void onCreate(Bundle bundle) {
        DebugLog.traceInstance(this.hashCode());
        super.onCreate(bundle);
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

        dialogRunning = false;
        // Read before entries are bound, since getView uses it for each visibility text.
        disabledEntries = DialerSettings.getDisabledDialers(activityContext);

        // The first resume creates the adapter and sets up the list. Later resumes clear and
        // refill the same adapter, so the header and listeners are added only once.
        if (adapter == null) {
            adapter = new DialerAdapter(activityContext, R.layout.custom_listview);
            setupList();
        } else {
            adapter.clear();
            loadEntries();
        }
    }
}
