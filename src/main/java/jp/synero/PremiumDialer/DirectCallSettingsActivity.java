/*
 * Edits the ordered list of direct-call entries, each stored through DialerSettings as one
 * tab-separated string of name, number, label and dialer. The list view shows the valid entries
 * followed by two fixed action rows, add and initialize, below a header view. Entries can be
 * reordered by dragging their handle, and every step of a drag is saved at once. Tapping an entry,
 * the add row or the initialize row opens DirectCallSettingsDialog with different extras; the add
 * row first goes through the contacts picker and handleContactPicked. onResume reloads the list
 * each time, so changes made in the dialog appear on return.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DirectCallSettingsActivity extends PreferenceActivityBase
{

    /**
     * Adapter over the tab-separated entry strings. It treats the last two items as the fixed
     * action rows and reads dialerList and draggedItem from the enclosing activity.
     */
    class DirectCallAdapter extends ArrayAdapter<String>
    {
        DirectCallAdapter(final Context context, final int layoutResourceId)
        {
            super(context, layoutResourceId);
            inflater = LayoutInflater.from(context);
            layout = layoutResourceId;
        }

        @SuppressWarnings("hiding")
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            final ViewHolder holder;
            // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
            // tag only when no view is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(layout, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                holder.option = (TextView) convertView.findViewById(R.id.option);
                holder.handle = (ImageView) convertView.findViewById(R.id.handle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String currentItem = getItem(position);
            if (currentItem != null) {
                // Action rows split to four fields too: "Add\t<summary>\t\tadd" gives ["Add",
                // "<summary>", "", "add"], with an empty label.
                final String[] items = currentItem.split("\t");
                final String name = items[0];
                final String number = items[1];
                final String label = items[2];
                final String dialer = items[3];
                holder.title.setText(name);
                // With three entries the count is 5: positions 0–2 are entries and 3–4 are the add
                // and initialize rows.
                if (position < getCount() - 2) {
                    holder.summary.setText(String.format("%s [%s]", number, label));
                    holder.summary.setSingleLine(true);
                    // Depends on dialerList having been loaded in onResume before the adapter
                    // binds any row.
                    holder.option.setText(ShortcutUtils.getLabel(activityContext, dialer, dialerList));
                    ShortcutUtils.applyIcon(activityContext, dialer, holder.option, dialerList);
                    holder.option.setVisibility(View.VISIBLE);
                } else {
                    holder.summary.setText(number);
                    holder.summary.setSingleLine(false);
                    holder.option.setVisibility(View.GONE);
                }
            }
            // Action rows get no usable handle, so a drag can only start on an entry.
            if (position >= getCount() - 2) {
                holder.handle.setVisibility(View.GONE);
                holder.handle.setEnabled(false);
            } else {
                holder.handle.setImageResource(R.mipmap.ic_sort_enabled);
                holder.handle.setVisibility(View.VISIBLE);
                holder.handle.setEnabled(true);
                // The listener is set again on every bind because a recycled view may have been
                // bound to a different position before.
                holder.handle.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startDrag(position, currentItem);
                        }
                        // Returning false lets the touch carry on to the list view, whose listener
                        // handles the rest of the drag.
                        return false;
                    }
                });
            }
            // The match is by string content, so any row whose text equals the dragged string is
            // tinted.
            if (draggedItem != null && draggedItem.equals(currentItem)) {
                convertView.setBackgroundColor(Color.parseColor("#9933e5b5"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        private LayoutInflater inflater;
        private int layout;

    }

    /**
     * Caches a row's child views in its tag so rebinding skips findViewById.
     */
    static class ViewHolder
    {
        TextView title;
        TextView summary;
        TextView option;
        ImageView handle;
    }

    /**
     * Appends to the adapter without clearing it, so callers must start from an empty adapter.
     * Afterwards the adapter always holds at least the two action rows.
     */
    private void loadDirectCallList()
    {
        DebugLog.trace();
        final List<String> list = DialerSettings.getDirectCallSettings(activityContext);
        for (int i = 0; i < list.size(); i++) {
            final String item = list.get(i);
            final String[] items = item.split("\t");
            // Stored strings with fewer than four fields are dropped from the display, which keeps
            // the later items[3] lookups in range.
            if (items.length < 4) {
                DebugLog.verbose("Can't get a direct call name, number, label and dialer");
                continue;
            }
            adapter.add(item);
        }
        // The empty third field is the label; the fourth field, "add" or "initialize", takes the
        // dialer slot.
        adapter.add(activityContext.getString(R.string.add) + "\t"
                + activityContext.getString(R.string.select_dialer_add_direct_call_summary) + "\t\tadd");
        adapter.add(activityContext.getString(R.string.initialize) + "\t"
                + activityContext.getString(R.string.select_dialer_initialize_direct_call_summary) + "\t\tinitialize");
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void setupListView()
    {
        DebugLog.trace();
        final ListView listView = (ListView) findViewById(android.R.id.list);
        final LayoutInflater inflater = LayoutInflater.from(activityContext);
        final View header = inflater.inflate(R.layout.listview_header, null);
        final TextView headerTitle = (TextView) header.findViewById(R.id.title);
        headerTitle.setText(R.string.select_dialer_direct_call_settings_title);
        listView.setHeaderDividersEnabled(false);
        // The header takes list position 0, so every list position is one more than its adapter
        // index; the touch and click handlers subtract 1.
        listView.addHeaderView(header);
        loadDirectCallList();
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // The header maps to -1, and a point on no row (INVALID_POSITION, -1) maps to -2.
                final int position = listView.pointToPosition((int) event.getX(), (int) event.getY()) - 1;
                // While dragging, every event is consumed so the list neither scrolls nor fires
                // clicks.
                if (dragging) {
                    final int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        return true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        stopDrag();
                        return true;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // Moves only into entry rows, never onto the header or the two action
                        // rows, and only when the finger has reached a new row.
                        if (position != dragPosition && position >= 0 && position < adapter.getCount() - 2) {
                            reorderItem(position);
                        }
                        return true;
                    } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                        stopDrag();
                        return true;
                    }
                }
                // Touches on the header or on empty space are swallowed; touches on rows return
                // false so normal clicks still work.
                return position < 0;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                DebugLog.trace();
                // Blocks a second launch until onResume, or a failed contact pick, clears the
                // flag.
                if (dialogRunning) {
                    DebugLog.verbose("Dialog is running");
                    return;
                }
                final int clickedPosition = position - 1;
                final String currentItem = adapter.getItem(clickedPosition);
                if (currentItem == null) {
                    DebugLog.error("Can't get direct call setting");
                    return;
                }
                final String[] items = currentItem.split("\t");
                final String name = items[0];
                // The dialog takes arrays because the contact path can pass several numbers; an
                // existing entry supplies one.
                final String[] numbers = new String[] {items[1]};
                final String[] labels = new String[] {items[2]};
                final String dialer = items[3];
                DebugLog.info("[" + clickedPosition + "] " + name + " : " + numbers[0] + " : " + labels[0] + " : " + dialer);
                dialogRunning = true;
                // The entry's index goes along in the extras with dialog id 2 so the dialog can
                // tell which stored entry it belongs to.
                if (clickedPosition < adapter.getCount() - 2) {
                    final Intent intent = new Intent(activityContext, DirectCallSettingsDialog.class);
                    intent.putExtra("EXTRA_DIALOG_ID", 2);
                    intent.putExtra("EXTRA_DIRECT_CALL_ID", clickedPosition);
                    intent.putExtra("EXTRA_DIRECT_CALL_NAME", name);
                    intent.putExtra("EXTRA_DIRECT_CALL_NUMBERS", numbers);
                    intent.putExtra("EXTRA_DIRECT_CALL_LABELS", labels);
                    intent.putExtra("EXTRA_DIRECT_CALL_DIALER", dialer);
                    startActivity(intent);
                } else if (clickedPosition == adapter.getCount() - 2) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // Request code 0 is what onActivityResult matches to route the result to
                        // handleContactPicked.
                        startActivityForResult(intent, 0);
                    } catch (final Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.cant_use_contacts, Toast.LENGTH_SHORT).show();
                        DebugLog.error("Can't use contacts");
                        // No activity was launched, so the guard is cleared here; otherwise clicks
                        // would stay blocked until the next resume.
                        dialogRunning = false;
                        return;
                    }
                    Toast.makeText(getApplicationContext(), R.string.select_person_from_contacts, Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(activityContext, DirectCallSettingsDialog.class);
                    intent.putExtra("EXTRA_DIALOG_ID", 4);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs two content queries: the picked contact's id and display name, then all phone rows with
     * that contact id. The dialog opens only when both a name and at least one number were found;
     * every other outcome shows the same toast.
     */
    private void handleContactPicked(final int resultCode, final Intent data)
    {
        DebugLog.trace();
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            Toast.makeText(getApplicationContext(), R.string.cant_get_contact_info, Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Can't get contact info");
            return;
        }
        String name = null;
        String[] numbers = null;
        String[] labels = null;
        // -1 stays in place when the contact cursor is empty, and that skips the phone query.
        long contact_id = -1;
        final ContentResolver cr = getContentResolver();
        try {
            final String[] contactDataProjection = {BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_ID};
            final Cursor cursor = cr.query(data.getData(), contactDataProjection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first row of the picked contact is read.
                    contact_id = cursor.getLong(0);
                    name = cursor.getString(1);
                }
                cursor.close();
                if (contact_id >= 0) {
                    try {
                        final Uri uri = Phone.CONTENT_URI;
                        final String[] projection = {Phone.NUMBER, Phone.TYPE, Phone.LABEL};
                        final String selection = Phone.CONTACT_ID + " = " + contact_id;
                        final String sortOrder = null;
                        final Cursor phones = cr.query(uri, projection, selection, null, sortOrder);
                        if (phones != null) {
                            if (phones.moveToFirst()) {
                                // The arrays are sized to the cursor's row count and filled in
                                // cursor order, so numbers[i] and labels[i] come from the same
                                // row.
                                numbers = new String[phones.getCount()];
                                labels = new String[numbers.length];
                                int i = 0;
                                do {
                                    numbers[i] = phones.getString(0);
                                    // getTypeLabel gives the custom label text for a custom type,
                                    // or the localized name of the standard type.
                                    labels[i] = (String) Phone.getTypeLabel(getResources(), phones.getInt(1), phones.getString(2));
                                    i++;
                                } while (phones.moveToNext());
                            }
                            phones.close();
                        }
                    } catch (final Exception e) {
                        DebugLog.error(e.toString());
                    }
                }
            }
        } catch (final Exception e) {
            DebugLog.error(e.toString());
        }
        if (name != null && numbers != null) {
            final Intent intent = new Intent(activityContext, DirectCallSettingsDialog.class);
            intent.putExtra("EXTRA_DIALOG_ID", 0);
            // -1 is passed instead of a list index, with dialer "select".
            intent.putExtra("EXTRA_DIRECT_CALL_ID", -1);
            intent.putExtra("EXTRA_DIRECT_CALL_NAME", name);
            intent.putExtra("EXTRA_DIRECT_CALL_NUMBERS", numbers);
            intent.putExtra("EXTRA_DIRECT_CALL_LABELS", labels);
            intent.putExtra("EXTRA_DIRECT_CALL_DIALER", "select");
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.cant_get_contact_info, Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Can't get contact info");
        }
    }

    /**
     * Moves draggedItem to the given index and saves only the entries, leaving out the two action
     * rows. Example: A,B,C dragged from 0 to 2 → remove gives B,C,add,init → insert at 2 gives
     * B,C,A,add,init, and B,C,A is saved.
     */
    private void reorderItem(final int position)
    {
        DebugLog.trace();
        dragPosition = position;
        // remove drops the first item equal to the dragged string.
        adapter.remove(draggedItem);
        adapter.insert(draggedItem, dragPosition);
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount() - 2; ++i) {
            list.add(adapter.getItem(i));
        }
        DialerSettings.setDirectCallSettings(activityContext, list);
    }

    private void startDrag(final int position, final String draggedItem)
    {
        DebugLog.trace();
        dragPosition = position;
        dragging = true;
        this.draggedItem = draggedItem;
        // Redraws the rows so the dragged one is tinted.
        adapter.notifyDataSetChanged();
    }

    private void stopDrag()
    {
        DebugLog.trace();
        dragPosition = -1;
        dragging = false;
        draggedItem = null;
        // Clears the tint now that draggedItem is null.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finalize() throws Throwable
    {
        DebugLog.traceInstance(hashCode());
        super.finalize();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        DebugLog.traceInstance(hashCode());
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0:
            handleContactPicked(resultCode, data);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        DebugLog.traceInstance(hashCode());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        DebugLog.traceInstance(hashCode());
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        DebugLog.traceInstance(hashCode());
        super.onResume();
        // Coming back from the dialog or the contact picker ends the click guard.
        dialogRunning = false;
        if (dialerList == null) {
            dialerList = new DialerList(activityContext);
        } else {
            dialerList.reload(activityContext);
        }
        // The first resume builds the adapter and wires the list once; later resumes only clear
        // and reload it, so the header and listeners are not added twice.
        if (adapter == null) {
            adapter = new DirectCallAdapter(activityContext, R.layout.custom_listview);
            setupListView();
        } else {
            adapter.clear();
            loadDirectCallList();
        }
    }

    /**
     * Row string being dragged, or null when no drag is active; the adapter compares against it to
     * tint rows.
     */
    private String draggedItem;
    private DirectCallAdapter adapter;
    private DialerList dialerList;
    private boolean dragging = false;
    /**
     * Adapter index the dragged row now sits at; -1 when not dragging.
     */
    private int dragPosition = -1;
    private boolean dialogRunning = false;

}
