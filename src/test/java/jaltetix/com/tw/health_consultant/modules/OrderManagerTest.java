package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import jaltetix.com.tw.health_consultant.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OrderManagerTest extends AppTestBase {

    @Test
    public void aCustomerIsRefusedTheStaffOrderCalls() {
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

        assertEquals("[true 帳號無權限進行此操作, true 帳號無權限進行此操作]", failures.toString());
        assertEquals(Integer.valueOf(2), server.orderStatus(5004));
    }
}
