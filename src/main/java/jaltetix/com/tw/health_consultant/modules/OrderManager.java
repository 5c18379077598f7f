/*
 * Fetches, groups and updates service orders for the logged-in user through the consultation
 * service's HTTP endpoints, and turns the JSON replies into Order and OrderGroup objects. Each
 * request method reads the user from AccountManager, checks the role, posts the user's credentials
 * through NetworkTool, and reports back through its own callback interface. An error_code of 0
 * means success and other codes become a failure. Order lists go through getOrderFromJSONObject,
 * then getOrderListFromJSONArray, then groupedOrderList. The orders awaiting proof from the last
 * successful getOrderList stay in a static field that getOrderByOrderId searches, so that lookup
 * finds nothing until such a call has succeeded.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;
import jaltetix.com.tw.utilities.NetworkTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderManager {
    private static final String LOG_TAG = "OrderManager";

    // Copy of the request params with the token masked, for logging
    private static HashMap<String, String> paramsForLog(HashMap<String, String> params) {
        // Copying keeps the caller's map, which still holds the real token, unchanged for the
        // request that follows; only the logged copy is masked.
        HashMap<String, String> copy = new HashMap<>(params);
        // With no token key the copy is logged exactly as given.
        if (copy.containsKey("token"))
            copy.put("token", "***");
        return copy;
    }

    /**
     * Each path in getMembersInSolutionGroups ends in one call to either failed or
     * onMembersGotten; the boolean on failed tells a role or permission problem apart from a
     * service or parse problem.
     */
    public interface GetMemberInSolutionGroupResponse {
        void failed(boolean isPermissionError, String errorMsg);
        void onMembersGotten(List<OrderGroup> customerInfoList);
    }
    /**
     * Asks the service for the orders of the members this consultant cares for and hands them back
     * grouped by solution. Unlike getOrderList and getCustomerOrderList, the grouped result is
     * only passed to the callback and is not kept in a static field.
     */
    public static void getMembersInSolutionGroups(final Context context,
                                                  final GetMemberInSolutionGroupResponse callback) {
        String urlStr = context.getString(R.string.service_root) + context.getString(R.string.service_path_consultant_members_care_for);

        Log.d(LOG_TAG, "getMembersInSolutionGroups()");
        AccountManager.User user = AccountManager.getLoggedInUser();
        // The request is sent only for a logged-in user whose role is not NORMAL_USER; anyone else
        // gets a permission failure.
        if (user != null && user.role != AccountManager.Role.NORMAL_USER) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", user.memberId);
            params.put("token", user.token);
            Log.d(LOG_TAG, "post params = " + paramsForLog(params));
            NetworkTool networkTool = new NetworkTool(context);
            networkTool.sendHTTPRequest(urlStr, "POST", "JSON", params, new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object response, String responseType) {
                    // The cast relies on the reply being a JSONObject; any other type would throw
                    // ClassCastException here rather than reach a failure callback.
                    JSONObject responseJSON = (JSONObject) response;
                    // A reply without error_code cannot be judged, so it is reported as a service
                    // failure (isPermissionError false).
                    if (responseJSON.has("error_code")) {
                        try {
                            int errorCode = responseJSON.getInt("error_code");
                            if (errorCode == 0) {
                                Log.d(LOG_TAG, "myMembers gotten");
                                // Success
                                JSONArray ordersJA = responseJSON.getJSONArray("orders");
                                Log.d(LOG_TAG, "ordersJA = " + ordersJA);

                                // Orders dropped by getOrderListFromJSONArray, such as one whose
                                // trade_price is not an int, are missing from the groups without
                                // any failure being reported.
                                List<OrderGroup> ordersInSolutionGroups = groupedOrderList(getOrderListFromJSONArray(ordersJA));

                                callback.onMembersGotten(ordersInSolutionGroups);
                            }
                            else {
                                // Failed
                                String errorMsg = null;
                                // error_msg is optional; when it is absent, errorMsg stays null
                                // and the built-in text chosen below is used.
                                if (responseJSON.has("error_msg"))
                                    errorMsg = responseJSON.getString("error_msg");

                                // Only 200–299 counts as a permission error; any other code is a
                                // service error. The server's error_msg is preferred over the
                                // built-in text when present.
                                if (errorCode >= 200 && errorCode < 300) {
                                    // Permission error
                                    callback.failed(true,
                                            errorMsg == null ? "帳號無權限進行此操作" : errorMsg);
                                }
                                else {
                                    // Service error
                                    callback.failed(false,
                                            errorMsg == null ? "服務發生問題，請稍候重試。" : errorMsg);
                                }
                            }
                        }
                        catch (JSONException ex) {
                            // Reached when, for example, error_code is not an int, or error_code
                            // is 0 but the orders array is missing; both count as service
                            // failures.
                            callback.failed(false, "服務發生問題，請稍候重試。");
                        }
                    }
                    else {
                        callback.failed(false, "服務發生問題，請稍候重試。");
                    }
                }

                @Override
                public void error(String errorMsg, int errorCode) {
                    // Transport-level errors drop the tool's own message and code and always
                    // report the built-in retry text as a non-permission failure.
                    callback.failed(false, "服務發生問題，請稍候重試。");
                }

                @Override
                public void complete(String responseTxt) {

                }
            });
        }
        else {
            // No request is sent on this branch, so the callback runs synchronously before the
            // method returns.
            callback.failed(true, "帳號無權限進行此操作");
        }
    }

    //-------------------------
    // getOrderList
    //-------------------------
    public interface GetOrderListResponse {
        void failed(boolean isPermissionError, String errorMsg);
        /**
         * The first list holds the ungrouped orders still waiting for proof; the second holds the
         * processed orders grouped by solution.
         */
        void orderListGotten(List<Order> ordersNeedToProve,
                             List<OrderGroup> processedOrders);
    }
    /**
     * Loads both the orders awaiting proof and the processed orders for a non-normal user. Both
     * results are stored in static fields before the callback runs, so getOrderByOrderId can
     * already find the pending orders from inside orderListGotten.
     */
    public static void getOrderList(final Context ctx, final GetOrderListResponse callback) {
        String urlStr = ctx.getString(R.string.service_root) +
                ctx.getString(R.string.service_path_trade_order_list);
        AccountManager.User user = AccountManager.getLoggedInUser();

        if (user != null && user.role != AccountManager.Role.NORMAL_USER) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", user.memberId);
            params.put("token", user.token);
            Log.d(LOG_TAG, "params = " + paramsForLog(params));

            NetworkTool networkTool = new NetworkTool(ctx);

            networkTool.sendHTTPRequest(urlStr, "POST", "JSON", params, new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object response, String responseType) {
                    JSONObject responseJSON = (JSONObject) response;
                    Log.d(LOG_TAG, "response orderList JSON:" + responseJSON.toString());

                    if (responseJSON.has("error_code")) {
                        try {
                            int errorCode = responseJSON.getInt("error_code");
                            if (errorCode == 0) {
                                // Success
                                JSONArray ordersNeedToProveJA = responseJSON.getJSONArray("orders_need_to_prove");
                                // Overwrites the previous list only when this reply succeeds;
                                // failed replies leave the older list for getOrderByOrderId.
                                ordersNeedToProve = getOrderListFromJSONArray(ordersNeedToProveJA);

                                // The processed list is read from the key "processed_order"; if it
                                // is missing, getJSONArray throws and the whole reply becomes a
                                // service failure, even though the pending list was already
                                // stored.
                                JSONArray processedOrdersJA = responseJSON.getJSONArray("processed_order");
                                processedOrderGroups = groupedOrderList(getOrderListFromJSONArray(processedOrdersJA));

                                callback.orderListGotten(ordersNeedToProve, processedOrderGroups);
                            }
                            else {
                                // Failed
                                String errorMsg = null;
                                if (responseJSON.has("error_msg"))
                                    errorMsg = responseJSON.getString("error_msg");

                                // Codes from 200 to 299 count as permission failures, as in
                                // getMembersInSolutionGroups.
                                if (errorCode >= 200 && errorCode < 300) {
                                    // Permission error
                                    callback.failed(true,
                                            errorMsg == null ? "帳號無權限進行此操作" : errorMsg);
                                }
                                else {
                                    // Service error
                                    callback.failed(false,
                                            errorMsg == null ? "服務發生問題，請稍候重試。" : errorMsg);
                                }
                            }
                        }
                        catch (JSONException ex) {
                            // The trace is printed before the generic service failure is reported;
                            // the JSON detail is not passed to the callback.
                            ex.printStackTrace();
                            callback.failed(false, "服務發生問題，請稍候重試。");
                        }
                    }
                    else {
                        callback.failed(false, "服務發生問題，請稍候重試。");
                    }
                }

                @Override
                public void error(String errorMsg, int errorCode) {
                    callback.failed(false, "服務發生問題，請稍候重試。");
                }

                @Override
                public void complete(String responseTxt) {

                }
            });
        }
        else {
            callback.failed(true, "帳號無權限進行此操作");
        }
    }

    //----------------------
    // getCustomerOrderList
    //----------------------
    private static List<Order> ordersNeedToProve;
    /**
     * Holds the grouped processed orders from the latest successful getOrderList; it is replaced,
     * not merged, on each success.
     */
    private static List<OrderGroup> processedOrderGroups;
    public interface GetCustomerOrderListResponse {
        void failed(boolean isPermissionError, String errorMsg);
        void orderListGotten(List<OrderGroup> orderGroups);
    }
    /**
     * Holds the latest grouped orders from getCustomerOrderList, replaced on each success.
     */
    private static List<OrderGroup> customerOrderGroups;
    /**
     * Loads the logged-in customer's own orders. Its role check is the reverse of the
     * consultant-side methods: only NORMAL_USER may call it, and every other role gets a
     * permission failure.
     */
    public static void getCustomerOrderList(final Context ctx, final GetCustomerOrderListResponse callback) {
        String urlStr = ctx.getString(R.string.service_root) +
                ctx.getString(R.string.service_path_customer_order_list);
        AccountManager.User user = AccountManager.getLoggedInUser();

        // A null user also falls to the permission-failure branch without any request being sent.
        if (user != null && user.role == AccountManager.Role.NORMAL_USER) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", user.memberId);
            params.put("token", user.token);
            Log.d(LOG_TAG, "params = " + paramsForLog(params));

            NetworkTool networkTool = new NetworkTool(ctx);

            networkTool.sendHTTPRequest(urlStr, "POST", "JSON", params, new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object response, String responseType) {
                    JSONObject responseJSON = (JSONObject) response;
                    Log.d(LOG_TAG, "response orderList JSON:" + responseJSON.toString());

                    if (responseJSON.has("error_code")) {
                        try {
                            int errorCode = responseJSON.getInt("error_code");
                            if (errorCode == 0) {
                                // Success
                                JSONArray customerOrdersJA = responseJSON.getJSONArray("order_list");
                                customerOrderGroups = groupedOrderList(getOrderListFromJSONArray(customerOrdersJA));

                                callback.orderListGotten(customerOrderGroups);
                            }
                            else {
                                // Failed
                                String errorMsg = null;
                                if (responseJSON.has("error_msg"))
                                    errorMsg = responseJSON.getString("error_msg");

                                if (errorCode >= 200 && errorCode < 300) {
                                    // Permission error
                                    callback.failed(true,
                                            errorMsg == null ? "帳號無權限進行此操作" : errorMsg);
                                }
                                else {
                                    // Service error
                                    callback.failed(false,
                                            errorMsg == null ? "服務發生問題，請稍候重試。" : errorMsg);
                                }
                            }
                        }
                        catch (JSONException ex) {
                            // Any JSON problem after error_code 0, such as a missing order_list,
                            // ends here as a service failure and leaves customerOrderGroups
                            // unchanged.
                            ex.printStackTrace();
                            callback.failed(false, "服務發生問題，請稍候重試。");
                        }
                    }
                    else {
                        callback.failed(false, "服務發生問題，請稍候重試。");
                    }
                }

                @Override
                public void error(String errorMsg, int errorCode) {
                    callback.failed(false, "服務發生問題，請稍候重試。");
                }

                @Override
                public void complete(String responseTxt) {

                }
            });
        }
        else {
            callback.failed(true, "帳號無權限進行此操作");
        }
    }

    //-----------------
    // proveOrder
    //-----------------
    public interface ProveOrderResponse {
        void failed(boolean isPermissionError, String errorMsg);
        void success();
    }
    /**
     * Sends an approve or other decision on one order for a non-normal user. The operation value
     * is sent as given, and only operation 1 also carries the consultant and doctor ids.
     */
    public static void proveOrder(final Context ctx, int orderId, int operation,
                                  String consultantId, String doctorId,
                                  final ProveOrderResponse callback) {
        String urlStr = ctx.getString(R.string.service_root) +
                ctx.getString(R.string.service_path_trade_prove_order);
        AccountManager.User user = AccountManager.getLoggedInUser();

        if (user != null && user.role != AccountManager.Role.NORMAL_USER) {
            HashMap<String, String> params = new HashMap<>();
            // Here user_id carries the user's phone number, while the other consultant requests
            // send memberId under the same key.
            params.put("user_id", user.phoneNum);
            params.put("token", user.token);

            params.put("order_id", String.valueOf(orderId));
            params.put("operation", String.valueOf(operation));
            // With operation 1, both ids are added; because String.valueOf on a null String
            // reference gives the text "null", a null id is sent as that text. Other operation
            // values send only order_id and operation.
            if (operation == 1) {
                params.put("consultant_id", String.valueOf(consultantId));
                params.put("doctor_id", String.valueOf(doctorId));
            }

            Log.d(LOG_TAG, "trade_prove_order, params = " + paramsForLog(params));

            NetworkTool networkTool = new NetworkTool(ctx);
            networkTool.sendHTTPRequest(urlStr, "POST", "JSON", params, new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object response, String responseType) {
                    JSONObject responseJSON = (JSONObject) response;
                    Log.d(LOG_TAG, "responseJSON = " + responseJSON);

                    if (responseJSON.has("error_code")) {
                        try {
                            int errorCode = responseJSON.getInt("error_code");
                            // On success, ordersNeedToProve is not touched, so getOrderByOrderId
                            // keeps returning the proved order until getOrderList succeeds again.
                            if (errorCode == 0) {
                                // Success
                                callback.success();
                            }
                            else {
                                // Failed
                                String errorMsg = null;
                                if (responseJSON.has("error_msg"))
                                    errorMsg = responseJSON.getString("error_msg");

                                if (errorCode >= 200 && errorCode < 300) {
                                    // Permission error
                                    callback.failed(true,
                                            errorMsg == null ? "帳號無權限進行此操作" : errorMsg);
                                }
                                else {
                                    // Service error
                                    callback.failed(false,
                                            errorMsg == null ? "服務發生問題，請稍候重試。" : errorMsg);
                                }
                            }
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                            callback.failed(false, "服務發生問題，請稍候重試。");
                        }
                    }
                    else {
                        callback.failed(false, "服務發生問題，請稍候重試。");
                    }
                }

                @Override
                public void error(String errorMsg, int errorCode) {
                    // Only a debug line is logged; the tool's message and code are not passed on.
                    Log.d(LOG_TAG, "trade_prove_order error");
                    callback.failed(false, "服務發生問題，請稍候重試。");
                }

                @Override
                public void complete(String responseTxt) {

                }
            });
        }
        else {
            callback.failed(true, "帳號無權限進行此操作");
        }
    }

    //--------------
    // buySolution
    //--------------
    public interface BuySolutionResponse {
        void failed(boolean isPermissionError, String errorMsg);
        void success();
    }
    /**
     * Places a purchase of a solution for a customer (NORMAL_USER only). The price sent is looked
     * up from SolutionManager's cached solution rather than supplied by the caller.
     */
    public static void buySolution(final Context ctx, String solutionId,
                                   String paymentWay,
                                   final BuySolutionResponse callback) {
        String urlStr = ctx.getString(R.string.service_root) +
                ctx.getString(R.string.service_path_trade_buy_solution);
        AccountManager.User user = AccountManager.getLoggedInUser();
        Log.d(LOG_TAG, "role = " + (user != null ? user.role : null));

        if (user != null && user.role == AccountManager.Role.NORMAL_USER) {
            // -1 marks "no usable price"; it stays so when the solution is not in the cache.
            int paymentPrice = -1;
            Solution solution = SolutionManager.getSolutionBySolutionId(solutionId);
            if (solution != null) {
                // A negative discountedPrice means there is no discount, and the list price is
                // used instead. For example, discountedPrice -1 with price 500 sends 500, and
                // discountedPrice 0 sends 0.
                paymentPrice = solution.discountedPrice;
                if (paymentPrice < 0)
                    paymentPrice = solution.price;
            }

            // If the solution is not cached or both prices are negative, no request is sent and
            // failed is called with isPermissionError false and the "無此套餐" text.
            if (paymentPrice >= 0) {
                HashMap<String, String> params = new HashMap<>();
                // This endpoint identifies the user by phone_number and member_id rather than the
                // user_id key the other requests use.
                params.put("phone_number", user.phoneNum);
                params.put("member_id", user.memberId);
                params.put("token", user.token);

                params.put("solution_id", String.valueOf(solutionId));
                params.put("trade_price", String.valueOf(paymentPrice));
                params.put("payment_way", paymentWay);
                Log.d(LOG_TAG, "params = " + paramsForLog(params));

                NetworkTool networkTool = new NetworkTool(ctx);
                networkTool.sendHTTPRequest(urlStr, "POST", "JSON", params, new NetworkTool.NetworkToolResponse() {
                    @Override
                    public void success(Object response, String responseType) {
                        JSONObject responseJSON = (JSONObject) response;

                        if (responseJSON.has("error_code")) {
                            try {
                                int errorCode = responseJSON.getInt("error_code");
                                // On success the callback runs before
                                // AccountManager.refreshOrderList() is called, so code in
                                // success() runs ahead of that refresh.
                                if (errorCode == 0) {
                                    // Success
                                    callback.success();

                                    // Refresh orderList
                                    AccountManager.refreshOrderList();
                                }
                                else {
                                    // Failed
                                    String errorMsg = null;
                                    if (responseJSON.has("error_msg"))
                                        errorMsg = responseJSON.getString("error_msg");

                                    if (errorCode >= 200 && errorCode < 300) {
                                        // Permission error
                                        callback.failed(true,
                                                errorMsg == null ? "帳號無權限進行此操作" : errorMsg);
                                    }
                                    else {
                                        // Service error
                                        callback.failed(false,
                                                errorMsg == null ? "服務發生問題，請稍候重試。" : errorMsg);
                                    }
                                }
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                                callback.failed(false, "服務發生問題，請稍候重試。");
                            }
                        }
                        else {
                            callback.failed(false, "服務發生問題，請稍候重試。");
                        }
                    }

                    @Override
                    public void error(String errorMsg, int errorCode) {
                        callback.failed(false, "服務發生問題，請稍候重試。");
                    }

                    @Override
                    public void complete(String responseTxt) {

                    }
                });
            }
            else {
                callback.failed(false, "無此套餐");
            }
        }
        else {
            callback.failed(true, "帳號無權限進行此操作");
        }
    }


    // Groups consecutive orders with the same solutionId; expects the list sorted by solutionId.
    private static List<OrderGroup> groupedOrderList(List<Order> orderList) {
        String preSolutionId = "";
        List<OrderGroup> orderGroupList = new ArrayList<>();

        // An empty list skips the loop, leaves curGroup null, and returns an empty group list.
        int orderCount = orderList.size();
        OrderGroup curGroup = null;

        Log.d(LOG_TAG, "orderCount = " + orderCount);
        // Example: orders whose solutionIds are A, A, B, A give three groups, [A, A], [B] and [A],
        // because only a change from the previous order's id starts a new group. TextUtils.equals
        // treats two nulls as equal, so consecutive orders without csts_id share one group whose
        // solutionId is null.
        for (int i = 0; i < orderCount; i++) {
            Order order = orderList.get(i);
            // Collect group info
            if (!TextUtils.equals(order.solutionId, preSolutionId)) {
                if (curGroup != null)
                    orderGroupList.add(curGroup);

                curGroup = new OrderGroup();
                curGroup.orderList = new ArrayList<>();
                curGroup.solutionId = order.solutionId;
                // The team name and solution name describe the whole group, but they come from its
                // first order's team and solution in SolutionManager's cache. Later orders in the
                // group are never consulted for them. An id the cache lacks leaves the name null.
                Team team = SolutionManager.getTeamByTeamId(order.teamId);
                curGroup.teamName = team != null ? team.name : null;

                Solution solution = SolutionManager.getSolutionBySolutionId(order.solutionId);
                curGroup.solutionName = solution != null ? solution.name : null;
                Log.d(LOG_TAG, "solutionName = " + curGroup.solutionName);
                preSolutionId = order.solutionId;
            }

            // Add the order to currently processing group
            curGroup.orderList.add(order);
        }

        // Add the last solution group
        if (curGroup != null)
            orderGroupList.add(curGroup);

        return orderGroupList;
    }

    /**
     * Keeps the array order and silently skips entries that are not JSON objects as well as
     * entries that getOrderFromJSONObject returns as null. For example, three entries where the
     * second has a non-int trade_price give a list of two orders.
     */
    private static List<Order> getOrderListFromJSONArray(JSONArray jsonArray) {
        List<Order> orderList = new ArrayList<Order>();

        int orderCount = jsonArray.length();
        for (int i = 0; i < orderCount; i++) {
            try {
                Order order = getOrderFromJSONObject(jsonArray.getJSONObject(i));
                if (order != null)
                    orderList.add(order);
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return orderList;
    }

    /**
     * Keeps the text before the first space; for "d t" it returns "d", and a value with no space
     * comes back whole.
     */
    private static String removeTimeFromDateTime(String dateTime) {
        return dateTime.split(" ")[0];
    }

    /**
     * Reads order_id, phone_number, name and team_id first, with no has() check. A JSONException
     * on any field is caught and the partly filled order is still returned, with the later fields
     * left at 0 or null. Only a trade_price that getInt rejects makes it return null.
     */
    private static Order getOrderFromJSONObject(JSONObject orderJSON) {
        Order order = new Order();
        try {
            order.orderId = orderJSON.getInt("order_id");
            order.userPhoneNum = orderJSON.getString("phone_number");
            order.userName = orderJSON.getString("name");
            order.teamId = orderJSON.getString("team_id");
            if (orderJSON.has("start_date"))
                order.startDate = removeTimeFromDateTime(orderJSON.getString("start_date"));
            if (orderJSON.has("expiry_date"))
                order.expiryDate = removeTimeFromDateTime(orderJSON.getString("expiry_date"));

            if (orderJSON.has("trade_price")) {
                try {
                    // The broad catch means any failure in reading trade_price drops the whole
                    // order, unlike failures on other fields.
                    order.tradePrice = orderJSON.getInt("trade_price");
                } catch(Exception ex) {
                    return null;
                }
            }

            if (orderJSON.has("payment_way"))
                order.paymentWay = orderJSON.getString("payment_way");
            if (orderJSON.has("payment_time"))
                order.paymentTime = orderJSON.getString("payment_time");
            if (orderJSON.has("payment_sn"))
                order.paymentSeriesNum = orderJSON.getString("payment_sn");

            // csts_id is the solution id that groupedOrderList compares and that SolutionManager
            // is searched by; when it is absent, solutionId stays null.
            if (orderJSON.has("csts_id"))
                order.solutionId = orderJSON.getString("csts_id");
            if (orderJSON.has("prove_time"))
                order.proveTime = orderJSON.getString("prove_time");

            if (orderJSON.has("photo_file_name"))
                order.userPhotoFile = orderJSON.getString("photo_file_name");

            // "status" takes precedence over "expired". When expired is true the order is EXPIRED,
            // when it is false it is VALID, and with neither key status stays null.
            if (orderJSON.has("status")) {
                order.status = ServiceSetStatus.getStatus(orderJSON.getInt("status"));
                if (order.status == ServiceSetStatus.VALID)
                    Log.d(LOG_TAG, "VALID");
                if (order.status == ServiceSetStatus.INVALID)
                    Log.d(LOG_TAG, "INVALID");
            }
            else if (orderJSON.has("expired")) {
                boolean expired = orderJSON.getBoolean("expired");
                order.status = expired ? ServiceSetStatus.EXPIRED : ServiceSetStatus.VALID;
            }

            Log.d(LOG_TAG, "parsed order id = " + order.orderId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return order;
    }

    /**
     * Does a linear search over the pending orders from the last successful getOrderList only;
     * processed and customer orders are never found. It returns null before any such call, or when
     * no id matches.
     */
    public static Order getOrderByOrderId(int orderId) {
        int orderCount = ordersNeedToProve != null ? ordersNeedToProve.size() : 0;
        for (int i = 0; i < orderCount; i++) {
            Order order = ordersNeedToProve.get(i);
            if (order.orderId == orderId)
                return order;
        }
        return null;
    }
    //--------------------
    // Classes
    //--------------------
    public static class OrderGroup {
        /**
         * solutionName and teamName come from SolutionManager's cache for the group's first order,
         * so either can be null.
         */
        public String solutionId;
        public String solutionName;
        public String teamName;
        public List<Order> orderList;
    }

    public static class Order {
        public int orderId;
        public String userPhoneNum;
        public String userName;
        public String teamId;
        /**
         * Neither teamName nor solutionName is filled by getOrderFromJSONObject; the names are set
         * on OrderGroup instead.
         */
        public String teamName;
        public String startDate;
        public String expiryDate;
        /**
         * Stays 0 when the reply has no trade_price.
         */
        public int tradePrice;
        public String paymentWay;
        public String paymentTime;
        public String paymentSeriesNum;
        public String solutionId;
        public String solutionName;
        public String proveTime;
        public String userPhotoFile;
        /**
         * Null when the reply had neither a status nor an expired field.
         */
        public ServiceSetStatus status;

        /**
         * Builds the photo address from the service root, the photo path and the file name; a null
         * or empty file name gives "" rather than a partial address.
         */
        public String getPhotoUrl(Context ctx) {
            return (userPhotoFile != null && userPhotoFile.length() > 0) ?
                    ctx.getString(R.string.service_root) + ctx.getString(R.string.service_path_photo_base) + userPhotoFile :
                    "";
        }
    }
}
