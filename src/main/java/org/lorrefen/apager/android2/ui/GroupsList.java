/*
 * Lists the group filter rows held by FilterProvider. Tapping a row opens GroupsEdit for that row,
 * and a long press asks whether to delete it. The last row long-pressed is kept in filterId, and
 * the delete dialog reads that field when its button is pressed. loadFiltersFromProvider builds a
 * fresh cursor and adapter each time it runs, both at start-up and after a delete. The adapter
 * reports switched-off groups back through onGroupDisabled, which offers a Snackbar undo that
 * writes on_off back to 1.
 */
package org.lorrefen.apager.android2.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.snackbar.Snackbar;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.provider.FilterProvider;
import org.lorrefen.apager.android2.ui.adapter.FilterAdapter;

public class GroupsList extends ApagerActivity implements FilterAdapter.IGroupSettingChanged {

    /**
     * Dialog id passed to showDialog and matched again in onCreateDialog.
     */
    private static final int DIALOG_DELETE = 0;
    protected static final String TAG = "org.lorrefen.apager.android2.ui.GroupsList";
    /**
     * Row id of the item last long-pressed; it must be set before the delete dialog is shown,
     * because the positive button reads it at click time.
     */
    protected long filterId;
    private FilterAdapter adapter;
    private ListView listView;
    /**
     * Anchor view the Snackbars in onGroupDisabled attach to.
     */
    private View coordinaterLayoutView;
    private SharedPreferences prefs;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list);
        this.getSupportActionBar().setTitle(R.string.group_show_title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.coordinaterLayoutView = findViewById(R.id.snackbarPosition2);
        // The list view must be found before loadFiltersFromProvider runs, since that method calls
        // setAdapter on it.
        this.listView = (ListView) findViewById(R.id.listView_groups);
        this.loadFiltersFromProvider();
        this.setupList();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

    }

    private void setupList() {
        final View emptyView = findViewById(R.id.empty);
        // The list shows this view instead of rows while the adapter is empty.
        this.listView.setEmptyView(emptyView);
        // long click on an item asks to delete it
        this.listView.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            filterId = id;
            // The dialog is only offered once an adapter has been set.
            if (adapter != null)
                showDialog(DIALOG_DELETE);
            // Returning true consumes the long press, so the plain click listener does not also
            // open the editor.
            return true;
        });
        this.listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            final Intent intent = new Intent(GroupsList.this, GroupsEdit.class);
            // GroupsEdit receives the row id under "_id"; the add menu item starts GroupsEdit
            // without this extra.
            intent.putExtra("_id", id);
            MyLogger.d(TAG, String.format("Opening group with ID %s", id));
            GroupsList.this.startActivity(intent);
        });
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Reached through showDialog; the created dialog is reused for later calls, which is why
        // the button handler reads filterId from the field rather than fixing it here.
        switch (id) {
            case DIALOG_DELETE:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so only the two buttons close the dialog.
                builder.setMessage(getResources().getString(R.string.delete_confirmation)).setCancelable(false)

                        .setPositiveButton(getResources().getString(R.string.delete),
                                (final DialogInterface dialog, final int whichButton) -> {
                                    GroupsList.this.getContentResolver().delete(
                                            ContentUris.withAppendedId(FilterProvider.CONTENT_URI, filterId), null,
                                            null);
                                    // Reloading swaps in a new cursor and adapter so the deleted
                                    // row disappears from the list.
                                    GroupsList.this.loadFiltersFromProvider();
                                })
                        .setNegativeButton(getResources().getString(R.string.abort),
                                (final DialogInterface dialog, final int whichButton) -> dialog.cancel());

                return builder.create();
            default:
                return super.onCreateDialog(id);

        }
    }

    private void loadFiltersFromProvider() {
        // Fetches every row with all columns, no selection and the provider's default order.
        final Cursor c = this.getContentResolver().query(FilterProvider.CONTENT_URI, null, null, null, null);
        // The activity then manages the cursor's lifecycle; every reload registers one more
        // managed cursor.
        this.startManagingCursor(c);
        // The activity itself is passed as the IGroupSettingChanged listener, which routes disable
        // events to onGroupDisabled.
        this.adapter = new FilterAdapter(this, c, this);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_group_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_show_profiles:
                startActivity(new Intent(this, ProfileListActivity.class));
                return true;
            case R.id.action_add_new_group_rule:
                startActivity(new Intent(this, GroupsEdit.class));
                return true;

        }
        // Unhandled ids, such as the home-up arrow, fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGroupDisabled(final Long item, final String name) {

        // item is the row id of the group the adapter reports as switched off; name is used only
        // in messages.
        MyLogger.d(TAG, String.format("User disabled group: name: '%s' id: %s", name, item));
        Snackbar
                .make(this.coordinaterLayoutView, String.format(getString(R.string.snackbar_group_disabled_formatted), name), Snackbar.LENGTH_LONG)

                .setAction(R.string.group_disabled_undo, view -> {
                    MyLogger.d(TAG, String.format("User chose to undo deactivation of group: name: '%s' id: %s", name, item));
                    final ContentResolver contentResolver = getContentResolver();
                    final ContentValues dbValues = new ContentValues();
                    // Undo writes on_off = 1 back to that single row through the provider.
                    dbValues.put("on_off",1);
                    contentResolver.update(ContentUris.withAppendedId(FilterProvider.CONTENT_URI, item ), dbValues, null, null);
                    adapter.notifyDataSetChanged();
                })
                .show();

        // The warning dialog is requested on every disable, next to the Snackbar; the last
        // argument is the key string handed to that helper.
        ApagerApp.showDialogWithNeutralAndDoNotShowAgainButton(this, getString(R.string.dialog_group_disabled_warning_text), "group_disabled_dialog_show_again");
    }
}
