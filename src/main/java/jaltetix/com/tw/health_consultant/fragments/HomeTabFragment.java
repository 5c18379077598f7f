/*
 * Builds the home tab: a horizontal row of experts, a news image pager that advances on its own, a
 * list of health tips, and one forum post and one ad, each picked as the newest by release time.
 * onCreate asks HealthKnowledgeDAO for the categories and splits them by fixed index into four
 * article lists. onCreateView then inflates the page once from those lists and wires taps that
 * replace the main container with a detail, list or expert fragment on the back stack. onResume
 * starts a Timer whose ticks reach the pager through a Handler, and onPause cancels it.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.HealthNewsAdapter;
import jaltetix.com.tw.health_consultant.adapters.HealthNoteAdapter;
import jaltetix.com.tw.health_consultant.adapters.ImagePagerAdapter;
import jaltetix.com.tw.health_consultant.dao.ArticleListDAO;
import jaltetix.com.tw.health_consultant.modules.ConstantClass;
import jaltetix.com.tw.health_consultant.modules.HealthKnowledgeDAO;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeArticle;
import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeCategory;
import jaltetix.com.tw.ui_component.UrlImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kangzhi.health.technology.health_consultant.R;

public class HomeTabFragment extends Fragment {

    private static final String LOG_TAG = "HomeTagFragment";

    /**
     * Set as the toolbar title every time onCreateView returns, which also restores it after
     * coming back from a page that changed it.
     */
    private final String APP_NAME = "智医在线";
    /**
     * Shared by the forum and ad sections: it first holds the newest forum index, then is
     * overwritten with the newest ad index. If parsing throws, the value from before is kept.
     */
    private int newPosition;

    private View v;
    private RecyclerView rclviewHorizontal;
    private LinearLayoutManager linearLayoutManager = null;
    private GridLayoutManager gridLayoutManager = null;
    private TextView textHealthNewsTitle, textHealthNewsSubject, textForumTitle, textAdTitle,
            textForumContent, textForumSubject, textTipsTitle;
    private ViewPager viewPager;
    private ImagePagerAdapter imagePagerAdapter;
    private ListView listViewHealthTips;
    private UrlImageView imageForum, imageAd;

    /**
     * A new Timer is made on each resume, because a Timer that has been cancelled cannot schedule
     * again.
     */
    private Timer timer;

    private Button btnDisplayAllExperts;

    // 横向滑动所需要的数据列表
    private final List<Map<String, Object>> data = new ArrayList<>();
    private final String  HEALTH_NEWS = "HEALTH_NEWS";
    /**
     * Passed to HealthNewsAdapter as the mode for the expert row.
     */
    private final String DOCTORS = "DOCTORS";
    private HealthNewsAdapter healthNewsAdapter;
    private HealthNoteAdapter healthNoteAdapter;

    /**
     * Number of news articles. It is both the page count given to the pager and the length of
     * imageUrls.
     */
    private int listArticleSize;
    /**
     * Built in step with listHealthArticleNews, so entry i is the image of news article i.
     */
    private String [] imageUrls;
    /**
     * Categories arrive in a fixed order that the code depends on: 0 is tips, 1 is news, 2 is
     * forum and 3 is ad.
     */
    private List<HealthKnowledgeCategory> listHealthInfoCategory;
    private List<HealthKnowledgeArticle> listHealthArticleNews;
    private List<HealthKnowledgeArticle> listHealthArticleTips;
    private List<HealthKnowledgeArticle> listHealthArticleForum;
    private List<HealthKnowledgeArticle> listHealthArticleAd;

    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public HomeTabFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeTabFragment.
     */
    public static HomeTabFragment newInstance(String param1, String param2) {
        HomeTabFragment fragment = new HomeTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // Keeps this instance across configuration changes, so the loaded lists survive and
        // onCreateView can reuse them. The cached view v belongs to the old activity and is
        // dropped in onDetach.
        setRetainInstance(true);

        // onCreateView builds the page only if this callback has already given the lists. It runs
        // at once when the articles are loaded; when they must be fetched, it runs after
        // onCreateView, which has left the page empty.
        HealthKnowledgeDAO.getAllHealthInfoArticles(new HealthKnowledgeDAO.HealthInfoArticlesCallback() {
            @Override
            public void onDataGotten(List<HealthKnowledgeCategory> categories) {
                listHealthInfoCategory = categories;
                // The four lists are taken by fixed position. With fewer than four categories, get
                // throws IndexOutOfBoundsException partway through, after listHealthInfoCategory
                // is already set.
                listHealthArticleTips = listHealthInfoCategory.get(0).articleList;
                listHealthArticleNews = listHealthInfoCategory.get(1).articleList;
                listArticleSize = listHealthArticleNews.size();
                imageUrls = new String[listArticleSize];
                // Copies each news article's image URL in list order, so pager page i and article
                // i refer to the same item.
                for (int i = 0; i < listArticleSize; i++) {
                    imageUrls[i] = listHealthArticleNews.get(i).imageUrl;
                }
                listHealthArticleForum = listHealthInfoCategory.get(2).articleList;
                listHealthArticleAd = listHealthInfoCategory.get(3).articleList;
            }

            @Override
            public void failedToGetHealthArticles() {
                // The page was left empty; the user is told why.
                MainActivity.showProgress(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "暂时无法取得资料", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once per activity. Later calls, such as returning from the back stack,
        // reuse v and skip this whole block. Without the articles there is no page to build.
        if (v == null && listHealthInfoCategory != null) {
            // Inflate the layout for this fragment
            v = inflater.inflate(R.layout.fragment_home_tab, container, false);


            // *** 可左右滑动的专家
            rclviewHorizontal = (RecyclerView) v.findViewById(R.id.rclview_home_horizontal);
            // Horizontal orientation with no reversal, so the experts scroll left to right.
            linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rclviewHorizontal.setLayoutManager(linearLayoutManager);
            rclviewHorizontal.setItemAnimator(new DefaultItemAnimator());
            // Tells RecyclerView that item changes never change its own size, which lets it skip a
            // full relayout.
            rclviewHorizontal.setHasFixedSize(true);
            // Has to run after the layout manager is set, because its click handler scrolls
            // through linearLayoutManager.
            initRecyclerViewHorizontal();

            // *** 健康资讯
            textHealthNewsTitle = (TextView) v.findViewById(R.id.text_health_news_title);
            // Section titles come from the category names, not from fixed strings.
            textHealthNewsTitle.setText(listHealthInfoCategory.get(1).categoryName);
            textHealthNewsSubject = (TextView) v.findViewById(R.id.text_health_news_subject);
            viewPager = (ViewPager) v.findViewById(R.id.viewpager_home_health_news);

            imagePagerAdapter = new ImagePagerAdapter(getActivity(), listArticleSize, imageUrls, new ImagePagerAdapter.OnPageClickListener() {
                @Override
                public void onPageClick() {
                    // The pager pages were built from the news list in order, so the current page
                    // index selects the matching article.
                    int curIndex = viewPager.getCurrentItem();
                    HealthKnowledgeArticle article = listHealthArticleNews.get(curIndex);
                    Log.d(LOG_TAG, "article:" + article.subject);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();
                    // The bundle stays empty here, so unlike a tip the news detail gets no
                    // fragment_title.
                    ContentPageFragment contentPageFragment = ContentPageFragment.newInstance(bundle, article);

                    // Switches the toolbar icon to the back arrow before leaving the home page.
                    MainActivity.setToolbarEvent(R.drawable.previous);
                    fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, contentPageFragment, "contentPageFragment");
                    // Pressing Back pops this transaction and calls onCreateView again, which
                    // returns the kept view v.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            viewPager.setAdapter(imagePagerAdapter);
            // Keeps the subject text under the pager in sync with the page being shown.
            getViewPagerChangeEvent();

            // *** 健康常识

            textTipsTitle = (TextView) v.findViewById(R.id.text_health_news_tips_title);
            textTipsTitle.setText(listHealthInfoCategory.get(0).categoryName);
            listViewHealthTips = (ListView) v.findViewById(R.id.listview_home_tips);
            initListTips();

            // *** 社区（论坛）

            textForumTitle = (TextView) v.findViewById(R.id.text_health_forum_title);
            textForumTitle.setText(listHealthInfoCategory.get(2).categoryName);
            textForumSubject = (TextView) v.findViewById(R.id.text_health_forum_subject);
            textForumContent = (TextView) v.findViewById(R.id.text_health_forum_content);
            imageForum = (UrlImageView) v.findViewById(R.id.image_home_forum);

            try {
                // Chooses the forum article with the newest release time to feature.
                newPosition = ComputeLatestRelease(2);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // For an empty forum list ComputeLatestRelease returns 0, and 0 < 0 fails, so the
            // subject, content and image stay blank.
            if (newPosition < listHealthArticleForum.size()) {
                textForumSubject.setText(listHealthArticleForum.get(newPosition).subject);
                textForumContent.setText(listHealthArticleForum.get(newPosition).content);
                imageForum.setImageUrl(listHealthArticleForum.get(newPosition).imageUrl, null);
            }

            // Tapping the image opens the whole forum list, not just the featured post.
            imageForum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayForumList();
                }
            });

            // *** 广告

            textAdTitle = (TextView) v.findViewById(R.id.text_health_ad_title);
            textAdTitle.setText(listHealthInfoCategory.get(3).categoryName);
            imageAd = (UrlImageView) v.findViewById(R.id.image_home_ad);

            try {
                // Same selection for ads. It overwrites the forum index, which has already been
                // used above.
                newPosition = ComputeLatestRelease(3);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The same empty-list guard as the forum section, so no image is loaded when there are
            // no ads.
            if (newPosition < listHealthArticleAd.size()) {
                imageAd.setImageUrl(listHealthArticleAd.get(newPosition).imageUrl, null);
            }
            imageAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayAdList();
                }
            });

            // *** 查看所有专家

            btnDisplayAllExperts = (Button) v.findViewById(R.id.btn_display_all_experts);
            btnDisplayAllExperts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayAllExperts();
                }
            });

            // Hides the loading indicator once the page is built. On failure,
            // failedToGetHealthArticles hides it instead.
            MainActivity.showProgress(false);

            // The section title rows open the same lists as their images, so either tap works.
            LinearLayout layoutForumTitle = (LinearLayout) v.findViewById(R.id.layout_forum_title);
            LinearLayout layoutAdTitle = (LinearLayout) v.findViewById(R.id.layout_ad_title);

            layoutForumTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayForumList();
                }
            });

            layoutAdTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayAdList();
                }
            });
        }

        // Runs on every call, including when v is reused or still null. It resets the title,
        // clears the navigation icon with 0 and hides the menu items, undoing what the display
        // methods set. A null v leaves the fragment with no view.
        MainActivity.setToolbarTitle(APP_NAME);
        MainActivity.setToolbarEvent(0);
        MainActivity.allMenuItemHide();

        Log.d(LOG_TAG, "end of HomeTagFragment onCreateView");
        return v;
    }

    private void displayForumList () {
        Log.d(LOG_TAG, "displayForumList");
        Bundle bundle = new Bundle();
        // Wraps the forum articles in an ArticleListDAO so that GeneralListPageFragment can show
        // them.
        ArticleListDAO articleListDAO = new ArticleListDAO(getContext(), listHealthArticleForum);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        GeneralListPageFragment fragment = GeneralListPageFragment.newInstance(bundle, articleListDAO);
        // Replaces the whole main container and uses the same tag as the ad list, because only one
        // of the two lists is shown at a time.
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, fragment, "generalListFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Titles the list page with the forum category name and hides the purchase and
        // hospital-introduction menu items, which the list page does not use.
        MainActivity.setToolbarTitle(listHealthInfoCategory.get(2).categoryName);
        MainActivity.setHideMenuItem(R.id.item_purchase_service);
        MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
        // The back-arrow icon is set only when MainActivity has published its instance. Otherwise
        // the toolbar keeps its current icon.
        if (ConstantClass.mainActivityInstance != null)
            ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);

    }

    private void displayAdList () {
        Log.d(LOG_TAG, "displayAdList");
        Bundle bundle = new Bundle();
        // Same flow as displayForumList, but with the ad articles and the category 3 name.
        ArticleListDAO articleListDAO = new ArticleListDAO(getContext(), listHealthArticleAd);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        GeneralListPageFragment fragment = GeneralListPageFragment.newInstance(bundle, articleListDAO);
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, fragment, "generalListFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        MainActivity.setToolbarTitle(listHealthInfoCategory.get(3).categoryName);
        MainActivity.setHideMenuItem(R.id.item_purchase_service);
        MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
        if (ConstantClass.mainActivityInstance != null)
            ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);
    }

    /**
     * Forwards the URI to mListener and does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts auto-scrolling each time the tab becomes visible again.
        setDynamicViewPager();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while the tab is not visible. The next onResume creates a new Timer.
        timer.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Drops the view tied to the old activity, so the next onCreateView inflates a new one.
        v = null;
    }

    private void initRecyclerViewHorizontal() {

        // 添加数据
        data.clear();

        // data is a field that survives rebuilds of the view, which is why it is cleared above.
        // Each expert then adds exactly one map, so the row count equals the number of experts.
        List<Employee> experts = SolutionManager.getAllExperts();
        for (int i = 0; i < experts.size() ; i++) {
            Map<String, Object> temp = new HashMap<>();

            Employee expert = experts.get(i);
            // The text key includes the row index. For example, row 3 stores "NO3" with the title
            // and name separated by a newline.
            temp.put("NO" + i, expert.title+"\n" + expert.name);
            temp.put("photo_file_name", expert.getPhotoUrl(getActivity()));
            temp.put("EmployeeId", expert.id);

            data.add(temp);
        }

        healthNewsAdapter = new HealthNewsAdapter(getActivity(), data, DOCTORS);
        healthNewsAdapter.setFragment(this);
        rclviewHorizontal.setAdapter(healthNewsAdapter);
        healthNewsAdapter.setOnItemClickListener(new HealthNewsAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String data) {
                // The clicked item's string is parsed as a position, so a non-numeric value throws
                // NumberFormatException. The item is then scrolled to 2 px from the start edge.
                linearLayoutManager.scrollToPositionWithOffset(Integer.parseInt(data), 2);
            }
        });
    }

    /**
     * Opens the department-and-experts list on the back stack and sets the toolbar and menu the
     * same way the list pages do.
     */
    private void displayAllExperts() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        TwoLevelsListViewFragment twoLevelsListViewFragment = TwoLevelsListViewFragment.newInstance(TwoLevelsListViewFragment.ListType.DEPARTMENT_EXPERTS);
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, twoLevelsListViewFragment, "twoLevelsListViewFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        MainActivity.setToolbarTitle("专家介绍");
        MainActivity.setHideMenuItem(R.id.item_purchase_service);
        MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
        if (ConstantClass.mainActivityInstance != null)
            ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);
    }

    // 动态ViewPager移动改变，首次延迟3秒，之后每4秒滚动一次，环状结构
    private void setDynamicViewPager() {
        // Cancelling any earlier timer keeps two timers from both advancing the pager.
        if (timer != null) timer.cancel();
        // The timer runs on a daemon thread, so it does not keep the process alive by itself.
        timer = new Timer(true);

        try {
            // run() fires on the timer thread, 3000 ms after scheduling and then every 4000 ms. It
            // only posts a message, because views may not be touched from that thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // what = 1 is the only code handleMessage acts on.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }, 3000, 4000);
        } catch (Exception ex) {

        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, normally
     * the main thread, so handleMessage can change the ViewPager safely.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Before the page is built viewPager is null, so ticks are ignored until then.
                if (viewPager != null) {
                    int itemCount = viewPager.getAdapter().getCount();
                    int curIndex = viewPager.getCurrentItem();
                    int i;
                    // Wraps from the last page back to the first. For example, with 5 pages, index
                    // 4 goes to 0 and index 2 goes to 3. With no pages it stays at 0.
                    if (curIndex >= itemCount - 1) {
                        i = 0;
                    } else {
                        i = (curIndex + 1) % itemCount;
                    }
                    viewPager.setCurrentItem(i, true); // 设置上面item滚动
                }
            }

        }
    };

    // 当左右滑动ViewPager时，事件处理函数
    private void getViewPagerChangeEvent() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a swipe, position is the index of the leftmost visible page, so the
                // subject changes while the page moves rather than only after it settles.
                if (position <= listHealthArticleNews.size()) {
                    textHealthNewsSubject.setText(listHealthArticleNews.get(position).subject.toString());
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initListTips () {
        // The adapter and the click handler read the same listHealthArticleTips, so a row position
        // maps straight to its article.
        healthNoteAdapter = new HealthNoteAdapter(getActivity(), listHealthArticleTips);
        listViewHealthTips.setAdapter(healthNoteAdapter);
        listViewHealthTips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(LOG_TAG, "click position: " + position);
                // A click outside the list's range, or while the list is null, does nothing.
                if (listHealthArticleTips != null && position < listHealthArticleTips.size()) {
                    HealthKnowledgeArticle article = listHealthArticleTips.get(position);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();
                    // Passes the tips category name so the detail page can show it as its title.
                    bundle.putString("fragment_title", listHealthInfoCategory.get(0).categoryName);
                    ContentPageFragment contentPageFragment = ContentPageFragment.newInstance(bundle, article);
                    MainActivity.setToolbarEvent(R.drawable.previous);
                    fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, contentPageFragment, "contentPageFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Returns the index of the article with the newest releaseTime in the list chosen by
     * CategoryPosition; here only 2 (forum) and 3 (ad) are passed. A time that does not fit the
     * pattern throws ParseException to the caller. Only a strictly later time replaces the best,
     * so ties keep the earlier index. For example, 10:00, 12:00, 12:00, 11:00 gives 1, and an
     * empty list gives 0.
     */
    private int ComputeLatestRelease(int CategoryPosition) throws ParseException {

        List<HealthKnowledgeArticle> currentArticles = null;
        switch (CategoryPosition) {
            case 0:
                currentArticles = listHealthArticleNews;
                break;
            case 1:
                currentArticles = listHealthArticleTips;
                break;
            case 2:
                currentArticles = listHealthArticleForum;
                break;
            case 3:
                currentArticles = listHealthArticleAd;
                break;
            default:
                break;
        }

        // An unmatched CategoryPosition leaves currentArticles null, so this call throws
        // NullPointerException.
        int listSize = currentArticles.size();
        long tempTime = 0;
        long latestTime = 0;
        int tempPosition = 0;
        // Release times are expected to be in the database date format followed by a 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat(ConstantClass.databaseDateFormate + " HH:mm:ss");
        for (int i = 0; i < listSize; i++) {
            // A tempTime of 0 marks that no article has been read yet, so the first article
            // becomes the starting best.
            if (tempTime == 0) {
                Date dt = sdf.parse(currentArticles.get(i).releaseTime);
                tempTime = dt.getTime();
                latestTime = tempTime;
                tempPosition = i;
            } else {
                Date dt = sdf.parse(currentArticles.get(i).releaseTime);
                tempTime = dt.getTime();
                // A strictly positive difference is required, so an equal time never moves the
                // chosen index.
                if (tempTime - latestTime > 0) {
                    latestTime = tempTime;
                    tempPosition = i;
                }
            }
        }
        return tempPosition;
    }

    /**
     * The callback type that onButtonPressed forwards to.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
