/*
 * Places ModuleDevelopmentTestingFragment in the main page container as a logged-in customer and
 * presses its load button. It then checks that the third image view received a drawable and that
 * every seeded article image has a non-empty file in the image cache. articleImages reads the
 * image names from the test resource /backend/data.json. Each cache file name is the md5 of the
 * service root, photo path and image name.
 */
package jaltetix.com.tw.health_consultant.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import jaltetix.com.tw.health_consultant.AppTestBase;
import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.utilities.Tools;
import jaltetix.com.tw.ui_component.UrlImageView;

import java.io.File;
import java.io.InputStream;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModuleDevelopmentTestingFragmentTest extends AppTestBase {

    @Test
    public void itsButtonLoadsTheBackendsArticleImagesIntoTheImageView() throws Exception {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        // Uses a replace transaction on the main page container. settle lets the commit and the
        // fragment's view creation run before the view is looked up.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.rlt_layout_main_fragment_pages,
                new ModuleDevelopmentTestingFragment(), "moduleDevelopmentTestingFragment").commit();
        settle();
        UrlImageView image3 = (UrlImageView) main.findViewById(R.id.image_view3);

        click(main, R.id.btn_load_images);

        assertNotNull(image3.getDrawable());
        String photoBase = main.getString(R.string.service_root) + main.getString(R.string.service_path_photo_base);
        for (String image : articleImages()) {
            // Cached images are stored under cached_images in the app's files directory. A
            // non-zero length shows the download was written.
            File cached = new File(main.getFilesDir(), "cached_images/" + Tools.md5(photoBase + image));
            assertTrue(image + " not loaded", cached.length() > 0);
        }
    }

    /** The image names of every seeded article. */
    private static String[] articleImages() throws Exception {
        try (InputStream in = ModuleDevelopmentTestingFragmentTest.class.getResourceAsStream("/backend/data.json")) {
            // Reads the whole resource as UTF-8. Each article in each category of
            // article_categories contributes its "image" field.
            JSONArray categories = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("article_categories");
            StringBuilder images = new StringBuilder();
            for (int i = 0; i < categories.length(); i++) {
                JSONArray articles = categories.getJSONObject(i).getJSONArray("articles");
                for (int j = 0; j < articles.length(); j++) {
                    images.append(articles.getJSONObject(j).getString("image")).append(' ');
                }
            }
            // Names are joined with spaces and split again into an array.
            return images.toString().trim().split(" ");
        }
    }
}
