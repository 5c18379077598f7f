package jaltetix.com.tw.ui_component;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import jaltetix.com.tw.health_consultant.modules.ConstantClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Shows a date picker and returns the chosen date as a formatted string through the callback.
 */
public class DatePickerFragment extends DialogFragment
implements DatePickerDialog.OnDateSetListener {
	
	/**
	 * 決定 DateFormat 的變數
	 */
	private String dateFormat = ConstantClass.databaseDateFormate;
	
	/**
	 * DatePicker 預設顯示的日期
	 */
	private Calendar initCalendar = Calendar.getInstance();

	/**
	 * 點選 OK後，可以回傳 Date String
	 */
	private OnDateSetCallback callback;

	/**
	 * Provides simplified mechanism for creating DatePickerFragment
	 * @param initValue		Calendar information
	 * @param dateFormat	String
	 * @param callback		OnDateSetCallback
	 * @return 				DatePickerFragment
	 */
	public static DatePickerFragment newInstance(Calendar initValue, String dateFormat,
																	OnDateSetCallback callback) {
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		// The arguments bundle stays empty; the start date, format and callback live only in
		// instance fields.
		fragment.setArguments(args);
		fragment.setInitValues(initValue, dateFormat, callback);
		return fragment;
	}
	
	/**
	 * Set new values to object default values
	 * @param calendar 		Calendar information
	 * @param dateFormat 	String
	 * @param callback 		OnDateSetCallback
	 */
	public void setInitValues(Calendar calendar,
								   String dateFormat,
								   OnDateSetCallback callback) {
		// A null argument keeps the current default.
		if(calendar != null) initCalendar = calendar;
		if(dateFormat != null) {
			this.dateFormat = dateFormat;
		}
		
		// A null callback leaves any earlier callback in place.
		if(callback != null) this.callback = callback;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use initCalendar as the default date in the picker
        int year = initCalendar.get(Calendar.YEAR);
        // Calendar and DatePickerDialog both use 0-based months, so the value passes through
        // unchanged.
        int month = initCalendar.get(Calendar.MONTH);
        int day = initCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        return dialog;
	}

	/**
	 * When OK button on DatePicker dialog is clicked, the information will pass until here.<br>
	 * Put your choice about the information which picked here 
	 * @param view: DatePicker
	 * @param year: int
	 * @param month: int, '0' means January
	 * @param day: int, 1~31
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		// Only the date is replaced, so time-of-day fields keep the current time, which shows if
		// the format includes a time.
		Calendar c = Calendar.getInstance();
		
		c.set(year, month, day);
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String formattedDate = sdf.format(c.getTime());
		
		// With no callback set, the picked date is discarded.
		if(callback != null) callback.newDateSet(formattedDate);
	}
	
	/**
	 * You can implement this interface, and give the implementation to DatePickerFragment 
	 * when creating it using newInstance()
	 *
	 */
	public interface OnDateSetCallback {
		/**
		 * Each time the OK button on DatePicker dialog is clicked, 
		 * this method will be called.
		 * @param newDate: String, the date returned will be formatted
		 * @see newInstance()
		 * @see setInitValues()
		 */
		public void newDateSet(String newDate);
	}

}//end of DatePickerFragment
