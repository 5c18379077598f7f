/*
 * Shows one content page from one of three sources: an article object given to newInstance, a
 * static title and content from the arguments, or an online document whose text is cached in
 * shared preferences. For the online case, setOnLineDocParams must be called before the view is
 * created. onCreateView then shows any cached text at once and requests the document from the
 * service root plus a path string resource. A non-empty "STATEMENT" in a response with error_code
 * 0 is shown and saved back to the cache. assignValuesToUI does all drawing and hides the progress
 * bar at the end.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeArticle;
import jaltetix.com.tw.ui_component.UrlImageView;
import jaltetix.com.tw.utilities.NetworkTool;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentPageFragment extends Fragment {
    private final String LOG_TAG = "ContentPageFragment";
    private TextView txtTitle, txtContent;
    private UrlImageView imgArticleImage;
    /**
     * When set, the article takes priority over every other text source in assignValuesToUI.
     */
    private HealthKnowledgeArticle mArticle;
    private ProgressBar progressBar;
    /**
     * Kept across onCreateView calls, so the layout is inflated and bound once per fragment
     * instance and reused when the view is created again.
     */
    private View view;
    private String staticTitle, staticContent;
    /**
     * These stay null until setOnLineDocParams is called. onLineDocServicePathId is a string
     * resource id that holds the path.
     */
    private String onLinePrefsKey, onLineDocTitle;
    private int onLineDocServicePathId;
    private Button btnApply, btnCancel;

    public ContentPageFragment() {

    }

    /**
     * The article is kept in a field, not in the arguments bundle.
     */
    public static ContentPageFragment newInstance(Bundle args , HealthKnowledgeArticle article) {
        ContentPageFragment fragment = new ContentPageFragment();
        fragment.setArguments(args);
        if (article != null) {fragment.setHealthKnowledgeArticle(article);}
        return fragment;
    }

    public void setHealthKnowledgeArticle(HealthKnowledgeArticle article) {
        mArticle = article;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle inputBundle = getArguments();

        if (inputBundle != null) {
            // Any value type is accepted, because each value is turned into text with toString.
            // The toolbar title is set here, before any view exists.
            if (inputBundle.containsKey("fragment_title")) {
                MainActivity.setToolbarTitle(inputBundle.get("fragment_title").toString());
            }

            if (inputBundle.containsKey("staticTitle")) {
                staticTitle = inputBundle.get("staticTitle").toString();
            }
            if (inputBundle.containsKey("staticContent")) {
                staticContent = inputBundle.get("staticContent").toString();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_content_page, container, false);
            setUI();
        }


        // The online path runs every time the view is created, with the progress bar visible until
        // assignValuesToUI hides it.
        if (onLinePrefsKey != null) {
            progressBar.setVisibility(View.VISIBLE);
            displayOnLineDoc();
        }

        return view;
    }

    private void setUI() {
        txtTitle = (TextView) view.findViewById(R.id.txt_title);
        imgArticleImage = (UrlImageView) view.findViewById(R.id.img_article_image);
        txtContent = (TextView) view.findViewById(R.id.txt_content);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // A first draw with no extra text, so the article or static values show as soon as the
        // views are bound.
        assignValuesToUI(null, null, null);
    }
    /**
     * Assign values to UI.
     * @param fragmentTitle String, if not null then set the value for hosting activity title text.
     * @param subject String, if not null then set the value for title text view on screen.
     * @param content String, if not null then set the value for the content text view on screen.
     */
    private void assignValuesToUI(String fragmentTitle, String subject, String content) {
        if (fragmentTitle != null) {MainActivity.setToolbarTitle(fragmentTitle);}
        // In the article branch, a missing or empty image URL hides the image view, and missing
        // content leaves the content view unchanged.
        if (mArticle != null) {
            if (mArticle.subject != null) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(mArticle.subject);
            }else{txtTitle.setVisibility(View.GONE);}

            if (mArticle.imageUrl != null && mArticle.imageUrl.length() > 0) {
                imgArticleImage.setImageUrl(mArticle.imageUrl);
            }else{ imgArticleImage.setVisibility(View.GONE);}

            if (mArticle.content != null) {txtContent.setText(mArticle.content);}
        }else{
            if (subject != null) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(subject);
            }else if (staticTitle != null) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(staticTitle);
            }else{txtTitle.setVisibility(View.GONE);}

            if (content != null) {
                // Every CR LF pair becomes two newlines, so "a\r\nb" shows as "a\n\nb" with a
                // blank line between paragraphs. A lone "\n" is left alone, and static content is
                // shown unchanged.
                txtContent.setText(content.replaceAll("(\r\n)", "\n\n"));
            } else if (staticContent != null) {
                txtContent.setText(staticContent);
            }
            // Only an article can show an image.
            imgArticleImage.setVisibility(View.GONE);
        }

        //Dismiss progress bar
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Set prefsKey, title and service path id. Will be used to get and display on line doc.
     * @param prefsKey String, the key will be used get / save document value from shared preference.
     * @param title String, the title of online doc.
     * @param servicePathId int, the id in string for the service path.
     */
    public void setOnLineDocParams(String prefsKey, String title, int servicePathId) {
        onLinePrefsKey = prefsKey;
        onLineDocTitle = title;
        onLineDocServicePathId = servicePathId;
    }


    public void displayOnLineDoc() {
        String packageName = getActivity().getPackageName();
        // The cache is a private preferences file named after the app package.
        final SharedPreferences prefs = getActivity().getSharedPreferences(packageName, Context.MODE_PRIVATE);
        final String content = prefs.getString(onLinePrefsKey, null);
        // Cached text is shown first, and the request below is still sent to refresh it.
        if (content != null) {
            Log.d(LOG_TAG, "content from prefs " + content);
            assignValuesToUI(onLineDocTitle, null, content);
        }
        final Context context = getContext();
        // The URL is the service_root string followed by the string that the path resource id
        // points to.
        String stringUrl = context.getString(R.string.service_root) + context.getString(onLineDocServicePathId);
        Log.d(LOG_TAG, "update content from stringUrl:" + stringUrl);
        NetworkTool networkTool = new NetworkTool(context);
        networkTool.sendHTTPRequest(stringUrl, "GET", "JSON", null, new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                Log.d(LOG_TAG, "get new online content successfully");
                JSONObject responseJSON = (JSONObject) data;
                try {
                    // Content is accepted only when error_code is present and 0. A missing
                    // "STATEMENT" throws JSONException, which is only logged, so the screen keeps
                    // what it had, including a visible progress bar when nothing was cached.
                    if(responseJSON.has("error_code") && responseJSON.getInt("error_code") == 0 ) {
                        String docContent = responseJSON.getString("STATEMENT");
                        Log.d(LOG_TAG, "docContent from service " + docContent);
                        // if there is content then update prefs
                        if (docContent != null && docContent.length() > 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(onLinePrefsKey, docContent);
                            //assign new content to UI
                            assignValuesToUI(onLineDocTitle, null, docContent);
                            editor.apply();
                        } else if (content == null) {
                            assignValuesToUI(onLineDocTitle, null, "暂时无法取得资料");
                        }
                    } else if (content == null) {
                        assignValuesToUI(onLineDocTitle, null, "暂时无法取得资料");
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "error @ get online content: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String textStatus, int statusCode) {
                // A network error follows the same rule: the fallback is shown only if no cached
                // text is on screen.
                if (content == null) {
                    assignValuesToUI(onLineDocTitle, null, "暂时无法取得资料");
                }
            }

            @Override
            public void complete(String textStatus) {
                Log.d(LOG_TAG, "get online content completed");
            }
        });

    }
}
