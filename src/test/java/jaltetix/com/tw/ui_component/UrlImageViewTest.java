/*
 * Checks UrlImageView and CacheManager against the test backend's photo path. The first show
 * downloads a1.png and stores its bytes under cached_images, named by the MD5 of the URL in hex.
 * With the server stopped, later shows decode that cached file. A failed download reaches the
 * listener's errorOccured. The second test sets the URL on a view already laid out at wrap-content
 * size.
 */
package jaltetix.com.tw.ui_component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import jaltetix.com.tw.health_consultant.AppTestBase;
import jaltetix.com.tw.utilities.CacheManager;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;

public class UrlImageViewTest extends AppTestBase {

    @Test
    public void aUrlImageIsFetchedOnceCachedUnderItsMd5AndThenServedFromTheCache() throws Exception {
        Activity activity = launchApp();
        // The same URL string is both fetched and hashed, so any change to it changes the cache
        // file name.
        String url = activity.getString(R.string.service_root) + activity.getString(R.string.service_path_photo_base) + "a1.png";

        assertNotNull(show(activity, url).getDrawable());
        // BigInteger with signum 1 keeps the digest positive and %032x pads to 32 hex digits, so
        // leading zero bytes still show.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))));
        File cached = new File(activity.getFilesDir(), "cached_images/" + md5);
        try (InputStream served = getClass().getResourceAsStream("/backend/photo/a1.png")) {
            // The cached file must equal, byte for byte, the resource the backend serves.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(cached.toPath()));
        }

        // With the server stopped, a drawable can only come from the cache.
        server.stop();
        // The 96x96 image decoded from the cache, downsampled to the 48x48 view.
        assertEquals(48, show(activity, url).getDrawable().getIntrinsicWidth());
        // Called with a null listener for a cached URL; the test fails if that throws.
        CacheManager.getImageDrawableFromUrl(url, null); // a cached image, asked for without a listener

        // A download that fails is reported to the listener.
        String missing = url.replace("a1.png", "missing.png");
        String[] failed = new String[1];
        CacheManager.getImageDrawableFromUrl(missing, new CacheManager.WebImageDownloadListener() {
            public void onImageGotten(String url, Drawable drawable, boolean fromCache) {}
            public void errorOccured(String url, String errorMessage) { failed[0] = url; }
        });
        settle();
        assertEquals(missing, failed[0]);
    }

    @Test
    public void aUrlSetAfterTheViewMeasuredEmptyIsStillShown() {
        Activity activity = launchApp();
        UrlImageView view = new UrlImageView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Layout runs with no image, so the view has measured empty before the URL arrives.
        settle();

        view.setImageUrl(activity.getString(R.string.service_root) + activity.getString(R.string.service_path_photo_base) + "a1.png");
        settle();
        // At wrap-content the image keeps its own 96 pixels, unlike the 48 that show gives it.
        assertEquals(96, view.getDrawable().getIntrinsicWidth());
    }

    /**
     * Adds a fresh 48x48 view, sets the URL and settles, so each call goes through a new view.
     */
    private UrlImageView show(Activity activity, String url) {
        UrlImageView view = new UrlImageView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(48, 48));
        view.setImageUrl(url);
        settle();
        return view;
    }
}
