/*
 * Checks OrderManager's order calls against the test backend. A customer is refused the staff
 * calls getOrderList and proveOrder with a permission failure, and the order is left unchanged.
 * With the server stopped, all four calls report a failure that is not a permission error, with
 * one shared service-error text. Outcomes from every callback go into one list, compared as a
 * string.
 */
package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import backend.BackendServer;

import jaltetix.com.tw.health_consultant.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OrderManagerTest extends AppTestBase {

    @Test
    public void aCustomerIsRefusedTheStaffOrderCalls() {
        // This customer's order 5004 is at status 2 on the test backend, the not-proven code.
        Context customer = startLoggedIn("13800000002", CUSTOMER_PASSWORD);
        final List<String> failures = new ArrayList<>();
        OrderManager.getOrderList(customer, new OrderManager.GetOrderListResponse() {
            public void failed(boolean isPermissionError, String errorMsg) {
                failures.add(isPermissionError + " " + errorMsg);
            }

            public void orderListGotten(List<OrderManager.Order> toProve, List<OrderManager.OrderGroup> processed) {
                failures.add("listed");
            }
        });
        OrderManager.proveOrder(customer, 5004, 1, "102", "202", new OrderManager.ProveOrderResponse() {
            public void failed(boolean isPermissionError, String errorMsg) {
                failures.add(isPermissionError + " " + errorMsg);
            }

            public void success() {
                failures.add("proved");
            }
        });
        settle();

        // Both calls fail with isPermissionError true; the assertion also fixes the order the
        // callbacks arrive in.
        assertEquals("[true 帳號無權限進行此操作, true 帳號無權限進行此操作]", failures.toString());
        // Status 2 is unchanged, so the refused prove wrote nothing.
        assertEquals(Integer.valueOf(2), server.orderStatus(5004));
    }

    @Test
    public void theOrderCallsReportAServerThatCannotBeReached() {
        Context customer = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        final List<String> failures = new ArrayList<>();
        // The port is kept so a new backend can be started at the address the app's requests go
        // to.
        int port = server.port();
        server.stop();
        OrderManager.buySolution(customer, "111", "AliPay", new OrderManager.BuySolutionResponse() {
            public void failed(boolean isPermissionError, String errorMsg) {
                failures.add("buy: " + isPermissionError + " " + errorMsg);
            }

            public void success() {
                failures.add("bought");
            }
        });
        OrderManager.getCustomerOrderList(customer, new OrderManager.GetCustomerOrderListResponse() {
            public void failed(boolean isPermissionError, String errorMsg) {
                failures.add("my orders: " + isPermissionError + " " + errorMsg);
            }

            public void orderListGotten(List<OrderManager.OrderGroup> orderGroups) {
                failures.add("listed");
            }
        });
        settle();

        // A new backend on the old port lets the staff account log in; it is stopped again before
        // the staff calls.
        server = BackendServer.start(port);
        AccountManager.logOut();
        // A staff account, so the failures that follow come from the stopped server and not from
        // permissions.
        Context tollCollector = startLoggedIn("13900000301", STAFF_PASSWORD);
        server.stop();
        OrderManager.getOrderList(tollCollector, new OrderManager.GetOrderListResponse() {
            public void failed(boolean isPermissionError, String errorMsg) {
                failures.add("orders: " + isPermissionError + " " + errorMsg);
            }

            public void orderListGotten(List<OrderManager.Order> toProve, List<OrderManager.OrderGroup> processed) {
                failures.add("listed");
            }
        });
        OrderManager.proveOrder(tollCollector, 5004, 1, "102", "202", new OrderManager.ProveOrderResponse() {
            public void failed(boolean isPermissionError, String errorMsg) {
                failures.add("prove: " + isPermissionError + " " + errorMsg);
            }

            public void success() {
                failures.add("proved");
            }
        });
        settle();

        // Every failure has isPermissionError false and the same text, whichever of the four calls
        // made it.
        assertEquals("[buy: false 服務發生問題，請稍候重試。, my orders: false 服務發生問題，請稍候重試。, "
                + "orders: false 服務發生問題，請稍候重試。, prove: false 服務發生問題，請稍候重試。]", failures.toString());
    }
}
