/*
 * Fetches the logged-in member's health suggestions over HTTP and turns them into list rows; a
 * tapped row opens on a content page. getListDataAsync posts member_id and token through
 * NetworkTool, parses the JSON reply into Suggestion objects, stores them, and passes rows from
 * toListData to the callback. clickOnItem reads the same stored list, so a tap position indexes
 * the rows from the last completed load. A failed load empties that list.
 */
package jaltetix.com.tw.health_consultant.dao;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.fragments.ContentPageFragment;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ListDAO;
import jaltetix.com.tw.utilities.NetworkTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in member's health suggestions, loaded from the service each time the list asks. A
 * tap shows the suggestion's subject and content on a content page.
 */
public class HealthSuggestionDAO extends ListDAO {
    private static final String LOG_TAG = "HealthSuggestionDAO";
    /**
     * Used for the service URL strings, the NetworkTool and the toasts.
     */
    private Context mContext;
    /**
     * Starts empty, so a tap before any load completes does nothing.
     */
    private List<Suggestion> suggestions = new ArrayList<>();

    /**
     * Rows show only the subject and release time; the content is used only when a suggestion is
     * opened.
     */
    private static class Suggestion {
        String subject, content, releaseTime;
    }

    public HealthSuggestionDAO(Context context) {
        mContext = context;
    }

    /**
     * Always null: the suggestions come only from the service, through getListDataAsync.
     */
    @Override
    public List<ExpandableListAdapater.ListItemData> getListData() {
        return null;
    }

    /**
     * On any failure the callback gets an empty list and a message is shown. With no logged-in
     * user nothing is sent and the callback gets an empty list.
     */
    @Override
    public void getListDataAsync(final ListDAOCallBack callback) {
        AccountManager.User user = AccountManager.getLoggedInUser();
        if (user == null) {
            callback.onListDataGotten(new ArrayList<ExpandableListAdapater.ListItemData>());
            return;
        }

        // The request URL is the service_root string followed directly by the suggestions path
        // string.
        String stringUrl = mContext.getString(R.string.service_root) + mContext.getString(R.string.service_path_get_health_suggestions);
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("member_id", user.memberId);
        postParams.put("token", user.token);

        NetworkTool networkTool = new NetworkTool(mContext);
        networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams, new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                // The reply is cast to JSONObject, matching the "JSON" type asked for in the
                // request.
                JSONObject responseJSON = (JSONObject) data;
                List<Suggestion> newSuggestions = new ArrayList<>();
                try {
                    // A reply without error_code throws JSONException and ends in failed().
                    int errorCode = responseJSON.getInt("error_code");
                    // Only code 0 counts as success. Any other code, for example 1, is logged and
                    // ends in failed(), which shows the toast and returns an empty list.
                    if (errorCode == 0) {
                        JSONArray suggestionArr = responseJSON.getJSONArray("suggestions");
                        for (int i = 0; i < suggestionArr.length(); i++) {
                            JSONObject suggestionObj = suggestionArr.getJSONObject(i);
                            Suggestion suggestion = new Suggestion();
                            // getString throws when any field is missing, so one incomplete entry
                            // fails the whole load.
                            suggestion.subject = suggestionObj.getString("subject");
                            suggestion.content = suggestionObj.getString("content");
                            suggestion.releaseTime = suggestionObj.getString("release_time");
                            newSuggestions.add(suggestion);
                        }
                        // The stored list is replaced only after every entry has parsed, so a
                        // partial result is never published.
                        suggestions = newSuggestions;
                        callback.onListDataGotten(toListData());
                        // Returning here skips the call to failed() below.
                        return;
                    }
                    Log.d(LOG_TAG, "get health suggestions error_code = " + errorCode);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "error @ parsing health suggestions: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // Reached for a non-zero code or a parse error.
                failed();
            }

            @Override
            public void error(String textStatus, int statusCode) {
                Log.d(LOG_TAG, "get health suggestions error:" + textStatus + ", " + statusCode);
                failed();
            }

            @Override
            public void complete(String textStatus) {
                // Only logs; the callback has already been called from success or error.
                Log.d(LOG_TAG, "get health suggestions complete: " + textStatus);
            }

            private void failed() {
                // Clearing the stored list keeps taps after a failed load from opening old
                // suggestions.
                suggestions = new ArrayList<>();
                Toast.makeText(mContext, "暂时无法取得资料", Toast.LENGTH_SHORT).show();
                callback.onListDataGotten(toListData());
            }
        });
    }

    private List<ExpandableListAdapater.ListItemData> toListData() {
        List<ExpandableListAdapater.ListItemData> listData = new ArrayList<>();
        for (int i = 0; i < suggestions.size(); i++) {
            ExpandableListAdapater.ListItemData itemData = new ExpandableListAdapater.ListItemData();
            itemData.itemTitle = suggestions.get(i).subject;
            itemData.itemSubTitle = suggestions.get(i).releaseTime;
            itemData.displayRightArraw = true;
            listData.add(itemData);
        }
        return listData;
    }

    @Override
    public void clickOnItem(FragmentActivity activity, int position) {
        // A position at or past the end of the stored list does nothing.
        if (position < suggestions.size()) {
            Suggestion suggestion = suggestions.get(position);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("staticTitle", suggestion.subject);
            bundle.putString("staticContent", suggestion.content);
            // The page gets the subject and content from the bundle keys, with no article object.
            ContentPageFragment contentPageFragment = ContentPageFragment.newInstance(bundle, null);

            MainActivity.setToolbarEvent(R.drawable.previous);
            fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, contentPageFragment, "contentPageFragment");
            // Back pops the content page and shows the list again.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
