/*
 * Checks the rules that buying a plan and the order lists rest on. The trade price recorded for a
 * purchase is the discounted price unless the discount is negative. A catalog the server sends
 * replaces plans saved earlier. groupedOrderList bundles only adjacent orders of one plan. Order
 * status codes map to ServiceSetStatus. Purchases and lists run against the test backend, while
 * grouping is called through reflection with setAccessible.
 */
package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import jaltetix.com.tw.health_consultant.AppTestBase;
import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that buying a plan and the order lists rest on. */
public class OrderRulesTest extends AppTestBase {

    @Test
    public void theTradePriceIsTheDiscountedPriceUnlessNegative() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        final List<String> results = new ArrayList<>();
        // 111: 600 discounted to 480; 112: 2000, discount -1; 999: not in the catalog
        for (String solutionId : new String[] {"111", "112", "999"}) {
            OrderManager.buySolution(main, solutionId, "AliPay", new OrderManager.BuySolutionResponse() {
                @Override
                public void success() {
                    results.add("bought");
                }

                @Override
                public void failed(boolean isPermissionError, String errorMsg) {
                    results.add(errorMsg);
                }
            });
            // Settling inside the loop finishes each purchase before the next, so the results line
            // up with the three ids.
            settle();
        }
        assertEquals("[bought, bought, 無此套餐]", results.toString());

        final List<String> newOrders = new ArrayList<>();
        OrderManager.getCustomerOrderList(main, new OrderManager.GetCustomerOrderListResponse() {
            @Override
            public void orderListGotten(List<OrderManager.OrderGroup> orderGroups) {
                for (OrderManager.OrderGroup group : orderGroups) {
                    for (OrderManager.Order order : group.orderList) {
                        // Only orders with ids above 5004 are kept, which the test counts as the
                        // two just bought.
                        if (order.orderId > 5004) {
                            newOrders.add(order.solutionId + ": " + order.tradePrice);
                        }
                    }
                }
            }

            @Override
            public void failed(boolean isPermissionError, String errorMsg) {
                newOrders.add(errorMsg);
            }
        });
        settle();
        // Plan 111 records its discounted 480; plan 112, with discount -1, records its full 2000.
        assertEquals("[111: 480, 112: 2000]", newOrders.toString());
    }

    @Test
    public void aPlanDroppedByTheServersUpdateIsNoLongerFound() throws Exception {
        launchApp();
        // The saved catalog of an earlier version had one more department, 99, with team 99 and plan 999.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName(), Context.MODE_PRIVATE);
        // hospital_1 holds the catalog JSON saved at the first launch.
        JSONObject hospital = new JSONObject(prefs.getString("hospital_1", null));
        // Copied through toString, so the department appended below is a separate object from the
        // first one.
        JSONObject department = new JSONObject(hospital.getJSONArray("departments").getJSONObject(0).toString());
        JSONObject team = department.getJSONArray("teams").getJSONObject(0);
        JSONObject plan = team.getJSONArray("solutions").getJSONObject(0);
        // JSONObject.put returns the object, so one chain builds department 99 holding team 99
        // holding plan 999 and appends it.
        hospital.getJSONArray("departments").put(department.put("dept_id", 99)
                .put("teams", new JSONArray().put(team.put("team_id", "99")
                        .put("solutions", new JSONArray().put(plan.put("sol_id", "999"))))));
        prefs.edit().putString("hospital_1", hospital.toString()).commit();
        killProcess();

        launchApp();
        // After the restart the server's catalog replaced the saved one, so neither the added plan
        // nor its team is found.
        assertNull(SolutionManager.getSolutionBySolutionId("999"));
        assertNull(SolutionManager.getTeamByTeamId("99"));
    }

    @Test
    public void onlyAdjacentOrdersOfOnePlanShareAGroup() throws Exception {
        launchApp();
        List<OrderManager.Order> orders = new ArrayList<>();
        // 999 and its team 99 are not in the catalog
        for (String solutionAndTeam : new String[] {"111 11", "111 11", "211 21", "111 11", "999 99"}) {
            OrderManager.Order order = new OrderManager.Order();
            order.solutionId = solutionAndTeam.split(" ")[0];
            order.teamId = solutionAndTeam.split(" ")[1];
            orders.add(order);
        }
        OrderManager.Order withoutPlan = new OrderManager.Order(); // an order sent without csts_id
        withoutPlan.teamId = "11";
        orders.add(withoutPlan);
        // groupedOrderList takes the flat order list; setAccessible lets the test call it
        // directly.
        Method grouping = OrderManager.class.getDeclaredMethod("groupedOrderList", List.class);
        grouping.setAccessible(true);

        List<String> groups = new ArrayList<>();
        // invoke with a null target works only because the method is static.
        for (Object group : (List<?>) grouping.invoke(null, orders)) {
            OrderManager.OrderGroup g = (OrderManager.OrderGroup) group;
            groups.add(g.solutionName + " " + g.teamName + " x" + g.orderList.size());
        }
        // The first two 111 orders share a group, and the later 111 after 211 starts a new one, so
        // grouping follows runs, not plans. Plan 999 and team 99 give null names; the order with
        // no plan id gets team 11's name only.
        assertEquals("[心脏健康季度套餐 心脏健康团队 x2, 血糖管理季度套餐 糖尿病管理团队 x1, 心脏健康季度套餐 心脏健康团队 x1, "
                + "null null x1, null 心脏健康团队 x1]", groups.toString());
    }

    @Test
    public void orderStatesMapToServiceSetStatus() {
        // the order lists' int status
        assertEquals(Arrays.asList(ServiceSetStatus.INVALID, ServiceSetStatus.VALID, ServiceSetStatus.NOT_PROVEN,
                        ServiceSetStatus.EXPIRED, ServiceSetStatus.INVALID),
                Arrays.asList(ServiceSetStatus.getStatus(0), ServiceSetStatus.getStatus(1), ServiceSetStatus.getStatus(2),
                        ServiceSetStatus.getStatus(3), ServiceSetStatus.getStatus(4)));

        // the account orders' text status: this customer has an expired and a pending order
        startLoggedIn("13800000002", CUSTOMER_PASSWORD);
        // Customer 13800000002's saved plans carry text statuses, mapped here in list order.
        List<String> states = new ArrayList<>();
        for (AccountManager.ServiceSet set : AccountManager.getCurrentSolutionList()) {
            states.add(set.solution.id + " " + set.status);
        }
        // Plan 121 maps to EXPIRED and 122 to NOT_PROVEN.
        assertEquals("[121 EXPIRED, 122 NOT_PROVEN]", states.toString());
    }
}
