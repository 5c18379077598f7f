/*
 * Gates takePhoto on the camera permission. takePhotoWithCheck calls it at once when the
 * permission is held, or else asks for it. The fragment forwards the answer here, and takePhoto
 * runs only on a grant.
 */
package jaltetix.com.tw.health_consultant.fragments;

import permissions.dispatcher.PermissionUtils;

// 此檔幫助處理在權限改變時相關事件的分發
// 裡面使用到 PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO, takePhotoWithCheck, onRequestPermissionsResult, takePhoto
// 若要刪除或搬遷程式, 注意不要把上述的函數或成員變數搞不見了

final class AccountOperationFragmentPermissionsDispatcher {
  private static final int REQUEST_TAKEPHOTO = 0;

  private static final String[] PERMISSION_TAKEPHOTO = new String[] {"android.permission.CAMERA"};

  private AccountOperationFragmentPermissionsDispatcher() {
  }

  static void takePhotoWithCheck(AccountOperationFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TAKEPHOTO)) {
      target.takePhoto();
    } else {
      target.requestPermissions(PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
    }
  }

  static void onRequestPermissionsResult(AccountOperationFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TAKEPHOTO:
        // With a target SDK below 23, a permission that is still missing blocks the photo whatever
        // the grant results say; otherwise the grant results alone decide.
        if (!(PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils
            .hasSelfPermissions(target.getActivity(), PERMISSION_TAKEPHOTO))
            && PermissionUtils.verifyPermissions(grantResults)) {
          target.takePhoto();
        }
        break;
      default:
        break;
    }
  }
}
