/*
 * Runs the login screen: the phone-and-password form, a collapsible forgotten-password panel, and
 * a fragment container for registration pages. Login checks the two fields, hides the form behind
 * the progress bar, and calls AccountManager.logIn. On success it starts MainActivity and finishes
 * this activity; on failure it restores the form and toasts the server message. The reset panel
 * requests a code and changes the password through AccountManager in the same way. A back-stack
 * listener calls updatePageState on every push and pop, which switches the form, title, up arrow
 * and menu to match the container's current fragment.
 */
package jaltetix.com.tw.health_consultant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.fragments.RegisterFragment;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.utilities.DataExaminer;
import jaltetix.com.tw.health_consultant.modules.utilities.Tools;

import kangzhi.health.technology.health_consultant.R;

/**
 * Login screen: phone number and password, the forgotten-password form, and the registration
 * pages (RegisterFragment and what it opens) in rlt_layout_login_fragment_pages. The login form is
 * shown only while that container holds no fragment.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Tag for the debug lines written on menu selection, page changes and a successful login.
     */
    private static final String LOG_TAG = "LoginActivity";

    /**
     * Shown in the centred toolbar text at start, and again each time updatePageState finds the
     * container empty.
     */
    private final String LOGIN_TITLE = "登录";
    /**
     * Applied only when the container's current fragment is a RegisterFragment.
     */
    private final String REGISTER_TITLE = "注册";

    private Toolbar toolbar;
    private TextView textToolbarTitle;
    private ProgressBar progressBar;
    private ScrollView scrollLoginForm;
    private EditText editPhoneNum;
    private EditText editPassword;
    private Button btnLogin;
    private Button btnShowForgetPassword;
    private LinearLayout layoutForgetPassword;
    private EditText editForgetPhoneNum;
    private EditText editForgetValidationCode;
    private EditText editNewPassword;
    private EditText editConfirmNewPassword;
    private Button btnGetValidationCode;
    private Button btnChangePassword;
    /**
     * Passed to Tools.isInputFormatCorrect in the value slots of fields a form does not have, with
     * null in the matching view slot.
     */
    private String blank = Tools.blank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The visible title is the centred text view, so the toolbar's own title is cleared.
        toolbar.setTitle("");
        textToolbarTitle = (TextView) findViewById(R.id.text_toolbar_title);
        textToolbarTitle.setText(LOGIN_TITLE);
        // From here on, getSupportActionBar in updatePageState returns this toolbar, and the
        // options menu is inflated into it.
        setSupportActionBar(toolbar);

        // RegisterFragment looks this progress bar up in its host.
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        scrollLoginForm = (ScrollView) findViewById(R.id.scroll_login_form);

        editPhoneNum = (EditText) findViewById(R.id.edit_login_phone_num);
        editPassword = (EditText) findViewById(R.id.edit_login_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnShowForgetPassword = (Button) findViewById(R.id.btn_show_forget_password);
        layoutForgetPassword = (LinearLayout) findViewById(R.id.layout_forget_password);
        editForgetPhoneNum = (EditText) findViewById(R.id.edit_forget_phone_num);
        editForgetValidationCode = (EditText) findViewById(R.id.edit_forget_validation_code);
        editNewPassword = (EditText) findViewById(R.id.edit_forget_new_password);
        editConfirmNewPassword = (EditText) findViewById(R.id.edit_forget_confirm_password);
        btnGetValidationCode = (Button) findViewById(R.id.btn_forget_get_validation_code);
        btnChangePassword = (Button) findViewById(R.id.btn_forget_change_password);

        //登入
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });

        //忘記密碼：顯示或收起重設密碼的欄位
        btnShowForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layoutForgetPassword.getVisibility() == View.VISIBLE) {
                    layoutForgetPassword.setVisibility(View.GONE);
                } else {
                    // The login phone number is copied in only when the reset field is empty, so a
                    // number typed there earlier is kept.
                    if (editForgetPhoneNum.getText().length() == 0) {
                        editForgetPhoneNum.setText(editPhoneNum.getText().toString().trim());
                    }
                    layoutForgetPassword.setVisibility(View.VISIBLE);
                }
            }
        });

        //取得重設密碼的驗證碼
        btnGetValidationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestForgetPasswordValidationCode();
            }
        });

        //重設密碼
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

        // The login form and the menu follow what the fragment container shows.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Fires both after showRegisterPage pushes a page and after back or up pops one,
                // so the page state is recomputed in both directions.
                updatePageState();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Buying and the hospital page belong to the main screen.
        menu.findItem(R.id.item_purchase_service).setVisible(false);
        menu.findItem(R.id.Hospital_introduction_item).setVisible(false);
        // Register is offered only on the login form itself.
        menu.findItem(R.id.Register_item).setVisible(getCurrentPage() == null);
        // Returning true shows the menu. This method runs again after each
        // supportInvalidateOptionsMenu in updatePageState, which is how Register_item's visibility
        // tracks the current page.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items handled here report true; any other item returns the superclass's answer.
        boolean result = true;

        // The up arrow is enabled only while a page is shown, and it acts as the back key, popping
        // that page off the back stack.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.Register_item) {
            Log.d(LOG_TAG, "on Register_item selected");
            showRegisterPage();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Replaces whatever the container holds with a new RegisterFragment. The back-stack listener
     * then hides the form and updates the title, up arrow and menu.
     */
    private void showRegisterPage() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        RegisterFragment registerFragment = new RegisterFragment();
        fragmentTransaction.replace(R.id.rlt_layout_login_fragment_pages, registerFragment, "registerFragment");
        // Back returns to the login form.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Null while the login form is the page. Both the menu and updatePageState decide on this null
     * check.
     */
    private Fragment getCurrentPage() {
        return getSupportFragmentManager().findFragmentById(R.id.rlt_layout_login_fragment_pages);
    }

    /**
     * With no fragment in the container the login form shows with the login title; otherwise the
     * form is hidden and the up arrow leads back. Pages other than the register form set their own
     * title.
     */
    private void updatePageState() {
        Fragment currentPage = getCurrentPage();
        Log.d(LOG_TAG, "currentPage = " + currentPage);

        // For example, pressing back on the register page empties the stack, so this lookup
        // returns null and the form and login title come back.
        if (currentPage == null) {
            scrollLoginForm.setVisibility(View.VISIBLE);
            textToolbarTitle.setText(LOGIN_TITLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            scrollLoginForm.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (currentPage instanceof RegisterFragment) {
                textToolbarTitle.setText(REGISTER_TITLE);
            }
        }
        supportInvalidateOptionsMenu();
    }

    private void logIn() {
        // Both values are trimmed, so leading or trailing spaces are neither checked nor sent.
        final String phoneNum = editPhoneNum.getText().toString().trim();
        final String password = editPassword.getText().toString().trim();

        // Only the phone number and the password are checked; the other fields are skipped.
        if (Tools.isInputFormatCorrect(this, phoneNum, blank, blank, password, blank, blank,
                editPhoneNum, null, null, editPassword, null, null)) {
            // The form stays hidden until a listener calls showProgress(false), so the login
            // button cannot be tapped again while a request is in flight.
            showProgress(true);

            AccountManager.logIn(phoneNum, password, new AccountManager.LoginResultListener() {
                @Override
                public void onSuccessWithUser(String userId, String userName, int validSolutionCount, AccountManager.Role role) {
                    Log.d(LOG_TAG, "log in success, role = " + role + ", validSolutionCount = " + validSolutionCount);
                    showProgress(false);
                    // finish removes this activity after MainActivity starts, so back on the main
                    // screen does not lead back to login.
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);//進入MainActivity
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailed(String errorMessage, String errorType) {
                    // The form comes back with the typed values unchanged, and the server's
                    // message is shown in a long toast.
                    showProgress(false);
                    Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void requestForgetPasswordValidationCode() {
        String phoneNum = editForgetPhoneNum.getText().toString().trim();

        // As on the register page, a code is requested only for an 11-character phone number.
        if (DataExaminer.isCorrectLength(this, editForgetPhoneNum, 11)) {
            showProgress(true);

            AccountManager.requestForgetPasswordValidationCode(phoneNum, new AccountManager.RequestValidationCodeListener() {
                @Override
                public void onSuccess() {
                    // Success only confirms the send. The code the user receives is typed into
                    // editForgetValidationCode, which changePassword reads.
                    showProgress(false);
                    Toast.makeText(LoginActivity.this, "已发送验证码", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed(String errorMessage, String errorType) {
                    showProgress(false);
                    Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void changePassword() {
        // Declared final because the success callback writes it back into the login phone field.
        final String phoneNum = editForgetPhoneNum.getText().toString().trim();
        String validationCode = editForgetValidationCode.getText().toString().trim();
        String newPassword = editNewPassword.getText().toString().trim();
        String confirmPassword = editConfirmNewPassword.getText().toString().trim();

        // Both checks run, so every wrong field shows its error.
        boolean isPhoneNumCorrect = DataExaminer.isCorrectLength(this, editForgetPhoneNum, 11);
        boolean isFormCorrect = Tools.isInputFormatCorrect(this, blank, validationCode, blank, newPassword, confirmPassword, blank,
                null, editForgetValidationCode, null, editNewPassword, editConfirmNewPassword, null);

        // A request goes out only when both the phone length check and the form check pass.
        if (isPhoneNumCorrect && isFormCorrect) {
            showProgress(true);

            // The confirmation is checked only on the device; only the phone number, the code and
            // the new password are sent.
            AccountManager.changePassword(phoneNum, validationCode, newPassword, new AccountManager.ChangePasswordResultListener() {
                @Override
                public void onSuccess() {
                    showProgress(false);
                    Toast.makeText(LoginActivity.this, "密码已重设，请以新密码登录", Toast.LENGTH_LONG).show();

                    // Back to the plain login form with the phone number filled in.
                    editForgetValidationCode.setText("");
                    editNewPassword.setText("");
                    editConfirmNewPassword.setText("");
                    layoutForgetPassword.setVisibility(View.GONE);
                    // The login form is left with the reset phone number and an empty password
                    // field, ready for the new password.
                    editPhoneNum.setText(phoneNum);
                    editPassword.setText("");
                }

                @Override
                public void onFailed(String errorMessage, String errorType) {
                    showProgress(false);
                    Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Exactly one of the progress bar and the login form is visible at a time.
     */
    private void showProgress(final boolean show) {
        // Called with true before each of the three requests and with false in every success and
        // failure callback.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            scrollLoginForm.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            scrollLoginForm.setVisibility(View.VISIBLE);
        }
    }
}
