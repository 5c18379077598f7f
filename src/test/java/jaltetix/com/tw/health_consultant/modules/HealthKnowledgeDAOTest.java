/*
 * Checks that HealthKnowledgeDAO first answers from the JSON stored under allHealthInfoJSONStr,
 * then from the server's reply, which it writes back. A failed refresh must keep the stored copy,
 * and with no copy the failure is reported. Each test seeds the preferences before init, since the
 * answer before settle can only come from that seed.
 */
package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import jaltetix.com.tw.health_consultant.AppTestBase;
import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeCategory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HealthKnowledgeDAOTest extends AppTestBase {
    /**
     * One category with no articles, unlike any the test server returns, so each answer shows
     * which source served it.
     */
    private static final String STORED = "[{\"category_id\":9,\"category_name\":\"旧资讯\",\"articles\":[]}]";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Test
    public void answersFromTheStoredCopyThenFromTheServersReplyWhichItStores() {
        prefs.edit().putString("allHealthInfoJSONStr", STORED).commit();
        HealthKnowledgeDAO.init(app);
        // The refresh has not answered yet, so only the stored copy can be served.
        assertEquals("[旧资讯]", answer());

        settle();
        assertEquals("[健康小贴士, 健康新闻, 会员论坛, 推广活动]", answer());
        // The server's reply has replaced the stored JSON.
        assertTrue(prefs.getString("allHealthInfoJSONStr", "").contains("\"category_name\":\"推广活动\""));
    }

    @Test
    public void aFailedRefreshKeepsTheStoredCopyAndWithNoneTheFailureIsReported() throws Exception {
        server.stop();
        prefs.edit().putString("allHealthInfoJSONStr", STORED).commit();
        HealthKnowledgeDAO.init(app);
        settle();
        assertEquals("[旧资讯]", answer());

        killProcess();
        // Clearing after the restart leaves init no stored copy to fall back on.
        prefs.edit().clear().commit();
        HealthKnowledgeDAO.init(app);
        settle();
        assertEquals("failed", answer());
    }

    /** What getAllHealthInfoArticles hands its caller once requests have run: category names, or "failed". */
    private String answer() {
        final List<String> answer = new ArrayList<>();
        HealthKnowledgeDAO.getAllHealthInfoArticles(new HealthKnowledgeDAO.HealthInfoArticlesCallback() {
            @Override
            public void onDataGotten(List<HealthKnowledgeCategory> categories) {
                for (HealthKnowledgeCategory category : categories) {
                    answer.add(category.categoryName);
                }
            }

            @Override
            public void failedToGetHealthArticles() {
                answer.add("failed");
            }
        });
        settle();
        // An answer of exactly one "failed" entry means the failure callback ran. Otherwise it
        // returns the list's toString of category names, for one category "[name]".
        return answer.size() == 1 && answer.get(0).equals("failed") ? "failed" : answer.toString();
    }
}
