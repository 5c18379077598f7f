/*
 * Keeps one process-wide, static list of body parts, each with its symptoms, for self-diagnosis
 * screens. init stores the context, then initializeData fills the list from a JSON array cached in
 * private shared preferences, uses a bundled asset file only if that leaves the list null, and
 * finally requests fresh content from a web service. A service payload that parses replaces the
 * list in memory and is written back to preferences, so later starts load it first. init must run
 * before any other call, because every loader reads the stored context, and getParts returns null
 * until some source has parsed.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jaltetix.com.tw.utilities.NetworkTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access object of self-diagnosis content.
 *
 */
public class SelfDiagnosisDAO {

    /**
     * Preference key under which the raw parts array is cached, in the preferences file named
     * after the package.
     */
    private static final String SELF_DIAGNOSIS_CONTENT_KEY = "SelfDiagnosisContent";
    private static final String LOG_TAG = "SelfDiagnosisDAO";

    private static Context mContext;

    public static class Sympotom {
        public String name, description;
    }

    public static class BodyPart {
        public String name;
        public List<Sympotom> symptoms;
    }

    /**
     * Null until a source parses; each successful parse swaps in a whole new list rather than
     * changing the old one.
     */
    private static List<BodyPart> parts;

    public static void init(Context c) {
        mContext = c;
        initializeData();
    }

    public static void initializeData() {
        loadDiagnosisContentFromPrefs();
        if (parts == null) {
            loadDiagnosisContentFromAssets();
        }
        // Called last, so the cached or bundled content is already in place however the request
        // ends.
        updateDiagnosisContentFromService();
    }

    public static List<BodyPart> getParts() {
        return parts;
    }

    private static void updateDiagnosisContentFromService() {

        // The endpoint is the service root resource joined directly with the path resource, with
        // no separator added.
        String stringUrl = mContext.getString(R.string.service_root) +
                mContext.getString(R.string.service_path_get_self_diagnosis_content);
        NetworkTool networkTool = new NetworkTool(mContext);
        Log.d(LOG_TAG, "updateDiagnosisContentFromService");
        networkTool.sendHTTPRequest(stringUrl, "GET", "JSON", null, new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                Log.d(LOG_TAG, "updateFieldsFromService response:" + data);
                JSONObject responseJson = (JSONObject) data;
                try {
                    // Only an explicit error_code of "0" counts as success; a response without the
                    // key is ignored.
                    if (responseJson.has("error_code") && responseJson.getString("error_code").equals("0")) {
                        // The array is turned back into text so the same string can be both parsed
                        // and cached.
                        String partsJsonStr = responseJson.getJSONArray("parts").toString();
                        // The cache is written only after parsing succeeds, so a malformed payload
                        // never replaces a good stored copy.
                        if (parseDianosisDataJson(partsJsonStr)) {
                            SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(SELF_DIAGNOSIS_CONTENT_KEY, partsJsonStr);
                            editor.apply();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String textStatus, int statusCode) {
                Log.d(LOG_TAG, "updateFieldsFromService complete: " + textStatus + "(" + statusCode + ")");
            }

            @Override
            public void complete(String textStatus) {
                Log.d(LOG_TAG, "updateFieldsFromService complete: " + textStatus);
            }
        });
    }

    private static void loadDiagnosisContentFromPrefs() {
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        String partsJsonStr = pref.getString(SELF_DIAGNOSIS_CONTENT_KEY, null);
        if (partsJsonStr != null) {
            // A parse failure here leaves parts unchanged, which lets initializeData fall back to
            // the asset file.
            parseDianosisDataJson(partsJsonStr);
            if (parts != null && parts.size() > 0) {
                Log.d(LOG_TAG, "load diagnosis content from pref successfully!");
            }
        }
    }

    private static void loadDiagnosisContentFromAssets() {
        try {
            InputStream is = mContext.getAssets().open("self_diagnosis.json");
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            // The whole asset is decoded as UTF-8 before parsing.
            String jsonStr = new String(buffer, "UTF-8");
            parseDianosisDataJson(jsonStr);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared parts list on every call that parses, so a parsed service response takes
     * effect in memory at once. Expects an array of objects with "name" and "symptoms"; a missing
     * key or wrong type stops parsing, keeps the previous list and returns false.
     */
    private static boolean parseDianosisDataJson(String jsonStr) {
        try {
            JSONArray partsJsonArr = new JSONArray(jsonStr);
            List<BodyPart> newParts = new ArrayList<>();
            int partCount = partsJsonArr.length();
            for (int i=0; i<partCount; i++) {
                JSONObject partJson = partsJsonArr.getJSONObject(i);
                BodyPart part = new BodyPart();
                part.name = partJson.getString("name");
                part.symptoms = new ArrayList<>();
                JSONArray symptomJsonArr = partJson.getJSONArray("symptoms");
                int symptomCount = symptomJsonArr.length();
                for (int j=0; j<symptomCount; j++) {
                    JSONObject symptomJson = symptomJsonArr.getJSONObject(j);
                    Sympotom symptom = new Sympotom();
                    // The symptom name comes from the key "symptom", not "name". For example,
                    // {"name":"Head","symptoms":[{"symptom":"Ache","description":"Pain"}]} gives
                    // one part named Head with one symptom named Ache.
                    symptom.name = symptomJson.getString("symptom");
                    symptom.description = symptomJson.getString("description");

                    part.symptoms.add(symptom);
                }

                newParts.add(part);
            }
            // Assigned only after every entry is read, so a failure partway through leaves the
            // earlier list in place.
            parts = newParts;

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
