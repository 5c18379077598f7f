/*
 * Declares private static lists of orders and order groups, shared across the whole process.
 */
package jaltetix.com.tw.health_consultant.modules;

import java.util.List;

public class MemberManagementDAO {
    private static final String LOG_TAG = "MemberManagementDAO";

    private static List<OrderManager.Order> ordersNeedToProve;
    private static List<OrderManager.OrderGroup> processOrderGroups;
}
