/*
 * Shows the blocked-users list as the page's whole content, under an action bar with an up arrow
 * and its title. onCreate sets pageName, then setupContent, then adds the fragment. onResume
 * records the page as current before BasePage's own resume runs.
 */
package com.bradeno.android.page;

import android.os.Bundle;
import android.view.MenuItem;

import com.bradeno.android.R;
import com.bradeno.android.fragment.BlockedUserListFragment;

/**
 * Hosts BlockedUserListFragment, the list of users the signed-in user has blocked, as the whole
 * content. Opened from MePage.
 */
public class BlockedMemberPage extends BasePage {

    protected static String TAG = "BlockedMemberPage";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the page, and the item is still passed on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setupContent() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.blocked_users);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
        setupContent();
        // Uses replace, so a recreated activity swaps in a fresh list instead of stacking one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new BlockedUserListFragment()).commit();
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }
}
