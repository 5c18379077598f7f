/*
 * Walks one new customer through sign-up from the login screen, using helpers inherited from
 * AppTestBase to launch the app, type, click and let queued work run. The toolbar's Register item
 * opens the form. The form is first checked against its consent toast and its field errors, then
 * filled with a validation code read from the test backend. Completing the profile lands on the
 * customer's main tabs. The last steps check that the account survives a relaunch and a fresh
 * login with the new password.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {
    /**
     * An 11-digit number that passes the length check. It is used both to fetch the validation
     * code and for the final login.
     */
    private static final String PHONE = "13800000099";

    @Test
    public void aNewCustomerRegistersCompletesTheProfileAndLogsInLater() {
        Activity login = launchApp();
        // The Register entry is a toolbar menu item on the login activity. Selecting it switches
        // that same activity to the registration form, which is why every later lookup still goes
        // through `login`.
        MenuItem register = ((Toolbar) login.findViewById(R.id.toolbar)).getMenu().findItem(R.id.Register_item);
        assertTrue(register.isVisible());
        login.onOptionsItemSelected(register);
        settle();

        click(login, R.id.btn_show_consent);
        assertEquals(login.getString(R.string.user_agreement_content), text(login, R.id.txt_consent_content));
        // Back returns from the agreement text to the form without leaving the login activity.
        login.onBackPressed();
        settle();

        // Submitting before ticking the consent radio button only shows the consent toast. Field
        // validation is not reached until consent is given.
        click(login, R.id.Register_Button);
        assertEquals("請閱讀『用戶使用協議書』", ShadowToast.getTextOfLatestToast());
        click(login, R.id.radioButton_consent);
        // A 10-digit phone, a 5-character password and a mismatched confirmation, with the code
        // and user name left empty. A single submit then sets an error on all five fields at once.
        type(login, R.id.register_PhoneNum_Edit, "1380000009");
        type(login, R.id.register_Password_Edit, "12345");
        type(login, R.id.edit_register_double_check_Password, "123456");
        click(login, R.id.Register_Button);
        assertEquals("长度必须为 11 个字符", error(login, R.id.register_PhoneNum_Edit));
        assertEquals("此栏位为必填", error(login, R.id.register_ValiationCode_Edit));
        assertEquals("此栏位为必填", error(login, R.id.register_UserName_Edit));
        assertEquals("长度必须为 6 ~ 20 个字符", error(login, R.id.register_Password_Edit));
        assertEquals("確認密碼不一致", error(login, R.id.edit_register_double_check_Password));

        type(login, R.id.register_PhoneNum_Edit, PHONE);
        click(login, R.id.GetValiationCodeButton);
        // The code is requested for PHONE first, then read back from the test server's record for
        // that number, so the form gets exactly what the backend expects.
        type(login, R.id.register_ValiationCode_Edit, server.validationCode(PHONE, null));
        type(login, R.id.register_UserName_Edit, "新用户");
        type(login, R.id.register_Password_Edit, "newpass1");
        type(login, R.id.edit_register_double_check_Password, "newpass1");
        click(login, R.id.Register_Button);

        assertEquals("完善个人资料", text(login, R.id.text_toolbar_title));
        assertEquals("姓名：新用户", text(login, R.id.txt_details_name));
        click(login, R.id.edit_details_birth_date);
        // The birth-date field opens a DatePickerDialog hosted in a support DialogFragment tagged
        // "datePicker". Pressing its positive button accepts the preset date, which is then
        // written as yyyy/MM/dd.
        DialogFragment picker = (DialogFragment) ((AppCompatActivity) login).getSupportFragmentManager()
                .findFragmentByTag("datePicker");
        ((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(text(login, R.id.edit_details_birth_date).matches("\\d{4}/\\d{2}/\\d{2}"));
        type(login, R.id.edit_details_height, "168");
        click(login, R.id.radio_sex_female);
        click(login, R.id.btn_details_save);

        // `follow(login)` yields the activity started next. It must show the four customer tabs
        // while the login activity finishes behind it.
        assertEquals("[首页, 健康师, 健康档案, 我的信息]", StartTest.tabTexts(follow(login)));
        assertTrue(login.isFinishing());
        assertEquals("[首页, 健康师, 健康档案, 我的信息]", StartTest.tabTexts(launchApp())); // opened again, same process

        // A LoginActivity built directly, not via launchApp. Logging in with "newpass1" shows the
        // password was stored by the backend, not just kept on the device.
        Activity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(later, PHONE, "newpass1");
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into the text "null" instead of throwing, so a
        // field without an error fails the comparison cleanly.
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }
}
