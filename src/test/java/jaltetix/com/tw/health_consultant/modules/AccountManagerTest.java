/*
 * Drives AccountManager inside a running app against the test backend. It checks how saved plans
 * are judged at start-up, when a session the server rejects is ended, that a new registration
 * starts with no plans, and which error text a failed code request reports. Each test logs in or
 * launches through the AppTestBase helpers and changes stored preferences or the backend. It then
 * often restarts with killProcess and launchApp so start-up reads the stored state again. Results
 * are read after settle, which the tests rely on to let asynchronous calls answer.
 */
package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ListView;

import jaltetix.com.tw.health_consultant.AppTestBase;
import jaltetix.com.tw.health_consultant.LoginActivity;
import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountManagerTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences file, named after the package, from which the tests read and
     * rewrite the saved order list and the login flag.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Test
    public void savedPlansPastTheirExpiryDateAreMarkedExpiredAndTodaysStillCounts() throws Exception {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        // The saved order list is a JSON array; this test needs the logged-in customer to have at
        // least two stored orders.
        JSONArray orders = new JSONArray(prefs.getString("orderList", null));
        // A date far in the past, so the first plan must come out expired when start-up judges it.
        orders.getJSONObject(0).put("expiry_date", "2020/01/01");
        // Today's date in the same yyyy/MM/dd form: a plan must stay valid on its expiry day, so a
        // comparison that treats today as past fails the second status assertion.
        orders.getJSONObject(1).put("expiry_date", new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
        // commit writes synchronously, so the edited list is stored before the process is killed.
        prefs.edit().putString("orderList", orders.toString()).commit();

        killProcess();
        server.stop(); // the token check fails: the session stays and the saved plans are judged by date
        // Opening on MainActivity with the backend down shows a stored session survives a token
        // check that cannot be made.
        assertEquals(MainActivity.class, launchApp().getClass());
        List<AccountManager.ServiceSet> plans = AccountManager.getCurrentSolutionList();
        assertEquals(ServiceSetStatus.EXPIRED, plans.get(0).status);
        assertEquals(ServiceSetStatus.VALID, plans.get(1).status);
        // The expired verdict is also written back into the stored order list as the text status
        // "expired".
        assertEquals("expired", new JSONArray(prefs.getString("orderList", null)).getJSONObject(0).getString("status"));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsEndsAtStartAndOnSavingTheProfile() throws Exception {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        // The restart leaves the backend without the session just created, which is the case under
        // test at start-up.
        restartBackend();
        killProcess();
        Activity login = launchApp();
        assertEquals(LoginActivity.class, login.getClass());
        // The default is true, so this passes only if the flag was actually written as false, not
        // merely left absent.
        assertFalse(prefs.getBoolean("isLoggedIn", true));

        MainActivity main = logIn(login, CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        // A second restart drops the fresh session while the user is already inside the app, so
        // the rejection must surface on the next server call.
        restartBackend();
        selectTab(main, "我的信息");
        clickRow((ListView) main.findViewById(R.id.listview_my_accout), "编辑个人资料");
        click(main, R.id.btn_details_save);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The rejection ends with a toast, a move to the login screen and no logged-in user.
        assertEquals(LoginActivity.class, follow(main).getClass());
        assertNull(AccountManager.getLoggedInUser());
    }

    @Test
    public void anAccountRegisteredAfterALogOutGetsNoneOfThePreviousUsersPlans() throws Exception {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        AccountManager.logOut();
        String phone = "13800000099";
        // After logOut the new phone must be free: the code request has to report success before
        // registering with it.
        assertEquals("success", failureOfRequestingACode(phone));
        // The backend hands out the code it issued for this phone; the listener stays empty
        // because the test checks state afterwards.
        AccountManager.register(phone, server.validationCode(phone, null), "新用户", "newpass1", "",
                new AccountManager.RegisterResultListener() {
                    @Override
                    public void onSuccess(String userId, String userName) {
                    }

                    @Override
                    public void onFailed(String errorMessage, String errorType) {
                    }
                });
        settle();
        assertEquals("新用户", AccountManager.getLoggedInUser().name);
        // Right after registration the plan list is null, not an empty list.
        assertNull(AccountManager.getCurrentSolutionList());

        killProcess();
        server.stop(); // the token check fails: the saved plans are all there is
        assertEquals(MainActivity.class, launchApp().getClass());
        // After the restart the list is built from storage and is empty, so none of the previous
        // customer's saved orders carried over.
        assertEquals(0, AccountManager.getCurrentSolutionList().size());
    }

    @Test
    public void errorTextsComeFromTheTableThenFromTheServerThenFromTheNetworkState() {
        launchApp();
        assertEquals("参数不足", failureOfRequestingACode("")); // 303: the table's text wins
        assertEquals("该手机号码已注册", failureOfRequestingACode(CUSTOMER_PHONE)); // 311: the server's
        server.stop();
        // With the network present but the server stopped, the text names the unreachable server.
        assertEquals("无法连上伺服器，请稍后再试", failureOfRequestingACode("13800000099"));
        // Removing the active network through Robolectric's ConnectivityManager shadow switches
        // the reported text to the no-network one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("无法连上网路，请稍后再试", failureOfRequestingACode("13800000099"));
    }

    /**
     * Requests a registration code and returns "success", the error message, or "no answer" when
     * neither callback has run once settle returns.
     */
    private String failureOfRequestingACode(String phone) {
        // A one-slot array so the anonymous listener can hand back its result.
        final String[] message = {"no answer"};
        AccountManager.requestRegisterValidationCode(phone, new AccountManager.RequestValidationCodeListener() {
            @Override
            public void onSuccess() {
                message[0] = "success";
            }

            @Override
            public void onFailed(String errorMessage, String errorType) {
                message[0] = errorMessage;
            }
        });
        settle();
        return message[0];
    }
}
