/*
 * Collects a new user's registration data and creates the account through AccountManager. It has
 * two actions: requesting a validation code for an 11-digit phone number, and submitting the form.
 * The submit action first requires the consent radio button, then validates every field, then
 * calls AccountManager.register. On success it replaces itself with EditPersonalDetailsFragment,
 * passing on the phone number, name and identity number. During each server request, showProgress
 * swaps the form's scroll view for a progress bar that lives in the host activity's layout, not in
 * this fragment's.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.utilities.DataExaminer;
import jaltetix.com.tw.health_consultant.modules.utilities.Tools;

import kangzhi.health.technology.health_consultant.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegisterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back into mParam1 and mParam2 in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private MenuItem currentMenuItem;
    private TextView textToolbarTitle;
    private View v;
    private Button getValiationCodeButton;
    private Button register_Button;
    private EditText editPhoneNum;
    private EditText editValidationCode;
    private EditText editUserName;
    private EditText editPassword;
    private EditText editConfirmPassword;
    private EditText editIdNum;
    private OnFragmentInteractionListener mListener;
    private ProgressBar progressbar;
    private Menu mMenu;
    private ScrollView scrollRegister;
    private RadioButton rdoBtnConsent;
    private Button btnShowConsent;
    private String blank = Tools.blank;

    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RegisterFragment.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        // Packs both strings into the arguments bundle so that onCreate can restore them after the
        // fragment is recreated.
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor rather than
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_register, container, false);
        editPhoneNum = (EditText) v.findViewById(R.id.register_PhoneNum_Edit);
        editValidationCode = (EditText) v.findViewById(R.id.register_ValiationCode_Edit);
        editUserName = (EditText) v.findViewById(R.id.register_UserName_Edit);
        editPassword = (EditText) v.findViewById(R.id.register_Password_Edit);
        editIdNum = (EditText) v.findViewById(R.id.edit_register_identity_id);
        editConfirmPassword = (EditText) v.findViewById(R.id.edit_register_double_check_Password);
        rdoBtnConsent = (RadioButton) v.findViewById(R.id.radioButton_consent);
        // The progress bar is looked up on the activity, so the host layout must contain
        // login_progress or showProgress will fail.
        progressbar = (ProgressBar) getActivity().findViewById(R.id.login_progress);
        scrollRegister = (ScrollView) v.findViewById(R.id.scroll_register);

//      取得驗證碼
        getValiationCodeButton = (Button) v.findViewById(R.id.GetValiationCodeButton);
        getValiationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed number is what is sent, while the length check below receives the
                // EditText itself.
                final String phoneNumEditText = editPhoneNum.getText().toString().trim();

                // The request is sent only when the phone field passes an 11-character length
                // check; otherwise nothing happens here beyond what DataExaminer does.
                if (DataExaminer.isCorrectLength(getActivity(), editPhoneNum, 11)) {
                    //show progress bar when to get validation code
                    showProgress(true);

                    AccountManager.requestRegisterValidationCode(phoneNumEditText, new AccountManager.RequestValidationCodeListener() {
                        @Override
                        public void onSuccess() {
                            Log.d("mydebug", "Register ValidationCode Success!");
                            // Both callbacks hide the progress bar first, so the form reappears
                            // whatever the outcome.
                            showProgress(false);
                            Toast.makeText(getActivity(), "已發送驗證碼", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onFailed(String errorMessage, String errorType) {
                            showProgress(false);
                            // A null error message still restores the form but shows no toast.
                            if (errorMessage != null) {
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        //顯示使用者使用協議書
        btnShowConsent = (Button) v.findViewById(R.id.btn_show_consent);
        btnShowConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                ConsentForUserFragment consentForUserFragment = new ConsentForUserFragment();
                // The consent page replaces this one in the login page container. Because of
                // addToBackStack, Back returns to the registration form.
                fragmentTransaction.replace(R.id.rlt_layout_login_fragment_pages, consentForUserFragment, "consentForUserFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

//        註冊按鈕事件
        register_Button = (Button) v.findViewById(R.id.Register_Button);
        register_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The consent check comes first, so no field is validated until consent is
                // checked.
                if (!rdoBtnConsent.isChecked()) {
                    Toast.makeText(getActivity(), "請閱讀『用戶使用協議書』", Toast.LENGTH_SHORT).show();
                } else {
                    final String phoneNumEditText = editPhoneNum.getText().toString().trim();
                    final String valiationCodeEditText = editValidationCode.getText().toString().trim();
                    final String userNameEditText = editUserName.getText().toString().trim();
                    final String passwordEditText = editPassword.getText().toString().trim();
                    final String doublePasswordEditText = editConfirmPassword.getText().toString().trim();
                    final String identityEditText = editIdNum.getText().toString().trim();

                    //                檢查輸入的欄位
                    if (isRegistrationFormCorrect()) {
                        //如果資料正確show progress bar，等待驗證
                        showProgress(true);

                        // The confirmation field's text is what is passed as the password.
                        // isRegistrationFormCorrect has already required it to match editPassword.
                        AccountManager.register(phoneNumEditText, valiationCodeEditText, userNameEditText, doublePasswordEditText, identityEditText, new AccountManager.RegisterResultListener() {
                            @Override
                            public void onSuccess(String userId, String name) {
                                Toast.makeText(getActivity(), "注册成功，请完善个人资料。", Toast.LENGTH_SHORT).show();
                                showProgress(false);
                                final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                EditPersonalDetailsFragment editPersonalDetailsFragment = new EditPersonalDetailsFragment();
                                fragmentTransaction.replace(R.id.rlt_layout_login_fragment_pages, editPersonalDetailsFragment, "editPersonalDetailsFragment");
                                Bundle bundle = new Bundle();
                                bundle.putString("RegisterPhoneNum", phoneNumEditText);
                                bundle.putString("RegisterUserName", userNameEditText);
                                bundle.putString("RegisterIdentityId", identityEditText);
                                editPersonalDetailsFragment.setArguments(bundle);
                                // The transaction is not added to the back stack, so Back cannot
                                // return to the registration form. The toolbar up arrow is hidden
                                // below for the same reason.
                                fragmentTransaction.commit();

                                //toolbar title
                                textToolbarTitle = (TextView) getActivity().findViewById(R.id.text_toolbar_title);
                                textToolbarTitle.setText("完善个人资料");

                                //隐藏返回图标（不再返回注册界面）
                                AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            }

                            @Override
                            public void onFailed(String errorMessage, String errorType) {
                                showProgress(false);
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });

        return v;
    }


    /***
     * 檢查各個輸入欄位是否都已填寫、長度正確且兩次密碼一致
     */
    private boolean isRegistrationFormCorrect() {
        boolean isAllFieldsCorrect;

        // The identity number field is not part of the filled-in check.
        isAllFieldsCorrect = DataExaminer.isAllEditTextFilled(getActivity(), editPhoneNum, editValidationCode, editUserName, editPassword, editConfirmPassword);

        if (DataExaminer.isCorrectLength(getActivity(), editPhoneNum, 11) && isAllFieldsCorrect) {
            isAllFieldsCorrect = true;
        } else {

            isAllFieldsCorrect = false;
        }

        // The password must be between 6 and 20 characters, as given to DataExaminer.
        if (DataExaminer.isCorrectLength(getActivity(), editPassword, 6, 20) && isAllFieldsCorrect) {
            isAllFieldsCorrect = true;
        } else {
            isAllFieldsCorrect = false;
        }

        // The confirmation must equal the password; the given text is the mismatch message passed
        // to DataExaminer.
        if (DataExaminer.isTheSameValue(getActivity(), editPassword, editConfirmPassword, "確認密碼不一致") && isAllFieldsCorrect) {
            isAllFieldsCorrect = true;
        } else {
            isAllFieldsCorrect = false;
        }

        return isAllFieldsCorrect;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows either the progress bar or the form, never both.
     */
    private void showProgress(final boolean show) {
        if (show) {
            progressbar.setVisibility(View.VISIBLE);
            scrollRegister.setVisibility(View.GONE);
        } else {
            progressbar.setVisibility(View.GONE);
            scrollRegister.setVisibility(View.VISIBLE);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
