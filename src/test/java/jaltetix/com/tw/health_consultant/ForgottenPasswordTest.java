/*
 * Drives the login screen's forgotten-password form against the test server: it requests a code,
 * reads that code back from the server for the customer's phone and the change_password purpose,
 * and sets a new password. It then checks that the old password is refused and that the new one
 * logs in.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForgottenPasswordTest extends AppTestBase {

    @Test
    public void aNewPasswordSetWithTheCodeLogsInAndTheOldOneIsRefused() {
        Activity login = launchApp();
        click(login, R.id.btn_show_forget_password);
        type(login, R.id.edit_forget_phone_num, CUSTOMER_PHONE);
        click(login, R.id.btn_forget_get_validation_code);
        // The code is read from the server's record, so the request sent by the previous click
        // must already have reached the server.
        type(login, R.id.edit_forget_validation_code, server.validationCode(CUSTOMER_PHONE, "change_password"));
        type(login, R.id.edit_forget_new_password, "newpass1");
        type(login, R.id.edit_forget_confirm_password, "newpass1");
        click(login, R.id.btn_forget_change_password);
        assertEquals("密码已重设，请以新密码登录", ShadowToast.getTextOfLatestToast());
        // After the reset, the screen returns to login with the phone number already filled in.
        assertEquals(CUSTOMER_PHONE, text(login, R.id.edit_login_phone_num));

        type(login, R.id.edit_login_password, CUSTOMER_PASSWORD);
        click(login, R.id.btn_login);
        assertEquals("手机号码或密码错误", ShadowToast.getTextOfLatestToast());
        // No started activity means the refused login stayed on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        logIn(login, CUSTOMER_PHONE, "newpass1");
    }
}
