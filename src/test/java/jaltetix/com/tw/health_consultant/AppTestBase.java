package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import kangzhi.health.technology.health_consultant.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the backend replacement, started on the port of the
 * app's service_root. The app's AsyncTasks queue on a paused executor, and settle() runs them and
 * the main looper until both are quiet. Each test starts like a fresh process: the app's static
 * state is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String CUSTOMER_PHONE = "13800000001";
    protected static final String CUSTOMER_PASSWORD = "customer123";
    protected static final String STAFF_PASSWORD = "staff123";

    private static final String[] STATEFUL_CLASSES = {
            "jaltetix.com.tw.health_consultant.MainActivity",
            "jaltetix.com.tw.health_consultant.modules.AccountManager",
            "jaltetix.com.tw.health_consultant.modules.ChatManager",
            "jaltetix.com.tw.health_consultant.modules.ConstantClass",
            "jaltetix.com.tw.health_consultant.modules.ErrorMessage",
            "jaltetix.com.tw.health_consultant.modules.HealthKnowledgeDAO",
            "jaltetix.com.tw.health_consultant.modules.HealthRecordManager",
            "jaltetix.com.tw.health_consultant.modules.MemberManagementDAO",
            "jaltetix.com.tw.health_consultant.modules.OrderManager",
            "jaltetix.com.tw.health_consultant.modules.SelfDiagnosisDAO",
            "jaltetix.com.tw.health_consultant.modules.SolutionManager",
            "jaltetix.com.tw.utilities.CacheManager",
            "jaltetix.com.tw.utilities.NetworkChangeReceiver",
    };

    protected BackendServer server;
    protected PausedExecutorService executor;

    @Before
    public void startBackend() throws Exception {
        killProcess();
        String serviceRoot = RuntimeEnvironment.getApplication().getString(R.string.service_root);
        server = BackendServer.start(Uri.parse(serviceRoot).getPort());
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** The end of a test is the end of its process. */
    @After
    public void stopBackend() {
        pauseResumedActivities();
        server.stop();
        executor.shutdownNow();
    }

    /** What a new process would see: the app's static fields back at their defaults. */
    protected static void killProcess() throws Exception {
        pauseResumedActivities();
        for (String name : STATEFUL_CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    field.set(null, type == boolean.class ? false : type == int.class ? 0 : null);
                }
            }
        }
    }

    /** Runs queued requests and main-looper work until nothing is left to do. */
    protected void settle() {
        for (int i = 0; i < 200; i++) {
            int ran = executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            if (ran == 0 && !executor.hasQueuedTasks()) {
                return;
            }
        }
    }

    /** Lets the given time pass on the main looper, settling the work it starts. */
    protected void advance(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Starts the launcher activity and returns the activity it hands over to. */
    protected Activity launchApp() {
        SplashActivity splash = show(SplashActivity.class, null);
        advance(100);
        advance(1000);
        return follow(splash);
    }

    /** Builds and shows the activity that the given one started last. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), next);
        Activity activity = show(classOf(next), next);
        settle();
        return activity;
    }

    /** Creates, starts and resumes an activity. */
    protected <T extends Activity> T show(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the login screen and returns the main screen it opens. */
    protected MainActivity logIn(Activity login, String phone, String password) {
        assertEquals(LoginActivity.class, login.getClass());
        type(login, R.id.edit_login_phone_num, phone);
        type(login, R.id.edit_login_password, password);
        click(login, R.id.btn_login);
        return (MainActivity) follow(login);
    }

    /** A new backend process on the same port: the sessions it issued are gone. */
    protected void restartBackend() {
        int port = server.port();
        server.stop();
        server = BackendServer.start(port);
    }

    /** Starts the app logged out and logs in with the given account. */
    protected MainActivity startLoggedIn(String phone, String password) {
        return logIn(launchApp(), phone, password);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected void click(View view) {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    /** The texts of the visible TextViews on the main screen's page, in layout order, each followed by "|". */
    protected static String page(Activity main) {
        return texts(main.findViewById(R.id.rlt_layout_main_fragment_pages));
    }

    /** The texts of the visible TextViews under the view, in layout order, each followed by "|". */
    protected static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.append(((TextView) view).getText()).append('|');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Selects the main screen's tab that shows the given text. */
    protected void selectTab(Activity main, String text) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_main);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (text.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                settle();
                return;
            }
        }
        throw new AssertionError("no tab " + text);
    }

    /** Taps the row of the list that shows the given text. */
    protected void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Whether the view or a view inside it is a TextView showing exactly the given text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pauses the activities still in front, as the end of their process would, so that their
     * timers (HomeTabFragment's page timer is a real thread) stop posting to the next process.
     */
    private static void pauseResumedActivities() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
    }

    /** Taps a row of the given list, as the user taps it on screen. */
    protected void clickRow(Activity activity, int listId, int position) {
        clickRow((ListView) activity.findViewById(listId), position);
    }

    /** Taps a row of the list, as the user taps it on screen. */
    protected void clickRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        settle();
    }

    /** Taps a child row of the given expandable list. */
    protected void clickChild(Activity activity, int listId, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(listId);
        clickRow(activity, listId, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /** Rotates the screen: the main screen is built again from its saved state. */
    protected MainActivity recreate(MainActivity main) {
        main.recreate();
        settle();
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof MainActivity && activity != main) {
                return (MainActivity) activity;
            }
        }
        throw new AssertionError("not recreated");
    }
}
