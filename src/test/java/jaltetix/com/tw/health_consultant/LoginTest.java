/*
 * Checks that a wrong password keeps the user on the login screen with the server's error text,
 * and that the right password finishes the login activity and opens the main screen with the
 * customer's four tabs.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheRightOneOpensTheMainScreen() {
        Activity login = launchApp();
        type(login, R.id.edit_login_phone_num, CUSTOMER_PHONE);
        type(login, R.id.edit_login_password, "wrong123");
        click(login, R.id.btn_login);
        assertEquals("手机号码或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The login button still being shown confirms that the screen was not replaced.
        assertTrue(login.findViewById(R.id.btn_login).isShown());

        MainActivity main = logIn(login, CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        assertTrue(login.isFinishing());
        // The tab texts are read with the helper in StartTest.
        assertEquals("[首页, 健康师, 健康档案, 我的信息]", StartTest.tabTexts(main));
    }
}
