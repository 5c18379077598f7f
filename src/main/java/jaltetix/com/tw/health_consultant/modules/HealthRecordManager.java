/*
 * Holds one process-wide definition of health-record input fields, grouped as tabs, then
 * categories, then fields, and uploads the values entered for one category. init stores the
 * context and then loads the definition in order: first the JSON cached in SharedPreferences, then
 * the bundled asset if tabs is still null, and last a request to the service whose parsed reply
 * replaces tabs and is cached. init must run before any other static method, because each one
 * reads mContext. Uploads add the logged-in user's id and token, and the server's error code is
 * reported through UploadRecordResultListener.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jaltetix.com.tw.utilities.NetworkTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecordManager {

    /**
     * parseTabJson sets this from each field's lowercased "type" string, and any unrecognised
     * string becomes TEXT.
     */
    public enum InputType {
        INTEGER, FLOAT, TEXT, DATETIME, MOMENT, MEAL_TIME, IMAGE_FILE
    }

    /**
     * uploadHealthRecord passes these to onFailed so callers can tell a session that must log out
     * from a service failure.
     */
    public static final String ERR_TYPE_SHOULD_LOGOUT = "ERR_TYPE_SHOULD_LOGOUT";
    public static final String ERR_TYPE_SERVICE = "ERR_TYPE_SERVICE";
    public static final String ERR_TYPE_DATA = "ERR_TYPE_DATA";

    public static class HealthRecordTab {
        public String tabName;
        public List<HealthRecordCategory> categories;
    }

    public static class HealthRecordCategory {
        public int categoryId;
        public String categoryName;
        public List<HealthRecordField> fields;
    }

    /**
     * parseTabJson fills fieldId, name, description, unit and inputType from JSON. Callers fill
     * value, which uploadHealthRecord sends under the key "value" plus fieldId.
     */
    public static class HealthRecordField {
        public int fieldId;
        public String name;
        public String unit;
        public String description;
        public InputType inputType;
        public String value;
        public String curDate;
        public int curHour;
        public int curMinute;
    }

    private static final String LOG_TAG = "HealthRecordManager";
    private static final String HealthRecordFieldDefinitionKey = "HEALTH_RECORD_FIELD_DEFINITION";
    /**
     * Set only by init; every loader and upload dereferences it, so calling them before init
     * throws NullPointerException.
     */
    private static Context mContext;
    /**
     * Stays null until some definition parses, and after that it is only ever replaced as a whole
     * list, never edited in place.
     */
    private static List<HealthRecordTab> tabs;

    public static void init(Context context) {
        mContext = context;
        initializeData();
    }

    /**
     * Cached prefs are read before the asset so the last service copy wins over the bundled one.
     * The service request can then replace tabs again when its reply succeeds.
     */
    public static void initializeData() {
        loadFieldsFromPrefs();
        if (tabs == null)
            loadFieldsFromAssets();
        updateFieldsFromService();
    }

    /**
     * Returns the shared list itself, or null if no source parsed. A later service reply swaps in
     * a new list, so a caller holding the old reference keeps the old definition.
     */
    public static List<HealthRecordTab> getHealthRecordTabs() {
        return tabs;
    }

    private static void loadFieldsFromPrefs() {
        // This is the same preferences file and key that updateFieldsFromService writes, so this
        // reads back the last definition the service accepted.
        String tabsJsonStr = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).getString(HealthRecordFieldDefinitionKey, null);
        if(tabsJsonStr != null) {
            parseTabJson(tabsJsonStr);
        }
    }

    /**
     * An IOException is only printed, and tabs keeps whatever it held, possibly null.
     */
    private static void loadFieldsFromAssets() {
        try {
            InputStream is = mContext.getAssets().open("measuring_definition.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String jsonStr =  new String(buffer, "UTF-8");
            parseTabJson(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true and replaces tabs only when every tab, category and field has all its required
     * keys with usable types. Any missing key throws JSONException, which makes it return false.
     */
    private static boolean parseTabJson(String tabJsonStr) {
        try {
            JSONArray tabsJsonArr = new JSONArray(tabJsonStr);
            // tabs is replaced only once the whole array parses, so a JSON error further in
            // leaves the previous tabs in place.
            List<HealthRecordTab> newTabs = new ArrayList<HealthRecordTab>();

            int tabCount = tabsJsonArr.length();
            for (int i = 0 ; i < tabCount ; i++) {

                JSONObject tabJsonObj = tabsJsonArr.getJSONObject(i);

                HealthRecordTab tab = new HealthRecordTab();
                tab.tabName = tabJsonObj.getString("tab_name");
                tab.categories = new ArrayList<HealthRecordCategory>();

                JSONArray categoryJsonArr = tabJsonObj.getJSONArray("categories");
                int categoryCount = categoryJsonArr.length();
                for (int j = 0; j < categoryCount; j++) {

                    JSONObject categoryJsonObj = categoryJsonArr.getJSONObject(j);

                    HealthRecordCategory category = new HealthRecordCategory();

                    category.categoryId = categoryJsonObj.getInt("category_id");
                    category.categoryName = categoryJsonObj.getString("category_name");
                    category.fields = new ArrayList<HealthRecordField>();

                    JSONArray fieldJSONArr = categoryJsonObj.getJSONArray("fields");
                    int fieldCount = fieldJSONArr.length();
                    for (int k = 0; k < fieldCount; k++) {

                        JSONObject fieldJsonObj = fieldJSONArr.getJSONObject(k);

                        HealthRecordField field = new HealthRecordField();

                        field.fieldId = fieldJsonObj.getInt("field_id");
                        field.name = fieldJsonObj.getString("name");
                        Log.d(LOG_TAG, field.name);
                        field.description = fieldJsonObj.getString("desc");
                        field.unit = fieldJsonObj.getString("unit");
                        // Lowercased so that, for example, "Float" or "FLOAT" both map to FLOAT.
                        String typeStr = fieldJsonObj.getString("type").toLowerCase();

                        if (typeStr.equals("integer")) {
                            field.inputType = InputType.INTEGER;
                        } else if (typeStr.equals("float")) {
                            field.inputType = InputType.FLOAT;
                        } else if (typeStr.equals("text")) {
                            field.inputType = InputType.TEXT;
                        } else if (typeStr.equals("datetime")) {
                            field.inputType = InputType.DATETIME;
                        } else if (typeStr.equals("moment")) {
                            field.inputType = InputType.MOMENT;
                        } else if (typeStr.equals("meal_time")) {
                            field.inputType = InputType.MEAL_TIME;
                        } else if (typeStr.equals("image_file")) {
                            field.inputType = InputType.IMAGE_FILE;
                        } else {
                            field.inputType = InputType.TEXT;
                        }

                        category.fields.add(field);
                    }
                    tab.categories.add(category);
                }
                newTabs.add(tab);
            }
            tabs = newTabs;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void updateFieldsFromService() {


        // The full URL is the service root resource followed directly by the path resource, with
        // nothing inserted between them.
        String stringUrl = mContext.getString(R.string.service_root) + mContext.getString(R.string.service_path_get_measuring_field_definition);
        NetworkTool networkTool = new NetworkTool(mContext);
        Log.d(LOG_TAG, "updateFieldsFromService");
        networkTool.sendHTTPRequest(stringUrl, "GET", "JSON", null, new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                Log.d(LOG_TAG, "updateFieldsFromService response:" + data);
                JSONObject responseJson = (JSONObject)data;
                try {
                    // A reply is used only when error_code is present and reads as "0". getString
                    // turns a numeric 0 into "0", so either form passes.
                    if(!responseJson.has("error_code") || !responseJson.getString("error_code").equals("0"))
                        return;

                    // The array is re-serialised so the cached string has the same shape
                    // loadFieldsFromPrefs parses. It is cached only when parsing succeeded, so the
                    // prefs never hold a definition that failed to parse.
                    String tabsJsonStr = responseJson.getJSONArray("tabs").toString();
                    if(parseTabJson(tabsJsonStr)) {
                        SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(HealthRecordFieldDefinitionKey, tabsJsonStr);
                        editor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void error(String textStatus, int statusCode) {
                // A failed request only logs, and the tabs already loaded stay in use.
                Log.d(LOG_TAG, "updateFieldsFromService complete: " + textStatus + "(" + statusCode + ")");
            }

            @Override
            public void complete(String textStatus) {
                Log.d(LOG_TAG, "updateFieldsFromService complite: " + textStatus);
            }
        });
    }

    public interface UploadRecordResultListener {
        void onSuccess();
        void onFailed(String message, String errType);
    }

    // Copy of the request parameters with the session token masked, for logging
    private static HashMap<String, String> paramsForLog(HashMap<String, String> params) {
        // Works on a copy, so masking the token never changes the params that are actually sent.
        HashMap<String, String> logged = new HashMap<String, String>(params);
        if (logged.containsKey("token")) {
            logged.put("token", "***");
        }
        return logged;
    }

    /**
     * When no user is logged in, nothing is sent and neither listener method is called. Params are
     * member_id, token, brc_id set to categoryId, plus one entry per field. For example, fieldId
     * 12 with value "5.6" gives "value12" = "5.6".
     */
    public static void uploadHealthRecord(HealthRecordCategory category, final UploadRecordResultListener callback) {

        String stringUrl = mContext.getString(R.string.service_root) + mContext.getString(R.string.service_path_upload_health_record);

        AccountManager.User user = AccountManager.getLoggedInUser();
        if(user != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("member_id", user.memberId);
            params.put("token", user.token);
            params.put("brc_id", String.valueOf(category.categoryId));

            // This log runs before the field values are added, so it shows only the credentials
            // and brc_id.
            Log.d("HealthRecordManager", "params = " + paramsForLog(params).toString());

            int fieldCount = category.fields.size();
            for (int i = 0 ; i < fieldCount ; i++) {
                HealthRecordField field = category.fields.get(i);
                String value = field.value;
                if (field.inputType == InputType.DATETIME) {
                    // Only the sent value is converted: slashes become dashes and ":00" is
                    // appended, and the field keeps its value for a retry. A null DATETIME value
                    // throws here.
                    value = field.value.replace("/","-") + ":00";
                }
                // A null value is stored as-is in the HashMap.
                params.put("value" + field.fieldId, value);
            }

            Log.d("HealthRecordManager", "upload record with params = " + paramsForLog(params));
            NetworkTool networkTool = new NetworkTool(mContext);
            networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", params, new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object data, String dataType) {

                    JSONObject responseJSON = (JSONObject)data;
                    boolean hasErrorCode = responseJSON.has("error_code");
                    try {
                        // Code 0 means success, codes 200 to 299 mean the account was signed in on
                        // another device, and codes 300 to 399 mean a service error. For example,
                        // code 201 gives ERR_TYPE_SHOULD_LOGOUT. Any other code, or a reply
                        // without error_code, calls neither onSuccess nor onFailed.
                        if (hasErrorCode) {
                            int errorCode = responseJSON.getInt("error_code");
                            if (errorCode == 0) {
                                callback.onSuccess();
                            } else if (errorCode >= 200 && errorCode < 300) {
                                callback.onFailed("您已在别的装置登入", HealthRecordManager.ERR_TYPE_SHOULD_LOGOUT);
                            } else if(errorCode >= 300 && errorCode < 400) {
                                callback.onFailed("服务发生问题，请稍候重试。", HealthRecordManager.ERR_TYPE_SERVICE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String textStatus, int statusCode) {
                    // Every transport-level failure is reported as a service error, whatever its
                    // status code.
                    callback.onFailed("服务发生问题，请稍候重试。", HealthRecordManager.ERR_TYPE_SERVICE);
                }

                @Override
                public void complete(String textStatus) {

                }
            });
        }
    }
}
