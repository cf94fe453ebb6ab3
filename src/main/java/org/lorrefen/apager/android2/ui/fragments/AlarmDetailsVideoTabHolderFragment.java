/*
 * Hosts the video part of an alarm's details as two tabs. A ViewPager's adapter holds a
 * static-image fragment and a live-image fragment, both built for the same alarm id, and the
 * TabLayout is bound to that pager so swiping and tab taps stay in step.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.ui.adapter.AlertDetailTabAdapter;

public class AlarmDetailsVideoTabHolderFragment extends AlertIdAwareFragment {



    private TabLayout tabLayoutVideoTabs;

    private ViewPager viewPagerVideoContent;

    private AlertDetailTabAdapter tabAdapter;

    private SharedPreferences prefs;

    /**
     * Stores the id under "ARGUMENT_DB_ID" for onCreate, which passes it on to both child
     * fragments.
     */
    public static AlarmDetailsVideoTabHolderFragment newInstance(long internalDbId) {

        AlarmDetailsVideoTabHolderFragment fragment = new AlarmDetailsVideoTabHolderFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("ARGUMENT_DB_ID", internalDbId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setAlertId(getArguments().getLong("ARGUMENT_DB_ID"));
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View theView = inflater.inflate(R.layout.alert_detail_fragment_video_tab_holder, container, false);

        // setting up tabs
        tabLayoutVideoTabs = (TabLayout) theView.findViewById(R.id.tabLayoutVideoFragment);
        viewPagerVideoContent = (ViewPager) theView.findViewById(R.id.viewPagerVideoFragment);

        // The child fragment manager makes the tab fragments children of this fragment. The order
        // of addFragment calls sets the tab order, static image first and live second, and both
        // ids rely on onCreate having already read the arguments.
        tabAdapter = new AlertDetailTabAdapter(getChildFragmentManager());
        tabAdapter.addFragment(AlarmDetailVideoStaticImageFragment.newInstance(getAlertId()), getString(R.string.alert_time));
        tabAdapter.addFragment(AlarmDetailVideoLiveImageFragment.newInstance(getAlertId()), getString(R.string.live));
        viewPagerVideoContent.setAdapter(tabAdapter);
        // Creates one tab per adapter page, labelled from the adapter's page titles.
        tabLayoutVideoTabs.setupWithViewPager(viewPagerVideoContent);

        return theView;
    }

    @Override
    protected String getTAG() {
        return AlarmDetailsVideoTabHolderFragment.class.getName();
    }


}
