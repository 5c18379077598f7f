/*
 * Covers the staff side of the app for two logged-in roles: a consultant, who sees members grouped
 * by plan and can chat with them, and a toll collector, who also gets an order-processing tab.
 * Each test logs in through AppTestBase, picks a tab, reads the flattened rows of an
 * ExpandableListView and checks the backend's stored order status before and after an action. The
 * class runs with a tall screen qualifier, and rows() only sees row views that are actually laid
 * out. A cancel or confirm changes the server's order status (2 pending, 1 confirmed, 0 cancelled
 * in these assertions). The pending and processed views are switched with the spn_mode spinner.
 * The last tests check how the app reacts when the backend forgets the session or when the cached
 * plan catalog is missing a plan.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendServer;

import jaltetix.com.tw.health_consultant.fragments.GraphicCounselingFragment;
import jaltetix.com.tw.health_consultant.fragments.ProveOrderFragment;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.OrderManager;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19 and 20: staff's "my members" and the toll collector's order processing. */
@Config(qualifiers = "h1200dp")
public class StaffJobsTest extends AppTestBase {
    /**
     * The footer colour shared by a member whose service is still valid and by a confirmed order,
     * so both checks compare against one value.
     */
    private static final int GREEN = Color.parseColor("#00A000");

    @Test
    public void aConsultantSeesMembersByPlanAndChatsWithOne() {
        // A consultant account gets the members tab but no order tab, unlike the toll collector
        // below.
        MainActivity main = startLoggedIn("13900000102", STAFF_PASSWORD);
        assertEquals("[首页, 我的会员, 我的信息]", StartTest.tabTexts(main));
        selectTab(main, "我的会员");

        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list_view);
        // Rows alternate between a plan header ("plan|team|") and its members ("name|phone|service
        // end|"). The member ending 2024/06/01 sits at index 1 with a red footer, and the one
        // ending 2099/12/31 sits at index 3 with the green footer.
        assertEquals(Arrays.asList("血压管理月度套餐|高血压管理团队|", "李小华|13800000002|服務期限：2024/06/01|",
                "血糖管理季度套餐|糖尿病管理团队|", "王小明|13800000001|服務期限：2099/12/31|"), rows(list));
        assertEquals(Color.parseColor("#E00000"), footerColor(list, 1));
        assertEquals(GREEN, footerColor(list, 3));

        // Tapping a member row opens the chat screen with that member. chat() then returns "sender
        // message" for the newest bubble.
        clickRow(list, 3);
        assertEquals("陈顾问 您好，我是陈顾问", chat(main, "您好，我是陈顾问"));
    }

    @Test
    public void theTollCollectorConfirmsAPendingOrderAndItsPlanBecomesValid() {
        // The toll collector sees the same members tab plus the order-processing tab.
        MainActivity main = startLoggedIn("13900000301", STAFF_PASSWORD);
        assertEquals("[首页, 我的会员, 订单处理, 我的信息]", StartTest.tabTexts(main));
        selectTab(main, "订单处理");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listview_order);
        // Row 0 is the list's untitled group header, which renders as an empty string. Row 1 is
        // the single pending order 5004, with payer, payment time, the zero-padded order number
        // and the plan on a second line.
        assertEquals(Arrays.asList("", "李小华|付款方式：AliPay (2025/01/10 08:00:00)|訂單編號：000005004\n血压管理半年套餐|"),
                rows(list));

        // Opening the order replaces the main page container with ProveOrderFragment, whose
        // summary names user, account, team and plan.
        clickRow(list, 1);
        ProveOrderFragment prove = (ProveOrderFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.rlt_layout_main_fragment_pages);
        String info = ((TextView) prove.getView().findViewById(R.id.txt_order_info)).getText().toString();
        assertTrue(info, info.contains("使用者：李小华\n帳號：13800000002\n團隊：高血压管理团队\n套餐：血压管理半年套餐"));
        // Submitting with neither confirm nor cancel chosen only shows a toast. The server's
        // status for 5004 stays 2.
        click(main, R.id.btn_submit);
        assertEquals("請選擇操作", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(2), server.orderStatus(5004));

        // Choosing confirm fills the consultant and doctor spinners with members of the order's
        // team. These are the staff the customer later sees and chats with.
        click(main, R.id.rdo_prove);
        assertEquals("陈顾问", ((Spinner) main.findViewById(R.id.spn_consultant)).getSelectedItem());
        assertEquals("赵医师", ((Spinner) main.findViewById(R.id.spn_doctor)).getSelectedItem());
        click(main, R.id.btn_submit);
        assertEquals("處理完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(1), server.orderStatus(5004));

        // Looked up again after the submit, so the assertions read whichever list view is in the
        // layout now.
        list = (ExpandableListView) main.findViewById(R.id.listview_order);
        // With 5004 processed, the pending view keeps only its empty untitled header.
        assertEquals(Arrays.asList(""), rows(list));
        ((Spinner) main.findViewById(R.id.spn_mode)).setSelection(1);
        settle();
        List<String> processed = rows(list);
        // The order row sits directly under its plan header, so its index is the header's index
        // plus one.
        int row = processed.indexOf("血压管理半年套餐|高血压管理团队|") + 1;
        // The processing time depends on when the test ran, so only its position is matched,
        // followed by the confirmed label.
        assertTrue(processed.toString(), processed.get(row).matches("李小华\\|訂單編號：000005004\\|處理時間：[^|]+\\|已確認\\|"));
        assertEquals(GREEN, footerColor(list, row));

        selectTab(main, "我的信息");
        // Logging out asks for confirmation. The positive button of the latest AlertDialog accepts
        // it, and follow() then yields the login screen.
        click(main, R.id.btn_log_out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The customer of order 5004 now has the consultant and team chosen at confirmation on the
        // health-advisor tab. The first counseling row opens a chat in which the customer is the
        // sender.
        MainActivity customer = logIn(follow(main), "13800000002", CUSTOMER_PASSWORD);
        selectTab(customer, "健康师");
        assertEquals("陈顾问", text(customer, R.id.text_consultant_tab_name));
        assertEquals("高血压管理团队", text(customer, R.id.text_consultant_tab_team_name));
        clickRow(customer, R.id.listview_consultant_counseling, 0);
        assertEquals("李小华 谢谢", chat(customer, "谢谢"));
    }

    @Test
    public void processedOrdersAreGroupedByPlanAndACancelledOneIsRed() {
        // Buys plan "111" by payment through the app's own OrderManager as the seeded customer.
        // Any failure callback fails the test. The new order, 5005, starts pending with status 2.
        OrderManager.buySolution(startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD), "111", "AliPay",
                new OrderManager.BuySolutionResponse() {
                    public void failed(boolean isPermissionError, String errorMsg) {
                        throw new AssertionError(errorMsg);
                    }

                    public void success() {
                    }
                });
        settle();
        assertEquals(Integer.valueOf(2), server.orderStatus(5005));
        // Drops the customer's session so the staff login that follows starts from a logged-out
        // state.
        AccountManager.logOut();
        MainActivity main = startLoggedIn("13900000301", STAFF_PASSWORD);
        selectTab(main, "订单处理");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listview_order);
        // The new order appears as the first pending row, under the untitled header at row 0.
        assertTrue(rows(list).get(1).startsWith("王小明|付款方式：AliPay"));
        SolutionManager.getTeamByTeamId("11").memberIds.remove("201"); // a team without a doctor
        clickRow(list, 1);
        click(main, R.id.rdo_cancel);
        click(main, R.id.btn_submit);
        // Cancelling still succeeds for a team left without a doctor, and the server records
        // status 0.
        assertEquals(Integer.valueOf(0), server.orderStatus(5005));

        list = (ExpandableListView) main.findViewById(R.id.listview_order);
        ((Spinner) main.findViewById(R.id.spn_mode)).setSelection(1);
        settle();
        List<String> rows = rows(list);
        // Processed orders are grouped under plan headers. The heart plan group lists the older
        // confirmed order 5001 with its fixed time, and the cancelled 5005 follows it at row 2.
        // The blood pressure plan's group starts at row 3.
        assertEquals(Arrays.asList("心脏健康季度套餐|心脏健康团队|",
                "王小明|訂單編號：000005001|處理時間：2024/01/01 11:00:00|已確認|"), rows.subList(0, 2));
        assertTrue(rows.get(2), rows.get(2).matches("王小明\\|訂單編號：000005005\\|處理時間：[^|]+\\|已取消\\|"));
        // A cancelled order's footer uses a red of its own, distinct from both the green and the
        // expired-member red above.
        assertEquals(Color.parseColor("#F00000"), footerColor(list, 2));
        assertEquals("血压管理月度套餐|高血压管理团队|", rows.get(3));
    }

    @Test
    public void theTollCollectorHasNoChatAndASessionTheBackendForgotLogsStaffOut() {
        MainActivity main = startLoggedIn("13900000301", STAFF_PASSWORD);
        selectTab(main, "我的会员");
        clickRow((ExpandableListView) main.findViewById(R.id.list_view), 1);
        // For the toll collector, sending in the member chat leaves the typed text in the input,
        // meaning no message went out.
        type(main, R.id.edit_message_input, "您好");
        click(main, R.id.btn_message_send);
        assertEquals("您好", text(main, R.id.edit_message_input));

        // After the backend restarts it no longer knows the session. The next tab that loads data
        // shows the expired-login toast, hides the progress bar and clears the logged-in user.
        restartBackend();
        selectTab(main, "订单处理");
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertNull(AccountManager.getLoggedInUser());
        MainActivity consultant = logIn(follow(main), "13900000102", STAFF_PASSWORD);

        restartBackend();
        // Clears the earlier toast so the next assertion can only pass on a new one with the same
        // text.
        ShadowToast.reset();
        selectTab(consultant, "我的会员");
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(AccountManager.getLoggedInUser());
        // The consultant's expired session also leads back to LoginActivity.
        assertEquals(LoginActivity.class, follow(consultant).getClass());
    }

    @Test
    public void anOrderForAPlanTheSavedCatalogLacksCanStillBeHandled() throws Exception {
        launchApp();
        // The saved catalog predates plan 122, and the next start can't reach the server to update it.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString("hospital_1", prefs.getString("hospital_1", null)
                .replace("\"sol_id\":\"122\"", "\"sol_id\":\"129\"")).commit();
        // The process is killed and the server stopped, so this launch must run from the edited
        // cache. The server is then restarted on the same port so login and order calls still
        // reach it.
        killProcess();
        int port = server.port();
        server.stop();
        Activity login = launchApp();
        server = BackendServer.start(port);
        MainActivity main = logIn(login, "13900000301", STAFF_PASSWORD);
        selectTab(main, "订单处理");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listview_order);
        // With the plan unknown locally, the order's second line is empty instead of a plan name.
        // Confirming it still completes.
        assertEquals("李小华|付款方式：AliPay (2025/01/10 08:00:00)|訂單編號：000005004\n|", rows(list).get(1));

        clickRow(list, 1);
        click(main, R.id.rdo_prove);
        click(main, R.id.btn_submit);
        assertEquals("處理完成", ShadowToast.getTextOfLatestToast());
    }

    /** Sends a message on the open chat screen and returns the last message shown, once the server has it. */
    private String chat(MainActivity main, String message) {
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.rlt_layout_main_fragment_pages)
                instanceof GraphicCounselingFragment);
        advance(2000);
        type(main, R.id.edit_message_input, message);
        click(main, R.id.btn_message_send);
        advance(2000);
        advance(2000);
        RecyclerView messages = (RecyclerView) main.findViewById(R.id.rclview_message);
        // The newest message is the RecyclerView's last laid-out child. Its sending indicator
        // being gone shows the send has finished.
        View last = messages.getChildAt(messages.getChildCount() - 1);
        assertEquals(View.GONE, last.findViewById(R.id.text_chat_sending).getVisibility());
        return ((TextView) last.findViewById(R.id.text_chat_sender_name)).getText() + " "
                + ((TextView) last.findViewById(R.id.text_chat_message)).getText();
    }

    /** The texts shown on each row of the list, in order. */
    private static List<String> rows(ExpandableListView list) {
        // getChildCount counts only row views currently laid out, so a row scrolled off screen
        // would be missing from the result.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static int footerColor(ExpandableListView list, int row) {
        // `row` is a child-view index into the flattened list, the same index used with rows().
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_right_footer)).getCurrentTextColor();
    }
}
