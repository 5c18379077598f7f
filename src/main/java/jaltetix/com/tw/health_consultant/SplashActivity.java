/*
 * Shows the splash layout, then after a short delay asks the server for a control value and
 * compares its minimum version code with the app's own. If the version passes, or the request
 * fails, it initializes the static modules and asks AccountManager for the login state. After a
 * second delay it opens MainActivity or LoginActivity and finishes itself. An outdated version
 * instead gets a dialog that cannot be dismissed, and its only button ends the process.
 */
package jaltetix.com.tw.health_consultant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ConstantClass;
import jaltetix.com.tw.health_consultant.modules.HealthKnowledgeDAO;
import jaltetix.com.tw.health_consultant.modules.HealthRecordManager;
import jaltetix.com.tw.health_consultant.modules.SelfDiagnosisDAO;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.utilities.CacheManager;
import jaltetix.com.tw.utilities.NetworkTool;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Read in onDestroy: when true, destroying this activity also kills the whole process.
     */
    private boolean shouldTerminateApp = false;
    private Intent intent;
    /**
     * Kept so the anonymous callbacks can finish this activity and can build the dialog on an
     * activity context instead of the application context.
     */
    private Activity activity = this;

    private Bundle bundleActivityChangeRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Posting with a 100 ms delay lets onCreate return first, so the splash layout is set
        // before the version request starts.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkVersion();
            }
        }, 100);
    }

    private void checkVersion() {
        final Context context = getApplicationContext();

        /**
         * Ask the server for the minimum supported version code;
         * if the request fails, initialization continues as usual.
         * */
        String stringUrl = context.getString(R.string.service_root) + context.getString(R.string.service_path_get_control_value);
        NetworkTool networkTool = new NetworkTool(context);
        // Both outcomes end in either initializeData or the outdated-version dialog. The complete
        // callback does nothing, so no step depends on it.
        networkTool.sendHTTPRequest(stringUrl, "GET", "JSON", null, new NetworkTool.NetworkToolResponse() {
            @Override
            public void success(Object data, String dataType) {
                String errorCode;
                int currentVersionCode;
                // The cast relies on the request having asked for the "JSON" data type.
                JSONObject returnJSON = (JSONObject) data;
                // Starts true, so these cases all let startup continue: a missing error_code, an
                // error_code other than "0", a missing minimum_version_code, or a JSON parse
                // failure.
                boolean validVersion = true;

                if (returnJSON.has("error_code")) {
                    // The app's own version code is fixed here. For example, a server minimum of
                    // 30 gives 28 < 30, so the version is rejected. A minimum of 28 passes.
                    currentVersionCode = 28;
                    try {
                        errorCode = returnJSON.getString("error_code");
                        if (errorCode.equals("0") && returnJSON.has("minimum_version_code")) {
                            int minSupportVersionCode = returnJSON.getInt("minimum_version_code");

                            if (currentVersionCode < minSupportVersionCode) {
                                validVersion = false;
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure leaves validVersion true, so initialization still runs.
                        e.printStackTrace();
                    }
                }

                if (validVersion) {
                    initializeData();

                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button is handled. It finishes the activity and
                            // then exits the JVM, so nothing else runs after the dialog.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    activity.finish();
                                    System.exit(0);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    // setCancelable(false) stops the back key and outside taps from dismissing the
                    // dialog, so the button is the only way out.
                    dialogBuilder.setMessage("\u60a8\u7684\u7248\u672c\u8fc7\u65e7\uff0c\u65e0\u6cd5\u4f7f\u7528\u5b8c\u6574\u7684\u670d\u52a1\uff0c\u8bf7\u66f4\u65b0\u672cApp\u540e\u518d\u4f7f\u7528\u3002").setPositiveButton("好", dialogClickListener).setCancelable(false)
                            .show();
                }
            }

            @Override
            public void error(String textStatus, int statusCode) {
                // A failed request is treated like a valid version, so the app still starts
                // without a network.
                initializeData();
            }

            @Override
            public void complete(String textStatus) {

            }
        });


    }

    /**
     * Every module is initialized with this activity before the login check runs, and none of them
     * is initialized again in this class.
     */
    private void initializeData() {
        ConstantClass.init(this);
        SolutionManager.init(this);
        AccountManager.init(this);
        HealthKnowledgeDAO.init(this);
        CacheManager.init(this);
        HealthRecordManager.init(this);
        SelfDiagnosisDAO.init(this);

        //checkLogInStatus
        AccountManager.checkLogInStatus(new AccountManager.CheckLogInStatusListener() {
            @Override
            public void newLogInStatus(final boolean isLoggedIn, int validSolutionCount) {
                Log.d("mydebug", "IsLoggedIn:" + isLoggedIn);
                Handler handler = new Handler();

                // Navigation waits one more second. finish() then removes the splash from the back
                // stack, so pressing back from the next screen does not return here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isLoggedIn) {
                            Log.d("mydebug", "validSolutionCount=0,SplashActivity");
                            intent = new Intent();
                            intent.setClass(SplashActivity.this, MainActivity.class);//進入MainActivity
                            startActivity(intent);
                            finish();
                        } else {
                            intent = new Intent();
                            intent.setClass(SplashActivity.this, LoginActivity.class);//進入LoginActivity
                            startActivity(intent);
                            finish();
                        }
                    }
                    //設定1秒
                }, 1000);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Killing its own pid ends the app process right after the normal destroy work.
        if (shouldTerminateApp) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
