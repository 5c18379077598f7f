/*
 * Holds one login session in static fields, mirrored into SharedPreferences, and wraps the account
 * web calls: validation codes, registration, login, token checks, profile edits, photo upload,
 * password reset and order lists. init must run first, because it stores the Context that every
 * request and preference method uses and restores a saved session. Successful login, registration,
 * token-check, profile and photo replies are merged through saveLoggedInStatus, and logOut clears
 * the session again. The orderList JSON array is the shared order state that
 * countValidSolutionCount and getCurrentSolutionList read. Most replies carry an error_code where
 * 0 means success; other codes become a message plus one of the ERR_TYPE strings for the listener.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;
import jaltetix.com.tw.utilities.NetworkTool;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every instance and every static call share one session; the constructor
 * only forwards to init.
 */
public class AccountManager {
    /**
     * Set by init on its first run; later init calls and constructors do nothing, so the first
     * Context passed is kept from then on.
     */
    private static boolean initialized = false;
    private static final String LOG_TAG = "AccountManager";

    /**
     * Used for string resources, preferences and NetworkTool; it is null until init runs, so init
     * must precede any request or preference method.
     */
    private static Context context = null;

    /**
     * Every onFailed call in this class passes one of these three values as its second argument.
     */
    public static final String ERR_TYPE_SERVICE = "ERR_TYPE_SERVICE"; // 伺服器問題
    public static final String ERR_TYPE_SHOULD_LOGOUT = "ERR_TYPE_SHOULD_LOGOUT"; // 登入狀況問題，應登出目前用戶
    public static final String ERR_TYPE_DATA = "ERR_TYPE_DATA"; // 資料問題

    /**
     * One order as shown to callers, built by getCurrentSolutionList from an orderList entry
     * joined with SolutionManager lookups; status starts as INVALID so an unrecognised status
     * string stays invalid.
     */
    public static class ServiceSet {
        public String teamName;
        public String teamId;
        public Solution solution;
        public ServiceSetStatus status;
        public String expiryDate;
        public Employee doctor;
        public Employee consultant;

        public ServiceSet() {
            status = ServiceSetStatus.INVALID;
        }

    }

    /**
     * Stored in preferences as 1 to 4 by roleToRoleInt and read back by roleIntToRole; UNKNOWN
     * maps to 0 and, passed to saveLoggedInStatus, means keep the current role.
     */
    public enum Role {
        UNKNOWN,
        NORMAL_USER,
        CONSULTANT,
        DOCTOR,
        TOLL_COLLECTOR
    }

    /**
     * In-memory profile of the logged-in account, rebuilt from preferences by init or created by
     * saveLoggedInStatus; phoneNum holds loggedInUserId, and a new User starts as NORMAL_USER.
     */
    public static class User {
        public String phoneNum;
        public String name;
        public Role role;
        public String memberId;
        public String managerId;
        public String token;
        public String birthDate;
        public String height;
        public int sex;
        public int birthYear;
        public String description;
        public String photoFileName; // 無路徑的大頭貼檔名

        public User() {
            role = Role.NORMAL_USER;
        }
    }

    /**
     * Session values sent with authenticated requests; loggedInUserId is the phone number used to
     * log in or register. saveLoggedInStatus copies them into user, and logOut clears them.
     */
    private static String loggedInUserId = null;
    private static String loggedInMemberId = null;
    private static String loggedInUserName = null;
    private static String loggedInToken = null;
    private static boolean isLoggedIn = false;

    private static User user = null;

    private static String packageName = null;

    /**
     * Raw order array from the server, replaced wholesale by logIn, checkLogInStatus,
     * refreshSolutionList and refreshOrderList, and edited in place by countValidSolutionCount.
     * Only saveLoggedInStatus and countValidSolutionCount write it to preferences, so a list
     * fetched by the two refresh methods lives only in memory until one of those runs.
     */
    private static JSONArray orderList = null;
    private static Role role ;  // 使用者的角色，登入狀態時應由 user.role 確認


    /**
     * Callback for both validation-code requests; onFailed receives a display message and an
     * ERR_TYPE constant.
     */
    @SuppressWarnings("unused")
    public interface RequestValidationCodeListener {
        void onSuccess();

        void onFailed(String errorMessage, String errorType);
    }

    @SuppressWarnings("unused")
    public interface RegisterResultListener {
        void onSuccess(String userId, String userName);

        void onFailed(String errorMessage, String errorType);
    }

    @SuppressWarnings("unused")
    public interface EditProfileResultListener {
        void onSuccess();

        void onFailed(String errorMessage, String errorType);
    }


    /**
     * onSuccessWithUser gets the stored phone number and name, the count from
     * countValidSolutionCount and the role parsed from the login reply.
     */
    @SuppressWarnings("unused")
    public interface LoginResultListener {
        void onSuccessWithUser(String userId, String userName, int validSolutionCount, Role role);

        void onFailed(String errorMessage, String errorType);
    }

    /**
     * checkLogInStatus passes false and 0 when there is no session or the server returns an error
     * code starting with 2; otherwise it passes the current flag and valid-order count.
     */
    @SuppressWarnings("unused")
    public interface CheckLogInStatusListener {
        void newLogInStatus(boolean isLoggedIn, int validSolutionCount);
    }


    @SuppressWarnings("unused")
    public interface ChangePasswordResultListener {
        void onSuccess();

        void onFailed(String errorMessage, String errorType);
    }

    /**
     * isLoggedOut is true only when no session existed or refreshSolutionList has just logged out
     * on an error code starting with 2.
     */
    @SuppressWarnings("unused")
    public interface RefreshSolutionListListener {
        void onSolutionListRefreshed(boolean isLoggedOut);
    }

    /**
     * Instances hold no state; constructing one only makes sure init has run with this Context.
     */
    public AccountManager(Context _context) {
        if (!initialized) {
            init(_context);
        }
    }


    /**
     * Captures the Context and the package name, which names the preferences file. If a session
     * was saved, it rebuilds the static fields and User from the same keys saveLoggedInStatus
     * writes, parses the stored order list and starts ChatManager. Later calls are ignored.
     */
    public static void init(Context _context) {
        if (!initialized) {
            context = _context;

            initialized = true;

            packageName = context.getApplicationContext().getPackageName();

            // Every preference read and write in this class uses this same file, named after the
            // package.
            SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
            isLoggedIn = preferences.getBoolean("isLoggedIn", false);
            if (isLoggedIn) {
                loggedInUserId = preferences.getString("logInId", null);
                loggedInUserName = preferences.getString("logInName", null);
                loggedInToken = preferences.getString("logInToken", null);
                loggedInMemberId = preferences.getString("logInMemberId", null);


                user = new User();
                user.phoneNum = loggedInUserId;
                user.name = loggedInUserName;
                user.memberId = loggedInMemberId;
                user.sex = preferences.getInt("userSex", 0);
                user.birthYear = preferences.getInt("userBirthYear", 0);
                user.birthDate = preferences.getString("userBirthDate", "");
                user.height = preferences.getString("userHeight", "");
                user.description = preferences.getString("userDescription", "");
                user.photoFileName = preferences.getString("userPhotoFileName", "");
                // A missing role key falls back to 1, which becomes NORMAL_USER. The static role
                // is synced here so checkLogInStatus can send it back through saveLoggedInStatus.
                user.role = roleIntToRole(preferences.getInt("userRole", 1));
                role = user.role;
                user.token = loggedInToken;
                try {
                    // A stored string that does not parse leaves orderList at null, which the
                    // later readers treat as having no orders.
                    orderList = new JSONArray(preferences.getString("orderList", "[]"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Chat data is only started for a restored session here; logIn and
                // checkLogInStatus start it themselves after a fresh success.
                ChatManager.init(context);
            }

            Log.d(LOG_TAG, "isLoggedIn = " + isLoggedIn);
        }
    }

    /**
     * Inverse of roleToRoleInt: 1 NORMAL_USER, 2 CONSULTANT, 3 DOCTOR, 4 TOLL_COLLECTOR; any other
     * value, including the 0 stored for UNKNOWN, gives UNKNOWN.
     */
    private static Role roleIntToRole(int roleInt) {
        Role role;
        switch (roleInt) {
            case 1:
                role = Role.NORMAL_USER;
                break;
            case 2:
                role = Role.CONSULTANT;
                break;
            case 3:
                role = Role.DOCTOR;
                break;
            case 4:
                role = Role.TOLL_COLLECTOR;
                break;

            default:
                role = Role.UNKNOWN;
                break;
        }
        return role;
    }

    /**
     * Instance accessor over the shared static flag, so every instance returns the same value.
     */
    @SuppressWarnings("unused")
    public boolean getIsLoggedIn() {
        return isLoggedIn;
    }


    /**
     * Sends no purpose field, while the forgot-password variant below sends purpose
     * change_password; the server tells the two flows apart only by that field.
     */
    public static void requestRegisterValidationCode(String phoneNum, final RequestValidationCodeListener listener) {
        requestValidationCode(phoneNum, null, listener);
    }

    public static void requestForgetPasswordValidationCode(String phoneNum, final RequestValidationCodeListener listener) {
        requestValidationCode(phoneNum, "change_password", listener);
    }

    /**
     * Posts the phone number, plus the purpose when one is given. error_code 0 is success. Any
     * other code takes its message from ErrorMessage, else the reply's error_msg, else a fixed
     * fallback, and is reported as ERR_TYPE_DATA. A reply without error_code, one that fails to
     * parse, or a transport error is reported as ERR_TYPE_SERVICE. The other request methods
     * follow the same pattern.
     */
    private static void requestValidationCode(
            String phoneNum,
            String purpose,
            final RequestValidationCodeListener listener
    ) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("phone_number", phoneNum);
        if (purpose != null) {
            postParams.put("purpose", purpose);
        }

        // Each endpoint is service_root plus a per-call path, both string resources; every request
        // in this class builds its URL this way.
        String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_request_validation_code);
        NetworkTool networkTool = new NetworkTool(context);
        networkTool.setNetworkResultListener(new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                JSONObject returnJSON = (JSONObject) data;
                if (returnJSON.has("error_code")) {
                    try {
                        int errorCode = returnJSON.getInt("error_code");
                        if (errorCode == 0) {
                            listener.onSuccess();
                        } else {
                            String errorMsg = ErrorMessage.get(errorCode);

                            if (errorMsg == null && returnJSON.has("error_msg")) {
                                errorMsg = returnJSON.getString("error_msg");
                            }
                            if (errorMsg == null) {
                                errorMsg = "不明錯誤";
                            }
                            listener.onFailed(errorMsg, ERR_TYPE_DATA);
                        }

                    } catch (JSONException e) {
                        // A failing getInt or getString lands here, with the same ErrorMessage 403
                        // text used when error_code is absent.
                        listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                    }
                } else {
                    listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                }


            }

            @Override
            public void error(String textStatus, int statusCode) {
                // textStatusToErrorMessage picks the message from the transport status text;
                // statusCode is not used.
                listener.onFailed(textStatusToErrorMessage(textStatus), ERR_TYPE_SERVICE);
            }

            @Override
            public void complete(String textStatus) {

            }
        });
        // The listener was attached above, before sending, so this overload routes the reply to
        // it.
        networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams);
    }

    /**
     * On success, the server's token and optional member_id become the session through
     * saveLoggedInStatus with role NORMAL_USER, so the user is logged in straight after
     * registering. idNum is sent as id_number.
     */
    public static void register(
            final String phoneNum,
            String validationCode,
            String name,
            String password,
            String idNum,
            final RegisterResultListener listener) {


        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("phone_number", phoneNum);
        postParams.put("id_number", idNum);
        postParams.put("validation_code", validationCode);
        postParams.put("name", name);
        postParams.put("pwd", password);

        String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_register);
        NetworkTool networkTool = new NetworkTool(context);
        networkTool.setNetworkResultListener(new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                JSONObject returnJSON = (JSONObject) data;
                Log.d(LOG_TAG, "register network return success");
                if (returnJSON.has("error_code")) {
                    try {
                        int errorCode = returnJSON.getInt("error_code");
                        Log.d(LOG_TAG, "error_code = " + errorCode);
                        if (errorCode == 0) {
                            String token = returnJSON.getString("token");
                            String memberId = null;
                            if (returnJSON.has("member_id")) {
                                memberId = returnJSON.getString("member_id");
                                loggedInMemberId = memberId;
                            }
                            Log.d(LOG_TAG, "memberId = " + memberId + " @ register");
                            role = Role.NORMAL_USER;
                            // Sex 0 and a null birth date count as not given, so this call writes
                            // no userSex or userBirthDate key.
                            saveLoggedInStatus(phoneNum, memberId, name, token, 0, null, "", "", "", role);
                            // The phone number is reported as the user id, matching
                            // loggedInUserId.
                            listener.onSuccess(phoneNum, name);
                        } else {
                            String errorMsg = ErrorMessage.get(errorCode);

                            if (errorMsg == null && returnJSON.has("error_msg")) {
                                errorMsg = returnJSON.getString("error_msg");
                            }
                            if (errorMsg == null) {
                                errorMsg = "不明錯誤";
                            }

                            listener.onFailed(errorMsg, ERR_TYPE_DATA);
                        }
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "error @ parsing register result JSON:" + e.getLocalizedMessage());
                        listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                    }
                } else {
                    listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                }


            }

            @Override
            public void error(String textStatus, int statusCode) {
                Log.d(LOG_TAG, "register network return failed");
                listener.onFailed(textStatusToErrorMessage(textStatus), ERR_TYPE_SERVICE);
            }

            @Override
            public void complete(String textStatus) {

            }
        });
        networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams);
    }

    /**
     * Without a session it fails at once with ERR_TYPE_SHOULD_LOGOUT and sends nothing. The values
     * are posted as given, and only after error_code 0 are they merged into the saved profile.
     */
    public static void editProfile(
            final String birthDate,
            final String height,
            final String sex,
            final String description,
            final EditProfileResultListener listener) {

        if (!isLoggedIn) {
            listener.onFailed("目前非登入狀態", ERR_TYPE_SHOULD_LOGOUT);
        } else {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("phone_number", loggedInUserId);
            postParams.put("member_id", loggedInMemberId);
            postParams.put("token", loggedInToken);

            postParams.put("birth_date", birthDate);
            postParams.put("height", height);
            postParams.put("sex", sex);
            postParams.put("description", description);

            String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_edit_profile);
            NetworkTool networkTool = new NetworkTool(context);


            networkTool.setNetworkResultListener(new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object data, String dataType) {
                    JSONObject returnJSON = (JSONObject) data;
                    if (returnJSON.has("error_code")) {
                        try {
                            int errorCode = returnJSON.getInt("error_code");
                            if (errorCode == 0) {

                                // Null ids, name, token and photo name keep the current session
                                // values, and Role.UNKNOWN keeps the role. sex must be a decimal
                                // integer string; a parsed value of 0 or below leaves the stored
                                // sex unchanged, so "2" stores 2 and "0" changes nothing.
                                saveLoggedInStatus(
                                        loggedInUserId,
                                        null,
                                        null,
                                        null,
                                        Integer.parseInt(sex),
                                        birthDate,
                                        height,
                                        description,
                                        null,
                                        Role.UNKNOWN
                                );
                                listener.onSuccess();
                            } else {
                                String errorMsg = ErrorMessage.get(errorCode);
                                if (errorMsg == null && returnJSON.has("error_msg")) {
                                    errorMsg = returnJSON.getString("error_msg");
                                }
                                if (errorMsg == null) {
                                    errorMsg = "不明錯誤";
                                }


                                // A code whose decimal text starts with 2, such as 2, 20 or 201,
                                // is treated as a session problem and reported as
                                // ERR_TYPE_SHOULD_LOGOUT, while 302 stays ERR_TYPE_DATA. The
                                // session itself is not cleared here, unlike in checkLogInStatus.
                                if ((String.valueOf(errorCode)).startsWith("2")) {
                                    listener.onFailed(errorMsg, ERR_TYPE_SHOULD_LOGOUT);
                                } else {
                                    listener.onFailed(errorMsg, ERR_TYPE_DATA);
                                }
                            }
                        } catch (JSONException e) {
                            listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                        }
                    } else {
                        listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                    }

                }

                @Override
                public void error(String textStatus, int statusCode) {
                    listener.onFailed(textStatusToErrorMessage(textStatus), ERR_TYPE_SERVICE);
                }

                @Override
                public void complete(String textStatus) {

                }
            });

            networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams);
        }
    }

    /**
     * Takes the photo name from the in-memory user first, then from preferences, where an upload
     * path under userPhotoUploading wins over userPhotoFileName. A value starting with / is
     * returned unchanged as a local path; any other value is a server file name and gets
     * service_root and the photo base path prefixed. For example, abc.jpg becomes root plus base
     * plus abc.jpg. Nothing found gives "".
     */
    public static String getPhotoUri() {
        String path = null;

        if (user != null) {
            if (user.photoFileName != null) {
                path = user.photoFileName;
            }
        }

        // Reached only when there is no user or its photo name is null; an empty photo name on the
        // user skips the preference fallback and yields "".
        if (path == null) {
            SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
            path = preferences.getString("userPhotoUploading", "");
            Log.d(LOG_TAG, "path = " + path + " @1");
            if (path.length() == 0) {
                path = preferences.getString("userPhotoFileName", "");
            }
        }
        Log.d(LOG_TAG, "path = " + path + " @2");

        if (path.length() > 0) {

            if (!path.startsWith("/")) {
                path = context.getString(R.string.service_root) + context.getString(R.string.service_path_photo_base) + path;
            }

        } else {
            path = "";
        }

        return path;

    }

    /**
     * Does nothing without a session. It records the local path under userPhotoUploading first,
     * which getPhotoUri reads when the user has no photo name, then posts the file. The server's
     * public_file_name is stored as the new photo name through saveLoggedInStatus. Errors are only
     * logged.
     */
    public static void uploadPhoto(String path) {
        if (isLoggedIn) {

            SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("userPhotoUploading", path);
            editor.apply();


            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("user_id", loggedInUserId);
            postParams.put("member_id", loggedInMemberId);
            postParams.put("token", loggedInToken);

            File photoFile = new File(path);
            HashMap<String, File> postFiles = new HashMap<>();
            postFiles.put("photo_file", photoFile);

            // The extension is taken from the text after the last dot only when that dot lies
            // within the last four characters. So photo.png (9 chars, dot at 5, 9-5=4) gives png,
            // while photo.jpeg (10-5=5) and a path with no dot fall back to jpg.
            String ext = "jpg";
            if (path.lastIndexOf(".") >= 0) {
                if (path.length() - path.lastIndexOf(".") < 5) { // 用一個普通一點的判斷式，用來判斷附檔名只會有三碼以內的情況
                    ext = path.substring(path.lastIndexOf(".") + 1);
                }
            }

            // The query string carries the extension, purpose and session values; the request body
            // is the file itself.
            String stringUrl = context.getString(R.string.service_root) +
                    context.getString(R.string.service_path_upload_photo) +
                    "?ext=" + ext +
                    "&purpose=profile_photo" +
                    "&memberId=" + loggedInMemberId +
                    "&token=" + loggedInToken;

            NetworkTool networkTool = new NetworkTool(context);
            networkTool.postFileWithHTTP(stringUrl, "JSON", photoFile, new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object data, String dataType) {
                    Log.d(LOG_TAG, "post file success");
                    JSONObject resultObj = (JSONObject) data;
                    // isLoggedIn is checked again because the session may have been cleared
                    // between sending and this callback, and saveLoggedInStatus would otherwise
                    // mark the app as logged in again.
                    if (isLoggedIn && resultObj.has("public_file_name")) {
                        try {
                            String photoFileName = resultObj.getString("public_file_name");

                            // Only photoFileName is non-null, so ids, name, token, profile fields
                            // and role stay as they are; the new name goes to both user and
                            // preferences.
                            saveLoggedInStatus(
                                    null,
                                    null,
                                    null,
                                    null,
                                    0,
                                    null,
                                    null,
                                    null,
                                    photoFileName, Role.UNKNOWN);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void error(String textStatus, int statusCode) {
                    Log.d(LOG_TAG, "post file error");
                }

                @Override
                public void complete(String textStatus) {

                }
            });

        }
    }

    /**
     * Resets the password with a validation code and does not need a session. On success, logOut
     * runs before onSuccess, so the listener already sees a logged-out state.
     */
    public static void changePassword(String phoneNum, String validationCode, String newPassword, final ChangePasswordResultListener listener) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("phone_number", phoneNum);
        postParams.put("validation_code", validationCode);
        postParams.put("new_password", newPassword);

        String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_forget_password);
        NetworkTool networkTool = new NetworkTool(context);
        networkTool.setNetworkResultListener(new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                JSONObject returnJSON = (JSONObject) data;
                if (returnJSON.has("error_code")) {
                    try {
                        int errorCode = returnJSON.getInt("error_code");
                        if (errorCode == 0) {
                            logOut();
                            listener.onSuccess();
                        } else {
                            String errorMsg = ErrorMessage.get(errorCode);

                            if (errorMsg == null && returnJSON.has("error_msg")) {
                                errorMsg = returnJSON.getString("error_msg");
                            }
                            if (errorMsg == null) {
                                errorMsg = "不明錯誤";
                            }

                            listener.onFailed(errorMsg, ERR_TYPE_DATA);
                        }
                    } catch (JSONException e) {
                        listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                    }
                } else {
                    listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                }


            }

            @Override
            public void error(String textStatus, int statusCode) {
                listener.onFailed(textStatusToErrorMessage(textStatus), ERR_TYPE_SERVICE);
            }

            @Override
            public void complete(String textStatus) {

            }
        });
        networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams);
    }

    /**
     * Maps NetworkTool's text status: NoInternet to ErrorMessage 401, ParserError to 403, anything
     * else to 402. textStatus must not be null.
     */
    private static String textStatusToErrorMessage(String textStatus) {
        if (textStatus.equals("NoInternet")) {
            return ErrorMessage.get(401);
        } else {
            if (textStatus.equals("ParserError")) {
                return ErrorMessage.get(403);
            } else {
                return ErrorMessage.get(402);
            }
        }
    }

    /**
     * Returns the shared User object itself, so callers see later updates and their own changes
     * reach it; returns null without a session.
     */
    @SuppressWarnings("unused")
    public static User getLoggedInUser() {

        if (!isLoggedIn) {
            return null;
        }
        return user;
    }

    /**
     * Clears the session in memory, the matching preference keys and ChatManager data. The
     * userRole key and the static role field are left as they were, and init only reads userRole
     * while isLoggedIn is true.
     */
    @SuppressWarnings("unused")
    public static void logOut() {
        isLoggedIn = false;
        loggedInUserId = null;
        loggedInUserName = null;
        loggedInToken = null;
        loggedInMemberId = null;
        orderList = null;

        user = null;

        SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // isLoggedIn is written as false rather than removed; init reads false in both cases.
        editor.putBoolean("isLoggedIn", false);
        editor.remove("logInId");
        editor.remove("logInName");
        editor.remove("logInMemberId");
        editor.remove("logInToken");
        editor.remove("userSex");
        editor.remove("userBirthYear");
        editor.remove("userBirthDate");
        editor.remove("userHeight");
        editor.remove("userDescription");
        editor.remove("userPhotoFileName");
        editor.remove("orderList");
        // Also clears SELECTED_SOLUTION, a key this class does not otherwise touch.
        editor.remove("SELECTED_SOLUTION");
        editor.apply();

        ChatManager.clearAllChatRoomData();

    }

    /**
     * Merges a partial update into the session. User id, name, token and member id replace the
     * current values only when non-empty, role only when not UNKNOWN, sex only when above 0, and
     * birth date only when non-empty. The same subset is written to preferences along with role
     * and the current orderList, so callers pass null, 0 or UNKNOWN for anything they want to
     * keep.
     */
    private static void saveLoggedInStatus(
            String userId,
            String memberId,
            String name,
            String token,
            int sex,
            String birthDate,
            String height,
            String description,
            String photoFileName,
            Role role
    ) {
        // Set first and unconditionally, so every call, even a photo-only update, marks the
        // session active.
        isLoggedIn = true;
        if (userId != null && userId.length() > 0) {
            loggedInUserId = userId;
        }
        if (name != null && name.length() > 0) {
            loggedInUserName = name;
        }
        if (token != null && token.length() > 0) {
            loggedInToken = token;
        }

        if (memberId != null && memberId.length() > 0) {
            loggedInMemberId = memberId;
        }

        if (user == null) {
            user = new User();
        }
        // Copied after the merges above, so user mirrors the session fields, including values kept
        // from before.
        user.phoneNum = loggedInUserId;
        user.name = loggedInUserName;
        user.token = loggedInToken;
        user.memberId = loggedInMemberId;

        if (role != Role.UNKNOWN) {
            user.role = role;
        }

        if (sex > 0) {
            user.sex = sex;
        }

        Log.d(LOG_TAG, "birthDate = " + birthDate + "@saveLoggedInStatus");
        if (birthDate != null && birthDate.length() > 0) {
            user.birthDate = birthDate;
        }

        // Height, description and photo name are skipped only when null. An empty string does
        // overwrite, so register() stores "" for the photo name. Birth date,
        // unlike these, also ignores "".
        if (height != null) {
            user.height = height;
        }
        if (description != null) {
            user.description = description;
        }
        if (photoFileName != null) {
            user.photoFileName = photoFileName;
        }

        if (sex > 0) {
            user.sex = sex;
        }

        SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The four session strings are written even when still null; SharedPreferences treats
        // putString with null as removing the key.
        editor.putBoolean("isLoggedIn", true);
        editor.putString("logInId", loggedInUserId);
        editor.putString("logInName", loggedInUserName);
        editor.putString("logInToken", loggedInToken);
        editor.putString("logInMemberId", loggedInMemberId);
        // Written from user.role, after the UNKNOWN check, so an UNKNOWN argument re-saves the
        // existing role; a brand-new User saved with UNKNOWN stores 1.
        editor.putInt("userRole", roleToRoleInt(user.role));
        if (sex > 0) {
            editor.putInt("userSex", sex);
        }
        if (birthDate != null && birthDate.length() > 0) {
            editor.putString("userBirthDate", birthDate);
        }
        if (height != null) {
            editor.putString("userHeight", height);
        }
        if (description != null) {
            editor.putString("userDescription", description);
        }
        if (photoFileName != null) {
            editor.putString("userPhotoFileName", photoFileName);
        }
        // Persisting orderList on each save lets a login reply's orders survive a restart; when
        // the list is null, the previously stored string is left in place.
        if (orderList != null) {
            editor.putString("orderList", orderList.toString());
        }
        editor.apply();
    }

    /**
     * Inverse of roleIntToRole; UNKNOWN gives 0, which reads back as UNKNOWN.
     */
    private static int roleToRoleInt(Role role) {
        return role == Role.NORMAL_USER ? 1 :
                role == Role.CONSULTANT ? 2 :
                        role == Role.DOCTOR ? 3 :
                                role == Role.TOLL_COLLECTOR ? 4 :
                                        0;
    }

    /**
     * Asks the team-list endpoint for orders and replaces orderList with its order_list when
     * error_code is 0. It takes no callback, and every failure is silent. It does not check
     * isLoggedIn and sends whatever member id and token are set, which are null after logOut.
     */
    public static void refreshOrderList() {
        String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_account_team_list);
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("member_id", loggedInMemberId);
        postParams.put("token", loggedInToken);

        NetworkTool networkTool = new NetworkTool(context);
        // This overload takes the response listener directly instead of through
        // setNetworkResultListener.
        networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams, new NetworkTool.NetworkToolResponse() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void success(Object data, String dataType) {
                JSONObject returnJSON = (JSONObject) data;
                if (returnJSON.has("error_code")) {
                    try {
                        int errorCode = returnJSON.getInt("error_code");
                        if (errorCode == 0) {
                            // A success reply without order_list keeps the previous list.
                            if (returnJSON.has("order_list")) {
                                orderList = returnJSON.getJSONArray("order_list");
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void error(String textStatus, int statusCode) {

            }

            @Override
            public void complete(String textStatus) {

            }
        });

    }

    /**
     * Posts the phone number and password. On error_code 0, name and token are required: if either
     * is missing, the JSONException path reports ERR_TYPE_SERVICE before anything is stored. Every
     * other field is optional with a default. The reply becomes the session through
     * saveLoggedInStatus, then the listener is called, then ChatManager starts.
     */
    public static void logIn(final String userId, String password, final LoginResultListener listener) {
        Log.d(LOG_TAG, "log in with " + userId);
        String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_login);

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("phone_number", userId);
        postParams.put("pwd", password);

        NetworkTool networkTool = new NetworkTool(context);
        networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams, new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                JSONObject returnJSON = (JSONObject) data;
                Log.d(LOG_TAG, "login returnJSON received");
                if (returnJSON.has("error_code")) {
                    try {
                        int errorCode = returnJSON.getInt("error_code");
                        if (errorCode == 0) {

                            String name = returnJSON.getString("name");
                            String token = returnJSON.getString("token");
                            // A reply lacking photo, height or description stores "" for them,
                            // while a missing sex (0) or birth date (null) keeps the old stored
                            // values.
                            String photoFileName = "";

                            if (returnJSON.has("photo_file_name")) {
                                photoFileName = returnJSON.getString("photo_file_name");
                            }

                            int sex = 0;
                            try {
                                // getInt also accepts a numeric string; a missing or non-numeric
                                // value leaves 0.
                                sex = returnJSON.getInt("sex");
                            } catch (Exception e) {
                                // 沒有就算了
                            }

                            String birthDate = null;
                            try {
                                birthDate = returnJSON.getString("birth_date");
                            } catch (Exception e) {
                                // 沒有就算了
                            }

                            String height = "";

                            if (returnJSON.has("height")) {
                                height = returnJSON.getString("height");
                            }

                            String description = "";

                            if (returnJSON.has("description")) {
                                description = returnJSON.getString("description");
                            }

                            try {
                                // Assigned before saveLoggedInStatus so that call persists the new
                                // list; if the reply has none, the earlier list stays, which is
                                // null after logOut.
                                orderList = returnJSON.getJSONArray("order_list");
                            } catch (Exception e) {
                                // 沒有就算了
                            }

                            try {
                                // A code outside 1 to 4 gives UNKNOWN: saveLoggedInStatus then
                                // keeps the user's current role, yet the listener still receives
                                // UNKNOWN. A missing role gives NORMAL_USER.
                                role = roleIntToRole(returnJSON.getInt("role"));
                            } catch (Exception e) {
                                // 沒有就算了, 預設一般用戶
                                role = Role.NORMAL_USER;
                            }

                            String memberId = null;
                            if (returnJSON.has("member_id")) {
                                memberId = returnJSON.getString("member_id");
                                loggedInMemberId = memberId;
                            }


                            saveLoggedInStatus(
                                    userId,
                                    memberId,
                                    name,
                                    token,
                                    sex,
                                    birthDate,
                                    height,
                                    description,
                                    photoFileName,
                                    role
                            );
                            // Must follow saveLoggedInStatus: countValidSolutionCount returns 0
                            // unless isLoggedIn is set, and it reads and re-saves the orderList
                            // just stored.
                            listener.onSuccessWithUser(loggedInUserId, loggedInUserName, countValidSolutionCount(), role);

                            // Chat starts only after the listener has been told of success.
                            ChatManager.init(context);

                        } else {
                            String errorMsg = ErrorMessage.get(errorCode);

                            if (errorMsg == null && returnJSON.has("error_msg")) {
                                errorMsg = returnJSON.getString("error_msg");
                            }
                            if (errorMsg == null) {
                                errorMsg = "不明錯誤";
                            }

                            listener.onFailed(errorMsg, ERR_TYPE_DATA);
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "ex1:" + e.getLocalizedMessage());
                        listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                    }
                } else {
                    listener.onFailed(ErrorMessage.get(403), ERR_TYPE_SERVICE);
                    Log.e(LOG_TAG, "ex2");
                }

            }

            @Override
            public void error(String textStatus, int statusCode) {

                listener.onFailed(textStatusToErrorMessage(textStatus), ERR_TYPE_SERVICE);

            }

            @Override
            public void complete(String textStatus) {

            }
        });
    }


    /**
     * Counts orders whose status is OK and whose expiry_date, parsed with
     * ConstantClass.databaseDateFormate, is today or later. OK orders already past expiry are
     * changed to expired in orderList, and the whole list is saved again. Orders with another
     * status, no status, no expiry_date or an unparsable date are not counted and keep their
     * status.
     */
    private static int countValidSolutionCount() {
        int validCount = 0;
        if (!isLoggedIn) {
            return 0;

        } else {
            if (orderList == null) {
                return 0;
            } else {

                for (int i = 0; i < orderList.length(); i++) {
                    try {
                        JSONObject order = orderList.getJSONObject(i);
                        if (order.has("status")) {
                            if (order.getString("status").equals("OK")) {

                                String expiryDateStr = order.getString("expiry_date");
                                // Today is formatted and parsed back with the same pattern, so
                                // both sides hold only what the pattern holds; with a date-only
                                // pattern, an order expiring today compares equal and still
                                // counts.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ConstantClass.databaseDateFormate);
                                String todayStr = simpleDateFormat.format(new Date());
                                try {
                                    Date today = simpleDateFormat.parse(todayStr);
                                    Date expiryDate = simpleDateFormat.parse(expiryDateStr);
                                    if (expiryDate.after(today) || expiryDate.equals(today)) {
                                        order.put("status", "OK");
                                        validCount++;
                                    } else {
                                        // This edits the shared array in place, so
                                        // getCurrentSolutionList later reports this order as
                                        // EXPIRED.
                                        order.put("status", "expired");
                                        Log.d(LOG_TAG, "expired order(" + expiryDateStr + ")");
                                    }
                                } catch (ParseException e) {
                                    // 解析不對不用管他
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Saved even when no status changed; reached only while logged in with a non-null
                // list.
                SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("orderList", orderList.toString());
                editor.apply();

            }


            return validCount;
        }
    }

    /**
     * Without a session, reports false and 0 at once. Otherwise it sends the stored phone number
     * and token to the token-check endpoint, and on success the reply's phone number, name, token
     * and order list refresh the session. An error code starting with 2 logs out; every other
     * failure, including network errors, keeps the session and reports the current flag and count.
     */
    public static void checkLogInStatus(final CheckLogInStatusListener listener) {
        if (!isLoggedIn) {
            listener.newLogInStatus(false, 0);
        } else {
            String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_examine_token);

            Log.d(LOG_TAG, "examine token:" + loggedInUserId);

            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("phone_number", loggedInUserId);
            postParams.put("token", loggedInToken);

            Log.d(LOG_TAG, "examin_token, phone_number = " + loggedInUserId);
            NetworkTool networkTool = new NetworkTool(context);
            networkTool.setNetworkResultListener(new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object data, String dataType) {
                    JSONObject returnJSON = (JSONObject) data;
                    if (returnJSON.has("error_code")) {
                        try {
                            int errorCode = returnJSON.getInt("error_code");
                            if (errorCode == 0) {
                                // phone_number, name and token are all required; if one is
                                // missing, the JSONException branch runs before orderList or the
                                // session change.
                                String userId = returnJSON.getString("phone_number");
                                String name = returnJSON.getString("name");
                                String token = returnJSON.getString("token");
                                try {
                                    orderList = returnJSON.getJSONArray("order_list");
                                } catch (Exception e) {
                                    // 沒有就算了
                                }

                                // The role passed here is the static field last set by logIn() or
                                // register(), or restored by init(). It is not read from this
                                // response.
                                saveLoggedInStatus(userId, null, name, token, 0, null, null, null, null, role);
                                // Counted after the save, for the same reason as in logIn.
                                listener.newLogInStatus(true, countValidSolutionCount());

                                ChatManager.init(context);
                            } else {

                                // For example, 201 logs out here, while 301 or 401 keep the
                                // session.
                                if (String.valueOf(errorCode).startsWith("2")) {
                                    logOut();
                                    listener.newLogInStatus(false, 0);
                                } else {
                                    String errorMsg = ErrorMessage.get(errorCode);
                                    if (errorMsg == null && returnJSON.has("error_msg")) {
                                        errorMsg = returnJSON.getString("error_msg");
                                    }
                                    listener.newLogInStatus(isLoggedIn, countValidSolutionCount());
                                }
                            }


                        } catch (JSONException e) {
                            listener.newLogInStatus(isLoggedIn, countValidSolutionCount());
                        }
                    } else {
                        listener.newLogInStatus(isLoggedIn, countValidSolutionCount());
                    }


                }

                @Override
                public void error(String textStatus, int statusCode) {
                    listener.newLogInStatus(isLoggedIn, countValidSolutionCount());
                }

                @Override
                public void complete(String textStatus) {

                }
            });
            networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams);

        }
    }

    /**
     * Uses the same token-check endpoint as checkLogInStatus, adding member_id, but takes only
     * order_list from the reply. Session fields are not updated, and the list is not written to
     * preferences here. An error code starting with 2 logs out and reports true; any other outcome
     * reports false.
     */
    public static void refreshSolutionList(final RefreshSolutionListListener listener) {
        if (!isLoggedIn) {
            listener.onSolutionListRefreshed(true);
        } else {
            String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_examine_token);
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("phone_number", loggedInUserId);
            postParams.put("member_id", loggedInMemberId);
            postParams.put("token", loggedInToken);

            NetworkTool networkTool = new NetworkTool(context);
            networkTool.setNetworkResultListener(new NetworkTool.NetworkToolResponse() {
                @Override
                public void success(Object data, String dataType) {
                    JSONObject returnJSON = (JSONObject) data;
                    if (returnJSON.has("error_code")) {
                        try {
                            int errorCode = returnJSON.getInt("error_code");
                            if (errorCode == 0) {
                                try {
                                    // A success reply without order_list keeps the old list.
                                    orderList = returnJSON.getJSONArray("order_list");
                                } catch (Exception e) {
                                    // 沒有就算了
                                }
                                listener.onSolutionListRefreshed(false);
                            } else {

                                if (String.valueOf(errorCode).startsWith("2")) {
                                    logOut();
                                    listener.onSolutionListRefreshed(true);
                                } else {
                                    listener.onSolutionListRefreshed(false);
                                }
                            }


                        } catch (JSONException e) {
                            listener.onSolutionListRefreshed(false);
                        }
                    } else {
                        listener.onSolutionListRefreshed(false);
                    }
                }

                @Override
                public void error(String textStatus, int statusCode) {
                    listener.onSolutionListRefreshed(false);
                }

                @Override
                public void complete(String textStatus) {

                }
            });
            networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams);
        }
    }


    /**
     * Builds one ServiceSet per orderList entry, joining its ids with SolutionManager lookups.
     * Returns null, not an empty list, without a session or without an order list. An exception
     * while reading one entry, such as a missing csts_id, expiry_date, status or cstt_id, or a
     * missing team, drops only that entry.
     */
    public static List<ServiceSet> getCurrentSolutionList() {

        List<ServiceSet> serviceSetList = null;

        if (isLoggedIn) {
            if (orderList != null) {
                serviceSetList = new ArrayList<>();
                int serviceCount = orderList.length();

                for (int i = 0; i < serviceCount; i++) {
                    try {
                        JSONObject orderJSON = orderList.getJSONObject(i);

                        ServiceSet serviceSet = new ServiceSet();
                        String solutionId = orderJSON.getString("csts_id");
                        // A null solution leaves serviceSet.solution null, and the entry is still
                        // added.
                        Solution solution = SolutionManager.getSolutionBySolutionId(solutionId);
                        Log.d(LOG_TAG, "solution = " + solution);
                        if (solution != null) {
                            serviceSet.solution = solution;
                        }

                        // consultant_id and doctor_id are optional; without them, those fields
                        // stay null.
                        if (orderJSON.has("consultant_id")) {
                            String consultantId = orderJSON.getString("consultant_id");
                            Log.d(LOG_TAG, "consultantId = " + consultantId);
                            serviceSet.consultant = SolutionManager.getConsultantById(consultantId);
                            Log.d(LOG_TAG, "serviceSet.consultant = " + serviceSet.consultant);
                        }
                        if (orderJSON.has("doctor_id")) {
                            String doctorId = orderJSON.getString("doctor_id");
                            serviceSet.doctor = SolutionManager.getDoctorById(doctorId);
                        }
                        serviceSet.expiryDate = orderJSON.getString("expiry_date");
                        String statusStr = orderJSON.getString("status");
                        // OK maps to VALID, not_proven to NOT_PROVEN, expired to EXPIRED, and any
                        // other string stays INVALID; past-dated OK entries become expired only
                        // after countValidSolutionCount has run.
                        serviceSet.status = ServiceSetStatus.INVALID;

                        if (statusStr != null) {
                            if (statusStr.equals("OK")) {
                                serviceSet.status = ServiceSetStatus.VALID;
                            } else if (statusStr.equals("not_proven")) {
                                serviceSet.status = ServiceSetStatus.NOT_PROVEN;
                            } else if (statusStr.equals("expired")) {
                                serviceSet.status = ServiceSetStatus.EXPIRED;
                            }
                        }
                        String teamId = orderJSON.getString("cstt_id");
                        Log.d(LOG_TAG, "teamId = " + teamId + " in getCurrentSolutionList");
                        Team team = SolutionManager.getTeamByTeamId(teamId);

                        serviceSet.teamId = teamId;
                        serviceSet.teamName = team.name;


                        serviceSetList.add(serviceSet);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return serviceSetList;
    }


}
