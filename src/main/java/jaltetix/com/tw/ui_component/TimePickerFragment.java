package jaltetix.com.tw.ui_component;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Shows a time picker and returns the chosen hour and minute through the callback.
 */
public class TimePickerFragment extends DialogFragment
implements TimePickerDialog.OnTimeSetListener {

	/**
	 * TimePicker 預設顯示的時間
	 */
	private int initHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	private int initMinute = Calendar.getInstance().get(Calendar.MINUTE);

	/**
	 * 點選 OK後，可以回傳時與分
	 */
	private OnTimeSetCallback callback;

	/**
	 * Provides simplified mechanism for creating TimePickerFragment
	 * @param hour		int, 0~23
	 * @param minute	int, 0~59
	 * @param callback	OnTimeSetCallback
	 * @return 			TimePickerFragment
	 */
	public static TimePickerFragment newInstance(int hour, int minute, OnTimeSetCallback callback) {
		TimePickerFragment fragment = new TimePickerFragment();
		Bundle args = new Bundle();
		// As in DatePickerFragment, the arguments bundle stays empty; the start time and callback
		// live only in instance fields.
		fragment.setArguments(args);
		fragment.setInitValues(hour, minute, callback);
		return fragment;
	}

	/**
	 * Set new values to object default values
	 * @param hour		int, 0~23
	 * @param minute	int, 0~59
	 * @param callback	OnTimeSetCallback
	 */
	public void setInitValues(int hour, int minute, OnTimeSetCallback callback) {
		initHour = hour;
		initMinute = minute;

		// A null callback leaves any earlier callback in place.
		if(callback != null) this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 24-hour picker, matching the HH:mm text the callers show
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, initHour, initMinute, true);
		return dialog;
	}

	/**
	 * When OK button on TimePicker dialog is clicked, the information will pass until here.
	 * @param view: TimePicker
	 * @param hourOfDay: int, 0~23
	 * @param minute: int, 0~59
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// With no callback set, the picked time is discarded.
		if(callback != null) callback.onTimeSet(hourOfDay, minute);
	}

	/**
	 * You can implement this interface, and give the implementation to TimePickerFragment
	 * when creating it using newInstance()
	 *
	 */
	public interface OnTimeSetCallback {
		/**
		 * Each time the OK button on TimePicker dialog is clicked,
		 * this method will be called.
		 * @param hourOfDay: int, 0~23
		 * @param minute: int, 0~59
		 */
		public void onTimeSet(int hourOfDay, int minute);
	}

}//end of TimePickerFragment
