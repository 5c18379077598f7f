/*
 * Covers changing the profile photo from the camera and from the gallery, including the camera
 * permission, the upload and the photo's return after a restart. Media is registered under the
 * media store's authority: it hands out content Uris for camera files and answers path queries for
 * picked images, so the test can write a JPEG where the app expects it. Each step checks the shown
 * bitmap's size, and uploads are seen through the photo file name the server keeps for the member.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import jaltetix.com.tw.health_consultant.modules.utilities.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfilePhotoTest extends AppTestBase {

    @Test
    public void aTakenOrPickedPhotoIsShownUploadedAndComesBackFromTheServerAfterARestart() throws Exception {
        // Registering Media under MediaStore.AUTHORITY sends the app's media store calls to it for
        // this test.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "我的信息");
        ImageView photo = (ImageView) main.findViewById(R.id.image_my_photo);
        // Activities started earlier are cleared, so nextRequest sees only those started by the
        // photo steps.
        shadowOf(main).clearNextStartedActivities();

        // The positive button chooses the camera; denying the permission must start no capture.
        choose(photo, DialogInterface.BUTTON_POSITIVE);
        answerCameraRequest(main, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        choose(photo, DialogInterface.BUTTON_POSITIVE);
        // The permission is granted in the shadow application before the result arrives, so a
        // later check by the app also passes.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraRequest(main, PackageManager.PERMISSION_GRANTED);
        Intent camera = nextRequest(main, MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent's output Uri is looked up in Media to find the file to write the shot
        // into.
        File shot = media.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        // The written 40 by 30 image shows unchanged at 40x30.
        assertEquals("40x30", size(photo));
        assertTrue(server.memberPhoto(CUSTOMER_PHONE).endsWith(".jpg"));

        // A camera app that also returns an intent has still written the photo to the file.
        choose(photo, DialogInterface.BUTTON_POSITIVE);
        camera = nextRequest(main, MediaStore.ACTION_IMAGE_CAPTURE);
        shot = media.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // The first upload's name is kept to show that the second upload replaced it.
        String first = server.memberPhoto(CUSTOMER_PHONE);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals("20x30", size(photo));
        assertTrue(!first.equals(server.memberPhoto(CUSTOMER_PHONE)));

        // Back closes the dialog, and the next tap opens it again.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The cancelled dialog is held so a later check can show that the next tap opens a new
        // dialog.
        AlertDialog cancelled = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        cancelled.onBackPressed();
        settle();
        // The negative button chooses a gallery pick.
        choose(photo, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled != ShadowAlertDialog.getLatestDialog());
        // A picked item that has no file path changes nothing.
        shadowOf(main).receiveResult(nextRequest(main, Intent.ACTION_PICK), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        settle();
        assertEquals("20x30", size(photo));
        choose(photo, DialogInterface.BUTTON_NEGATIVE);
        // The picked picture is turned upright by its EXIF orientation, and that copy is shown and sent.
        File picked = new File(main.getFilesDir(), "IMG_1.jpg");
        ImageIO.write(new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        ExifInterface exif = new ExifInterface(picked.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(main).receiveResult(nextRequest(main, Intent.ACTION_PICK), Activity.RESULT_OK,
                new Intent().setData(media.add(picked)));
        settle();
        assertEquals("50x30", size(photo));
        // The url joins the service root and the server's photo name; its md5 names the cached
        // file checked after the restart.
        String url = main.getString(R.string.service_root) + "photo/" + server.memberPhoto(CUSTOMER_PHONE);
        // The turned copy is expected beside the picked file, with _r before the extension.
        File upright = new File(main.getFilesDir(), "IMG_1_r.jpg");

        clickRow((ListView) main.findViewById(R.id.listview_my_accout), "编辑个人资料");
        // Saving the profile must leave the new photo on the tab.
        click(main, R.id.btn_details_save);
        assertEquals("50x30", size((ImageView) main.findViewById(R.id.image_my_photo)));

        // After a process kill, the photo is loaded again, and the file under cached_images must
        // match the upright copy byte for byte.
        killProcess();
        main = (MainActivity) launchApp();
        selectTab(main, "我的信息");
        assertEquals("50x30", size((ImageView) main.findViewById(R.id.image_my_photo)));
        File cached = new File(main.getFilesDir(), "cached_images/" + Tools.md5(url));
        assertArrayEquals(Files.readAllBytes(upright.toPath()), Files.readAllBytes(cached.toPath()));
    }

    /** Taps the photo and picks a source in the dialog it opens. */
    private void choose(ImageView photo, int button) {
        // A touch inside the view opens the source dialog, and the chosen button is then clicked.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** Answers the system's permission dialog for the camera. */
    private void answerCameraRequest(Activity main, int result) {
        // The permission request shows up as an activity started for result; answering it with the
        // names and results extras delivers the grant or denial to the activity.
        Intent ask = nextRequest(main, PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, camera)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        settle();
    }

    private static Intent nextRequest(Activity main, String action) {
        // Takes the next activity started for result and fails if its action differs.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static String size(ImageView image) {
        // Reads the bitmap on display, so any drawable other than a BitmapDrawable fails the cast.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return shown.getWidth() + "x" + shown.getHeight();
    }

    /**
     * Stand-in for the device's media provider: the platform has it scan the camera's file Uri
     * into a content Uri, and it gives a picked image's DATA path (null for an unknown image).
     */
    public static class Media extends ContentProvider {
        /**
         * Maps each handed-out content Uri to its file.
         */
        final Map<Uri, File> files = new HashMap<>();

        Uri add(File file) {
            // Uris are numbered from the map's size, so the first ends in /1, and with two files
            // held the next ends in /3.
            Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
            files.put(uri, file);
            return uri;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            File file = files.get(uri);
            cursor.addRow(new Object[] {file == null ? null : file.getPath()});
            return cursor;
        }

        /**
         * The other provider operations go unused here and return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
