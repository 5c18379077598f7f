/*
 * Holds app-wide static state: init stores the context and reads the database date format from
 * resources, and mainActivityInstance is a public field not set here.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;

import jaltetix.com.tw.health_consultant.MainActivity;

import kangzhi.health.technology.health_consultant.R;

public class ConstantClass {

    public static Context context;
    public static MainActivity mainActivityInstance;
    public static String databaseDateFormate ;

    static public void init(Context mContext)
    {
        context = mContext;
        databaseDateFormate = context.getResources().getString(R.string.database_date_format);
    }


}
