package org.lorrefen.apager.android2.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.lorrefen.apager.android2.ApagerActivity;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.provider.ProfileProvider;

/**
 * Lists the signal profiles of ProfileProvider. A tap opens the profile in ProfileEditActivity,
 * the menu entry creates a new one there.
 */
public class ProfileListActivity extends ApagerActivity {

    private ListView listView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.profile_list_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.listViewProfiles);
        listView.setEmptyView(findViewById(R.id.empty));
        // ProfileEditActivity reads the id of the profile to edit from "feedbackId"; without it,
        // it creates a new profile.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final Intent intent = new Intent(ProfileListActivity.this, ProfileEditActivity.class);
            intent.putExtra("feedbackId", id);
            startActivity(intent);
        });
    }

    /**
     * The list is loaded again on every resume, so it shows what the editor saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final Cursor cursor = ProfileProvider.getAllProfiles();
        startManagingCursor(cursor);
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{ProfileProvider.KEY_NAME}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_add_new_profile) {
            startActivity(new Intent(this, ProfileEditActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
