/*
 * Exercises the chat between a customer and a consultant, with each side logged in in turn. The
 * first test checks that an empty send adds nothing and that the floating button does not cover
 * the send button. It also checks that a sent message is laid out inside the list, and that both
 * it and the reply are seen by the other side after a logout and a login. The second test fakes a
 * lost network and checks the notice and the disabled send button.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ChatManager;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class GraphicCounselingTest extends AppTestBase {
    private static final String MESSAGE = "早上空腹血压135/88，需要调整用药吗？";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the message's text as the device does
    public void aMessageReachesTheConsultantAndTheReplyComesBack() {
        MainActivity customer = openCustomerChat();
        // The room's message count is taken before an empty send, so the next assertion shows that
        // blank input is not sent.
        int messages = ChatManager.getChatRoom("1001", "111").getCurrentMessages().size();
        click(customer, R.id.btn_message_send);
        assertEquals(messages, ChatManager.getChatRoom("1001", "111").getCurrentMessages().size());
        View fab = customer.findViewById(R.id.fab_main);
        // The fab only counts as covering the send button while it is shown; a hidden fab may
        // overlap it.
        assertFalse(fab.isShown() && Rect.intersects(onScreen(customer.findViewById(R.id.btn_message_send)), onScreen(fab)));
        type(customer, R.id.edit_message_input, MESSAGE);
        click(customer, R.id.btn_message_send);
        // Moves time on so that the sent message is added and the list scrolls to it, as in
        // openCustomerChat.
        advance(1000);
        ViewGroup list = (ViewGroup) customer.findViewById(R.id.rclview_message);
        // The newest message is the list's last child because the list has scrolled to the end.
        View row = list.getChildAt(list.getChildCount() - 1);
        assertTrue(shows(row, MESSAGE));
        Rect message = onScreen(row.findViewById(R.id.text_chat_message));
        Rect listRect = onScreen(list);
        // The message text must fit within the list's left and right edges; both rectangles go
        // into the failure text to show by how much it overflows.
        assertTrue(message + " in " + listRect, message.left >= listRect.left && message.right <= listRect.right);

        AccountManager.logOut();
        MainActivity consultant = logIn(launchApp(), "13900000101", STAFF_PASSWORD);
        selectTab(consultant, "我的会员");
        // Opens the chat of the first member in the consultant's list.
        clickChild(consultant, R.id.list_view, 0, 0);
        advance(1000);
        // The page text joins each shown text with "|", so the sender's name and the message
        // appear side by side.
        assertTrue(page(consultant), page(consultant).contains("王小明|" + MESSAGE + "|"));
        type(consultant, R.id.edit_message_input, "请每天早晚各量一次");
        click(consultant, R.id.btn_message_send);

        AccountManager.logOut();
        customer = openCustomerChat();
        assertTrue(page(customer), page(customer).contains("王小明|" + MESSAGE + "|"));
        assertTrue(page(customer), page(customer).contains("张顾问|请每天早晚各量一次|"));
    }

    @Test
    public void goingOfflineShowsTheNoticeAndDisablesSend() {
        MainActivity customer = openCustomerChat();
        // Clearing the active network and broadcasting the connectivity action is how the app's
        // receiver learns that the device is offline.
        shadowOf((ConnectivityManager) customer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        customer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();

        assertEquals("連線狀態:無網路連線", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, customer.findViewById(R.id.text_message_network_disable).getVisibility());
        assertFalse(customer.findViewById(R.id.btn_message_send).isEnabled());
    }

    /**
     * Builds the view's rectangle in screen coordinates from its on-screen top-left corner and its
     * size, so views in different parents can be compared.
     */
    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Logs the customer in, opens the consultant tab and then the first counselling row.
     */
    private MainActivity openCustomerChat() {
        MainActivity main = logIn(launchApp(), CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "健康师");
        clickRow(main, R.id.listview_consultant_counseling, 0);
        advance(1000); // the list scrolls to the newest message
        return main;
    }
}
