/*
 * Lets a user browse a hospital's services in two levels: its departments, then the teams of a
 * chosen department, then one team's details screen. The headline list shows the departments from
 * SolutionManager. Tapping a department fills the details list with that department's teams.
 * Tapping a team opens ConsultantTeamDetailsFragment with the team, its member ids and its
 * solutions in a bundle. setConsultantListViews rebuilds the headline list and is called from both
 * onCreateView and onResume, so it runs twice when the view is first shown.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ConsultantAdapter;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Department;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import java.util.ArrayList;

import kangzhi.health.technology.health_consultant.R;

/**
 * 此Fragment為搜尋專業服務頁面。
 */
public class SearchConsultantFragment extends Fragment {
    /**
     * Argument key for the hospital whose departments are listed.
     */
    private static final String HOSPITAL_ID = "HOSPITAL_ID";
    /**
     * These three keys name the bundle entries handed to ConsultantTeamDetailsFragment.
     */
    private static final String TEAM_LIST = "TEAM_LIST";
    private static final String MEMBER_LIST = "MEMBER_LIST";
    private static final String SOLUTION_LIST = "SOLUTION_LIST";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Toolbar title set on MainActivity when a team is opened.
     */
    private final String TEAM_DETAIL = "团队详情";
    private String hospitalId;
    private View v;
    private ListView listviewDetails;
    private ListView listviewHeadlines;
    private ConsultantAdapter consultantAdapter;
    private OnFragmentInteractionListener mListener;

    public SearchConsultantFragment() {
        // Required empty public constructor
    }

    public static SearchConsultantFragment newInstance(String param1, String param2) {
        // The bundle is left empty, so onCreate finds no HOSPITAL_ID and uses the default
        // hospital.
        SearchConsultantFragment fragment = new SearchConsultantFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(HOSPITAL_ID))
            hospitalId = getArguments().getString(HOSPITAL_ID);

        // This fallback also covers a HOSPITAL_ID key stored with a null value.
        if (hospitalId == null) {
            hospitalId = SolutionManager.getDefaultHospitalId();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setConsultantListViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_search_consultant, container, false);
        setConsultantListViews();
        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reads departments for hospitalId and binds them to the headline list. It relies on v, so it
     * must run after onCreateView has inflated the layout.
     */
    private void setConsultantListViews() {
        //load depart headline listview
        final ArrayList<Department> listHeadline = SolutionManager.getDepartmentListByHospitalId(this.hospitalId);
        Log.d("mydebug", "HospitalIds:" + this.hospitalId);
        // When no department list is returned, neither list view gets an adapter or listener and
        // the screen stays empty.
        if (listHeadline != null) {
            //get listview in pages
            listviewDetails = (ListView) v.findViewById(R.id.listview_details);
            listviewHeadlines = (ListView) v.findViewById(R.id.listview_headlines);
            //one depart data to search consultant adapter
            consultantAdapter = new ConsultantAdapter(getActivity(), listHeadline, null, null, 1);
            //one depart search adapter to consultant headline listview
            listviewHeadlines.setAdapter(consultantAdapter);
            //touch One Headline detail OnClick
            listviewHeadlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The team list is fetched fresh on every tap; a null result leaves the
                    // details list showing the previous department's teams.
                    final ArrayList<Team> listTeam = SolutionManager.getTeamListByDepartmentId(listHeadline.get(position).id);
                    if (listTeam != null) {
                        //case One Headline data send to another listview adapter
                        consultantAdapter = new ConsultantAdapter(getActivity(), null, listTeam, null, 2);
                        //another listview adapter to Details listview
                        listviewDetails.setAdapter(consultantAdapter);

                        //refresh for details listview
                        consultantAdapter.notifyDataSetChanged();

                        //One Team detail when OnClick, and data send to TeamDetails to search
                        listviewDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The MainActivity statics hide the hospital introduction menu
                                // item, set the team details title and show the progress indicator
                                // before the details page is committed.
                                MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
                                MainActivity.setToolbarTitle(TEAM_DETAIL);
                                MainActivity.showProgress(true);
                                final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                ConsultantTeamDetailsFragment consultantTeamDetailsFragment = new ConsultantTeamDetailsFragment();
                                fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, consultantTeamDetailsFragment, "consultantTeamDetailsFragment");
                                // On the back stack, so Back returns here; onCreateView and
                                // onResume then rebuild the department list.
                                fragmentTransaction.addToBackStack(null);

                                //send selected team data to bundle and put to consultantTeamDetailsFragment
                                Bundle bundle = new Bundle();
                                //put a Team to bundle
                                ArrayList<Team> listTeamItem = new ArrayList<Team>();
                                // The chosen team is wrapped in a one-element list under
                                // TEAM_LIST.
                                listTeamItem.add(listTeam.get(position));
                                //get team's member and solution put to list
                                ArrayList<String> memberIds = (ArrayList<String>) listTeam.get(position).memberIds;
                                ArrayList<Solution> solutions = (ArrayList<Solution>) listTeam.get(position).solutions;

                                bundle.putSerializable(TEAM_LIST, listTeamItem);
                                bundle.putStringArrayList(MEMBER_LIST, memberIds);
                                bundle.putSerializable(SOLUTION_LIST, solutions);

                                consultantTeamDetailsFragment.setArguments(bundle);

                                fragmentTransaction.commit();
                            }
                        });
                    }
                }
            });
        }

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
