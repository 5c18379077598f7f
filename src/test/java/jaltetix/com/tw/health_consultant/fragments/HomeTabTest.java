/*
 * Tests the customer home tab inside MainActivity: the experts carousel and directory, the timed
 * news pager, the tips list, the forum and ad entries, and the screens each one opens. Pages are
 * read from the main fragment container through page(). Images are compared by their cache file
 * name, which photo() derives from the photo URL and shownImage() reads back from the decoded
 * bitmap. Other tests cover cases off the normal path: a missing catalog, articles injected
 * through HealthKnowledgeDAO, recycled adapter views and an unreachable backend. Several tests
 * sleep in real time and then settle, for timers that advancing Robolectric's clock alone does not
 * move.
 */
package jaltetix.com.tw.health_consultant.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import backend.BackendServer;

import jaltetix.com.tw.health_consultant.AppTestBase;
import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.adapters.GeneralListAdapter;
import jaltetix.com.tw.health_consultant.data.GeneralListItem;
import jaltetix.com.tw.health_consultant.modules.HealthKnowledgeDAO;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home tab (JOBS.md 7-10), as a logged-in customer sees it. */
public class HomeTabTest extends AppTestBase {

    @Test
    public void expertsCarouselAndDirectoryOpenAnExpertsPage() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        RecyclerView carousel = (RecyclerView) main.findViewById(R.id.rclview_home_horizontal);
        // The carousel lays out four expert cards. Each card's texts are title then name, and
        // texts() ends each view's text with "|".
        assertEquals(4, carousel.getChildCount());
        String cards = texts(carousel);
        assertTrue(cards, cards.contains("主任医师\n刘医师") && cards.contains("资深健康顾问\n张顾问"));
        for (int i = 0; i < carousel.getChildCount(); i++) {
            if (texts(carousel.getChildAt(i)).equals("主任医师\n刘医师|")) {
                assertEquals(photo("d201.png"), shownImage(carousel.getChildAt(i), R.id.image_health_news));
            }
        }

        // Tapping the second card scrolls the carousel so that card becomes the first completely
        // visible one.
        LinearLayoutManager layout = (LinearLayoutManager) carousel.getLayoutManager();
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());
        click(carousel.getChildAt(1));
        assertEquals(1, layout.findFirstCompletelyVisibleItemPosition());

        click(main, R.id.btn_display_all_experts);
        assertEquals("专家介绍", MainActivity.textToolbarTitle.getText().toString());
        ListView departments = (ListView) main.findViewById(R.id.listview_headlines);
        assertEquals("心血管内科|内分泌科|", texts(departments));
        // Row 1 is the second department. Its two experts may come back in either order, so the
        // test picks the row whose text starts with the wanted name.
        clickRow(departments, 1);
        ListView experts = (ListView) main.findViewById(R.id.listview_details);
        String rows = texts(experts);
        assertEquals(rows, 2, experts.getCount());
        int row = rows.startsWith("刘医师") ? 0 : 1;
        clickRow(experts, row);

        assertTrue(page(main) instanceof ExpertIntroFragment);
        assertEquals("刘医师|主任医师|专长：冠心病、心律失常|经历：心内科临床二十年|学历：医学博士|",
                texts(page(main).getView()));
        assertEquals(photo("d201.png"), shownImage(page(main).getView(), R.id.img_expert_photo));
    }

    @Test
    public void withoutACatalogTheHomeTabOpensWithNoExperts() throws Exception {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().remove("hospital_1").commit();
        killProcess();
        server.stop(); // nor can the catalog be fetched
        MainActivity main = (MainActivity) launchApp();

        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rclview_home_horizontal)).getChildCount());
        assertNull(SolutionManager.getEmployeeById("101"));
    }

    @Test
    public void newsPagerAdvancesOnItsTimerAndATapOpensThePagesArticle() throws Exception {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        assertEquals("健康新闻", text(main, R.id.text_health_news_title));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_home_health_news);
        String[] subjects = {"中心开设高血压专病门诊", "秋冬季节注意心血管保健", "糖尿病健康讲座报名开始"};
        int before = pager.getCurrentItem();
        // Sleeps in 200 ms steps, settling after each, for up to 10 seconds until the pager's
        // timer moves. With three pages, page 2 wraps to 0.
        for (int waited = 0; pager.getCurrentItem() == before && waited < 10000; waited += 200) {
            Thread.sleep(200);
            settle();
        }
        int page = pager.getCurrentItem();
        assertEquals((before + 1) % 3, page);
        // The page scroll only finishes as frames are drawn, so the subject text is checked after
        // drawFrames.
        drawFrames(main);
        assertEquals(subjects[page], text(main, R.id.text_health_news_subject));

        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the pager's scroll offset is the page now showing.
            // Tapping it opens that page's article.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                click(pager.getChildAt(i));
            }
        }
        assertTrue(page(main) instanceof ContentPageFragment);
        assertEquals(subjects[page], text(main, R.id.txt_title));
    }

    @Test
    public void aTipOpensUnderItsCategorysTitle() {
        // After recreate the tips list must be bound to the new activity instance, not the one it
        // replaced.
        MainActivity main = recreate(startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD)); // after a rotation
        assertEquals("健康小贴士", text(main, R.id.text_health_news_tips_title));
        ListView tips = (ListView) main.findViewById(R.id.listview_home_tips);
        assertSame(main, tips.getContext());
        assertEquals("每天喝够八杯水|早睡早起身体好|饭后散步十五分钟|", texts(tips));
        clickRow(tips, 1);

        assertTrue(page(main) instanceof ContentPageFragment);
        assertEquals("健康小贴士", MainActivity.textToolbarTitle.getText().toString());
        assertEquals("早睡早起身体好", text(main, R.id.txt_title));
        assertEquals("规律作息有助于稳定血压和血糖，建议每晚11点前入睡。", text(main, R.id.txt_content));
    }

    @Test
    public void forumAndAdShowTheirLatestItemAndListTheirCategory() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        assertEquals("大家都做什么运动？", text(main, R.id.text_health_forum_subject));
        assertEquals("想找一些适合中老年人的运动，欢迎大家推荐。", text(main, R.id.text_health_forum_content));
        View screen = main.getWindow().getDecorView();
        assertEquals(photo("a8.png"), shownImage(screen, R.id.image_home_forum));
        // Of the two ads, the one shown is the later one.
        assertEquals(photo("a4.png"), shownImage(screen, R.id.image_home_ad)); // the later of the two ads

        click(main, R.id.image_home_forum);
        assertTrue(page(main) instanceof GeneralListPageFragment);
        assertEquals("会员论坛", MainActivity.textToolbarTitle.getText().toString());
        ListView rows = (ListView) main.findViewById(R.id.expandable_list_general);
        assertEquals("分享我的控糖经验|2024/04/02 20:00:00|大家都做什么运动？|2024/04/12 20:00:00|", texts(rows));
        clickRow(rows, 1); // row 0 is the list's untitled group
        assertTrue(page(main) instanceof ContentPageFragment);
        assertEquals("分享我的控糖经验", text(main, R.id.txt_title));

        // Two back presses leave the article and then the forum list, returning to the home tab
        // before the ad is tapped.
        main.onBackPressed();
        main.onBackPressed();
        settle();
        click(main, R.id.image_home_ad);
        assertEquals("推广活动", MainActivity.textToolbarTitle.getText().toString());
        assertTrue(texts(main.findViewById(R.id.expandable_list_general)).startsWith("心脏健康套餐限时优惠|"));
    }

    @Test
    public void theForumShowsTheLatestReleaseTheFirstOfEqualOnes() throws Exception {
        Activity login = launchApp();
        // Builds four categories of test articles and loads them straight into HealthKnowledgeDAO
        // before login. Category 1 has none, which leaves the news pager with no pages. In
        // category 2 the releases are 04/02, 05/01, 05/01 and 04/20. The latest date is shared by
        // articles 1 and 2, and the first of them, "s1", must win.
        JSONArray categories = new JSONArray();
        String[][] releases = {{"2024/01/01"}, {}, // no news
                {"2024/04/02", "2024/05/01", "2024/05/01", "2024/04/20"}, {"2024/01/01"}};
        for (int c = 0; c < 4; c++) {
            JSONArray articles = new JSONArray();
            for (int a = 0; a < releases[c].length; a++) {
                articles.put(new JSONObject().put("article_id", a).put("subject", "s" + a).put("content", "c" + a)
                        .put("image_url", "").put("release_time", releases[c][a] + " 08:00:00"));
            }
            categories.put(new JSONObject().put("category_id", c).put("category_name", "n" + c).put("articles", articles));
        }
        HealthKnowledgeDAO.parseCategoryJSON(categories);

        MainActivity main = logIn(login, CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        assertEquals("s1", text(main, R.id.text_health_forum_subject));
        // 3500 ms of real sleep lets the pager's timer fire. With no pages the current item must
        // stay 0.
        Thread.sleep(3500); // the news pager's timer ticks with no page to turn to
        settle();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager_home_health_news)).getCurrentItem());
    }

    @Test
    public void aRecycledRowShowsWhatItsNewItemHas() {
        Activity activity = launchApp();
        // Group 0 has no title and group 1 has a title and subtitle. Each view built for group 0
        // is passed back as convertView for group 1, so any field the adapter did not reset would
        // show through.
        ExpandableListAdapater.ExpandableListGroup untitled = new ExpandableListAdapater.ExpandableListGroup();
        untitled.itemList = Collections.singletonList(new ExpandableListAdapater.ListItemData());
        ExpandableListAdapater.ExpandableListGroup titled = new ExpandableListAdapater.ExpandableListGroup();
        titled.groupTitle = "日常监测";
        titled.groupSubTitle = "每日";
        ExpandableListAdapater.ListItemData item = new ExpandableListAdapater.ListItemData();
        item.itemTitle = "血压";
        item.itemSubTitle = "128/82";
        item.leftFooter = "2024/03/05";
        item.rightFooter = "07:03";
        titled.itemList = Collections.singletonList(item);
        ExpandableListAdapater groups = new ExpandableListAdapater(Arrays.asList(untitled, titled));
        groups.setInflater(activity.getLayoutInflater());

        assertEquals("日常监测|每日|", texts(groups.getGroupView(1, true, groups.getGroupView(0, true, null, null), null)));
        assertEquals("血压|128/82|2024/03/05|07:03|",
                texts(groups.getChildView(1, 0, true, groups.getChildView(0, 0, true, null, null), null)));

        // Row 0 has no image and row 1 has an image URL. Reusing row 0's view for row 1 must still
        // make the image view visible.
        GeneralListItem expert = new GeneralListItem("刘医师", "主任医师", R.drawable.default_person_male);
        expert.imageUrl = activity.getString(R.string.service_root) + activity.getString(R.string.service_path_photo_base) + "d201.png";
        GeneralListAdapter rows = new GeneralListAdapter(activity,
                new ArrayList<>(Arrays.asList(new GeneralListItem("胸闷", null, null), expert)));
        View row = rows.getView(1, rows.getView(0, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_counseling).getVisibility());
    }

    @Test
    public void articlesThatCannotBeLoadedLeaveAnEmptyPageAndSaySo() {
        // Stops the backend before launch so nothing is cached. It is brought back up on the same
        // port only for the login, then stopped again, so the main screen's article request fails
        // with the "data unavailable" toast. The final restart leaves `server` pointing at a
        // running backend for the rest of the run.
        int port = server.port();
        server.stop();
        Activity login = launchApp(); // offline: no articles are loaded or cached
        server = BackendServer.start(port);
        type(login, R.id.edit_login_phone_num, CUSTOMER_PHONE);
        type(login, R.id.edit_login_password, CUSTOMER_PASSWORD);
        click(login, R.id.btn_login);
        server.stop(); // and offline again as the main screen asks for them
        follow(login);
        assertEquals("暂时无法取得资料", ShadowToast.getTextOfLatestToast());
        server = BackendServer.start(port);
    }

    private static Fragment page(MainActivity main) {
        // The fragment now showing in MainActivity's page container.
        return main.getSupportFragmentManager().findFragmentById(R.id.rlt_layout_main_fragment_pages);
    }

    /** The cache file name of a backend photo (the md5 of its URL). */
    private static String photo(String fileName) {
        Context app = RuntimeEnvironment.getApplication();
        // Built from the same service root and photo path strings as the URLs the app requests.
        return Tools.md5(app.getString(R.string.service_root) + app.getString(R.string.service_path_photo_base) + fileName);
    }

    /** The cache file name of the image an ImageView shows. */
    private static String shownImage(View parent, int id) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable();
        // Robolectric's shadow records the file path a bitmap was decoded from. Its file name is
        // the md5 cache name to compare with photo().
        return new File(shadowOf(shown.getBitmap()).getCreatedFromPath()).getName();
    }

    /**
     * Robolectric draws no frames, and a page scroll moves only as frames are drawn: lets the
     * scroll's time pass, then draws the window once as the display would.
     */
    private void drawFrames(Activity activity) {
        advance(1000);
        View root = activity.getWindow().getDecorView();
        // The bitmap only gives the draw a canvas of the window's size. What is drawn into it is
        // discarded.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
