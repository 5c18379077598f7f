/*
 * Caches health-knowledge categories and their articles in a static list. init stores the context,
 * which every other method relies on, parses the copy saved in SharedPreferences and then requests
 * a fresh copy from the service. A successful response rewrites the saved JSON string and rebuilds
 * the list. getAllHealthInfoArticles answers from the list when one exists and otherwise fetches
 * with a callback.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeArticle;
import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeCategory;
import jaltetix.com.tw.utilities.NetworkTool;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthKnowledgeDAO {
    private static Context mContext;
    /**
     * Null until a cached or fetched array has been parsed; parseCategoryJSON replaces it with a
     * new list rather than merging.
     */
    private static List<HealthKnowledgeCategory> categoryList = null;
    private static final String LOG_TAG = "HealthKnowledgeDAO";
    public static void init(Context context){
        mContext = context;
        loadCachedData();
        loadFromService(null);
    }
    /**
     * Reads allHealthInfoJSONStr from the package-named preferences; when it is absent or not a
     * JSON array, the list is left as it was.
     */
    public static void loadCachedData(){
        String packageName = mContext.getApplicationContext().getPackageName();
        SharedPreferences prefs = mContext.getSharedPreferences(packageName,Context.MODE_PRIVATE);
        String allHealthInfoJSONStr = prefs.getString("allHealthInfoJSONStr", null);
        if(allHealthInfoJSONStr != null){
            JSONArray categories;
            try {
                categories = new JSONArray(allHealthInfoJSONStr);
                parseCategoryJSON(categories);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "load healthinfo from pref, " + " ex:" + e.getLocalizedMessage());
            }

        }
    }
    /**
     * A category needs category_id, category_name and articles, or the whole category is skipped.
     * An article needs article_id, subject, content, image_url and release_time, or only that
     * article is skipped. A category with three articles, one of them lacking image_url, is kept
     * with two.
     */
    public static void parseCategoryJSON(JSONArray categories){
        categoryList = new ArrayList<HealthKnowledgeCategory>();

        JSONObject categoryJSONObj;
        Log.d(LOG_TAG, "categories.length() = "+categories.length());
        for(int i=0;i<categories.length();i++){
            try {
                categoryJSONObj = categories.getJSONObject(i);
                HealthKnowledgeCategory category = new HealthKnowledgeCategory();
                category.categoryId = categoryJSONObj.getInt("category_id");
                category.categoryName = categoryJSONObj.getString("category_name");
                category.articleList = new ArrayList<HealthKnowledgeArticle>();
                JSONArray articlesJSONArr = categoryJSONObj.getJSONArray("articles");
                for(int j=0;j<articlesJSONArr.length();j++){
                    try {
                        HealthKnowledgeArticle article = new HealthKnowledgeArticle();
                        JSONObject articleObj = articlesJSONArr.getJSONObject(j);
                        article.articleId = articleObj.getInt("article_id");
                        article.subject = articleObj.getString("subject");
                        article.content = articleObj.getString("content");
                        article.imageUrl = articleObj.getString("image_url");
                        article.releaseTime = articleObj.getString("release_time");
                        category.articleList.add(article);
                    } catch (JSONException e) {
                        // a malformed article is skipped
                    }
                }
                categoryList.add(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * A null callback, as when init calls this, means the response only refreshes the cache and
     * the list.
     */
    private static void loadFromService(final HealthInfoArticlesCallback callback){

        NetworkTool networkTool = new NetworkTool(mContext);
        networkTool.setNetworkResultListener(new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                JSONObject jsonObj = (JSONObject)data;
                if(jsonObj.has("categories")) {
                    try {
                        JSONArray categories = jsonObj.getJSONArray("categories");
                        String packageName = mContext.getApplicationContext().getPackageName();
                        SharedPreferences prefs = mContext.getSharedPreferences(packageName,Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        // The raw array is stored before parsing, so the cache keeps every entry
                        // the server sent even if parsing drops some of them.
                        editor.putString("allHealthInfoJSONStr", categories.toString());
                        editor.apply();

                        Log.d(LOG_TAG, "categories.toString() = "+categories.toString());
                        parseCategoryJSON(categories);
                        // An empty list counts as failure, so onDataGotten is called only with at
                        // least one category.
                        if(categoryList!=null && categoryList.size()>0 &&callback!=null)
                            callback.onDataGotten(categoryList);
                        else if(callback!=null)
                            callback.failedToGetHealthArticles();
                    } catch (JSONException e) {
                        e.printStackTrace();

                        if(callback!=null)
                            callback.failedToGetHealthArticles();
                    }
                }else {
                    // A response without categories leaves both the saved copy and the list
                    // untouched.
                    if (callback != null)
                        callback.failedToGetHealthArticles();
                }
            }

            @Override
            public void error(String textStatus, int statusCode) {
                if (callback != null)
                    callback.failedToGetHealthArticles();
            }

            @Override
            public void complete(String textStatus) {

            }
        });
        Resources sysRes = mContext.getResources();
        final String stringUrl = sysRes.getString(R.string.service_root)+ sysRes.getString(R.string.service_path_update_health_articles);
        Log.d(LOG_TAG, "load health articles from:" + stringUrl);
        // The request carries no parameters; results arrive through the listener set above.
        networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", null);

    }
    public interface HealthInfoArticlesCallback{
        public void onDataGotten(List<HealthKnowledgeCategory> categories);
        public void failedToGetHealthArticles();
    }
    /**
     * With a list in memory, the callback gets the shared list itself at once, even when it is
     * empty, and so must not be null. Otherwise the service is queried.
     */
    public static void getAllHealthInfoArticles(HealthInfoArticlesCallback callback){

        if(categoryList != null) {
            Log.d(LOG_TAG, "categoryList.size = " + categoryList.size());
            callback.onDataGotten(categoryList);
        }else {
            loadFromService(callback);
        }
    }

}
