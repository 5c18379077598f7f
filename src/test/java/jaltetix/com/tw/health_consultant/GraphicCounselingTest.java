package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ChatManager;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GraphicCounselingTest extends AppTestBase {

    @Test
    public void aMessageReachesTheConsultantAndTheReplyComesBack() {
        MainActivity customer = openCustomerChat();
        int messages = ChatManager.getChatRoom("1001", "111").getCurrentMessages().size();
        click(customer, R.id.btn_message_send);
        assertEquals(messages, ChatManager.getChatRoom("1001", "111").getCurrentMessages().size());
        type(customer, R.id.edit_message_input, "最近血压有点高");
        click(customer, R.id.btn_message_send);

        AccountManager.logOut();
        MainActivity consultant = logIn(launchApp(), "13900000101", STAFF_PASSWORD);
        selectTab(consultant, "我的会员");
        clickChild(consultant, R.id.list_view, 0, 0);
        advance(1000);
        assertTrue(page(consultant), page(consultant).contains("王小明|最近血压有点高|"));
        type(consultant, R.id.edit_message_input, "请每天早晚各量一次");
        click(consultant, R.id.btn_message_send);

        AccountManager.logOut();
        customer = openCustomerChat();
        assertTrue(page(customer), page(customer).contains("王小明|最近血压有点高|"));
        assertTrue(page(customer), page(customer).contains("张顾问|请每天早晚各量一次|"));
    }

    @Test
    public void goingOfflineShowsTheNoticeAndDisablesSend() {
        MainActivity customer = openCustomerChat();
        shadowOf((ConnectivityManager) customer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        customer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();

        assertEquals("連線狀態:無網路連線", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, customer.findViewById(R.id.text_message_network_disable).getVisibility());
        assertFalse(customer.findViewById(R.id.btn_message_send).isEnabled());
    }

    private MainActivity openCustomerChat() {
        MainActivity main = logIn(launchApp(), CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "健康师");
        clickRow(main, R.id.listview_consultant_counseling, 0);
        advance(1000); // the list scrolls to the newest message
        return main;
    }
}
