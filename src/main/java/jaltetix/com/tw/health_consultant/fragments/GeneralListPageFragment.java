package jaltetix.com.tw.health_consultant.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.modules.ListDAO;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * A one-level list of the rows a ListDAO supplies. The rows are shown as the only group of an
 * ExpandableListAdapater, kept expanded and without a title; a tap is handed back to the DAO.
 */
public class GeneralListPageFragment extends Fragment {
    private static final String LOG_TAG = "GeneralListPage";
    private View view;
    private ExpandableListView listView;
    private ProgressBar progressBar;
    private ExpandableListAdapater adapter;
    private ListDAO listDAO;

    public GeneralListPageFragment() {

    }

    /**
     * The DAO is held only in a field, not in the arguments bundle.
     */
    public static GeneralListPageFragment newInstance(Bundle args, ListDAO dao) {
        GeneralListPageFragment fragment = new GeneralListPageFragment();
        fragment.setArguments(args);
        fragment.listDAO = dao;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once, so coming back from the back stack keeps the loaded rows.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_general_list_page, container, false);
            setUI();
            loadListData();
        }
        return view;
    }

    private void setUI() {
        listView = (ExpandableListView) view.findViewById(R.id.expandable_list_general);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_general_list);

        listView.setGroupIndicator(null);
        // The single group stays expanded: a tap on it is consumed.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.d(LOG_TAG, "click position: " + childPosition);
                listDAO.clickOnItem(getActivity(), childPosition);
                return true;
            }
        });
    }

    /**
     * Rows the DAO already holds are shown at once; otherwise the progress bar shows until the
     * DAO's callback delivers them.
     */
    private void loadListData() {
        List<ExpandableListAdapater.ListItemData> listData = listDAO.getListData();
        if (listData != null) {
            displayListData(listData);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            listDAO.getListDataAsync(new ListDAO.ListDAOCallBack() {
                @Override
                public void onListDataGotten(List<ExpandableListAdapater.ListItemData> listData) {
                    displayListData(listData);
                }
            });
        }
    }

    private void displayListData(List<ExpandableListAdapater.ListItemData> listData) {
        progressBar.setVisibility(View.GONE);

        ExpandableListAdapater.ExpandableListGroup group = new ExpandableListAdapater.ExpandableListGroup();
        group.itemList = listData;
        List<ExpandableListAdapater.ExpandableListGroup> groupList = new ArrayList<>();
        groupList.add(group);

        if (adapter == null) {
            adapter = new ExpandableListAdapater(groupList);
            // The inflater comes from the list's own context, so a late callback does not need
            // the activity.
            adapter.setInflater(LayoutInflater.from(listView.getContext()));
            listView.setAdapter(adapter);
        } else {
            adapter.setListGroup(groupList);
        }
        listView.expandGroup(0);
    }
}
