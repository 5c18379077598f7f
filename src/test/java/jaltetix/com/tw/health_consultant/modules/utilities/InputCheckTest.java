/*
 * Checks Tools.isInputFormatCorrect in the login form's layout, where only phone, password and
 * repeat have views. It covers the lengths accepted and refused, the blank fields skipped, and the
 * error text put on each failing view.
 */
package jaltetix.com.tw.health_consultant.modules.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same views serve every call; tools clears their errors first, so each assertion sees
     * only the latest check.
     */
    private final EditText phone = new EditText(context);
    private final EditText password = new EditText(context);
    private final EditText confirm = new EditText(context);

    @Test
    public void toolsChecksPhoneAndPasswordLengthsAndTheRepeatAndSkipsBlankFields() {
        // Bounds: a 10-digit phone passes and 9 digits fail; passwords of 6 and 20 characters
        // pass, 5 and 21 fail.
        assertTrue(tools("1380000000", "123456", Tools.blank));
        assertTrue(tools("13800000001", "12345678901234567890", "12345678901234567890"));
        // A passing check leaves no error on the phone view.
        assertNull(phone.getError());

        assertFalse(tools("138000000", "12345", Tools.blank));
        assertEquals("手机号码格式不正确", String.valueOf(phone.getError()));
        assertEquals("密码长度必须为 6 ~ 20 个字符", String.valueOf(password.getError()));

        // An empty phone gets its own message, separate from a bad format, and a repeat that
        // differs from the password marks the confirm view.
        assertFalse(tools("", "123456789012345678901", "123456"));
        assertEquals("请输入手机号码", String.valueOf(phone.getError()));
        assertEquals("密码长度必须为 6 ~ 20 个字符", String.valueOf(password.getError()));
        assertEquals("两次输入的密码不一致", String.valueOf(confirm.getError()));
    }

    private boolean tools(String phoneNum, String pwd, String repeat) {
        phone.setError(null);
        password.setError(null);
        confirm.setError(null);
        // As on the login form: the fields that are not checked have no view.
        return Tools.isInputFormatCorrect(context, phoneNum, Tools.blank, Tools.blank, pwd, repeat, Tools.blank,
                phone, null, null, password, confirm, null);
    }
}
