/*
 * Arguments are read once in onCreate, and onCreateView fills the header either from
 * AccountManager's logged-in user or from the registration arguments. Two click listeners drive
 * the rest: the birth-date box opens a date picker, and the save button validates the form and
 * then submits it. While the request runs, a progress bar replaces the form, and the result
 * listener brings the form back. On success the listener pops the back stack in modify mode or
 * starts the main screen after registration; on a logout-type error it logs the user out and
 * restarts at the login screen.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.LoginActivity;
import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ConstantClass;
import jaltetix.com.tw.health_consultant.modules.utilities.DataExaminer;
import jaltetix.com.tw.ui_component.DatePickerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kangzhi.health.technology.health_consultant.R;

/**
 * Profile form: birth date, height, sex and description, sent with AccountManager.editProfile.
 * With the argument "forModify" = true it edits the logged-in user's profile inside MainActivity
 * and goes back on success. Otherwise it is the last step of registration inside LoginActivity
 * ("RegisterPhoneNum", "RegisterUserName", "RegisterIdentityId" from RegisterFragment) and goes on
 * to MainActivity. It never touches MainActivity's static views, which do not exist while the
 * login screen hosts it.
 */
public class EditPersonalDetailsFragment extends Fragment {
    private final String LOG_TAG = "EditPersonalDetails";
    /**
     * Bundle keys. Callers must put their values under exactly these strings, or onCreate finds
     * nothing and the fragment stays in registration mode with null name, phone and id.
     */
    private static final String FOR_MODIFY = "forModify";
    private static final String REGISTER_PHONE_NUM = "RegisterPhoneNum";
    private static final String REGISTER_USER_NAME = "RegisterUserName";
    private static final String REGISTER_IDENTITY_ID = "RegisterIdentityId";
    /**
     * Sex codes sent to editProfile. fillFromLoggedInUser compares the stored sex with the ints 1
     * and 2, so these strings must stay in step with those numbers.
     */
    private static final String SEX_MALE = "1";
    private static final String SEX_FEMALE = "2";

    /**
     * Without arguments the fragment runs in registration mode.
     */
    private boolean forModify = false;
    /**
     * The registration values are shown only in the header; saveProfile does not send them.
     */
    private String phoneNum;
    private String userName;
    private String identityId;

    private View v;
    private ScrollView scrollDetails;
    private ProgressBar progressBar;
    private TextView txtName;
    private TextView txtPhone;
    private TextView txtIdentityId;
    private EditText editBirthDate;
    private EditText editHeight;
    private RadioButton rdoBtnMale;
    private RadioButton rdoBtnFemale;
    private EditText editDescription;
    private Button btnSave;

    public EditPersonalDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave every field at its default value.
        Bundle args = getArguments();
        if (args != null) {
            forModify = args.getBoolean(FOR_MODIFY, false);
            phoneNum = args.getString(REGISTER_PHONE_NUM);
            userName = args.getString(REGISTER_USER_NAME);
            identityId = args.getString(REGISTER_IDENTITY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This view is inflated anew on each onCreateView, so every return to this fragment runs
        // the fill below again.
        v = inflater.inflate(R.layout.fragment_edit_personal_details, container, false);

        scrollDetails = (ScrollView) v.findViewById(R.id.scroll_edit_personal_details);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_edit_personal_details);
        txtName = (TextView) v.findViewById(R.id.txt_details_name);
        txtPhone = (TextView) v.findViewById(R.id.txt_details_phone);
        txtIdentityId = (TextView) v.findViewById(R.id.txt_details_identity_id);
        editBirthDate = (EditText) v.findViewById(R.id.edit_details_birth_date);
        editHeight = (EditText) v.findViewById(R.id.edit_details_height);
        rdoBtnMale = (RadioButton) v.findViewById(R.id.radio_sex_male);
        rdoBtnFemale = (RadioButton) v.findViewById(R.id.radio_sex_female);
        editDescription = (EditText) v.findViewById(R.id.edit_details_description);
        btnSave = (Button) v.findViewById(R.id.btn_details_save);

        // In modify mode the header and the inputs come from the stored user; in registration mode
        // only the header is filled and the inputs start empty.
        if (forModify) {
            fillFromLoggedInUser();
        } else {
            txtName.setText("姓名：" + userName);
            txtPhone.setText("手机号码：" + phoneNum);
            // A missing or empty id hides the row instead of showing a bare label.
            if (identityId != null && identityId.length() > 0) {
                txtIdentityId.setText("身份证号：" + identityId);
            } else {
                txtIdentityId.setVisibility(View.GONE);
            }
        }

        //出生日期
        editBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the parse below and the picker are given this format, so reading the box
                // and writing the picked date use the same pattern.
                String format = ConstantClass.databaseDateFormate;
                // Opens the picker at the date already in the box, or today.
                Calendar calendar = Calendar.getInstance();
                String curDate = editBirthDate.getText().toString();
                if (curDate.length() > 0) {
                    try {
                        // Text that does not match the format is only logged, and the calendar
                        // keeps today's date.
                        calendar.setTime(new SimpleDateFormat(format).parse(curDate));
                    } catch (ParseException e) {
                        Log.d(LOG_TAG, "can't parse birth date " + curDate);
                    }
                }
                DialogFragment datePicker = DatePickerFragment.newInstance(calendar, format, new DatePickerFragment.OnDateSetCallback() {
                    @Override
                    public void newDateSet(String newDate) {
                        editBirthDate.setText(newDate);
                        // Clears any error mark an earlier failed validation left on the box.
                        editBirthDate.setError(null);
                    }
                });
                datePicker.setCancelable(true);
                // The dialog is shown through the activity's fragment manager, not this fragment's
                // child manager.
                datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        //保存
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless every check passes; isFormCorrect shows its own messages.
                if (isFormCorrect()) {
                    saveProfile();
                }
            }
        });

        return v;
    }

    /**
     * Only non-null stored values are copied, so empty inputs stay empty. A sex other than 1 or 2
     * leaves both buttons unchecked, and isFormCorrect then rejects the form until one is chosen.
     */
    private void fillFromLoggedInUser() {
        AccountManager.User user = AccountManager.getLoggedInUser();
        txtName.setText("姓名：" + user.name);
        txtPhone.setText("手机号码：" + user.phoneNum);
        // The identity id row is hidden whenever the user edits an existing profile.
        txtIdentityId.setVisibility(View.GONE);

        if (user.birthDate != null) {
            editBirthDate.setText(user.birthDate);
        }
        if (user.height != null) {
            editHeight.setText(user.height);
        }
        if (user.sex == 1) {
            rdoBtnMale.setChecked(true);
        } else if (user.sex == 2) {
            rdoBtnFemale.setChecked(true);
        }
        if (user.description != null) {
            editDescription.setText(user.description);
        }
    }

    /**
     * Birth date and height must be filled and a sex chosen; the description may stay empty.
     */
    private boolean isFormCorrect() {
        // The sex check below runs even when this check fails, so the user sees both problems at
        // once.
        boolean isAllFieldsCorrect = DataExaminer.isAllEditTextFilled(getActivity(), editBirthDate, editHeight);

        if (!rdoBtnMale.isChecked() && !rdoBtnFemale.isChecked()) {
            Toast.makeText(getActivity(), "请选择性别", Toast.LENGTH_SHORT).show();
            isAllFieldsCorrect = false;
        }

        return isAllFieldsCorrect;
    }

    private void saveProfile() {
        // Values are trimmed before they are sent, and the description may be an empty string.
        String birthDate = editBirthDate.getText().toString().trim();
        String height = editHeight.getText().toString().trim();
        // isFormCorrect has already made sure that one button is checked, so "not male" here means
        // female.
        String sex = rdoBtnMale.isChecked() ? SEX_MALE : SEX_FEMALE;
        String description = editDescription.getText().toString().trim();

        // The form is hidden before the request, and both result branches show it again before
        // anything else.
        showProgress(true);
        AccountManager.editProfile(birthDate, height, sex, description, new AccountManager.EditProfileResultListener() {
            @Override
            public void onSuccess() {
                showProgress(false);
                Toast.makeText(getActivity(), "个人资料已保存", Toast.LENGTH_SHORT).show();

                if (forModify) {
                    // Back to the account page, which resets the toolbar when its view is rebuilt.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // Registration is complete: the login screen gives way to the main screen.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    startActivity(intent);
                    // Finishing the login activity after starting MainActivity takes it off the
                    // task, so Back from the main screen does not return to this form.
                    getActivity().finish();
                }
            }

            @Override
            public void onFailed(String errorMessage, String errorType) {
                showProgress(false);
                // Every failure shows the listener's message; only the logout error type also
                // changes screens.
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();

                // The session is no longer valid: back to a fresh login screen.
                if (AccountManager.ERR_TYPE_SHOULD_LOGOUT.equals(errorType)) {
                    // The account is logged out before the login activity starts, and this
                    // activity is finished so Back cannot return to the form.
                    AccountManager.logOut();
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Exactly one of the progress bar and the form is visible at a time.
     */
    private void showProgress(final boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            scrollDetails.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            scrollDetails.setVisibility(View.VISIBLE);
        }
    }
}
