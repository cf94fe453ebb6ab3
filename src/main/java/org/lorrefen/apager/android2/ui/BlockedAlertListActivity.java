/*
 * Lists blocked alerts from BlockedMessagesProvider, reloading them on every resume and again
 * after either menu action deletes the whole or the old history. The list view and its empty
 * placeholder are bound once in onCreate; each refresh then builds a fresh adapter over a new
 * cursor.
 */
package org.lorrefen.apager.android2.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.provider.BlockedMessagesProvider;
import org.lorrefen.apager.android2.ui.adapter.BlockedAlarmAdapter;

public class BlockedAlertListActivity extends ApagerActivity {
	private ListView listView;
	private BlockedAlarmAdapter blockedAlarmAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_alert_list);
		getSupportActionBar().setTitle(R.string.blocked_alert_list_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run here, before onResume, because refreshHistory sets the adapter on listView and
		// would fail while it is still null.
		setupList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.delete_history:
				BlockedMessagesProvider.deleteAll();
				refreshHistory();
				return true;
			case R.id.delete_old_history:
				BlockedMessagesProvider.deleteOldHistory();
				refreshHistory();
				return true;
		}
		// Any other item, such as the up button, falls through to the base class.
		return super.onOptionsItemSelected(item);
	}

	private void setupList() {
		listView = (ListView) findViewById(R.id.listViewBlockedAlerts);
		listView.setEmptyView(findViewById(R.id.empty));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blocked_alert_list, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshHistory();
	}

	private void refreshHistory() {
		Cursor blockedAlarms = BlockedMessagesProvider.getAllAlarms();
		// The activity takes over the cursor's lifecycle, so it is not closed here when the
		// adapter is replaced.
		startManagingCursor(blockedAlarms);

		blockedAlarmAdapter = new BlockedAlarmAdapter(this, blockedAlarms);
		listView.setAdapter(blockedAlarmAdapter);
	}
}
