/*
 * Lists orders in one of two modes chosen with a spinner: orders awaiting approval (mode 0), and
 * processed orders grouped by solution (mode 1). When the view is created, fetchData requests both
 * lists in one call. Its callback stores them, hides the progress bar and renders whichever mode
 * is current. Switching modes re-renders from the stored lists without a new request, and each
 * renderer draws nothing until its list has arrived. In mode 0, tapping an order opens an approval
 * page for its order id; in mode 1, taps are consumed with no action.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.OrderManager;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;
import jaltetix.com.tw.health_consultant.modules.data.Solution;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class OrderOperationEntryFragment extends Fragment {
    private final String LOG_TAG = "OrderOperationEntryFrag";

    private View view;
    private Spinner spnMode;
    private ProgressBar progressBar;
    private ExpandableListView listView;
    private ExpandableListAdapater adapater;

    /**
     * 0 means pending orders and 1 means processed orders. It equals the spinner position in
     * modeText and decides both which renderer runs and how child clicks behave.
     */
    private int modeIndex = 0;
    /**
     * Spinner labels, indexed by modeIndex: pending orders first, then processed orders.
     */
    private String[] modeText = new String[] {"待處理訂單", "已處理訂單"};

    /**
     * Orders awaiting approval. They are shown as children of one untitled group, so a child
     * position equals the index into this list.
     */
    private List<OrderManager.Order> ordersNeedToProve;
    /**
     * Processed orders grouped by solution. Like the pending list, it is null until the fetch
     * callback fills it.
     */
    private List<OrderManager.OrderGroup> processedOrderGroups;

    public OrderOperationEntryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_order_operation, container, false);
        // setView must run before fetchData so that listView, progressBar and the spinner exist by
        // the time the reply arrives.
        setView();
        fetchData();

        return view;
    }

    private void setView() {
        spnMode = (Spinner) view.findViewById(R.id.spn_mode);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listView = (ExpandableListView) view.findViewById(R.id.listview_order);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.d(LOG_TAG, "groupPosition:" + groupPosition + ", childPosition:" + childPosition);
                // Only pending orders open a detail page. Since that mode has a single group,
                // childPosition indexes ordersNeedToProve directly and groupPosition is ignored.
                if (modeIndex == 0) {
                    OrderManager.Order order = ordersNeedToProve.get(childPosition);

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ProveOrderFragment proveOrderFragment = new ProveOrderFragment();
                    fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, proveOrderFragment, "proveOrderFragment");
                    fragmentTransaction.addToBackStack(null);

                    Bundle bundle = new Bundle();
                    // Only the numeric order id is handed to the approval page.
                    bundle.putInt("orderId", order.orderId);

                    proveOrderFragment.setArguments(bundle);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }

                // Returning true marks every child click as handled, in both modes.
                return true;
            }
        });

        // The spinner's entries come from modeText, so a selected position can be used directly as
        // the new modeIndex.
        spnMode.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_layout, modeText));
        spnMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switchMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 切換訂單
     */
    private void switchMode(int newMode) {
        // Storing the mode also steers the fetch callback, which renders whichever mode is current
        // when the data arrives.
        modeIndex = newMode;

        Log.d(LOG_TAG, "modeIndex = " + modeIndex);

        if (modeIndex == 0) {
            displayOdersNeedToProve();
        } else {
            displayProcessedOrders();
        }
    }


    /**
     * 顯示待認證的訂單
     */
    private void displayOdersNeedToProve() {
        // Draws nothing until the fetch callback has set the list; an empty list still yields one
        // empty group.
        if (ordersNeedToProve != null) {
            List<ExpandableListAdapater.ExpandableListGroup> groupList = new ArrayList<>();

            int orderCount = ordersNeedToProve.size();

            // All pending orders go into a single group with no title or subtitle.
            ExpandableListAdapater.ExpandableListGroup group = new ExpandableListAdapater.ExpandableListGroup();
            group.itemList = new ArrayList<>();

            for (int i = 0; i < orderCount; i++) {
                OrderManager.Order order = ordersNeedToProve.get(i);

                ExpandableListAdapater.ListItemData itemData = new ExpandableListAdapater.ListItemData();
                itemData.itemTitle = order.userName;
                itemData.itemSubTitle = "付款方式：" + order.paymentWay + " (" + order.paymentTime + ")";

                // The solution is looked up by the order's solutionId. Its name becomes the second
                // line of the left footer, left empty for a plan the catalog lacks.
                Solution solution = SolutionManager.getSolutionBySolutionId(order.solutionId);

                // The order id is zero-padded to nine digits, so 1234 becomes 000001234; longer
                // ids print in full. The solution name follows on a second line.
                itemData.leftFooter = "訂單編號：" + String.format("%09d", order.orderId) + "\n" + (solution != null ? solution.name : "");
                group.itemList.add(itemData);
            }

            groupList.add(group);

            // When the adapter field is unset, a new adapter is built over groupList, given the
            // activity's inflater and attached to the list view.
            if (this.adapater == null) {
                ExpandableListAdapater adapater = new ExpandableListAdapater(groupList);

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                adapater.setInflater(inflater);

                listView.setAdapter(adapater);
            } else {
                this.adapater.setListGroup(groupList);
                this.adapater.notifyDataSetChanged();
            }

            // The single group is expanded so the pending orders show at once.
            listView.expandGroup(0);
        }
    }

    /**
     * 顯示已處理的訂單
     */
    private void displayProcessedOrders() {
        // nothing to show until the order list has been fetched
        if (processedOrderGroups == null) {
            return;
        }

        List<ExpandableListAdapater.ExpandableListGroup> groupList = new ArrayList<>();

        // Each OrderGroup becomes a group titled with the solution name over the team name. Each
        // order becomes a child showing a zero-padded id, the processing time and a status label.
        int groupCount = processedOrderGroups.size();
        for (int i = 0; i < groupCount; i++) {
            OrderManager.OrderGroup oGroup = processedOrderGroups.get(i);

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
                itemData.itemSubTitle = "訂單編號：" + String.format("%09d", order.orderId);

                // set left footer
                itemData.leftFooter = "處理時間：" + order.proveTime;

                // set right footer
                itemData.rightFooter = order.status == ServiceSetStatus.VALID ? "已確認" : "已取消";
                // A VALID order is labelled confirmed in green; any other status is labelled
                // cancelled in red.
                itemData.rightFooterColor = order.status == ServiceSetStatus.VALID ? "#00A000" : "#F00000";

                lGroup.itemList.add(itemData);
            }

            groupList.add(lGroup);
        }

        if (this.adapater == null) {
            ExpandableListAdapater adapater = new ExpandableListAdapater(groupList);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapater.setInflater(inflater);

            listView.setAdapter(adapater);
        } else {
            this.adapater.setListGroup(groupList);
            this.adapater.notifyDataSetChanged();
        }

        // Every group is expanded once the data has been set.
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    private void fetchData() {
        OrderManager.getOrderList(getContext(), new OrderManager.GetOrderListResponse() {
            @Override
            public void orderListGotten(List<OrderManager.Order> _ordersNeedToProve, List<OrderManager.OrderGroup> _processedOrderGroups) {
                // Nothing to show once the user has left this page.
                if (getActivity() == null) return;
                ordersNeedToProve = _ordersNeedToProve;
                processedOrderGroups = _processedOrderGroups;

                // The progress bar is hidden once the reply is in, here and in failed.
                progressBar.setVisibility(View.GONE);

                // display by mode
                if (modeIndex == 0) {
                    // The mode read here is the one current when the reply arrives, so a spinner
                    // change made while loading is respected.
                    displayOdersNeedToProve();
                } else {
                    displayProcessedOrders();
                }

                Log.d(LOG_TAG, "order count = " + ordersNeedToProve.size());
            }

            @Override
            public void failed(boolean shouldLogOut, String errorMessage) {
                if (getActivity() == null) return;
                progressBar.setVisibility(View.GONE);
                // A failure that requires logout clears the account and puts MainActivity into its
                // logged-out state before the message toast.
                if (shouldLogOut) {
                    AccountManager.logOut();
                    MainActivity activity = (MainActivity) getActivity();
                    activity.forceLogOut();
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
