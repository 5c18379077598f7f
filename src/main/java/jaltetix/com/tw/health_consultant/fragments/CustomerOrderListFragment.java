/*
 * Lists the customer's orders in an expandable list, grouped by solution. onCreateView binds the
 * views and asks OrderManager.getCustomerOrderList for data. When the groups arrive, each becomes
 * an adapter group titled with the solution name and subtitled with the team name. Each order
 * becomes a row with a padded order number and a coloured status label. Every group is expanded
 * after each load, and the shared layout's mode spinner is hidden here.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.OrderManager;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class CustomerOrderListFragment extends Fragment {
    private final String LOG_TAG = "CstmOrderListFrag";
    private View view;
    private ProgressBar progressBar;
    private ExpandableListView listView;
    /**
     * Only the load callback sets this, and displayOrderListGroup reads it.
     */
    private List<OrderManager.OrderGroup> orderListGroup;
    private ExpandableListAdapater adapater;

    public CustomerOrderListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_order_operation, container, false);
        setView();
        fetchData();
        return view;
    }

    private void setView() {
        Spinner spn_mode = (Spinner) view.findViewById(R.id.spn_mode);
        spn_mode.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listView = (ExpandableListView) view.findViewById(R.id.listview_order);
        // Returning true marks the child click as handled, so a tap only logs its position.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.d(LOG_TAG, "groupPosition:" + groupPosition + ", childPosition:" + childPosition);
                return true;
            }
        });
    }

    private void displayOrderListGroup() {
        //Update UI
        progressBar.setVisibility(View.GONE);

        //prepare the data
        List<ExpandableListAdapater.ExpandableListGroup> groupList = new ArrayList<ExpandableListAdapater.ExpandableListGroup>();
        // Also used at the end to expand each group.
        int groupCount = orderListGroup.size();
        for (int i = 0; i < groupCount; i++) {
            OrderManager.OrderGroup oGroup = orderListGroup.get(i);
            ExpandableListAdapater.ExpandableListGroup lGroup = new ExpandableListAdapater.ExpandableListGroup();
            lGroup.groupTitle = oGroup.solutionName;
            lGroup.groupSubTitle = oGroup.teamName;
            Log.d(LOG_TAG, "lGroup.groupTitle = " + lGroup.groupTitle);
            lGroup.itemList = new ArrayList<ExpandableListAdapater.ListItemData>();

            int orderCount = oGroup.orderList.size();
            for (int j = 0; j < orderCount; j++) {
                OrderManager.Order order = oGroup.orderList.get(j);
                ExpandableListAdapater.ListItemData itemData = new ExpandableListAdapater.ListItemData();
                // %09d pads the id to nine digits, so orderId 1234 shows as "000001234".
                itemData.itemTitle = "訂單編號：" + String.format("%09d", order.orderId);
                // Only VALID orders get a service period line. A status not listed here leaves the
                // footer text and colour unset.
                if (order.status == ServiceSetStatus.VALID) {
                    itemData.rightFooter = "已确认";
                    itemData.rightFooterColor = "#00A000";
                    itemData.itemSubTitle = "服务期间：" + order.startDate + " ~ " + order.expiryDate;
                } else if (order.status == ServiceSetStatus.INVALID) {
                    itemData.rightFooter = "已取消";
                    itemData.rightFooterColor = "#F00000";
                } else if (order.status == ServiceSetStatus.NOT_PROVEN){
                    itemData.rightFooter = "未确认";
                    itemData.rightFooterColor = "#555560";
                }
                lGroup.itemList.add(itemData);
            }

            groupList.add(lGroup);
        }
        // The adapter is made once; later loads swap its groups, notify it and hand it to the list
        // view, which is a new one when the view was built again.
        if (adapater == null) {
            // On the first load the adapter is built and given the activity's inflater, which it
            // needs to make rows.
            adapater = new ExpandableListAdapater(groupList);
            adapater.setInflater((LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            listView.setAdapter(adapater);
        } else {
            adapater.setListGroup(groupList);
            adapater.notifyDataSetChanged();
            // Setting the adapter again attaches it to a list view that was rebuilt with a new
            // view.
            listView.setAdapter(adapater);
        }

        // Groups are expanded after the adapter is set, and all of them on every load.
        for (int i = 0; i < groupCount; i++)
            listView.expandGroup(i);
    }


    /**
     * Runs on each onCreateView, so every rebuilt view reloads the orders.
     */
    private void fetchData() {
        OrderManager.getCustomerOrderList(this.getContext(), new OrderManager.GetCustomerOrderListResponse(){
            @Override
            public void orderListGotten(List<OrderManager.OrderGroup> customerOrderListGroup) {
                // Nothing to show once the user has left this screen.
                if (getActivity() == null) return;
                // The returned list replaces any earlier one before it is drawn.
                orderListGroup = customerOrderListGroup;
                Log.d(LOG_TAG, "orderListGroup = " + orderListGroup.size());
                displayOrderListGroup();
            }

            @Override
            public void failed(boolean shouldLogOut, String errorMessage) {
                // When no logout is needed, the failure shows nothing and the progress bar stays
                // visible. Once the user has left this screen there is no activity to log out.
                if (shouldLogOut && getActivity() != null) {
                    AccountManager.logOut();
                    MainActivity activity = (MainActivity) getActivity();
                    activity.forceLogOut();
                }
            }
        });
    }
}
