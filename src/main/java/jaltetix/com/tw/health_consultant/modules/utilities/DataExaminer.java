/*
 * Validates EditText input for form screens. Each static check returns whether the input passes.
 * On failure it sets an error message on the field that failed, so the user sees it next to that
 * field. The checks share no state, so callers can run any of them in any order.
 */
package jaltetix.com.tw.health_consultant.modules.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import kangzhi.health.technology.health_consultant.R;

public class DataExaminer {

	public static boolean isAllEditTextFilled(Context context, EditText... editTexts) {
		boolean allFilled = true;
		// The loop does not stop at the first empty field, so every empty field gets its own error
		// marker.
		for(EditText editText:editTexts) {
			if(TextUtils.isEmpty(editText.getText())) {
				allFilled = false;
				editText.setError(context.getString(R.string.error_required_field));
			}
		}//end of for loop
		return allFilled;
	}
	
	/**
	 * 檢查 EditText 輸入的字串長度是否等於必須的長度
	 * @param context
	 * @param editText
	 * @param requriedLength	字串必須的長度
	 * @return
	 */
	public static boolean isCorrectLength(Context context, EditText editText, int requriedLength) {
		// A null field or null text returns false without showing any error.
		if(editText != null && editText.getText() != null) {
			String value = editText.getText().toString();
			if(value.length() == requriedLength) return true;
			String errorMsg = context.getString(R.string.error_incorrect_length);
			// The %s placeholder in the error string is replaced with the required length; for
			// example 10 gives a message containing "10".
			errorMsg = errorMsg.replace("%s", String.valueOf(requriedLength));
			editText.setError(errorMsg);
		}
		return false;
	}

	/**
	 * 檢查 EditText 輸入的字串長度是否在允許的範圍內
	 * @param context
	 * @param editText
	 * @param minLen
	 * @param maxLen
	 * @return
	 */
	public static boolean isCorrectLength(Context context, EditText editText, int minLen, int maxLen) {
		if(editText != null && editText.getText() != null) {
			String value = editText.getText().toString();
			// Both bounds are inclusive: with min 6 and max 20, lengths 6 and 20 pass and 5 fails.
			if(value.length() >= minLen && value.length() <= maxLen) return true;
			String errorMsg = context.getString(R.string.error_incorrect_length);
			// For min 6 and max 20, the placeholder becomes "6 ~ 20".
			errorMsg = errorMsg.replace("%s", minLen + " ~ " + maxLen);
			editText.setError(errorMsg);
		}
		return false;
	}

	public static boolean isTheSameValue(Context context, 
										 EditText editRef, 
										 EditText editConfirm, 
										 String errorMessage) {
		if(editRef != null && editConfirm != null) {
			// TextUtils.equals compares the two texts character by character and treats two nulls
			// as equal. On a mismatch only the confirm field is marked, using the message the
			// caller passed.
			if(TextUtils.equals(editRef.getText(), editConfirm.getText())) return true;
			editConfirm.setError(errorMessage);
		}
		return false;
	}

}//end of DataExaminer
