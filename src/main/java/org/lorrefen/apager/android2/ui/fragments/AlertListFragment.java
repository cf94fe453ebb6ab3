/*
 * Shows the stored alerts for one filter mode, read from the fragment's arguments and passed to
 * every AlarmProvider query. onResume loads a fresh cursor through refreshHistory and subscribes
 * to the provider's publish subject, so later changes reload the list, vibrate for new alerts and
 * notify the host activity; onPause ends that subscription. Pull-to-refresh starts a manual retry,
 * and the list is reloaded only when the retry reports success. Long-press multi-select builds a
 * set of row ids for favorite, ringtone and delete actions. The search dialog swaps in a query
 * cursor and enters search mode until the search icon is pressed again.
 */
package org.lorrefen.apager.android2.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.helper.RingtoneAssignmentHelper;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.EDateFilterMode;
import org.lorrefen.apager.android2.model.EGroupFilterMode;
import org.lorrefen.apager.android2.provider.AlarmProvider;
import org.lorrefen.apager.android2.services.ManualRetryTriggerReceiver;
import org.lorrefen.apager.android2.ui.AlertDetailActivity;
import org.lorrefen.apager.android2.ui.adapter.AlarmAdapter;

/**
 * This Fragment shows the alert list, filtered by the given filter mode
 */
public class AlertListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ManualRetryTriggerReceiver.IManualRetryStatusListener  {

    /**
     * Log tag, the fully qualified class name.
     */
    private static final String TAG = AlertListFragment.class.getName();
    /**
     * Row ids checked in the current contextual action mode; unchecking removes the key, so every
     * stored value is true and the size equals the number of checked rows.
     */
    private HashMap<Long, Boolean> mSelection = new HashMap<Long, Boolean>();


    private ListView listView; // cursor list view
    private Cursor databaseCursor; // database query result
    private AlarmAdapter alarmAdapter; // list adapter
    private Long timestampFilter; // date selected in the search dialog

    // managing search mode and alarm list filter by intent argument
    AlertDialog searchDialog = null;
    /**
     * True while the adapter shows a search result cursor instead of the full list; it chooses the
     * action bar title, the search icon and what the search menu item does.
     */
    private boolean searchMode = false;
    private static final String ARG_FILTERMODE = "arg_filtermode";

    /**
     * Stays 0, the same value as FILTER_MODE_REAL_ALERTS, when the fragment was created without
     * arguments.
     */
    private int mFilterMode;
    public final static int FILTER_MODE_REAL_ALERTS = 0; // no info, weather, status alerts
    public final static int FILTER_MODE_INFO_ALERTS = 1; // only info alerts
    public final static int FILTER_MODE_WEATHER_ALERTS = 2; // only weather alerts
    public final static int FILTER_MODE_STATUS_ALERTS = 3; // only status alerts

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set in onAttach and cleared in onDetach, so each callback through it first checks for null.
     */
    private OnAlertListFragmentInteractionListener mListener;

    /**
     * Created anew on every onResume and disposed in onPause, so a paused fragment never reloads
     * or vibrates on provider events.
     */
    private Disposable refreshDisposable;

    /**
     * Puts the filter mode into the arguments bundle so it survives fragment recreation; onCreate
     * reads it back.
     */
    public static AlertListFragment newInstance(int alertFilterMode) {
        AlertListFragment fragment = new AlertListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FILTERMODE, alertFilterMode);
        fragment.setArguments(args);
        return fragment;
    }

    public AlertListFragment() {
    }


    /**
     * Fails fast with a RuntimeException when the host does not implement the listener interface,
     * since title changes and list-change notices go through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAlertListFragmentInteractionListener) {
            mListener = (OnAlertListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAlertListFragmentInteractionListener");
        }
    }

    /**
     * Does nothing while detached, because mListener is null then.
     */
    public void onChangeActionBarTitle(String title) {
        if ((null != mListener)) {
            mListener.onChangeActionBarTitle(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mFilterMode = getArguments().getInt(ARG_FILTERMODE);
        }

        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops debounced provider events that arrive after pausing; onResume subscribes again.
        if(refreshDisposable != null && !refreshDisposable.isDisposed()){
            MyLogger.v(TAG, "refreshDisposable disposed");
            refreshDisposable.dispose();
        }
        // Guarded because the adapter only exists after the first refreshHistory.
        if(alarmAdapter != null){
            alarmAdapter.clearDisposables();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_alert_list, container, false);

        // get listView
        listView = ((ListView) v.findViewById(R.id.listView_alarms));

        // set listView empty view
        View empty = v.findViewById(R.id.empty);
        // The list shows this view instead of rows whenever the adapter holds no rows.
        listView.setEmptyView(empty);

        // open alarm item detail view on click on item
        listView
                .setOnItemClickListener((arg0, child, position, id)  // AdapterView, View, int, long
                        -> {
                            // The adapter's row id is sent as the alarm id, and the scroll state
                            // is saved first so refreshHistory can restore the position when the
                            // user comes back and onResume runs.
                            Intent i = new Intent(getActivity(),
                                    AlertDetailActivity.class);
                            i.putExtra("alarmId", id);
                            i.putExtra("startedfromalarmlist", true);
                            listViewState = listView.onSaveInstanceState();
                            startActivity(i);
                        });

        listView.setOnItemLongClickListener(
                (arg0, child, position, id) // AdapterView, View, int, long
                        -> {
                    // Sets the pressed row's checked state from mSelection, unchecked when the id
                    // is absent, and returns false so the long click is not consumed.
                    Boolean mItemSelected = mSelection.get(id);
                    listView.setItemChecked(position, (null == mItemSelected ? false : mItemSelected));
                    return false;
                });

        // enable contextual actionbar - multiselect "special"
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        // Keeps mSelection in step with the checked rows and applies the chosen contextual action
        // to every stored id.
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode,
                                              Menu menu) {
                // Returning true lets the action mode start with the contextual menu.
                getActivity().getMenuInflater().inflate(R.menu.listview_contextual,
                        menu);

                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) // position is not used
            {
                // The title shows the live count: checking three rows and then unchecking one
                // leaves the title at "2".
                if (checked) {
                    mSelection.put(id, true);
                } else {
                    mSelection.remove(id);
                }

                mode.setTitle("" + mSelection.size());
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                // Each handled action works on all ids in mSelection, reloads the cursor so the
                // list shows the change, finishes the mode and empties the selection.
                switch (item.getItemId()) {
                    case R.id.mark_favorite:
                        for (long _id : mSelection.keySet()) {
                            AlarmProvider.getInstance(getActivity()).setFavoriteStatusForAlarm(_id, true);
                        }

                        // Reloads the existing cursor in place instead of building a new adapter,
                        // so the new favorite flags appear at once.
                        alarmAdapter.getCursor().requery();
                        mode.finish();
                        mSelection.clear();

                        return true;
                    case R.id.create_ringtone_assignment:

                        // Only one alarm can be given a ringtone profile: with more than one
                        // selected, a toast is shown and the mode stays open; with none selected,
                        // nothing happens; both cases still return true.
                        int selectedCount = mSelection.keySet().size();
                        if (selectedCount > 1) {
                            MyLogger.d(TAG, "Count selected alarms: " + selectedCount);
                            Toast.makeText(getActivity(),
                                    getString(R.string.please_check_only_one_item),
                                    Toast.LENGTH_SHORT).show();
                        } else if (selectedCount == 1) {

                            try {
                                // With exactly one key, the iterator's first element is the
                                // selected alarm.
                                long alarmId = mSelection.keySet().iterator().next();
                                RingtoneAssignmentHelper.createOrModifyRingtoneProfile(requireActivity(), alarmId);
                            } catch (Exception e) {
                                MyLogger.e(TAG, "Error while opening  RingtoneAssignmentHelper.createOrModifyRingtoneProfile()", e);
                            }
                            mode.finish();
                            mSelection.clear();

                        }

                        return true;
                    case R.id.remove_favorite:

                        for (long _id : mSelection.keySet()) {

                            AlarmProvider.getInstance(getActivity()).setFavoriteStatusForAlarm(_id, false);

                        }

                        alarmAdapter.getCursor().requery();
                        mode.finish();
                        mSelection.clear();

                        return true;
                    case R.id.delete_items:
                        for (long _id : mSelection.keySet()) {
                            AlarmProvider.getInstance(getActivity()).remove(
                                    _id, true);
                        }
                        // Reloads after the deletes so the removed rows disappear from the current
                        // cursor.
                        alarmAdapter.getCursor().requery();
                        mode.finish();
                        mSelection.clear();

                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode arg0,
                                               Menu arg1) {
                // Returning false means the menu needs no update when the mode is prepared again.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode arg0) {
                // Clears the ids however the mode ends, including the back button, so the next
                // selection starts empty.
                mSelection.clear();
            }
        });


        swipeRefreshLayout = ((SwipeRefreshLayout) v.findViewById(R.id.swiperefresh_alerts));
        swipeRefreshLayout.setOnRefreshListener(this);

        // Watches scrolling only to switch pull-to-refresh on and off.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // only allow pull-to-refresh when the list is scrolled to the very top
                if (swipeRefreshLayout != null) {
                    // The first child's top is negative once the top row is partly scrolled off,
                    // and an empty list counts as 0; for example, with first item 0 and top -12
                    // the refresh gesture is disabled, but with top 0 it is enabled.
                    int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                            0 : listView.getChildAt(0).getTop();
                    swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            }

        });

        return v;
    }

    /**
     * Called by the SwipeRefreshLayout when the user pulls the list down.
     */
    @Override
    public void onRefresh() {
        // on user pulled down the list 
        doListRefresh();
    }

    /**
     * Drops the saved scroll state and takes the cursor off the adapter when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        MyLogger.d(TAG, "onDestroy()");
        super.onDestroy();
        listViewState = null;
        if (alarmAdapter != null) {
            alarmAdapter.changeCursor(null);
        }
    }


    /**
     * Callback from the manual retry started in doListRefresh; the spinner always stops, the list
     * reloads only on success, and the message is not used.
     */
    @Override
    public void onRetryFinished(boolean success, String message ) {
        // stop swipe refresh
        swipeRefreshLayout.setRefreshing(false);

        if(success){
            refreshHistory();
        }
    }

    /**
     * Scroll state saved when a row is opened; refreshHistory restores it, and a pull-to-refresh
     * or onDestroy clears it.
     */
    private Parcelable listViewState;

    /**
     * First removes expired alarms, then queries a new cursor for the filter mode and sets a new
     * adapter on it; the old cursor is closed only after the list has switched, so it never reads
     * a closed cursor. It also replaces any search cursor.
     */
    private void refreshHistory() {
        // this method is fired on retry and to start the list
        AlarmProvider.getInstance(getActivity()).removeAllExpiredAlarms();
        Cursor oldCursor = (alarmAdapter != null) ? alarmAdapter.getCursor() : null;
        databaseCursor = AlarmProvider.getInstance(getActivity()).getAllAlarms(mFilterMode);
        alarmAdapter = new AlarmAdapter(getActivity(), databaseCursor);
        listView.setAdapter(alarmAdapter);
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }


        if (listViewState != null) {
            MyLogger.v(TAG, "Restoring listViewState");
            listView.onRestoreInstanceState(listViewState);
        }
    }

    /**
     * Updates the title when a pager shows this page; isAdded is checked because getString needs
     * an attached context.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Title follows searchMode, the same way toggleSearchMode sets it.
        if (isVisibleToUser) {
            if (isAdded()) {
                if (searchMode) {
                    onChangeActionBarTitle(getString(R.string.alert_list_subtitle_search_mode));
                } else {
                    onChangeActionBarTitle(getString(R.string.alert_list_title));
                }
            }
        }
    }

    /**
     * Loads the list before subscribing, so the first screen does not wait for a provider event.
     */
    @Override
    public void onResume() {
        super.onResume();

        // initial list refresh on resume
        refreshHistory();

        // Set 2 sec debounce on publish subject to reduce updates if many transmissions received at once
        refreshDisposable = AlarmProvider.getInstance(getActivity()).getPublishSubject()
                .debounce(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pubSubAlarm -> {

            // if a new alert has been stored notify user
            if (pubSubAlarm == AlarmProvider.NewAlert.INSTANCE) {

                // The pattern starts with a delay and then alternates on and off times in
                // milliseconds: wait 200, vibrate 100, pause 200, vibrate 100; repeat index -1
                // plays it once.
                MyLogger.d(TAG, "New alert reported by publish subject");

                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    long[] pattern = {200, 100, 200, 100};
                    vibrator.vibrate(pattern, -1);
                }
            }

            // update list
            refreshHistory();

            // notify listener about the changed list
            if (null != mListener) {
                // Every debounced event reaches the host, not only new alerts.
                mListener.onAlertListChanged();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Later callbacks skip the host once the fragment is detached.
        mListener = null;
    }


    /**
     * Asks the retry receiver to fetch again with this fragment as listener; the spinner keeps
     * running until onRetryFinished.
     */
    private void doListRefresh() {
        // refresh list

        MyLogger.d(TAG, "doListRefresh");

        ManualRetryTriggerReceiver.doManualRetry(getActivity(), this);

        // Forgets the saved scroll position, so the reloaded list is not scrolled back to the last
        // opened row.
        if(listViewState != null){
            listViewState = null;
        }
    }

        /**
         * Builds and shows the search dialog; its button runs the query, swaps the adapter's
         * cursor and enters search mode.
         */
        private void showFilterDialog() {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            alertDialog.setTitle(R.string.search_filter_dialog_title);

            final View v = inflater.inflate(R.layout.alarm_search_dialog, null);

            final AlarmProvider alarmProvider = AlarmProvider.getInstance(getActivity());

            // Reset on each opening so a date picked in an earlier dialog is not reused.
            timestampFilter = null;

            final CheckBox checkBoxText = (CheckBox) v.findViewById(R.id.checkBoxText);
            final EditText editTextAlarmText = (EditText) v.findViewById(R.id.editTextAlarmText);
            final CheckBox checkBoxGroup = (CheckBox) v.findViewById(R.id.checkBoxGroup);
            final Spinner spinnerGroup = (Spinner) v.findViewById(R.id.spinnerGroup);
            final AutoCompleteTextView editTextGroup = (AutoCompleteTextView) v.findViewById(R.id.editTextGroup);

            // Offers the distinct stored group names as suggestions while typing a group.
            List<String> dropDownList = AlarmProvider.getInstance(getActivity()).getGroupsDistinct();

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dropDownList);
            editTextGroup.setAdapter(adapter);

            final CheckBox checkBoxDate = (CheckBox) v.findViewById(R.id.checkBoxDate);
            final Spinner spinnerDate = (Spinner) v.findViewById(R.id.spinnerDate);
            final DatePicker picker = (DatePicker) v.findViewById(R.id.datePickerSearch);
            // monthOfYear is zero-based, as GregorianCalendar expects, so it is passed through
            // unchanged; the stored timestamp is local midnight of the chosen day.
            DatePicker.OnDateChangedListener onDateChangedListener = (view, year, monthOfYear, dayOfMonth) -> {
                Calendar calendarDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                MyLogger.v(TAG, calendarDate.toString());

                timestampFilter = calendarDate.getTimeInMillis();
            };

            Calendar now = Calendar.getInstance(Locale.getDefault());

            // The picker starts on today's date in the default locale.
            picker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    onDateChangedListener);

            Button buttonSearch = (Button) v.findViewById(R.id.buttonSearch);

            alertDialog.setView(v);
            alertDialog.setCancelable(true);

            buttonSearch.setOnClickListener(view -> {

                // Spinner position 0 means IS and 1 means CONTAINS; any other position keeps the
                // default IS. This local searchMode is the spinner position and shadows the field.
                EGroupFilterMode groupFilterMode = EGroupFilterMode.IS;
                int searchMode = spinnerGroup.getSelectedItemPosition();
                switch (searchMode) {
                    case 0:
                        groupFilterMode = EGroupFilterMode.IS;
                        break;
                    case 1:
                        groupFilterMode = EGroupFilterMode.CONTAINS;
                        break;
                }
                // Date spinner position 0 means BEFORE and 1 means AFTER, with BEFORE as the
                // default.
                EDateFilterMode dateFilterMode = EDateFilterMode.BEFORE;
                int dateMode = spinnerDate.getSelectedItemPosition();
                switch (dateMode) {
                    case 0:
                        dateFilterMode = EDateFilterMode.BEFORE;
                        break;
                    case 1:
                        dateFilterMode = EDateFilterMode.AFTER;
                        break;
                }
                // no date change by the user: use the date currently shown by the picker
                if (timestampFilter == null) {
                    Calendar calendarDate = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    timestampFilter = calendarDate.getTimeInMillis();
                }
                String alarmTextSearch = editTextAlarmText.getText().toString().trim();
                String groupTextSearch = editTextGroup.getText().toString().trim();
                // All values are passed even when their checkbox is off; the checkboxes tell the
                // provider which criteria to apply.
                boolean includetext = checkBoxText.isChecked();
                boolean includeGroup = checkBoxGroup.isChecked();
                boolean includeDate = checkBoxDate.isChecked();

                // The query is also limited to this fragment's filter mode.
                Cursor resultCursor = alarmProvider.getAlarmsByQuery(includetext, alarmTextSearch, includeGroup, groupFilterMode,
                        groupTextSearch, includeDate, dateFilterMode, timestampFilter, mFilterMode);
                // Swaps the cursor on the existing adapter instead of making a new one; the next
                // refreshHistory replaces it again.
                alarmAdapter.changeCursor(resultCursor);
                MyLogger.i(TAG, "Set search query cursor");

                // The dialog only opens outside search mode, so this toggle always switches search
                // mode on here.
                toggleSearchMode();
                searchDialog.dismiss();

            });

            // Kept in a field because the search button's listener dismisses it.
            searchDialog = alertDialog.create();
            searchDialog.show();

        }

        /**
         * Entering search mode only changes the title, because the caller has already swapped the
         * cursor; leaving it restores the title and reloads the full list.
         */
        private void toggleSearchMode() {

            if (!searchMode) {
                searchMode = true;
                onChangeActionBarTitle(getString(R.string.alert_list_subtitle_search_mode));
            } else {
                searchMode = false;
                onChangeActionBarTitle(getString(R.string.alert_list_title));

                refreshHistory();
            }

        }


        // Called whenever we call invalidateOptionsMenu()
        @Override
        public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu,inflater);

            inflater.inflate(R.menu.menu_alert_list_fragment, menu);


            // The icon reflects searchMode at the time the menu is built.
            MenuItem menuItem = menu.findItem(R.id.action_search_alarm_list);
            if (searchMode) {
                menuItem.setIcon(R.drawable.ic_action_search_alarm_list_highlighted);
            } else {
                menuItem.setIcon(R.drawable.ic_action_search_alarm_list);
            }


            // Assign the delete title matching the filter mode
            final MenuItem menuItemDeleteHistoryContextual = (MenuItem) menu.findItem(R.id.delete_history_contextual);
            // Stays empty if the filter mode matches none of the four constants.
            String deleteTitle = "";
                switch (mFilterMode) {
                    case FILTER_MODE_REAL_ALERTS:
                        deleteTitle = getString(R.string.delete_contextual_alerts);
                        break;
                    case FILTER_MODE_INFO_ALERTS:
                        deleteTitle = getString(R.string.delete_contextual_info);
                        break;
                    case FILTER_MODE_WEATHER_ALERTS:
                        deleteTitle = getString(R.string.delete_contextual_weather);
                        break;
                    case FILTER_MODE_STATUS_ALERTS:
                        deleteTitle = getString(R.string.delete_contextual_status);
                        break;
                }

            menuItemDeleteHistoryContextual.setTitle(deleteTitle);

        }


        /**
         * The search item works as a toggle: in search mode it leaves search mode, otherwise it
         * opens the filter dialog.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            // Handle action buttons
            switch (item.getItemId()) {
                case R.id.action_search_alarm_list:
                    if (searchMode) {
                        toggleSearchMode();
                    } else {
                        showFilterDialog();
                    }
                    return true;
                case R.id.delete_history_contextual:
                    // The item's current title, chosen by filter mode in onCreateOptionsMenu,
                    // becomes the start of the confirmation text.
                    showDeleteContextualDialog(item.getTitle().toString());
                    return true;
                case R.id.mark_history_read_contextual:
                    // Marks every alarm of this filter mode as read.
                    AlarmProvider.getInstance(getActivity()).setAllRead(mFilterMode);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        /**
         * The message is the given title followed by "? " and the note about favorites; the
         * neutral button only closes the dialog, and the positive button removes all alarms of
         * this filter mode.
         */
        private void showDeleteContextualDialog(String title) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

            alertDialog.setMessage(title + "? " + getString(R.string.favorites_will_not_be_deleted));
            alertDialog.setCancelable(true);
            alertDialog.setNeutralButton(R.string.button_no, null); // no action on cancel

            alertDialog.setPositiveButton(R.string.button_yes,
                    (dialog, which) -> {
                        AlarmProvider.getInstance(getActivity()).removeAll(mFilterMode);
                    });
            alertDialog.show();

        }

    /**
     * The host activity must implement this, as checked in onAttach; it receives title changes and
     * a notice after each event-driven reload.
     */
    public interface OnAlertListFragmentInteractionListener {
        void onChangeActionBarTitle(String title);
        void onAlertListChanged();
    }


}
