/*
 * Backs a list that shows one of four row kinds, fixed by listType at construction. Type 1 shows
 * department names, type 2 team names, type 3 each team's leader with name and title, and type 4
 * employees looked up from member ids. All kinds share one inflated layout, and getView switches
 * the visibility of its parts. Types 3 and 4 resolve employees through
 * SolutionManager.getEmployeeById and show blank text when no employee is found. setTeamList
 * replaces the team list used by types 2 and 3.
 */
package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Department;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class ConsultantAdapter extends BaseAdapter {
    private final String LOG_TAG = "ConsultantAdapter";
    private List<Department> mItemDepartmen = null;
    private ArrayList<Team> mItemTeam = null;
    private Context mContext;
    private LayoutInflater mInflater;
    private String PARENT = "PARENT", CHILD = "CHILD";

    /**
     * Selects the data source: 1 departments, 2 team names, 3 team leaders, 4 member ids. Any
     * other value gives an empty list, because getCount returns 0.
     */
    private int listType;

    private String mViewName;
    private ArrayList<String> memberIds;

    /**
     * Only the list matching listType is kept, so the other arguments may be null. The matching
     * list must be non-null, or getCount throws NullPointerException.
     */
    public ConsultantAdapter(Context context, List<Department> itemsDepartment, ArrayList<Team> itemsTeam, ArrayList<String> memberIds,int listType) {
        mContext = context;
        this.listType = listType;

        mInflater = LayoutInflater.from(context);

        if (listType == 1) {
            mItemDepartmen = itemsDepartment;
        }
        else if(listType == 2) {
            mItemTeam = itemsTeam;
        }
        else if(listType == 3)
        {
            mItemTeam = itemsTeam;
        }
        else if(listType == 4)
        {
            this.memberIds = memberIds ;
        }

    }

    /**
     * The nested conditional picks the size of the list that matches listType. For example,
     * listType 4 with three member ids gives 3, and listType 5 gives 0.
     */
    public int getCount() {
        return listType == 1 ? mItemDepartmen.size() : listType == 2 ? mItemTeam.size() : listType == 3 ? mItemTeam.size() : listType == 4 ? memberIds.size() : 0;
    }

    public Object getItem(int position) {

        // Uses the same mapping as getCount. The returned object is a Department, a Team or a
        // String id, depending on listType.
        return listType == 1 ? mItemDepartmen.get(position) : listType == 2 ? mItemTeam.get(position) : listType == 3 ? mItemTeam.get(position) : listType == 4 ? memberIds.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        // A holder is created only when a row is inflated. Recycled rows reuse the holder stored
        // in their tag, which skips the findViewById calls.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_consultant, null);
            mViewHolder.textConsultantParent = (TextView) convertView.findViewById(R.id.text_consultant_parent);
            mViewHolder.textConsultantChild = (TextView) convertView.findViewById(R.id.text_consultant_child);

            mViewHolder.tableConsultantChild = (TableLayout) convertView.findViewById(R.id.table_consultant_child);
            mViewHolder.textConsultantName = (TextView) convertView.findViewById(R.id.text_consultant_name);
            mViewHolder.textConsultantJabTitle = (TextView) convertView.findViewById(R.id.text_consultant_jab_title);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Each branch sets the visibility of every part it uses, because a recycled row keeps
        // whatever the previous bind set.
        if (mItemDepartmen != null && listType == 1) {
            mViewHolder.textConsultantParent.setVisibility(View.VISIBLE);
            mViewHolder.textConsultantChild.setVisibility(View.GONE);
            mViewHolder.tableConsultantChild.setVisibility(View.GONE);

            mViewHolder.textConsultantParent.setText(mItemDepartmen.get(position).name);
        }

        // A null team list skips both team branches and leaves the row as it was inflated or
        // recycled.
        if(mItemTeam != null)
        {
            if(listType == 2) {
                mViewHolder.textConsultantChild.setVisibility(View.VISIBLE);
                mViewHolder.textConsultantParent.setVisibility(View.GONE);
                mViewHolder.tableConsultantChild.setVisibility(View.GONE);

                mViewHolder.textConsultantChild.setText(mItemTeam.get(position).name);
            }
            else if(listType == 3)
            {
                mViewHolder.textConsultantParent.setVisibility(View.GONE);
                mViewHolder.textConsultantChild.setVisibility(View.GONE);
                mViewHolder.tableConsultantChild.setVisibility(View.VISIBLE);
                mViewHolder.textConsultantName.setVisibility(View.VISIBLE);
                mViewHolder.textConsultantJabTitle.setVisibility(View.VISIBLE);
                // The leader is resolved on every bind. When no employee matches, the text is
                // cleared so a recycled row does not show the previous leader.
                Employee employee = SolutionManager.getEmployeeById(mItemTeam.get(position).leaderId);

                Log.d(LOG_TAG, "leaderId = " + mItemTeam.get(position).leaderId);

                if (employee != null) {
                    mViewHolder.textConsultantName.setText(employee.name);
                    mViewHolder.textConsultantJabTitle.setText(employee.title);
                } else {
                    mViewHolder.textConsultantName.setText("");
                    mViewHolder.textConsultantJabTitle.setText("");
                }
            }
        }

        if (memberIds != null && listType == 4) {

            mViewHolder.textConsultantParent.setVisibility(View.GONE);
            mViewHolder.textConsultantChild.setVisibility(View.GONE);
            mViewHolder.tableConsultantChild.setVisibility(View.VISIBLE);
            mViewHolder.textConsultantName.setVisibility(View.VISIBLE);
            mViewHolder.textConsultantJabTitle.setVisibility(View.VISIBLE);

            // The employee is looked up by the member id at this position. A miss clears the name
            // and title, as in the leader branch.
            Employee employee = SolutionManager.getEmployeeById(memberIds.get(position));

            if (employee != null) {
                mViewHolder.textConsultantName.setText(employee.name);
                mViewHolder.textConsultantJabTitle.setText(employee.title);
            } else {
                mViewHolder.textConsultantName.setText("");
                mViewHolder.textConsultantJabTitle.setText("");
            }
        }

        return convertView;
    }

    /**
     * Only types 2 and 3 read this list. No notifyDataSetChanged is sent here, so the caller must
     * send it for the list to redraw.
     */
    public void setTeamList(ArrayList<Team> newTeamList) {
        mItemTeam = newTeamList;
    }

    /**
     * Holds the views found once at inflation, for both the text rows and the employee table.
     */
    public class ViewHolder {
        TextView textConsultantParent;
        TextView textConsultantChild;


        TableLayout tableConsultantChild;
        TextView textConsultantName;
        TextView textConsultantJabTitle;
    }
}
