/*
 * Abstract source of rows for an expandable list. Subclasses return the row data directly or
 * deliver it through ListDAOCallBack, and they handle a tap on a position within an activity.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.support.v4.app.FragmentActivity;

import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;

import java.util.List;

public abstract class ListDAO {
    private List<ExpandableListAdapater.ListItemData> listData;

    public abstract List<ExpandableListAdapater.ListItemData> getListData();
    public abstract void getListDataAsync(ListDAOCallBack callback);
    public abstract void clickOnItem(FragmentActivity activity, int position);

    public interface ListDAOCallBack {
        void onListDataGotten(List<ExpandableListAdapater.ListItemData> listData);
    }
}
