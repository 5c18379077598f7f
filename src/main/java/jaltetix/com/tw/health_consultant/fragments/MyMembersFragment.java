/*
 * Shows members grouped by solution and team in an expandable list, and opens a chat page for a
 * tapped member. onCreateView inflates the layout and wires the list only once, keeping the same
 * view when it runs again, but it calls fetchData every time. The fetch callback stores the groups
 * in solutionGroups. displayList then turns them into list groups, creates the adapter on first
 * use or swaps its data later, and expands every group. The child click handler reads
 * solutionGroups by position, so that field and the list on screen must stay in step.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.OrderManager;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class MyMembersFragment extends Fragment {

    private final String LOG_TAG = "MyMembersFragment";

    /**
     * The host activity, captured in onCreate. It is used to build photo URLs both when rows are
     * built and when the chat page is opened.
     */
    private Context mContext;
    /**
     * Kept across onCreateView calls, so the layout is inflated and its listener attached only
     * once; later calls return the same hierarchy.
     */
    private View view;

    private ExpandableListView listView;
    private ExpandableListAdapater adapter;
    /**
     * Latest groups from the server, in the same order as the list's groups. It is null until the
     * first successful fetch, and the child click handler indexes into it directly.
     */
    private List<OrderManager.OrderGroup> solutionGroups;
    private boolean dataFetched = false;


    public MyMembersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_my_members, container, false);
            setListView();
        }

        // Runs on every onCreateView, so coming back from the chat page through the back stack
        // refreshes the list, even though the view is reused.
        fetchData();

        Log.d(LOG_TAG, "onCreateView");

        return view;
    }

    private void fetchData() {
        OrderManager.getMembersInSolutionGroups(getActivity(), new OrderManager.GetMemberInSolutionGroupResponse() {
            @Override
            public void onMembersGotten(List<OrderManager.OrderGroup> newSolutionGroups) {
                // Nothing to show once the user has left this page.
                if (getActivity() == null) return;
                // The list is replaced only on success. On failure the groups already shown stay
                // in place.
                solutionGroups = newSolutionGroups;
                displayList();
                dataFetched = true;
            }

            @Override
            public void failed(boolean shouldLogOut, String errorMessage) {
                if (getActivity() == null) return;
                // A failure that requires logout clears the account and puts the activity into its
                // logged-out state before the error toast is shown.
                if (shouldLogOut) {
                    AccountManager.logOut();
                    // The cast means this fragment must be hosted by MainActivity.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.forceLogOut();
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds one list group per OrderGroup, with the solution name as title and the team name as
     * subtitle, and one child per order showing name, phone, photo and expiry. For example, groups
     * holding 3 and 1 orders become two list groups with 3 and 1 children, and both are expanded.
     */
    private void displayList() {
        List<ExpandableListAdapater.ExpandableListGroup> groupList = new ArrayList<>();

        int groupCount = solutionGroups.size();
        for (int i = 0; i < groupCount; i++) {
            OrderManager.OrderGroup oGroup = solutionGroups.get(i);

            ExpandableListAdapater.ExpandableListGroup lGroup = new ExpandableListAdapater.ExpandableListGroup();

            lGroup.groupTitle = oGroup.solutionName;
            lGroup.groupSubTitle = oGroup.teamName;

            Log.d(LOG_TAG, "lGroup.groupTitle = " + lGroup.groupTitle);

            // create item list
            lGroup.itemList = new ArrayList<>();

            int orderCount = oGroup.orderList.size();
            for (int j = 0; j < orderCount; j++) {
                OrderManager.Order order = oGroup.orderList.get(j);

                ExpandableListAdapater.ListItemData itemData = new ExpandableListAdapater.ListItemData();
                itemData.itemTitle = order.userName;
                
                itemData.imageUrl = order.getPhotoUrl(mContext);

                // set right footer
                if (order.status == ServiceSetStatus.VALID) {
                    itemData.rightFooterColor = "#00A000";  // green
                } else {
                    itemData.rightFooterColor = "#E00000"; // red
                }
                // The footer is a service-term label followed by the expiry date; its colour was
                // picked above, green for VALID and red for any other status.
                itemData.rightFooter = "服務期限：" + order.expiryDate;

                itemData.itemSubTitle = order.userPhoneNum;

                lGroup.itemList.add(itemData);
            }

            groupList.add(lGroup);
        }

        // The first display creates the adapter and attaches it. Later displays only hand new
        // groups to the same adapter instance, so the list view keeps its adapter.
        if (adapter == null) {
            adapter = new ExpandableListAdapater(groupList);

            // The adapter needs an inflater to build rows. The activity is non-null here because
            // the callback returns early otherwise.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapter.setInflater(inflater);

            listView.setAdapter(adapter);
            Log.d(LOG_TAG, "adpater == null");
        } else {
            adapter.setListGroup(groupList);
            Log.d(LOG_TAG, "adpater != null");
        }

        Log.d(LOG_TAG, "group count = " + adapter.getGroupCount());
        Log.d(LOG_TAG, "listView = " + listView);

        // Every group is expanded so members show without a tap. Each expandGroup call is wrapped,
        // so an exception for one index is logged and the remaining groups still expand.
        for (int i = 0; i < groupCount; i++) {
            Log.d(LOG_TAG, "expaned group " + i);
            try {
                listView.expandGroup(i);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "ex:" + ex.getLocalizedMessage());
            }

        }

    }

    private void setListView() {
        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.d(LOG_TAG, "childPosition = " + childPosition);

                // groupPosition and childPosition index straight into solutionGroups and its
                // orderList, which relies on displayList having built the groups in the same
                // order.
                String solutionId = solutionGroups.get(groupPosition).solutionId;

                // The toolbar switches to chat mode (purchase item hidden, back icon, chat title)
                // before the page is replaced.
                MainActivity.setHideMenuItem(R.id.item_purchase_service);
                MainActivity.setToolbarEvent(R.drawable.previous);
                MainActivity.setToolbarTitle("聊天室");

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                GraphicCounselingFragment graphicCounselingFragment = new GraphicCounselingFragment();

                // put data into bundle
                Bundle bundle = new Bundle();
                bundle.putString("SOLUTION_ID", String.valueOf(solutionId));
                // The customer id passed is the order's phone number, the same value shown as the
                // row's subtitle.
                bundle.putString("CUSTOMER_ID", solutionGroups.get(groupPosition).orderList.get(childPosition).userPhoneNum);
                bundle.putString("CUSTOMER_NAME", solutionGroups.get(groupPosition).orderList.get(childPosition).userName);
                bundle.putString("CUSTOMER_PHOTO_URL", solutionGroups.get(groupPosition).orderList.get(childPosition).getPhotoUrl(mContext));
                graphicCounselingFragment.setArguments(bundle);

                // Replacing the main page container and adding the transaction to the back stack
                // lets the back button return to this list, which is then refetched.
                fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, graphicCounselingFragment, "graphicCounselingFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "onResume");
    }
}
