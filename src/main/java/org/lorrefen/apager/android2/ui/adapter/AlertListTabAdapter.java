package org.lorrefen.apager.android2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.provider.AlarmProvider;

/**
 * One tab per alert type of the alert list. Tabs are only appended, so a tab keeps its position.
 * The one-argument super constructor keeps setUserVisibleHint calls, which the list fragments use
 * to set the title.
 */
public class AlertListTabAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Alert type per tab, the same values as AlertListFragment's filter modes.
     */
    private final List<Integer> types = new ArrayList<>();

    public AlertListTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title, int type) {
        fragments.add(fragment);
        titles.add(title);
        types.add(type);
    }

    public boolean isTypeDisplaying(int type) {
        return types.contains(type);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * The custom tab view: the title and a badge with the unread count.
     */
    public View getTabView(Context context, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_list_tab, null);
        TextView textViewTitle = view.findViewById(R.id.textViewTabTitle);
        textViewTitle.setText(titles.get(position));
        return view;
    }

    /**
     * Shows the unread count of each tab's alert type in its badge; a count of 0 hides the badge.
     * Tabs rebuilt by the TabLayout after a change of the adapter get their custom view here.
     */
    public void updateTabsUnreadCount(Context context, TabLayout tabLayout) {
        HashMap<Integer, Integer> unreadCounts = AlarmProvider.getInstance(context).getUnreadCountForAlarmTypes(types);

        for (int i = 0; i < tabLayout.getTabCount() && i < types.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }
            if (tab.getCustomView() == null) {
                tab.setCustomView(getTabView(context, i));
            }

            TextView textViewUnreadCount = tab.getCustomView().findViewById(R.id.textViewTabUnreadCount);
            Integer unreadCount = unreadCounts.get(types.get(i));
            if (unreadCount != null && unreadCount > 0) {
                textViewUnreadCount.setText(String.valueOf(unreadCount));
                textViewUnreadCount.setVisibility(View.VISIBLE);
            } else {
                textViewUnreadCount.setVisibility(View.GONE);
            }
        }
    }
}
