/*
 * Turns a list of HealthKnowledgeArticle into ExpandableListAdapater rows, one per article in list
 * order, and opens the article on a ContentPageFragment when a row is tapped. The async method
 * hands back the same rows straight away. clickOnItem replaces the main fragment container and
 * adds the change to the back stack, so back returns to the list.
 */
package jaltetix.com.tw.health_consultant.dao;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.fragments.ContentPageFragment;
import jaltetix.com.tw.health_consultant.modules.ListDAO;
import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeArticle;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * Rows for a list of health articles: subject, release time and picture. A tap opens the article
 * on a content page.
 */
public class ArticleListDAO extends ListDAO {
    private static final String LOG_TAG = "ArticleListDAO";
    private List<HealthKnowledgeArticle> articles;

    /**
     * The list is kept by reference; row positions index straight into it.
     */
    public ArticleListDAO(Context context, List<HealthKnowledgeArticle> articles) {
        this.articles = articles;
    }

    @Override
    public List<ExpandableListAdapater.ListItemData> getListData() {
        List<ExpandableListAdapater.ListItemData> listData = new ArrayList<>();
        // A null list yields an empty row list rather than null.
        if (articles != null) {
            for (int i = 0; i < articles.size(); i++) {
                HealthKnowledgeArticle article = articles.get(i);
                ExpandableListAdapater.ListItemData itemData = new ExpandableListAdapater.ListItemData();
                itemData.itemTitle = article.subject;
                itemData.itemSubTitle = article.releaseTime;
                itemData.imageUrl = article.imageUrl;
                // Every row shows the right arrow, since every row opens a page.
                itemData.displayRightArraw = true;
                listData.add(itemData);
            }
        }
        return listData;
    }

    /**
     * The articles are already in memory, so the callback is called at once.
     */
    @Override
    public void getListDataAsync(ListDAOCallBack callback) {
        callback.onListDataGotten(getListData());
    }

    @Override
    public void clickOnItem(FragmentActivity activity, int position) {
        // A position at or past the end of the list does nothing.
        if (articles != null && position < articles.size()) {
            HealthKnowledgeArticle article = articles.get(position);
            Log.d(LOG_TAG, "article:" + article.subject);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            // The bundle starts empty; the article itself goes to newInstance.
            ContentPageFragment contentPageFragment = ContentPageFragment.newInstance(bundle, article);

            MainActivity.setToolbarEvent(R.drawable.previous);
            fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, contentPageFragment, "contentPageFragment");
            // Back pops the content page and restores the list fragment that was replaced.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
