/*
 * Plain data holder for a staff member's profile fields and role, with one method that turns the
 * stored photo file name into a full photo URL.
 */
package jaltetix.com.tw.health_consultant.modules.data;

import android.content.Context;

import jaltetix.com.tw.health_consultant.modules.AccountManager;

import kangzhi.health.technology.health_consultant.R;

public class Employee {
	public String id;
	public String name;
	public String expertise;
	public AccountManager.Role role;
	public String photoFileName;
	public String title;
	public String experience;
	public String education;
	
	/**
	 * 取得照片的網址
	 * @param context 用來取得系統相關資訊
	 * @return 如果沒有網址，會回傳空字串
	 */
	public String getPhotoUrl(Context context) {
		if(photoFileName != null && photoFileName.length() > 0) {
			// A name not starting with "http" gets the service root and the photo base path put in
			// front of it. The result is written back into photoFileName, so later calls find the
			// "http" prefix and return it unchanged.
			if(!photoFileName.startsWith("http")) {
				photoFileName = context.getString(R.string.service_root)
						+ context.getString(R.string.service_path_photo_base)
						+ photoFileName;
			}
			return photoFileName;
		}
		return "";
	}//end of getPhotoUrl()
}
