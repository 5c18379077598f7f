/*
 * Walks through the My info tab in one test. It edits the profile and reads it back, opens the
 * benefits and disclaimer pages, and logs out through the confirm dialog. After a process kill and
 * a fresh login, the edits must still be there. With the server stopped, the benefits page must
 * show the same text as before.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import jaltetix.com.tw.health_consultant.modules.AccountManager;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyInfoTest extends AppTestBase {
    @Test
    public void myInfoEditsTheProfileShowsTheStatementsAndLogsOut() throws Exception {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "我的信息");
        assertEquals("王小明", text(main, R.id.txt_user_name));
        assertEquals("版本：1.0", text(main, R.id.txt_version));

        clickRow(rows(main), "编辑个人资料");
        assertEquals("172", text(main, R.id.edit_details_height));
        type(main, R.id.edit_details_height, "175");
        type(main, R.id.edit_details_description, "每天散步");
        click(main, R.id.btn_details_save);
        clickRow(rows(main), "编辑个人资料");
        // Reopening the editor reads the saved height back, which shows that the save kept it.
        assertEquals("175", text(main, R.id.edit_details_height));
        // Back and settle return to the tab's list before the next row is clicked.
        main.onBackPressed();
        settle();

        clickRow(rows(main), "会员权益");
        String benefits = text(main, R.id.txt_content);
        assertTrue(benefits.startsWith("会员权益\n\n1. 专属健康顾问"));
        main.onBackPressed();
        settle();
        clickRow(rows(main), "免责声明");
        assertTrue(text(main, R.id.txt_content).startsWith("免责声明\n\n本应用提供的健康信息"));
        main.onBackPressed();
        settle();

        click(main, R.id.btn_log_out);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the dialog must start the login screen and clear the logged-in user.
        assertEquals(LoginActivity.class, follow(main).getClass());
        assertNull(AccountManager.getLoggedInUser());
        // After the process is killed, relaunching must land on login, so the logout did not live
        // only in memory.
        killProcess();
        Activity login = launchApp();
        assertEquals(LoginActivity.class, login.getClass());

        main = logIn(login, CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "我的信息");
        clickRow(rows(main), "编辑个人资料");
        assertEquals("175", text(main, R.id.edit_details_height));
        assertEquals("每天散步", text(main, R.id.edit_details_description));
        main.onBackPressed();
        settle();

        // With the server stopped, the page must still show the earlier text, so the app keeps it
        // once loaded.
        server.stop();
        clickRow(rows(main), "会员权益");
        assertEquals(benefits, text(main, R.id.txt_content));
    }

    /**
     * The tab's list of rows, found by its layout id.
     */
    private static ListView rows(Activity main) {
        return (ListView) main.findViewById(R.id.listview_my_accout);
    }
}
