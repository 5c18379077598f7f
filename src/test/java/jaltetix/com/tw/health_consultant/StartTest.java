/*
 * Checks where a cold start of the app ends up and what the main screen offers. A logged-out start
 * reaches the login screen. A minimum version above the app's own stops the splash with a dialog
 * and no next activity. A killed and relaunched process keeps both the session and the customer's
 * tabs. tabTexts renders the main TabLayout's labels, and the other staff and registration tests
 * reuse it.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.TabLayout;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

    @Test
    public void loggedOutStartReachesTheLoginScreen() {
        assertEquals(LoginActivity.class, launchApp().getClass());
    }

    @Test
    public void aMinimumVersionAboveTheAppsBlocksTheStart() {
        // 29 is set above the app's own version code so the splash's version check must refuse to
        // continue.
        server.setMinimumVersionCode(29);
        SplashActivity splash = show(SplashActivity.class, null);
        // The two advances let the splash's delayed work run, which raises the dialog instead of
        // starting another activity.
        advance(100);
        advance(1000);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("版本"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aRestartKeepsTheSessionAndTheRole() throws Exception {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        killProcess();
        Activity restarted = launchApp();
        assertEquals(MainActivity.class, restarted.getClass());
        assertEquals("[首页, 健康师, 健康档案, 我的信息]", tabTexts(restarted));
    }

    /**
     * Formats the tab labels like List.toString, for example "[a, b]", so tests can compare the
     * whole tab set in one string.
     */
    static String tabTexts(Activity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_main);
        StringBuilder texts = new StringBuilder("[");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText());
        }
        return texts.append("]").toString();
    }
}
