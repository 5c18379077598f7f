/*
 * Lists the leader and members of one team in an expandable list with both groups opened.
 * newInstance stores the team id in the arguments, and onCreate resolves the Team through
 * SolutionManager. The first onCreateView inflates the layout, after which setUI finds the list
 * view and calls prepareListData. That method turns the team's leader id and member ids into
 * employee rows, then either creates the adapter or hands it the new groups, and finally expands
 * every group. It needs listView assigned and the fragment attached, since it reads resources and
 * the activity's inflater.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import jaltetix.com.tw.health_consultant.adapters.ExpandableListAdapater;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TeamIntroFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TeamIntroFragment extends Fragment {

    final private String LOG_TAG = "TeamIntroFragment";
    private ExpandableListView listView;
    private ExpandableListAdapater adapter;
    /**
     * Rebuilt on each prepareListData call: index 0 is the leader group, index 1 the member group.
     */
    private List<ExpandableListAdapater.ExpandableListGroup> groupList;

    private static final String ARG_teamId = "teamId";
    private static final String ARG_solutionIndex = "solutionIndex";

    private Team team;

    private View view;

    public TeamIntroFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param teamId id of the team to introduce.
     * @return A new instance of fragment TeamIntroFragment.
     */
    public static TeamIntroFragment newInstance(String teamId) {
        Bundle args = new Bundle();
        args.putString(ARG_teamId, teamId);

        TeamIntroFragment fragment = new TeamIntroFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getArguments();

        if (params != null) {
            String teamId = params.getString(ARG_teamId);
            params.getInt(ARG_solutionIndex);

            // A null team, from missing arguments or an unknown id, makes prepareListData build
            // nothing, leaving the list without an adapter.
            team = SolutionManager.getTeamByTeamId(teamId);

            Log.d(LOG_TAG, "team = " + team);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Inflated once and kept, so the list and its adapter are built only on the first
            // call.
            view = inflater.inflate(R.layout.fragment_team_intro, container, false);
            setUI();

        }
        return view;
    }

    public void prepareListData() {
        if (team != null) {
            // ARGB hex strings shared by both group headers.
            String groupTextColor = "#FF805020";
            String groupBackgroundColor = "#FFFFE8E0";

            groupList = new ArrayList<ExpandableListAdapater.ExpandableListGroup>();

            ExpandableListAdapater.ExpandableListGroup groupLeader = new ExpandableListAdapater.ExpandableListGroup();
            // Read through getContext, which is set only while the fragment is attached.
            groupLeader.groupTitle = this.getContext().getResources().getString(R.string.team_leader);
            groupLeader.groupTextColor = groupTextColor;
            groupLeader.groupBackgroundColor = groupBackgroundColor;
            groupLeader.itemList = new ArrayList<ExpandableListAdapater.ListItemData>();
            // The leader group is added even when this id resolves to no employee; it then has no
            // rows.
            Employee leader = SolutionManager.getEmployeeById(team.leaderId);
            if (leader != null) {
                ExpandableListAdapater.ListItemData leaderItemData = new ExpandableListAdapater.ListItemData();
                leaderItemData.itemTitle = leader.name;
                leaderItemData.itemSubTitle = leader.title;
                groupLeader.itemList.add(leaderItemData);
            }
            else {
                Log.e(LOG_TAG, "Can't get leader by leaderId:" + team.leaderId);
            }


            groupList.add(groupLeader);

            ExpandableListAdapater.ExpandableListGroup groupMember = new ExpandableListAdapater.ExpandableListGroup();
            groupMember.groupTitle = this.getContext().getResources().getString(R.string.team_member);
            groupMember.itemList = new ArrayList<ExpandableListAdapater.ListItemData>();
            groupMember.groupTextColor = groupTextColor;
            groupMember.groupBackgroundColor = groupBackgroundColor;

            int memberCount = team.memberIds.size();
            // Unknown member ids are logged and skipped. With three member ids of which one is
            // unknown, the member group gets two rows, in id order.
            for (int i = 0; i < memberCount; i++) {
                String memberId = team.memberIds.get(i);
                Employee member = SolutionManager.getEmployeeById(memberId);

                if (member != null) {
                    ExpandableListAdapater.ListItemData memberItemData = new ExpandableListAdapater.ListItemData();
                    memberItemData.itemTitle = member.name;
                    memberItemData.itemSubTitle = member.title;
                    groupMember.itemList.add(memberItemData);
                }
                else {
                    Log.e(LOG_TAG, "Can't get member by memberId:" + memberId);
                }
            }


            groupList.add(groupMember);


            // The first call creates the adapter, gives it the activity's layout inflater and sets
            // it on the list. A later call passes the new groups to the existing adapter instead
            // of replacing it.
            if (adapter == null) {
                adapter = new ExpandableListAdapater(groupList);

                adapter.setInflater((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                listView.setAdapter( adapter );

                Log.d(LOG_TAG, "adpater == null");
            }
            else {
                adapter.setListGroup(groupList);
                Log.d(LOG_TAG, "adpater != null");
            }

            Log.d(LOG_TAG, "group count = " + adapter.getGroupCount());
            Log.d(LOG_TAG, "listView = " + listView);

            // show all groups expanded
            for ( int i = 0; i < groupList.size(); i++ ) {
                // Each group is expanded by index. An exception from one expansion is logged and
                // the loop moves on to the next group.
                Log.d(LOG_TAG, "expaned group " + i);
                try {
                    listView.expandGroup(i);

                } catch (Exception ex) {
                    Log.e(LOG_TAG, "ex:" + ex.getLocalizedMessage());
                }
            }
        }
    }

    private void setUI() {
        // listView must be found before prepareListData runs, since that method sets the adapter
        // on it and expands its groups.
        listView = (ExpandableListView) view.findViewById(R.id.list_view);

        prepareListData();

    }
}
