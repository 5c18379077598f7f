/*
 * Builds a data-entry form at runtime from the fields of the health record category set through
 * setInputCategory, then uploads that category. Each field gets a title plus a widget chosen by
 * its input type: a text box, a spinner, or a date and time pair. Every widget's listener writes
 * back into its own HealthRecordField (value, curDate, curHour, curMinute), so the category object
 * itself holds the form's state. On Save, examineFieldValues checks the typed fields and folds
 * date and time into the DATETIME value, and only then is the whole category passed to
 * HealthRecordManager.uploadHealthRecord. setInputCategory has to come before the view is first
 * created, because buildFieldUI adds no fields while the category is null.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ConstantClass;
import jaltetix.com.tw.health_consultant.modules.HealthRecordManager;
import jaltetix.com.tw.ui_component.DatePickerFragment;
import jaltetix.com.tw.ui_component.TimePickerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class InputRecordFragment extends Fragment {
    private static final String LOG_TAG = "InputRecordFragment";

    /**
     * Inflated once and kept, so onCreateView builds the widgets and their listeners only once per
     * fragment instance.
     */
    private View view;
    private Button btnSave;
    private ProgressBar progSending;
    /**
     * Set to now in appendDateTime, then reset from the field's curDate each time the date picker
     * opens and passed to DatePickerFragment.newInstance.
     */
    private Calendar calendar;
    private HealthRecordManager.HealthRecordCategory inputCategory;
    private ArrayAdapter<String> timePointAdapater;
    /**
     * Labels for MOMENT spinners; the stored value is the 1-based position, so "早餐前" at index 1 is
     * saved as "2", and reordering this array changes what gets saved.
     */
    private String[] timePointNames = {"凌晨", "早餐前", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后", "睡前", "随机"};

    /**
     * Labels for MEAL_TIME spinners, stored the same 1-based way: "午餐" at index 2 is saved as "3".
     */
    private String[] mealNames = {"早餐", "早餐加餐", "午餐", "午餐加餐", "晚餐","晚餐加餐"};

    private LinearLayout fieldContainer;

    /**
     * One touch gesture delivers several touch events, and these flags let it open only one
     * picker; they are cleared on ACTION_DOWN and when a value is picked.
     */
    private boolean editingDate;
    private boolean editingTime;

    /**
     * True while an upload is in flight; further Save presses return early until onSuccess or
     * onFailed clears it.
     */
    private boolean sendingResult = false;

    public InputRecordFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Later calls return the same view, so the fields are not added to fieldContainer a second
        // time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_input_record, container, false);
            setUI();
        }
        return view;
    }

    /**
     * Its HealthRecordField objects are changed in place as the user edits, and the same object is
     * what gets uploaded.
     */
    public void setInputCategory(HealthRecordManager.HealthRecordCategory inputCategory) {
        this.inputCategory = inputCategory;
    }

    private void setUI() {
        btnSave = (Button) view.findViewById(R.id.btn_save);
        progSending = (ProgressBar) view.findViewById(R.id.prog_sending);
        fieldContainer = (LinearLayout) view.findViewById(R.id.layout_field_container);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "btnSave onClick");
                // Validation runs before the in-flight check, so a press during an upload can
                // still show a missing-field toast.
                if (examineFieldValues()) {
                    Log.d(LOG_TAG, "examineFieldValues passed");
                    if (sendingResult) return;
                    // Set before the call so repeated presses are ignored; both callbacks clear it
                    // and hide the progress bar again.
                    sendingResult = true;
                    progSending.setVisibility(View.VISIBLE);
                    HealthRecordManager.uploadHealthRecord(inputCategory, new HealthRecordManager.UploadRecordResultListener() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getContext(), "上傳成功", Toast.LENGTH_SHORT).show();
                            // A successful upload leaves the form by popping the fragment back
                            // stack.
                            getActivity().getSupportFragmentManager().popBackStack();
                            sendingResult = false;
                            progSending.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onFailed(String errorMessage, String errorType) {
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            // Only this error type ends the session: the account is logged out and
                            // the host, which must be a MainActivity for the cast to succeed, is
                            // told to force log-out. Other errors only show their message.
                            if (errorType.equals("ERR_TYPE_SHOULD_LOGOUT")) {
                                AccountManager.logOut();
                                MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.forceLogOut();
                            }
                            sendingResult = false;
                            progSending.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        buildFieldUI();
    }

    /**
     * Walks the fields in order and stops at the first FLOAT, INTEGER or TEXT field whose value is
     * empty, toasting its name and returning false. Spinner fields are not checked here. A
     * DATETIME field has its value rebuilt only if the loop reaches it, so every DATETIME value is
     * current once this returns true.
     */
    private boolean examineFieldValues() {
        boolean passed = false;
        int numOfFields = inputCategory.fields.size();
        for (int index = 0; index < numOfFields; index++) {
            HealthRecordManager.HealthRecordField field = inputCategory.fields.get(index);
            if (field.value.length() == 0 && (field.inputType == HealthRecordManager.InputType.FLOAT || field.inputType == HealthRecordManager.InputType.INTEGER || field.inputType == HealthRecordManager.InputType.TEXT)) {
                Toast.makeText(getContext(), "请输入" + field.name, Toast.LENGTH_SHORT).show();
                return passed;
            }
            // append time to date
            if (field.inputType == HealthRecordManager.InputType.DATETIME) {
                // The time picker only updates curHour and curMinute, so the combined value is
                // rebuilt here; for example, hour 7 and minute 5 give "<curDate> 07:05".
                field.value = field.curDate + " " + String.format("%02d:%02d", field.curHour, field.curMinute);
            }
        }
        passed = true;
        return passed;
    }

    /**
     * Adds a title and then an input widget for each field, in list order. Each widget gets the
     * field's index so its listener writes back to the matching field. Any input type not handled
     * below gets only the title.
     */
    private void buildFieldUI() {
        if (inputCategory == null) return;
        List<HealthRecordManager.HealthRecordField> fields = inputCategory.fields;
        if (fields == null) return;

        // 10 dp in whole pixels; for example, density 2.0 gives a 20 px top margin above each
        // title.
        int marginVertical10dp = (int) (10 * getContext().getResources().getDisplayMetrics().density);

        int numOfFields = fields.size();
        for (int j = 0; j < numOfFields; j++) {
            HealthRecordManager.HealthRecordField field = fields.get(j);
            String fieldName = field.name;

            TextView txtFieldTitle = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, marginVertical10dp, 0, 0);
            txtFieldTitle.setLayoutParams(layoutParams);
            txtFieldTitle.setText(fieldName);
            // setTextAppearance(int) exists only from API 23 (M); older versions need the overload
            // that takes a Context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                txtFieldTitle.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            } else {
                txtFieldTitle.setTextAppearance(android.R.style.TextAppearance_Medium);
            }
            fieldContainer.addView(txtFieldTitle);

            if (field.inputType == HealthRecordManager.InputType.FLOAT ||
                    field.inputType == HealthRecordManager.InputType.INTEGER ||
                    field.inputType == HealthRecordManager.InputType.TEXT) {
                appendEditText(j, field.inputType, field.unit);
            } else if (field.inputType == HealthRecordManager.InputType.MOMENT || field.inputType == HealthRecordManager.InputType.MEAL_TIME) {
                appendSpinner(j, field.inputType);
            } else if (field.inputType == HealthRecordManager.InputType.DATETIME) {
                appendDateTime(j);
            }

        }

    }

    /**
     * Builds one row with a date box that takes the spare width and a time box beside it, seeds
     * the field with today and now, and opens a picker when either box is touched. Text typed into
     * the boxes is never read back; the field changes only through the pickers' callbacks.
     */
    private void appendDateTime(final int fieldIndex) {

        LinearLayout dateTimeContainer = new LinearLayout(getContext());
        dateTimeContainer.setOrientation(LinearLayout.HORIZONTAL);
        int marginVertical = (int) (6 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, marginVertical, 0, 0);
        dateTimeContainer.setLayoutParams(layoutParams);

        final EditText editMeasureDate = new EditText(getContext());
        final EditText editMeasureTime = new EditText(getContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            editMeasureDate.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            editMeasureTime.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        } else {
            editMeasureDate.setTextAppearance(android.R.style.TextAppearance_Large);
            editMeasureTime.setTextAppearance(android.R.style.TextAppearance_Large);
        }

        int marginLeft6dp = (int) (6 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeLayoutParams.setMargins(marginLeft6dp, 0, 0, 0);
        editMeasureTime.setLayoutParams(timeLayoutParams);

        LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the date box fill whatever width the time box leaves, and right gravity
        // keeps its text next to the time.
        dateLayoutParams.weight = 1;
        editMeasureDate.setLayoutParams(dateLayoutParams);
        editMeasureDate.setGravity(Gravity.RIGHT);
        // default, date = today, time = now
        calendar = Calendar.getInstance();

        Date nowDate = new Date();
        String dateText = new SimpleDateFormat(ConstantClass.databaseDateFormate).format(nowDate);
        // curDate, curHour and curMinute seed the pickers and are combined later by
        // examineFieldValues; value is also filled now, so the field is not empty from the start.
        inputCategory.fields.get(fieldIndex).curDate = dateText;
        editMeasureDate.setText(dateText);

        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        calendar.setTime(nowDate);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMinute = calendar.get(Calendar.MINUTE);
        String timeText = sdfTime.format(nowDate);
        editMeasureTime.setText(timeText);

        inputCategory.fields.get(fieldIndex).curHour = curHour;
        inputCategory.fields.get(fieldIndex).curMinute = curMinute;
        inputCategory.fields.get(fieldIndex).value = dateText + " " + timeText;

        dateTimeContainer.addView(editMeasureDate);
        dateTimeContainer.addView(editMeasureTime);
        fieldContainer.addView(dateTimeContainer);

        editMeasureDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // touch events arrive several times per gesture; open the picker only once. A new
                // gesture starts afresh, since the last picker is gone by then, picked or cancelled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) editingDate = false;
                if (!editingDate) {
                    editingDate = true;

                    Log.d(LOG_TAG, "edit measure date");
                    String format = ConstantClass.databaseDateFormate;
                    // Opens the picker at the last chosen date. If curDate fails to parse, the
                    // calendar keeps its earlier time and the error is only printed.
                    if (inputCategory.fields.get(fieldIndex).curDate != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        try {
                            calendar.setTime(sdf.parse(inputCategory.fields.get(fieldIndex).curDate));
                            Log.d(LOG_TAG, "set date picker time = " + inputCategory.fields.get(fieldIndex).curDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The callback's string is shown and stored as curDate unchanged; value is
                    // rebuilt from it at save time.
                    DialogFragment datePicker = DatePickerFragment.newInstance(calendar, format, new DatePickerFragment.OnDateSetCallback() {
                        @Override
                        public void newDateSet(String newDate) {
                            editMeasureDate.setText(newDate);
                            inputCategory.fields.get(fieldIndex).curDate = newDate;
                            editingDate = false;
                        }
                    });
                    datePicker.setCancelable(true);
                    datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
                }
                // Returning true consumes the touch, so the EditText's own touch handling, which
                // gives it focus and the keyboard, does not run.
                return true;
            }
        });

        editMeasureTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // touch events arrive several times per gesture; open the picker only once. A new
                // gesture starts afresh, since the last picker is gone by then, set or cancelled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) editingTime = false;
                if (!editingTime) {
                    editingTime = true;

                    Log.d(LOG_TAG, "edit measure time");
                    // Opens at the field's stored hour and minute, which start as the current
                    // time.
                    DialogFragment timePicker = TimePickerFragment.newInstance(inputCategory.fields.get(fieldIndex).curHour, inputCategory.fields.get(fieldIndex).curMinute, new TimePickerFragment.OnTimeSetCallback() {
                        @Override
                        public void onTimeSet(int newHour, int newMinute) {
                            inputCategory.fields.get(fieldIndex).curHour = newHour;
                            inputCategory.fields.get(fieldIndex).curMinute = newMinute;
                            // Shown zero-padded, for example 9 and 5 as "09:05", the same form
                            // that examineFieldValues writes into value.
                            editMeasureTime.setText(String.format("%02d:%02d", newHour, newMinute));
                            editingTime = false;
                        }
                    });
                    timePicker.setCancelable(true);
                    timePicker.show(getActivity().getSupportFragmentManager(), "timePicker");
                }
                // Returning false lets the EditText handle the touch as well, unlike the date box,
                // which consumes it.
                return false;
            }
        });
    }

    /**
     * Truncates dp times density to whole pixels; for example, 6 dp at density 1.5 gives 9.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Only MOMENT and MEAL_TIME get an adapter; for any other type the method returns before the
     * spinner is added, leaving the field's value as it was.
     */
    private void appendSpinner(final int fieldIndex, HealthRecordManager.InputType inputType) {
        Spinner mySpinner = new Spinner(getContext());
        int marginVertical6dp = (int) (6 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, marginVertical6dp, 0, 0);
        mySpinner.setLayoutParams(layoutParams);

        // set spinner adapter
        ArrayAdapter<String> myAdapter = null;
        if (inputType == HealthRecordManager.InputType.MOMENT) {
            myAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_larger, timePointNames);
        } else if (inputType == HealthRecordManager.InputType.MEAL_TIME) {
            myAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_larger, mealNames);
        }
        if (myAdapter == null) return;

        mySpinner.setAdapter(myAdapter);

        // "1" stands for the first item, which the spinner shows at first; each selection then
        // stores position + 1.
        inputCategory.fields.get(fieldIndex).value = "1";   // default value
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                inputCategory.fields.get(fieldIndex).value = String.valueOf(position+1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        fieldContainer.addView(mySpinner);
    }

    /**
     * Adds a full-width text box whose every edit is copied into the field's value; numeric types
     * get a number keypad and right-aligned text.
     */
    private void appendEditText(final int fieldIndex, HealthRecordManager.InputType inputType, String unit) {
        int marginVertical6dp = (int) (6 * getContext().getResources().getDisplayMetrics().density);
        EditText editText = new EditText(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, marginVertical6dp, 0, 0);
        editText.setLayoutParams(layoutParams);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            editText.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        } else {
            editText.setTextAppearance(android.R.style.TextAppearance_Large);
        }

        // The unit appears only as a hint when it is non-empty; it is never part of the stored
        // value.
        if (unit != null && unit.length() > 0) {
            editText.setHint(unit);
        }
        if (inputType == HealthRecordManager.InputType.FLOAT) {
            // FLOAT allows a decimal point; INTEGER takes digits only; TEXT keeps the default
            // input type and gravity.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setGravity(Gravity.RIGHT);
        } else if (inputType == HealthRecordManager.InputType.INTEGER) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setGravity(Gravity.RIGHT);
        }

        // Starting empty makes examineFieldValues reject the field until something is typed.
        inputCategory.fields.get(fieldIndex).value = "";    // default value
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text replaces value on every change, so clearing the box makes
                // the field empty again and fails validation.
                inputCategory.fields.get(fieldIndex).value = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        fieldContainer.addView(editText);
    }

}
