/*
 * Builds the account page: a header with the user's name, photo and app version, a log-out button,
 * and a list of account actions whose entries depend on the logged-in user's role. onCreate fills
 * operationList, and onCreateView inflates the layout and then wires the views in setUI before the
 * image and list code that use them. Touching the photo offers camera or gallery. The camera route
 * passes through the permissions dispatcher to takePhoto, which records the target file in
 * mCurrentPhotoPath, and onActivityResult then shows and uploads either that file or a rotated
 * copy of the picked image. List taps replace the main fragment container with a detail page and
 * put the step on the back stack.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.GeneralListAdapter;
import jaltetix.com.tw.health_consultant.data.GeneralListItem;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.ui_component.UrlImageView;
import jaltetix.com.tw.utilities.UITool;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kangzhi.health.technology.health_consultant.R;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class AccountOperationFragment extends Fragment
{
    private final String LOG_TAG = "AccountOpFragment";
    private GeneralListAdapter accountEventAdapter;
    /**
     * Backs both the adapter and the item click lookup by position, so the list handed to the
     * adapter and the one indexed in onItemClick must stay the same object.
     */
    private ArrayList<GeneralListItem> operationList = new ArrayList<>();
    private String[] titleEvents;
    private int[] imagesResource;
    private ListView listviewMyAccout;
    private TextView txtUserName;
    private Button btnLogOut;
    private UrlImageView imageMyPhoto;
    /**
     * Root view from onCreateView; setUI looks up every widget through it, so setUI can only run
     * after inflation.
     */
    private View v;
    /**
     * Set just before the photo dialog is shown and cleared by its three buttons or when it is
     * cancelled with Back or a tap outside. onTouch
     * fires for every touch event of a gesture, so this keeps one tap from stacking several
     * dialogs.
     */
    private boolean photoDialogDisplayed = false;
    /**
     * Written by createImageFile before the camera starts and read in onActivityResult when the
     * camera returns.
     */
    private String mCurrentPhotoPath;
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private final int PHOTO_SOURCE_TAKE = 1;
    private final int PHOTO_SOURCE_PICK = 2;
    /**
     * Same value as Activity.RESULT_OK, compared against resultCode in onActivityResult.
     */
    private final int RESULT_OK = -1;

    public AccountOperationFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }

        // Runs in onCreate, so the list is ready before onCreateView builds the adapter on it.
        assignOperationAccordingRule();
    }

    /**
     * Insertion order is display order. For a NORMAL_USER the list has four entries with MY_ORDERS
     * at position 0; for any other role it has three, starting with EDIT_PROFILES. The click
     * handler reads the operation stored in the entry rather than the position, so it works with
     * either list.
     */
    private void assignOperationAccordingRule() {
        operationList = new ArrayList<>();

        if (AccountManager.getLoggedInUser().role == AccountManager.Role.NORMAL_USER)
            operationList.add(new GeneralListItem("我的订单", R.drawable.ic_12, GeneralListItem.Operation.MY_ORDERS));
        operationList.add(new GeneralListItem("编辑个人资料", R.drawable.ic_17, GeneralListItem.Operation.EDIT_PROFILES));
        operationList.add(new GeneralListItem("会员权益", R.drawable.ic_13, GeneralListItem.Operation.MEMBER_RIGHTS));
        operationList.add(new GeneralListItem("免责声明", R.drawable.ic_15, GeneralListItem.Operation.DISCLAIMER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_account_operation, container, false);

        // Order matters: setUI assigns imageMyPhoto and listviewMyAccout, which the next two calls
        // dereference.
        setUI();
        setImageEvent();
        initAccountEventListview();

        ((TextView)getActivity().findViewById(R.id.text_toolbar_title)).setText("我的信息");
        MainActivity.setToolbarEvent(0);
        MainActivity.allMenuItemHide();

        return v;
    }

    private void setUI()
    {
        AccountManager.getCurrentSolutionList();
        AccountManager.User user = AccountManager.getLoggedInUser();
        String userName = user.name;

        // 顯示版本
        try {
            TextView txtVersion = (TextView) v.findViewById(R.id.txt_version);
            // The version label comes from the installed package; if the lookup fails the stack
            // trace is printed and the label keeps its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            txtVersion.setText("版本：" + pInfo.versionName);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        txtUserName = (TextView)v.findViewById(R.id.txt_user_name);
        btnLogOut = (Button)v.findViewById(R.id.btn_log_out);
        imageMyPhoto = (UrlImageView) v.findViewById(R.id.image_my_photo);
        final String photoUri = AccountManager.getPhotoUri();
        Log.d(LOG_TAG, "photoUri = " + photoUri);
        // An empty URI leaves the layout's default image in place.
        if (photoUri.length() > 0) {
            imageMyPhoto.setImageUrl(photoUri);
        }
        listviewMyAccout = (ListView)v.findViewById(R.id.listview_my_accout);

        // set content
        txtUserName.setText(userName);

        // Add listener
        btnLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button acts; the negative button matches no case and
                        // the dialog simply closes.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                // 登出
                                AccountManager.logOut();
                                // Assumes the host activity is a MainActivity.
                                MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.forceLogOut();
                            } break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("确定要登出吗？").setPositiveButton("是", dialogClickListener)
                        .setNegativeButton("否", dialogClickListener).show();
            }
        });
        imageMyPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Guards against a second dialog while one is showing; see photoDialogDisplayed.
                if (!photoDialogDisplayed) {
                    Log.d(LOG_TAG, "imagePhoto clicked");
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle("设定照片");
                    dialog.setMessage("请选择照片来源");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "拍摄照片", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(LOG_TAG, "has bug:" + hasImageCaptureBug());
                            // The camera path goes through the dispatcher so that takePhoto runs
                            // only once the camera permission is held.
                            AccountOperationFragmentPermissionsDispatcher.takePhotoWithCheck(AccountOperationFragment.this);
                            // The flag is cleared as soon as a choice is made, not when the camera
                            // or gallery returns.
                            photoDialogDisplayed = false;
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "挑选照片", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Picks from the shared external image store; the result comes back to
                            // onActivityResult under PHOTO_SOURCE_PICK.
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(pickPhoto, PHOTO_SOURCE_PICK);
                            photoDialogDisplayed = false;
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            photoDialogDisplayed = false;
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            photoDialogDisplayed = false;
                        }
                    });
                    // Set before show, so the remaining touch events of the same gesture see the
                    // flag and skip.
                    photoDialogDisplayed = true;
                    dialog.show();
                }
                // Returning false leaves the touch unconsumed, so the view's normal handling,
                // including any click listener, still runs.
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the answer to the dispatcher, which calls takePhoto when the camera request was
        // granted.
        AccountOperationFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Public because the generated dispatcher calls it once the CAMERA permission is confirmed.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void takePhoto() {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.e(LOG_TAG, "ex@createImageFile()");
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // EXTRA_OUTPUT asks the camera app to write the full image into this file instead of
            // returning only a thumbnail.
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePicture, PHOTO_SOURCE_TAKE);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        Context context = getActivity();
        // The name has the form Pic_<yyyyMMdd_HHmmss>_, and File.createTempFile then adds
        // generated characters and .jpg, so two shots in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Pic_" + timeStamp + "_";
        // App-specific external directory with a photo_images subfolder; it is created on first
        // use.
        File storageDir = context.getExternalFilesDir("photo_images");
        if (!storageDir.exists())
            storageDir.mkdirs();
        // createTempFile also creates the empty file on disk, which is what the exists() log below
        // reports.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        Log.d(LOG_TAG, "image file exists:" + image.exists());

        // Must be set before the camera starts, because onActivityResult relies on this path to
        // find the written photo.
        mCurrentPhotoPath = image.getAbsolutePath();
        Log.d(LOG_TAG, "mCurrentPhotoPath = " + mCurrentPhotoPath);
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.d(LOG_TAG, "onActivityResult, resultCode = " + resultCode);

        switch(requestCode) {
            case PHOTO_SOURCE_TAKE:
                if(resultCode == RESULT_OK){
                    // The photo was written to the EXTRA_OUTPUT file, whether or not the camera app
                    // returns an intent. It is shown and uploaded only if the path field is still
                    // set; otherwise a returned intent is only logged.
                    if (imageReturnedIntent == null || mCurrentPhotoPath != null) {
                        if (mCurrentPhotoPath != null) {
                            Log.d(LOG_TAG, "by mCurrentPhotoPath = " + mCurrentPhotoPath);
                            imageMyPhoto.setImageUrl(mCurrentPhotoPath);
                            AccountManager.uploadPhoto(mCurrentPhotoPath);
                        }
                    } else {
                        // Reached only when an intent came back and no path was recorded; the
                        // thumbnail and URI are logged but not shown or uploaded.
                        Bundle extras = imageReturnedIntent.getExtras();
                        if (extras != null) {
                            try {
                                Bitmap imageBitmap = (Bitmap) extras.get("data");
                                Log.d(LOG_TAG, "imageBitmap size = " + imageBitmap.getWidth() + " x " + imageBitmap.getHeight());
                            } catch (Exception e) {
                                Log.d(LOG_TAG, "can't get bitmap from extras");
                            }
                        }
                        Uri selectedImage = imageReturnedIntent.getData();
                        Log.d(LOG_TAG, "uri = " + selectedImage);
                    }
                }
                break;
            case PHOTO_SOURCE_PICK:
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    Log.d(LOG_TAG, "uri = " + selectedImage);
                    // MediaStore.Images.Media.DATA is the column holding the file system path of
                    // the picked image.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Without a cursor, a row or a path there is nothing to show or upload.
                    if (cursor == null)
                        break;
                    String picturePath = null;
                    try {
                        // Move to first row
                        if (cursor.moveToFirst()) {
                            // The path is read from the first row only.
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        }
                    } finally {
                        // Closed in finally, so the cursor is released even if reading the column
                        // throws.
                        cursor.close();
                    }
                    Log.d(LOG_TAG, "picturePath = " + picturePath);
                    if (picturePath == null)
                        break;
                    // Builds the output name by cutting at the last dot; for example
                    // /sdcard/DCIM/a.jpg becomes /sdcard/DCIM/a_r.jpg, next to the original.
                    String outputPath = picturePath.substring(0, picturePath.lastIndexOf(".")) + "_r.jpg";

                    // The rotated copy is the one shown and uploaded.
                    UITool.rotateImage(picturePath, outputPath, 1000, 1000);
                    imageMyPhoto.setImageUrl(outputPath);
                    AccountManager.uploadPhoto(outputPath);
                }
                break;
        }
    }

    /**
     * Joins Build BRAND, PRODUCT and DEVICE with "/" and looks for an exact, case-sensitive match
     * in the list below. For example, brand generic, product sdk and device generic give
     * "generic/sdk/generic", which matches, so the result is true. Within this class the result is
     * only logged.
     */
    public boolean hasImageCaptureBug() {

// list of known devices that have the bug
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/"
                + android.os.Build.DEVICE);

    }

    private void setImageEvent()
    {
        imageMyPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    private void initAccountEventListview()
    {
        accountEventAdapter = new GeneralListAdapter(getActivity(), operationList);
        listviewMyAccout.setAdapter(accountEventAdapter);

        // 在ListView内的Item，加上onItemClick事件
        listviewMyAccout.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes operationList, which is the same list the adapter displays.
                GeneralListItem.Operation operation = operationList.get(position).operation;

                if (operation == GeneralListItem.Operation.EDIT_PROFILES)
                {
                    Log.d(LOG_TAG, "edit profile");

                    // Toolbar icon and title are set before the page swap, so they are already in
                    // place when the new fragment shows.
                    MainActivity.setToolbarEvent(R.drawable.previous);
                    MainActivity.setToolbarTitle("个人资料");

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    EditPersonalDetailsFragment detailsFragment = new EditPersonalDetailsFragment();
                    Bundle args = new Bundle();
                    // Passes forModify=true to the profile editor.
                    args.putBoolean("forModify", true);
                    detailsFragment.setArguments(args);
                    fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                            detailsFragment, "editPersonalDetailsFragment");
                    // Putting the replace on the back stack lets Back return to this account page.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                else if (operation == GeneralListItem.Operation.MEMBER_RIGHTS)
                {
                    // Member rights and the disclaimer share gotoContentPage and differ only in
                    // the key, subject and service path resource passed.
                    gotoContentPage("InstructionContent", "会员权益", R.string.service_path_get_member_benefits);
                }
                else if (operation == GeneralListItem.Operation.DISCLAIMER)
                {
                    gotoContentPage("DisclaimerContent", "免责声明", R.string.service_path_get_disclaimer);
                }
                else if (operation == GeneralListItem.Operation.MY_ORDERS) {

                    //跳到我的服务单查看页面
                    MainActivity.setToolbarEvent(R.drawable.previous);
                    MainActivity.setToolbarTitle("我的订单");

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    CustomerOrderListFragment orderListFragment = new CustomerOrderListFragment();
                    Bundle args = new Bundle();
                    orderListFragment.setArguments(args);
                    fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                            orderListFragment, "customerOrderListFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Unlike the other branches, this sets no toolbar title; the subject is handed to the content
     * page together with prefsKey and servicePathId.
     */
    private void gotoContentPage(String prefsKey, String subject, int servicePathId) {
        MainActivity.setToolbarEvent(R.drawable.previous);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Bundle arg = new Bundle();
        ContentPageFragment contentPageFragment = ContentPageFragment.newInstance(arg, null);
        // The document parameters are set after creation but before commit, so they are in place
        // before the fragment is attached.
        contentPageFragment.setOnLineDocParams(prefsKey, subject, servicePathId);
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, contentPageFragment, "contentPageFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
