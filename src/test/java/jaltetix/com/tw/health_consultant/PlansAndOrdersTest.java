/*
 * Tests buying a plan from the purchase menu and from a team's page, and reading the customer's
 * orders, against the test server's seeded data and order states. Views are looked up through
 * page, the fragment now in the main page container, and rows renders every adapter row to joined
 * texts so that whole lists compare even when not laid out. The orders test first buys and cancels
 * through post, which sends form requests straight to the server, so the app sees those orders
 * only when it loads its list.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import jaltetix.com.tw.health_consultant.fragments.SearchConsultantFragment;
import jaltetix.com.tw.health_consultant.modules.AccountManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15, 16 and 18: buying a plan from the purchase menu or a team's page, and my orders. */
public class PlansAndOrdersTest extends AppTestBase {
    /**
     * The phone of the staff account that confirms or cancels orders in the orders test.
     */
    private static final String TOLL_COLLECTOR_PHONE = "13900000301";
    /**
     * A test's first new order gets this id, and a second purchase in the same test gets the next
     * one.
     */
    private static final int NEW_ORDER_ID = 5005; // the seed's orders end at 5004

    @Test
    public void buyingAPlanFromThePurchaseMenu() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "健康师");
        // The purchase entry lives in the toolbar's menu and must be visible on the consultant
        // tab.
        MenuItem purchase = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.item_purchase_service);
        assertTrue(purchase.isVisible());
        // Calls the activity's menu handler directly instead of tapping the toolbar.
        main.onOptionsItemSelected(purchase);
        settle();

        // The first headline lists four plans, each shown with its team.
        clickRow(list(main, R.id.listview_headlines), 0);
        ListView plans = list(main, R.id.listview_details);
        assertEquals("[心脏健康季度套餐|心脏健康团队|, 心脏健康年度套餐|心脏健康团队|, "
                + "血压管理月度套餐|高血压管理团队|, 血压管理半年套餐|高血压管理团队|]", rows(plans));
        // Opening the first plan shows a pager of contents, team and payment pages.
        clickRow(plans, 0);

        ViewPager pager = (ViewPager) page(main).findViewById(R.id.view_pager);
        assertEquals("套餐内容 团队介绍 支付", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        assertEquals("心脏健康季度套餐|三个月的心脏健康管理：每月随访、图文咨询与健康建议。|服务期限（月）：|3|",
                texts((View) page(main).findViewById(R.id.txt_solution_name).getParent()));
        pager.setCurrentItem(1);
        settle();
        assertEquals("[团队负责人|, 刘医师|主任医师|, 团队成员|, 张顾问|资深健康顾问|, 刘医师|主任医师|]",
                rows(list(main, R.id.list_view)));
        pager.setCurrentItem(2);
        settle();
        // Both price texts are read together from the price view's parent.
        assertEquals("600|480|", texts((View) page(main).findViewById(R.id.txt_price).getParent()));

        // Paying with no method chosen is refused, and no order exists under NEW_ORDER_ID.
        click(page(main).findViewById(R.id.btn_pay));
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        assertNull(server.orderStatus(NEW_ORDER_ID));
        click(page(main).findViewById(R.id.ckb_alipay));
        click(page(main).findViewById(R.id.btn_pay));
        assertEquals("購買成功", ShadowToast.getTextOfLatestToast());
        // After a purchase, the pager is back on its first page and the server holds the new order
        // with status 2.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Integer.valueOf(2), server.orderStatus(NEW_ORDER_ID));
        // The new order for plan 111 appears as NOT_PROVEN beside the seeded confirmed ones, so
        // the account's list is updated after buying.
        List<String> accountOrders = new ArrayList<>();
        for (AccountManager.ServiceSet set : AccountManager.getCurrentSolutionList()) {
            accountOrders.add(set.solution.id + " " + set.status);
        }
        assertEquals("[111 VALID, 111 NOT_PROVEN, 211 VALID]", accountOrders.toString());
    }

    @Test
    public void buyingAPlanFromATeamsPage() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        // Opens the team search page through a fragment transaction that is put on the back stack,
        // so Back can leave it.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rlt_layout_main_fragment_pages, new SearchConsultantFragment(), "searchConsultantFragment")
                .addToBackStack(null)
                .commit();
        settle();

        assertEquals("[心血管内科|, 内分泌科|]", rows(list(main, R.id.listview_headlines)));
        clickRow(list(main, R.id.listview_headlines), 0);
        assertEquals("[心脏健康团队|, 高血压管理团队|]", rows(list(main, R.id.listview_details)));
        // The second team of the first department opens its page.
        clickRow(list(main, R.id.listview_details), 1);

        assertEquals("[赵医师|副主任医师|]", rows(list(main, R.id.listview_leader)));
        main = recreate(main); // the page is built again from its arguments
        assertEquals("[赵医师|副主任医师|]", rows(list(main, R.id.listview_leader)));
        // The members list also includes the leader.
        assertEquals("[陈顾问|健康顾问|, 赵医师|副主任医师|]", rows(list(main, R.id.listview_team_member)));
        click(page(main).findViewById(R.id.btn_team_service));
        ListView plans = list(main, R.id.listview_team_solution);
        assertEquals("[|血压管理月度套餐|价格：300 元|服务期间：1 个月|, |血压管理半年套餐|价格：1500 元|服务期间：6 个月|]",
                rows(plans));

        // Paying with no plan checked is refused.
        click(page(main).findViewById(R.id.btn_team_pay));
        assertEquals("請選擇一項服務", ShadowToast.getTextOfLatestToast());
        // Clicking a row checks its box, so the second plan is the one bought.
        clickRow(plans, 1);
        assertTrue(((CheckBox) plans.getChildAt(1).findViewById(R.id.checkbox_solution)).isChecked());
        click(page(main).findViewById(R.id.btn_team_pay));
        assertEquals("購買成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(2), server.orderStatus(NEW_ORDER_ID));
        // After the purchase, the team introduction zone is shown again.
        assertEquals(View.VISIBLE, page(main).findViewById(R.id.linear_team_introduction_zone).getVisibility());

        // Leaving before the reply comes: nothing is shown, and the purchase is still made.
        page(main).findViewById(R.id.btn_team_pay).performClick();
        // Back comes right after the click, before the reply is handled.
        main.onBackPressed();
        settle();
        // The second purchase in this test takes the next order id and still reaches status 2.
        assertEquals(Integer.valueOf(2), server.orderStatus(NEW_ORDER_ID + 1));
    }

    @Test
    public void myOrdersAreGroupedByPlanWithTeamAndState() throws Exception {
        // Another device: the customer buys the quarterly heart plan twice, the toll collector
        // cancels the first of the two.
        String token = post("login", "phone_number", CUSTOMER_PHONE, "pwd", CUSTOMER_PASSWORD).getString("token");
        for (int i = 0; i < 2; i++) {
            post("trade_buy_solution", "phone_number", CUSTOMER_PHONE, "member_id", "1001", "token", token,
                    "solution_id", "111", "trade_price", "480", "payment_way", "AliPay");
        }
        // A staff login gives the token for trade_prove_order; operation 2 on the first new order
        // produces the cancelled state shown below.
        String staffToken = post("login", "phone_number", TOLL_COLLECTOR_PHONE, "pwd", STAFF_PASSWORD).getString("token");
        post("trade_prove_order", "user_id", TOLL_COLLECTOR_PHONE, "token", staffToken,
                "order_id", String.valueOf(NEW_ORDER_ID), "operation", "2");

        // Orders are grouped under each plan's heading, one row per order, and confirmed seeded
        // orders also show their service period.
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "我的信息");
        // The account list's first row opens the orders page.
        clickRow(list(main, R.id.listview_my_accout), 0);

        assertEquals("[心脏健康季度套餐|心脏健康团队|, "
                        + "訂單編號：000005001|服务期间：2024/01/01 ~ 2099/12/31|已确认|, "
                        + "訂單編號：000005005|已取消|, "
                        + "訂單編號：000005006|未确认|, "
                        + "血糖管理季度套餐|糖尿病管理团队|, "
                        + "訂單編號：000005002|服务期间：2024/02/01 ~ 2099/12/31|已确认|]",
                rows(list(main, R.id.listview_order)));

        // Back from a page opened over it, the list is shown again.
        String orders = rows(list(main, R.id.listview_order));
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rlt_layout_main_fragment_pages, new SearchConsultantFragment())
                .addToBackStack(null)
                .commit();
        settle();
        main.onBackPressed();
        settle();
        assertEquals(orders, rows(list(main, R.id.listview_order)));

        // Leaving before the list comes.
        main.onBackPressed();
        settle();
        ListView account = list(main, R.id.listview_my_accout);
        // Only the main looper is idled, not settled, so Back runs before the order list arrives.
        account.performItemClick(account.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        settle();
        // The account list must be back, and the late reply must not replace it.
        assertTrue(page(main).findViewById(R.id.listview_my_accout) != null);
    }

    /**
     * Views are always found through the fragment currently in the container, so views of replaced
     * fragments are not matched.
     */
    private static View page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.rlt_layout_main_fragment_pages).getView();
    }

    private static ListView list(MainActivity main, int id) {
        return (ListView) page(main).findViewById(id);
    }

    /** Each row's texts, as the list's adapter shows them. */
    private static String rows(ListView list) {
        // Asking the adapter for each view with no recycled view renders every row, including rows
        // off screen.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    /** A form POST straight to the backend, as another device would send it. */
    private JSONObject post(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments alternate key and value, so their count must be even; for example login,
        // phone_number, X, pwd, Y gives phone_number=X&pwd=Y, with values URL-encoded.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        // Targets the test server on loopback at its port, with the path as the endpoint.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path)
                .openConnection();
        // With output enabled, writing the body sends the request as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reads the whole reply as JSON and fails unless error_code is 0, putting the path and the
        // reply in the message.
        JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals(path + ": " + reply, 0, reply.getInt("error_code"));
        return reply;
    }
}
