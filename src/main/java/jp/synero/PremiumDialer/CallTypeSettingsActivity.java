/*
 * Shows the stored call types as a list the user can reorder by dragging, followed by four fixed
 * rows for adding, templates, initializing and notes. Each call type is a tab-separated
 * "name\tcode\tdialer" string, and the fixed rows reuse that shape as "title\tsummary\ttype".
 * Throughout, the last four adapter positions are assumed to be those fixed rows. onResume builds
 * the dialer list and adapter once and wires the list through setupList; later resumes reload
 * both, so edits made in the launched screens appear. Touching a row's handle starts a drag, the
 * list's touch listener moves and saves the item, and a click opens CallTypeSettingsDialog or
 * CallTypeTemplatesActivity for that row.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// A setting activity for call type list
public class CallTypeSettingsActivity extends PreferenceActivityBase {
    private CallTypeAdapter adapter;
    private DialerList dialerList;

    /**
     * Drag state. dragPosition is the adapter index where the dragged string currently sits and
     * draggedItem is its text; they are -1 and null when no drag is active. startDrag sets them
     * and stopDrag resets them.
     */
    private boolean dragging = false;
    private int dragPosition = -1;
    private String draggedItem;
    /**
     * Set when a click launches a screen and cleared in onResume, so further taps before returning
     * launch nothing.
     */
    private boolean dialogOpen = false;

    class CallTypeAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;
        private int layout;

        CallTypeAdapter(Context context, int resource) {
            super(context, resource);

            inflater = LayoutInflater.from(context);
            layout = resource;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RowHolder holder;

            // Rows are recycled, and the holder cached in the view's tag saves repeated view
            // lookups.
            if (convertView == null) {
                convertView = inflater.inflate(layout, null);

                holder = new RowHolder();
                holder.titleView = (TextView)convertView.findViewById(android.R.id.title);
                holder.summaryView = (TextView)convertView.findViewById(android.R.id.summary);
                holder.optionView = (TextView)convertView.findViewById(R.id.option);
                holder.handleView = (ImageView)convertView.findViewById(R.id.handle);

                convertView.setTag(holder);
            } else {
                holder = (RowHolder)convertView.getTag();
            }

            final String item = getItem(position);

            if (item != null) {
                String[] splitItem = item.split("\t");  // The call type list item format; "title\tsummary\tdialer" 
                // Row 0 is the default call type, so its stored name is replaced by a localized
                // title.
                final String title = (position == 0) ? getString(R.string.select_dialer_default_call_type_name) : splitItem[0];
                final String summary = DialerSettings.encodeSlashes(splitItem[1]);
                final String dialer = splitItem[2];

                holder.titleView.setText(title);
                holder.summaryView.setText(summary);

                // Only call type rows show the dialer label and icon; the four fixed rows get a
                // multi-line summary and no option text. With 7 rows, positions 0 to 2 are call
                // types and 3 to 6 are fixed.
                if (position < (getCount() - 4)) {
                    holder.summaryView.setSingleLine(true);
                    holder.optionView.setText(ShortcutUtils.getLabel(activityContext, dialer, dialerList));
                    ShortcutUtils.applyIcon(activityContext, dialer, holder.optionView, dialerList);
                    holder.optionView.setVisibility(View.VISIBLE);
                } else {
                    holder.summaryView.setSingleLine(false);
                    holder.optionView.setVisibility(View.GONE);
                }
            }

            // Can't sort the "Default", but can sort others
            if (position == 0) {
                holder.handleView.setImageResource(R.mipmap.ic_sort_disabled);
                holder.handleView.setVisibility(View.VISIBLE);
                holder.handleView.setEnabled(false);
            } else if (position < (getCount() - 4)) {
                holder.handleView.setImageResource(R.mipmap.ic_sort_enabled);
                holder.handleView.setVisibility(View.VISIBLE);
                holder.handleView.setEnabled(true);
                // The listener is rebound on every getView, so it captures this row's current
                // position and string. It only records the drag start and returns false, leaving
                // the event unconsumed by the handle.
                holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startDrag(position, item);
                        }

                        return false;
                    }
                });
            } else {
                holder.handleView.setVisibility(View.GONE);
                holder.handleView.setEnabled(false);
            }

            // Highlight if being sorted
            if ((draggedItem != null) && draggedItem.equals(item)) {
                // Matching is by string equality, so the highlight follows the dragged text to
                // whichever row it is moved to.
                convertView.setBackgroundColor(Color.parseColor("#9933e5b5"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    // Holds the views of a list row
    static class RowHolder {
        TextView titleView;
        TextView summaryView;
        TextView optionView;
        ImageView handleView;
    }

    // Loads the call type settings and the extra items into the adapter
    private void loadCallTypes() {
        DebugLog.trace();

        List<String> callTypeSettings = DialerSettings.getCallTypeSettings(activityContext);
        for (int i = 0; i < callTypeSettings.size(); i++) {
            String callTypeSetting = callTypeSettings.get(i);

            String[] splitCallTypeSetting = callTypeSetting.split("\t");  // "name\tcode\tdialer"
            // Entries with fewer than three fields are dropped, which keeps splitItem[2] in
            // getView and in the click handler in range. String.split discards trailing empty
            // fields, so "Home\t123\t" yields two fields and is skipped.
            if (splitCallTypeSetting.length < 3) {
                DebugLog.verbose("Can't get a call type name, code and dialer");
                continue;
            }

            adapter.add(callTypeSetting);
        }

        // Adds boundary and other items to the list. The format is; "title\tsummary\ttype" 
        adapter.add(activityContext.getString(R.string.add) + "\t" +
                activityContext.getString(R.string.select_dialer_add_call_type_summary) + "\t" +
                "add");
        // The order of these four rows matters, because the click handler tells add, templates,
        // initialize and notes apart by their offset from getCount() - 4.
        adapter.add(activityContext.getString(R.string.templates) + "\t" +
                activityContext.getString(R.string.select_dialer_templates_call_type_summary) + "\t" +
                "templates");
        adapter.add(activityContext.getString(R.string.initialize) + "\t" +
                activityContext.getString(R.string.select_dialer_initialize_call_type_summary) + "\t" +
                "initialize");
        adapter.add(activityContext.getString(R.string.select_dialer_call_type_notes_title) + "\t" +
                activityContext.getString(R.string.select_dialer_call_type_notes_summary) + "\t" +
                "notes");
    }

    // Sets up the list view
    @SuppressWarnings("deprecation")
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void setupList() {
        DebugLog.trace();

        // Adds the header to the list view
        final ListView listView = (ListView)findViewById(android.R.id.list);
        LayoutInflater layoutInflater = LayoutInflater.from(activityContext);
        View headerView = layoutInflater.inflate(R.layout.listview_header, null);
        TextView headerTitleView = (TextView)headerView.findViewById(R.id.title);
        headerTitleView.setText(R.string.select_dialer_call_type_settings_title);
        listView.setHeaderDividersEnabled(false);
        // The header takes list position 0, so positions reported by the ListView are one more
        // than adapter indices, and both listeners subtract one.
        listView.addHeaderView(headerView);

        loadCallTypes();
        listView.setAdapter(adapter);

        // To implement drag and drop using the drag handle
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Get the item position under the touch point
                int position = listView.pointToPosition((int)event.getX(), (int)event.getY());
                // pointToPosition gives -1 when no row is hit, so a miss becomes -2 and the header
                // becomes -1.
                position--;  // To reduce header offset

                // While a drag is active, down, up, move, cancel and outside events are consumed,
                // so the list does not scroll or register a click.
                if (dragging) {  // Drag the call type
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            return true;
                        case MotionEvent.ACTION_UP:
                            stopDrag();

                            return true;
                        case MotionEvent.ACTION_MOVE:
                            boolean moved = (position != dragPosition);
                            // Only rows 1 to getCount() - 5 are drop targets, which keeps the
                            // default row first and the fixed rows last. With 7 rows, only
                            // positions 1 and 2 qualify.
                            boolean validPosition = ((position > 0) && (position < (adapter.getCount() - 4)));
                            if (moved && validPosition) {
                                moveItem(position);
                            }

                            return true;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            stopDrag();

                            return true;
                    }
                }

                // Outside a drag, touches on the header or off any row are consumed, and the rest
                // pass on to normal list handling.
                return position < 0;
            }
        });

        // Opens the dialog or activity for the clicked item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.trace();

                // Clicks are ignored until onResume clears the flag after the launched screen
                // returns.
                if (dialogOpen) {
                    DebugLog.verbose("Dialog is running");

                    return;
                }
                position--;  // To reduce header offset

                String item = adapter.getItem(position);
                if (item == null) {
                    DebugLog.error("Can't get call type setting");

                    return;
                }

                String[] splitItem = item.split("\t");  // The call type list item format; "title\tsummary\tdialer" 
                String callTypeName = (position == 0) ?
                        getString(R.string.select_dialer_default_call_type_name) : splitItem[0];
                String callTypeCode = DialerSettings.encodeSlashes(splitItem[1]);
                String callTypeDialer = splitItem[2];
                DebugLog.info("[" + position + "] " + callTypeName + " : " + callTypeCode + " : " + callTypeDialer);

                CallTypeSettingsActivity.this.dialogOpen = true;
                Intent intent = new Intent(activityContext, CallTypeSettingsDialog.class);
                // Branches by offset from the end. With 7 rows, position 0 opens dialog 1,
                // positions 1 and 2 open dialog 2, 3 opens add (dialog 0), 4 opens the templates
                // activity, 5 opens initialize (dialog 4) and 6 opens notes (dialog 5).
                if (position < (adapter.getCount() - 4)) {
                    // Prepare the call type setting dialog (4 items are for excepting items, add, templates, initialize and notes.)
                    intent.putExtra("EXTRA_DIALOG_ID", (position == 0) ? 1 : 2);  // 1 : Default call type, 2 : Other call types
                    intent.putExtra("EXTRA_CALL_TYPE_ID", position);  // Identify the edit target
                    intent.putExtra("EXTRA_CALL_TYPE_NAME", callTypeName);
                    intent.putExtra("EXTRA_CALL_TYPE_CODE", callTypeCode);
                    intent.putExtra("EXTRA_CALL_TYPE_DIALER", callTypeDialer);
                } else if (position == (adapter.getCount() - 4)) {
                    // Prepare the add call type setting dialog
                    intent.putExtra("EXTRA_DIALOG_ID", 0);  // 0 : Add
                    intent.putExtra("EXTRA_CALL_TYPE_ID", -1);  // Identify as add
                    intent.putExtra("EXTRA_CALL_TYPE_NAME", "");
                    intent.putExtra("EXTRA_CALL_TYPE_CODE", "");
                    // A new call type starts with the "select" dialer value, the same placeholder
                    // string the shortcut dialog returns when no dialer is chosen.
                    intent.putExtra("EXTRA_CALL_TYPE_DIALER", "select");
                } else if (position == (adapter.getCount() - 4 + 1)) {
                    // Prepare the call type templates activity
                    intent = new Intent(activityContext, CallTypeTemplatesActivity.class);
                } else if (position == (adapter.getCount() - 4 + 2)) {
                    // Prepare the initialize settings dialog
                    intent.putExtra("EXTRA_DIALOG_ID", 4);  // 4 : Initialize
                } else {
                    // Prepare the notes dialog
                    intent.putExtra("EXTRA_DIALOG_ID", 5);  // 5 : Notes
                }
                // Every branch is launched with startActivity, so no result comes back here;
                // changes show up through the reload in onResume.
                startActivity(intent);
            }
        });
    }

    // To move the item for being dragged
    private void moveItem(int position) {
        DebugLog.trace();

        // Removing and reinserting the string shifts the rows between the old and new index by
        // one. Dragging from 1 to 3 turns A,B,C,D into A,C,D,B, so the old rows 2 and 3 end up at
        // 1 and 2.
        dragPosition = position;

        // For saving the sorted list
        adapter.remove(draggedItem);
        adapter.insert(draggedItem, dragPosition);

        List<String> callTypeSettings = new ArrayList<String>();
        // Only call type rows are saved, leaving out the four fixed rows, and each move is written
        // at once rather than on drop.
        for (int i = 0; i < (adapter.getCount() - 4); i++) {
            callTypeSettings.add(adapter.getItem(i));
        }

        DialerSettings.setCallTypeSettings(activityContext, callTypeSettings);
    }

    // To activate the moving mode
    private void startDrag(int position, String item) {
        DebugLog.trace();

        dragPosition = position;
        dragging = true;
        draggedItem = item;

        adapter.notifyDataSetChanged();  // To update the view
    }

    // To deactivate the moving mode
    private void stopDrag() {
        DebugLog.trace();

        dragPosition = -1;
        dragging = false;
        draggedItem = null;

        adapter.notifyDataSetChanged();  // To update the view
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

        // A launched screen has returned, so clicks are accepted again.
        dialogOpen = false;

        // dialerList is prepared before the adapter is built or refilled, since getView passes it
        // to ShortcutUtils.
        if (dialerList == null) {
            dialerList = new DialerList(activityContext);
        } else {
            // To deploy the latest setting
            dialerList.reload(activityContext);
        }

        // setupList runs once because it adds the header and the listeners; later resumes only
        // refill the adapter.
        if (adapter == null) {
            adapter = new CallTypeAdapter(activityContext, R.layout.custom_listview);
            
            setupList();
        } else {
            // To deploy the latest setting
            adapter.clear();
            loadCallTypes();
        }
    }
}
