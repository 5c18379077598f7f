/*
 * Hosts every page of the app in one fragment container under a toolbar and a bottom TabLayout
 * whose tabs depend on the logged-in user's role. Selecting a tab clears the back stack and
 * replaces the container's fragment, while deeper pages such as the solution list or consultant
 * list are pushed onto the back stack. Static fields hold the toolbar, title view, options menu,
 * progress views and navigation icon id, so other code can call the static helpers to change
 * titles, menu items and progress without an activity reference. The stored navigation icon id
 * decides what a toolbar navigation click does, and onBackPressed either sends the user to the
 * launcher from a top-level page or pops one back-stack entry.
 */
package jaltetix.com.tw.health_consultant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvetro.dexguard.runtime.detection.TamperDetector;

import jaltetix.com.tw.health_consultant.fragments.AccountOperationFragment;
import jaltetix.com.tw.health_consultant.fragments.ConsultantTabFragment;
import jaltetix.com.tw.health_consultant.fragments.HealthFileTabFragment;
import jaltetix.com.tw.health_consultant.fragments.HomeTabFragment;
import jaltetix.com.tw.health_consultant.fragments.ModuleDevelopmentTestingFragment;
import jaltetix.com.tw.health_consultant.fragments.MyConsultantsFragment;
import jaltetix.com.tw.health_consultant.fragments.MyMembersFragment;
import jaltetix.com.tw.health_consultant.fragments.OrderOperationEntryFragment;
import jaltetix.com.tw.health_consultant.fragments.TwoLevelsListViewFragment;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ConstantClass;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Hospital;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class MainActivity extends AppCompatActivity {

    private static final String LOG_TAG = "MainActivity";

    private final String TAB_HOME = "TAB_HOME";
    private final String TAB_CONSULTANT = "TAB_CONSULTANT";
    private final String TAB_HEALTH_FILE="TAB_HEALTH_FILE";
    private final String TAB_MY_MESSAGE = "TAB_MY_MESSAGE";
    private final String TAB_COMPONENT_DEV = "TAB_COMPONENT_DEV";
    private final String TAB_ORDERS="TAB_ORDERS";
    private final String TAB_MEMBERS="TAB_MEMBERS";

    private final String HOSPITAL_ID="HOSPITAL_ID";
    private final String APP_NAME="智医在线";
    private final String HOSPITAL_NAME="台大醫院";
    private final String TEAM_DETAIL="團隊詳情";
    private final String MY_CONSULTANT="我的健康师";

    private Hospital hospital;

    /**
     * Static so the static showProgress can reach it; it is created in onCreate, and each new
     * activity instance replaces it.
     */
    private static ProgressDialog dialog;
    private TabLayout tabLayout;
    private Bundle bundle;

    /**
     * Parallel to the tabs: index i holds the icon for tab i when selected (active) or not
     * (inactive), so every addTab must be paired with exactly one add to each list.
     */
    private List<Integer> activeIconDrawables;
    private List<Integer> inactiveIconDrawables;

    /**
     * The single container that every page fragment is added to or replaced in.
     */
    public static RelativeLayout rltLayoutFragmentPages;

    /**
     * Set in onCreateOptionsMenu; setDisplayMenuItem and setHideMenuItem dereference it, so they
     * may only run after the menu exists.
     */
    public static Menu optionsMenu;
    /**
     * Hold the last item hidden and the last item shown by the static helpers.
     */
    public static MenuItem preMenuItem;
    public static MenuItem currentMenuItem;

    private static View.OnClickListener navIconClickListener;

    /**
     * Compared by navIconClickListener to choose the click action; 0, the starting value, matches
     * no branch, so clicks do nothing until an icon is set.
     */
    private static int curNavIconDrawableId= 0;

    public static Toolbar toolbar;
    public static TextView textToolbarTitle;

    public static ProgressBar progressBar;


    /**
     * Fills the static fields, builds the tabs and installs the navigation click handling; the
     * fields must be set before any static helper runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes this instance so code elsewhere can call its instance methods, such as
        // setToobarEvent in onOptionsItemSelected.
        ConstantClass.mainActivityInstance = this;

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in title is blanked because the title is drawn in textToolbarTitle instead.
        toolbar.setTitle("");
        // Must be found before setToolbarTitle runs on the next line, which writes to this static
        // field.
        textToolbarTitle = (TextView) findViewById(R.id.text_toolbar_title);
        MainActivity.setToolbarTitle(APP_NAME);

        setSupportActionBar(toolbar);

        progressBar = (ProgressBar) findViewById(R.id.progress_main);
        rltLayoutFragmentPages = (RelativeLayout) findViewById(R.id.rlt_layout_main_fragment_pages);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_main);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // A recreated activity gets its pages back from the saved state.
        if (savedInstanceState == null)
            initHomeFragment();

        // Runs on every creation, so the tabs are rebuilt even when the pages come back from saved
        // state.
        initTabFragmentPages();

        dialog = new ProgressDialog(this);

        navIconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous icon acts as back, so it gets the same handling as the system back
                // button.
                if (curNavIconDrawableId == R.drawable.previous) {
                    Log.d(LOG_TAG, "click on previous");
                    onBackPressed();
                } else if (curNavIconDrawableId == R.drawable.ic_switch_consultants) {
                    Log.d(LOG_TAG, "click on ic_switch_consultants");

                    FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MyConsultantsFragment myConsultantsFragment = new MyConsultantsFragment();
                    fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                            myConsultantsFragment, "myConsultantsFragment");
                    // Stacked so back returns to the consultant tab; onBackPressed also rebuilds
                    // that tab when it finds MyConsultantsFragment on top.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // setHideMenuItem dereferences optionsMenu, so the options menu must already have
                    // been created.
                    MainActivity.setHideMenuItem(R.id.item_purchase_service);
                    MainActivity.setToolbarTitle(MY_CONSULTANT);
                    // Changing the icon also changes what the next navigation click does: it now
                    // goes back instead of opening the list again.
                    MainActivity.this.setToobarEvent(R.drawable.previous);
                }
            }
        };
        toolbar.setNavigationOnClickListener(navIconClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        optionsMenu = menu;
        // setHideMenuItem and setDisplayMenuItem need optionsMenu, which exists only after this
        // method has run.
        getMenuInflater().inflate(R.menu.menu_main, optionsMenu);
        // Register_item starts hidden; every other item stays visible until a page hides it.
        setHideMenuItem(R.id.Register_item);
        return true;
    }

    /**
     * Handles the up button and the purchase item itself and returns true for them; any other item
     * goes to the superclass and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean result = true;

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.item_purchase_service) {
            Log.d(LOG_TAG, "on item_purchase_service selected");

            //show solution list
            FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            TwoLevelsListViewFragment twoLevelsListViewFragment =
                    TwoLevelsListViewFragment.newInstance(TwoLevelsListViewFragment.ListType.SOLUTION_LIST);
            fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                    twoLevelsListViewFragment, "twoLevelsListViewFragment");
            // Pushed onto the back stack so back pops the solution list and shows the page beneath
            // it.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            setToolbarTitle(this.getApplicationContext().getResources().getString(R.string.PurchaseService));
            // The purchase and hospital introduction items are hidden while the solution list is
            // open; a later showTabConsultant shows the purchase item again.
            setHideMenuItem(R.id.item_purchase_service);
            setHideMenuItem(R.id.Hospital_introduction_item);
            if (ConstantClass.mainActivityInstance != null) {
                ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Adds the home page without a back-stack entry, so back from it is handled as a top-level
     * page.
     */
    private void initHomeFragment() {
        //set default page to home page
        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        HomeTabFragment homeTabFragment = new HomeTabFragment();
        fragmentTransaction.add(R.id.rlt_layout_main_fragment_pages,
                homeTabFragment, "homeTabFragment");
        fragmentTransaction.commit();
    }

    /**
     * The role picks the middle tabs. NORMAL_USER gets 4 tabs (home, consultant, health file,
     * message), CONSULTANT or DOCTOR 3 (home, members, message), TOLL_COLLECTOR 4 (home, members,
     * orders, message), and any other role 2 (home, message).
     */
    private void initTabFragmentPages(){
        activeIconDrawables = new ArrayList<>();
        inactiveIconDrawables = new ArrayList<>();

        // The user's role is read without a null check, so a logged-in user must exist before this
        // activity is created.
        AccountManager.User user = AccountManager.getLoggedInUser();

        tabLayout = (TabLayout) findViewById(R.id.tab_main);
        // Only the home tab starts with its active icon, since home is the default page; every
        // later tab starts inactive.
        tabLayout.addTab(tabLayout.newTab().setText("首页").setTag(TAB_HOME).setIcon(R.drawable.manu_01a));
        activeIconDrawables.add(R.drawable.manu_01a); inactiveIconDrawables.add(R.drawable.manu_01);

        if (user.role == AccountManager.Role.NORMAL_USER) {
            tabLayout.addTab(tabLayout.newTab().setText("健康师").setTag(TAB_CONSULTANT).setIcon(R.drawable.manu_02));
            activeIconDrawables.add(R.drawable.manu_02a); inactiveIconDrawables.add(R.drawable.manu_02);

            tabLayout.addTab(tabLayout.newTab().setText("健康档案").setTag(TAB_HEALTH_FILE).setIcon(R.drawable.manu_03));
            activeIconDrawables.add(R.drawable.manu_03a); inactiveIconDrawables.add(R.drawable.manu_03);
        }
        else if (user.role == AccountManager.Role.CONSULTANT || user.role == AccountManager.Role.DOCTOR) {
            tabLayout.addTab(tabLayout.newTab().setText("我的会员").setTag(TAB_MEMBERS).setIcon(R.drawable.manu_02));
            activeIconDrawables.add(R.drawable.manu_02a); inactiveIconDrawables.add(R.drawable.manu_02);
        }
        else if (user.role == AccountManager.Role.TOLL_COLLECTOR) {
            tabLayout.addTab(tabLayout.newTab().setText("我的会员").setTag(TAB_MEMBERS).setIcon(R.drawable.manu_02));
            activeIconDrawables.add(R.drawable.manu_02a); inactiveIconDrawables.add(R.drawable.manu_02);

            tabLayout.addTab(tabLayout.newTab().setText("订单处理").setTag(TAB_ORDERS).setIcon(R.drawable.manu_04));
            activeIconDrawables.add(R.drawable.manu_04a); inactiveIconDrawables.add(R.drawable.manu_04);
        }

        tabLayout.addTab(tabLayout.newTab().setText("我的信息").setTag(TAB_MY_MESSAGE).setIcon(R.drawable.manu_04));
        activeIconDrawables.add(R.drawable.manu_04a); inactiveIconDrawables.add(R.drawable.manu_04);

        Log.d("mydebug", "TabCount"+ tabLayout.getTabCount());

        // Tab selection drives all top-level navigation; reselecting the current tab reaches the
        // empty onTabReselected, so the page is not rebuilt.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                /* Note: empty String and null String are different
                   "" is not null and null is not "" */
                String tag = tab.getTag() + "";
                if (tag != null) {
                    if (TAB_HOME.equals(tag)) {
                        // Clearing first queues the back-stack pops ahead of the replace committed
                        // below, so the new top-level page sits on an empty stack.
                        removeAllfragment();
                        HomeTabFragment homeTabFragment = new HomeTabFragment();
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                                homeTabFragment, "homeTabFragment");
                        fragmentTransaction.commit();
                        // Hides the page container behind the loading dialog until
                        // showProgress(false) is called.
                        showProgress(true);
                        allMenuItemHide();
                        // Top-level pages show no up arrow.
                        MainActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        MainActivity.setToolbarTitle(APP_NAME);
                        Log.d(LOG_TAG, "setToolbarTitle(" + APP_NAME + ")");
                    }
                    else if (TAB_CONSULTANT.equals(tag)) {
                        // Shares its logic with onBackPressed, which rebuilds the consultant tab
                        // when leaving MyConsultantsFragment.
                        showTabConsultant();
                    }
                    else if (TAB_HEALTH_FILE.equals(tag)) {
                        removeAllfragment();
                        HealthFileTabFragment healthFileTabFragment=new HealthFileTabFragment();
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                                healthFileTabFragment, "healthFileTabFragment");
                        fragmentTransaction.commit();
                        allMenuItemHide();
                        MainActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                    else if (TAB_COMPONENT_DEV.equals(tag)) {
                        removeAllfragment();

                        ModuleDevelopmentTestingFragment moduleDevelopmentTestingFragment = new ModuleDevelopmentTestingFragment();
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                                moduleDevelopmentTestingFragment, "moduleDevelopmentTestingFragment");
                        fragmentTransaction.commit();
                    } else if (TAB_MEMBERS.equals(tag)) {
                        removeAllfragment();
                        MyMembersFragment myMembersFragment = new MyMembersFragment();
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                                myMembersFragment, "MyMembersFragment");
                        fragmentTransaction.commit();

                        allMenuItemHide();
                        MainActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                    else if (TAB_ORDERS.equals(tag)) {
                        removeAllfragment();
                        OrderOperationEntryFragment orderOperationEntryFragment = new OrderOperationEntryFragment();
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                                orderOperationEntryFragment, "OrderOperationEntryFragment");
                        fragmentTransaction.commit();

                        allMenuItemHide();
                        MainActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                    else if (TAB_MY_MESSAGE.equals(tag)) {
                        removeAllfragment();
                        AccountOperationFragment accountOperationFragment = new AccountOperationFragment();
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                                accountOperationFragment, "accountOperationFragment");
                        fragmentTransaction.commit();
                        allMenuItemHide();
                        MainActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }

                    // Refreshes every tab's icon by position. For a NORMAL_USER choosing the
                    // health file tab (tag TAB_HEALTH_FILE at index 2), tab 2 gets manu_03a and
                    // tabs 0, 1 and 3 get their inactive icons.
                    int tabCount = tabLayout.getTabCount();
                    for (int i = 0; i < tabCount; i++) {
                        TabLayout.Tab checkingTab = tabLayout.getTabAt(i);
                        Log.d(LOG_TAG, "checkingTab.tag = " + checkingTab.getTag() + ", tag = " + tag);
                        if (checkingTab.getTag().equals(tag)) {
                            checkingTab.setIcon(activeIconDrawables.get(i));//进行切换
                        } else {
                            checkingTab.setIcon(inactiveIconDrawables.get(i));//进行切换
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
    /**
     * Finishes this activity after starting LoginActivity, so back from the login screen does not
     * return here.
     */
    public void forceLogOut(){
        Intent intent=new Intent();
        intent.setClass(MainActivity.this, LoginActivity.class);
        MainActivity.this.startActivity(intent);
        MainActivity.this.finish();
    }
    /**
     * Top-level pages send the user to the launcher instead of finishing the activity; the
     * consultant list returns to its tab; any other fragment, or none, pops one back-stack entry.
     */
    @Override
    public void onBackPressed() {
        Log.d("mydebug","stack:"+String.valueOf(getSupportFragmentManager().getBackStackEntryCount()));
        int backStackNum = getSupportFragmentManager().getBackStackEntryCount();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.rlt_layout_main_fragment_pages);

        Log.d(LOG_TAG, "backStackNum = " + backStackNum);
        Log.d(LOG_TAG, "currentFragment = " + currentFragment);

        boolean backToHome = false;

        if (currentFragment instanceof HomeTabFragment) {
            backToHome = true;
        } else if (currentFragment instanceof ConsultantTabFragment) {
            backToHome = true;
        } else if (currentFragment instanceof HealthFileTabFragment) {
            backToHome = true;
        } else if (currentFragment instanceof AccountOperationFragment) {
            backToHome = true;
        } else if (currentFragment instanceof MyMembersFragment || currentFragment instanceof OrderOperationEntryFragment) {
            backToHome = true;
        } else if (currentFragment instanceof MyConsultantsFragment) {//我的健康师
            showTabConsultant();
            return;
        }

        if (backToHome) {
            // Starting the launcher only moves the app to the background; the activity and its
            // fragments stay alive.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Shows each given item and leaves the last one in currentMenuItem. Every id must exist in
     * menu_main, since the found item is used without a null check.
     */
    public static void setDisplayMenuItem(int... displayMenuItem) {
        for (int i = 0; i < displayMenuItem.length; i++) {
            currentMenuItem = optionsMenu.findItem(displayMenuItem[i]);
            currentMenuItem.setVisible(true);
        }
    }

    /**
     * Hides each given item and leaves the last one in preMenuItem; the same menu_main rule holds.
     */
    public static void setHideMenuItem(int... hideMenuItem) {
        for (int i = 0; i < hideMenuItem.length; i++) {
            preMenuItem = optionsMenu.findItem(hideMenuItem[i]);
            preMenuItem.setVisible(false);
        }
    }

    /**
     * Unlike the two helpers above, it checks optionsMenu for null and does nothing when the menu
     * is not yet created.
     */
    public static void allMenuItemHide() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem menuItem = optionsMenu.getItem(i);
                menuItem.setVisible(false);
            }
        }
    }

    //设置toolbar的导航图标
    public static void setToolbarEvent(int resourceId) {
        MainActivity.curNavIconDrawableId = resourceId;

        if (resourceId > 0) {
            MainActivity.toolbar.setNavigationIcon(resourceId);
        } else {
            MainActivity.toolbar.setNavigationIcon(null);
        }
    }

    /**
     * Instance variant that also turns on the up arrow, so it needs the support action bar set in
     * onCreate.
     */
    public void setToobarEvent(int resourceId){
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.curNavIconDrawableId = resourceId;

        if (resourceId > 0) {
            MainActivity.toolbar.setNavigationIcon(resourceId);
        } else {
            MainActivity.toolbar.setNavigationIcon(null);
        }
    }

    //此方法是修改toolbar中间的字
    public static void setToolbarTitle(String title) {
        MainActivity.textToolbarTitle.setText(title);
        MainActivity.textToolbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Does nothing unless both views from onCreate are set. With true, the loading dialog and
     * progress bar appear and the container is set to GONE, taking no layout space; false reverses
     * all three.
     */
    public static void showProgress(boolean show) {
        if (MainActivity.progressBar != null && MainActivity.rltLayoutFragmentPages != null) {
            if (show) {
                dialog.setMessage("Loading...");
                dialog.show();
                MainActivity.progressBar.setVisibility(View.VISIBLE);
                MainActivity.rltLayoutFragmentPages.setVisibility(View.GONE);
            } else {
                dialog.dismiss();
                MainActivity.progressBar.setVisibility(View.GONE);
                MainActivity.rltLayoutFragmentPages.setVisibility(View.VISIBLE);
            }
        }
    }
    //全fragment清除
    public void removeAllfragment() {
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < stackCount; i++) {
            int id = getSupportFragmentManager().getBackStackEntryAt(i).getId();
            // With POP_BACK_STACK_INCLUSIVE, the entry and everything
            // above it are popped. Popping is queued, so getBackStackEntryAt(i) still sees the
            // original entries while the loop runs.
            getSupportFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private String getHospitalId() {//hospitalId
        String[] hospitalIds = null;
        String hospitalId = "";

        hospitalIds = SolutionManager.getHospitalIds();
        if (hospitalIds != null && hospitalIds.length > 0) {
            if (hospitalIds.length > 0) {
                hospitalId = hospitalIds[0];
                hospital = SolutionManager.getHospitalById(hospitalId);
                Log.d("mydebug", "HospitalIds:" + hospitalId);
            }
        }

        return hospitalId;
    }

    /**
     * Clears the stack, replaces the page with the consultant tab and shows the purchase item, so
     * the options menu must already exist. The switch icon it sets makes the next navigation click
     * open MyConsultantsFragment.
     */
    private void showTabConsultant() {
        Log.d(LOG_TAG, "in showTabConsultant()");
        removeAllfragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ConsultantTabFragment consultantTabFragment = new ConsultantTabFragment();
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                consultantTabFragment, "consultantTabFragment");

        MainActivity.setDisplayMenuItem(R.id.item_purchase_service);
        setToobarEvent(R.drawable.ic_switch_consultants);
        MainActivity.setToolbarTitle(APP_NAME);
        // Committed after the toolbar changes; the pops queued by removeAllfragment above still
        // run first because they were queued earlier.
        fragmentTransaction.commit();
    }

    private void visibleTabConsultant() {
        Log.d(LOG_TAG, "in visibleTabConsultant()");
    }

    /**
     * After normal destruction, checks the installed package with TamperDetector.checkApk.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        int result = TamperDetector.checkApk(this);
        // A non-zero result ends the whole app process, not just this activity; zero lets
        // destruction finish normally.
        if (result != 0) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }
}
