/*
 * Shared helpers: a registration-style check over six inputs, an MD5 hex digest, and a ListView
 * height adjustment. The form check skips any input whose value equals the sentinel "blank", so
 * one method serves forms that show only some of these fields. It checks every field before
 * returning. Each failing field gets an error set on its matching EditText, and the result is true
 * only if none failed.
 */
package jaltetix.com.tw.health_consultant.modules.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kangzhi.health.technology.health_consultant.R;

public class Tools {
	/**
	 * Callers pass this sentinel for a field the form does not have. Inputs are compared with
	 * equals, so every string argument must be non-null.
	 */
	public static String blank="blank";//意為空白，用來分辨null
	public static Boolean isInputFormatCorrect(Context mContext,
			String phoneNum,
			String valiationCode,
			String userName,
			String password,
			String doublePassword,
			String identityId,
			EditText phoneNum_edit,
			EditText valiationCode_edit,
			EditText userName_edit,
			EditText password_edit,
			EditText editDoublePassword,
			EditText editIdentityId) {

		boolean BL_phoneNum = false;
		boolean BL_valiationCode = false;
		boolean BL_userName = false;
		boolean BL_password = false;
		boolean BL_doublePassword = false;
		boolean BL_identityId = false;

		//check cell phone
		if(!phoneNum.equals(blank)){
			if(!TextUtils.isEmpty(phoneNum)){
				// Only length is checked: any string of 10 or more characters passes, and 9
				// characters gets the incorrect-number error.
				if(phoneNum.length() >= 10){
					BL_phoneNum=true;
				}
				else{
					phoneNum_edit.setError(mContext.getString(R.string.error_incorrect_phoneNum));
				}
			}
			else{
				phoneNum_edit.setError(mContext.getString(R.string.error_empty_phoneNum));
			}
		}
		else{
			BL_phoneNum=true;
		}
		//check validation code
		if(!valiationCode.equals(blank)){
			if(TextUtils.isEmpty(valiationCode)){
				valiationCode_edit.setError(mContext.getString(R.string.error_empty_valiationCode));
			}
			else{
				BL_valiationCode=true;
			}
		}
		else{
			BL_valiationCode=true;
		}
		//check name
		if(!userName.equals(blank)){
			if(TextUtils.isEmpty(userName)){
				userName_edit.setError(mContext.getString(R.string.error_empty_userName));
			}
			else{
				BL_userName=true;
			}
		}
		else{
			BL_userName=true;
		}
		//check password
		if(!password.equals(blank)){
			if(!TextUtils.isEmpty(password)){
				// Lengths 6 to 20 inclusive pass; for example 5 or 21 characters give the
				// incorrect-password error.
				if(password.length() >= 6	&& password.length() <= 20) {
					BL_password=true;
				}
				else{
					password_edit.setError(mContext.getString(R.string.error_incorrect_password));
				}
			}
			else{
				password_edit.setError(mContext.getString(R.string.error_empty_password));
			}
		}
		else{
			BL_password=true;
		}
		//check double password
		if(!doublePassword.equals(blank)){
			//check password length
			if(!TextUtils.isEmpty(doublePassword)){
				if(doublePassword.length() >= 6	&& doublePassword.length()<= 20){
					//check two times password is the same or not
					if(TextUtils.isEmpty(password) || doublePassword.compareTo(password)!=0){
						editDoublePassword.setError(mContext.getString(R.string.error_password));
					}
					else{
						BL_doublePassword=true;
					}
				}
				else{
					editDoublePassword.setError(mContext.getString(R.string.error_incorrect_password));
				}
			}
			else{
				editDoublePassword.setError(mContext.getString(R.string.error_empty_password));
			}
		}
		else{
			BL_doublePassword=true;
		}
		//check identity code
		if(!identityId.equals(blank)){
			if(TextUtils.isEmpty(identityId)){
				editIdentityId.setError(mContext.getString(R.string.error_empty_identityId));
			}
			else{
				BL_identityId=true;
			}
		}
		else{
			BL_identityId=true;
		}
		// All six flags must be true, and skipped fields count as passing.
		if(BL_phoneNum && BL_valiationCode && BL_userName
				&& BL_password && BL_doublePassword && BL_identityId){
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * md5 hash as a lowercase hex string
	 */
	public final static String md5(final String s) {
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			// getBytes() uses the platform default charset, so hashes of non-ASCII input depend on
			// that charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1
				// gives "ff", and 10 gives "a", which the loop below pads to "0a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable, in which case callers get an empty string.
		return "";
	}
	/**
	 * Measures each row the adapter produces and sets the ListView's layout height to the rows'
	 * total height plus dividers, so the list is tall enough to show every row at once.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter();
		// With no adapter the height is left unchanged.
		if (listAdapter == null) {
			return;
		}
		// Uses the list's current width with UNSPECIFIED mode; before layout, getWidth() returns
		// 0.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view is passed back as convertView, so the adapter may reuse one
			// view for measuring. Only each row's measured height is kept.
			view = listAdapter.getView(i, view, listView);
			if (i == 0) {
				// Only the first row gets layout params here; a recycled view keeps them for later
				// rows.
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The rows plus the dividers between them; for example, 3 rows of 100px with 2px dividers
		// give 300 + 2*2 = 304, and no rows give 0.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		// Applying the changed params triggers a new layout with the computed height.
		listView.setLayoutParams(params);
	}

}//end of Tools
