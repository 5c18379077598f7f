/*
 * Builds an expandable list with one group per health record tab and one row per category, taken
 * from HealthRecordManager.getHealthRecordTabs(), expands every group, and opens an
 * InputRecordFragment when a category row is tapped. The root view is inflated once and cached in
 * a field, so a return from the back stack reuses it and only resets the toolbar. setListView must
 * run before prepareListData, because prepareListData sets the adapter on listView and expands its
 * groups. Group and child positions are matched straight to tab and category indexes in the click
 * handler.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.modules.HealthRecordManager;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class HealthFileTabFragment extends Fragment {
    private static final String LOG_TAG = "HealthFileTabFragment";
    private ExpandableListView listView;
    private OnFragmentInteractionListener mListener;
    /**
     * Cached root view; onCreateView inflates it only when this is null.
     */
    private View view;
    /**
     * Built in the same order as tabs: group i is tab i and child j is that tab's category j.
     */
    private List<ExpandableListAdapater.ExpandableListGroup> groupList;
    private List<HealthRecordManager.HealthRecordTab> tabs;
    private ExpandableListAdapater adapter;

    public static HealthFileTabFragment newInstance() {
        HealthFileTabFragment fragment = new HealthFileTabFragment();
        // The arguments bundle is left empty.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public HealthFileTabFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads no arguments.
        if (getArguments() != null) {
        }
    }

    /**
     * Rebuilds every group from the current tabs on each call; a null tab list leaves groupList
     * empty and the adapter untouched.
     */
    public void prepareListData(){
        // ARGB hex strings handed to each group as text.
        String expandedListTextColor = "#FF805020";
        String expandedListBackgroundColor = "#FFFFE8E0";
        groupList = new ArrayList<>();
        tabs=HealthRecordManager.getHealthRecordTabs();
        if(tabs!=null){
            HealthRecordManager.HealthRecordTab tab;
            List<HealthRecordManager.HealthRecordCategory> categories;
            ExpandableListAdapater.ExpandableListGroup listGroup;
            ExpandableListAdapater.ListItemData itemData;
            int tabCount=tabs.size();
            for(int i=0; i<tabCount; i++){
                tab=tabs.get(i);
                listGroup=new ExpandableListAdapater.ExpandableListGroup();
                listGroup.groupTitle=tab.tabName;
                listGroup.itemList=new ArrayList<>();
                listGroup.groupTextColor=expandedListTextColor;
                listGroup.groupBackgroundColor=expandedListBackgroundColor;
                categories=tab.categories;

                // Each tab's categories must be non-null, since size() is called without a check.
                int categoryCount=categories.size();
                for(int j=0; j<categoryCount; j++){
                    HealthRecordManager.HealthRecordCategory category=categories.get(j);
                    itemData=new ExpandableListAdapater.ListItemData();
                    itemData.itemTitle=category.categoryName;
                    // Marks each category row to show a right arrow.
                    itemData.displayRightArraw=true;
                    listGroup.itemList.add(itemData);
                }
                groupList.add(listGroup);
            }//end for i
            // The first call creates the adapter and gives it an inflater; later calls pass the
            // new groups to the existing adapter.
            if(adapter==null){
                adapter = new ExpandableListAdapater(groupList);
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                adapter.setInflater(inflater);
                listView.setAdapter(adapter);
                Log.d(LOG_TAG,"adpater == null");
            }
            else{
                adapter.setListGroup(groupList);
                Log.d(LOG_TAG,"adpater != null");
            }
            Log.d(LOG_TAG,"group count = "+adapter.getGroupCount());
            Log.d(LOG_TAG,"listView = "+listView);
            // Expands every group; a failure on one group is logged and the loop goes on to the
            // next.
            for(int i=0; i<tabCount; i++){
                Log.d(LOG_TAG,"expaned group "+i);
                try {
                    listView.expandGroup(i);
                }
                catch (Exception ex){
                    Log.e(LOG_TAG, "ex:" + ex.getLocalizedMessage());
                }
            }
        }//end if tabs != null
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setUI runs only for the first inflation, so list data is built once per instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_health_file_tab, container, false);
            setUI();
        }
        TextView textToolbarTitle = (TextView)getActivity().findViewById(R.id.text_toolbar_title);
        textToolbarTitle.setText("健康档案");
        // Runs on every call, including a return from InputRecordFragment, to reset the toolbar
        // and hide the menu items.
        MainActivity.setToolbarEvent(0);
        MainActivity.allMenuItemHide();
        return view;
    }

    private void setUI() {
        setListView();
        prepareListData();
    }

    private void setListView() {
        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPostion, int childPosition, long id) {
                if(tabs!=null){
                    // Relies on groupList matching tabs by position.
                    HealthRecordManager.HealthRecordTab tab=tabs.get(groupPostion);
                    HealthRecordManager.HealthRecordCategory category=tab.categories.get(childPosition);
                    if(category!=null){
                        // The toolbar gets the previous icon and the category's name before the
                        // page is replaced.
                        MainActivity.setToolbarEvent(R.drawable.previous);
                        MainActivity.setToolbarTitle(category.categoryName);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        InputRecordFragment inputRecordFragment = new InputRecordFragment();
                        // The category is passed through a setter rather than the Bundle, which
                        // stays empty.
                        inputRecordFragment.setInputCategory(category);
                        Bundle b = new Bundle();
                        inputRecordFragment.setArguments(b);
                        // addToBackStack lets Back bring this fragment back, where onCreateView
                        // reuses the cached view.
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, inputRecordFragment, "inputRecordFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
                // The click is reported as not handled even after navigating.
                return false;
            }
        });
    }

    /**
     * Forwards the URI only when a listener has been set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Host callback carrying a URI, used by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
