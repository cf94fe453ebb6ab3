package org.lorrefen.apager.android2.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of the alert detail view. Tabs can be added and removed at any position, so each fragment
 * gets its own item id and its current position is looked up on every change; a removed fragment
 * reports POSITION_NONE and is taken out of the pager.
 */
public class AlertDetailTabAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Long> itemIds = new ArrayList<>();
    private long nextItemId = 0;

    public AlertDetailTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        itemIds.add(nextItemId++);
    }

    public void removeFragment(Fragment fragment, String title) {
        int position = fragments.indexOf(fragment);
        if (position >= 0) {
            fragments.remove(position);
            itemIds.remove(position);
            titles.remove(position);
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return itemIds.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int position = fragments.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
