/*
 * Shows one team's details: a leader list and a member list built from the team list and member
 * ids in the fragment arguments, and a single-choice list of solutions that can be bought. Tapping
 * a solution row stores its position in both this fragment and the adapter, then flips the
 * checkbox state on the old and new rows. The pay button sends the chosen solution's id to
 * OrderManager.buySolution with "AliPay". Two tab buttons switch between the introduction and
 * service zones, and a successful purchase switches back to the introduction. onCreate must read
 * the arguments before onCreateView builds the adapters from them.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ConsultantAdapter;
import jaltetix.com.tw.health_consultant.adapters.TeamSolutionAdapter;
import jaltetix.com.tw.health_consultant.modules.OrderManager;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import java.util.ArrayList;

import kangzhi.health.technology.health_consultant.R;

public class ConsultantTeamDetailsFragment extends Fragment {
    private static final String LOG_TAG = "CstTeamDetailsFrag";
    /**
     * newInstance stores its two strings under these keys; onCreate reads other keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ListView listviewLeader, listviewTeamMember, listviewTeamSolution;
    private ConsultantAdapter leaderAdapter;
    private ConsultantAdapter teamAdapter;
    private TeamSolutionAdapter solutionAdapter;
    private LinearLayout linearTeamIntroduction, linearTeamService;
    private Button btnTeamIntroduction, btnTeamService, btnPay;
    private CheckBox checkboxSolution;

    /**
     * onCreate reads the team list, member id list and solution list from the arguments under
     * these keys. A missing key leaves its field null.
     */
    private static final String MEMBER_LIST = "MEMBER_LIST";
    private static final String TEAM_LIST = "TEAM_LIST";
    private static final String SOLUTION_LIST = "SOLUTION_LIST";
    private ArrayList<Team> listTeam;
    private ArrayList<String> memberIds;
    private ArrayList<Solution> listSolution;
    /**
     * Index into listSolution of the tapped solution. It stays -1 until a row is tapped, and the
     * pay button will not order while it is below zero.
     */
    private int selectedPosition=-1;

    private OnFragmentInteractionListener mListener;
    private View v;


    public ConsultantTeamDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Only the two strings go into the arguments. A page made by this factory alone has no values
     * under the list keys, so listTeam, memberIds and listSolution stay null.
     */
    public static ConsultantTeamDetailsFragment newInstance(String param1, String param2) {
        ConsultantTeamDetailsFragment fragment = new ConsultantTeamDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // At run time only the ArrayList part of the cast is checked; the element types are
            // assumed.
            listTeam = (ArrayList<Team>) getArguments().getSerializable(TEAM_LIST);
            memberIds = getArguments().getStringArrayList(MEMBER_LIST);
            listSolution = (ArrayList<Solution>) getArguments().getSerializable(SOLUTION_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_consultant_team_details, container, false);
        listviewLeader = (ListView) v.findViewById(R.id.listview_leader);
        listviewTeamMember = (ListView) v.findViewById(R.id.listview_team_member);
        // Both lists use one adapter class. The leader list is given only the team list and mode
        // 3, and the member list only the member ids and mode 4. The other sources are passed as
        // null.
        leaderAdapter = new ConsultantAdapter(getActivity(),null,listTeam,null,3);
        teamAdapter = new ConsultantAdapter(getActivity(),null,null,memberIds,4);
        listviewLeader.setAdapter(leaderAdapter);
        listviewTeamMember.setAdapter(teamAdapter);
        listviewTeamSolution = (ListView) v.findViewById(R.id.listview_team_solution);
        solutionAdapter = new TeamSolutionAdapter(getActivity(),listSolution);
        Log.d("solutionAdapter","SelectedPosition"+solutionAdapter.getSelectedPosition());
        listviewTeamSolution.setAdapter(solutionAdapter);

        listviewTeamSolution.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The previous selection is saved before the adapter is given the new one, so its
                // row can be cleared below. Tapping the row that is already chosen changes nothing
                // more.
                if (position != -1) {
                    int oriSelectedPosition = solutionAdapter.getSelectedPosition();
                    solutionAdapter.setSelectedPosition(position);
                    if (oriSelectedPosition != position) {
                        selectedPosition = position;
                        // getChildAt counts only the rows on screen, so the adapter position is
                        // shifted by the first visible position. For example, with row 5 first on
                        // screen, old selection 7 is child 2. An off-screen row, or the starting
                        // -1, gives an index with no child, so getChildAt returns null and that
                        // row is skipped.
                        View oriSelectedItemView = listviewTeamSolution.getChildAt(oriSelectedPosition - listviewTeamSolution.getFirstVisiblePosition());
                        if (oriSelectedItemView != null) {
                            // getView is handed the existing row to reuse, and the holder on its
                            // tag gives access to the row's checkbox.
                            TeamSolutionAdapter.ViewHolder viewHolder = (TeamSolutionAdapter.ViewHolder) solutionAdapter.getView(oriSelectedPosition, oriSelectedItemView, listviewTeamSolution).getTag();
                            viewHolder.checkboxSolution.setSelected(false);
                        }
                        View newSelectedItemView = listviewTeamSolution.getChildAt(position - listviewTeamSolution.getFirstVisiblePosition());
                        if (newSelectedItemView != null) {
                            TeamSolutionAdapter.ViewHolder viewHolder = (TeamSolutionAdapter.ViewHolder) solutionAdapter.getView(position, newSelectedItemView, listviewTeamSolution).getTag();
                            viewHolder.checkboxSolution.setSelected(true);
                        }
                    }
                }
            }
        });

        linearTeamIntroduction = (LinearLayout) v.findViewById(R.id.linear_team_introduction_zone);
        linearTeamService = (LinearLayout) v.findViewById(R.id.linear_team_service_zone);
        btnTeamIntroduction = (Button) v.findViewById(R.id.btn_team_introduction);
        btnTeamService = (Button) v.findViewById(R.id.btn_team_service);

        // The introduction tab starts with the theme colour. The zones' starting visibility comes
        // from the layout.
        btnTeamIntroduction.setTextColor(ContextCompat.getColor(getActivity(),R.color.themeBackground));

        btnTeamIntroduction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchToTeamIntroduciton();
            }
        });
        // Mirror of switchToTeamIntroduciton: the service tab gets the theme colour and only the
        // service zone shows.
        btnTeamService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnTeamIntroduction.setTextColor(ContextCompat.getColor(getActivity(),R.color.blacks));
                btnTeamService.setTextColor(ContextCompat.getColor(getActivity(),R.color.themeBackground));
                linearTeamIntroduction.setVisibility(View.GONE);
                linearTeamService.setVisibility(View.VISIBLE);
            }
        });

        btnPay = (Button) v.findViewById(R.id.btn_team_pay);
        btnPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // selectedPosition is only set from a tapped row, so it is an index into
                // listSolution as long as that list is unchanged.
                if (selectedPosition >= 0 ) {
                    String solutionId=listSolution.get(selectedPosition).id;
                    Log.d("CstTeamDetailsFrag", "solutionId = " + solutionId);
                    // The result can arrive after the user has left the page, so both callbacks
                    // return when getActivity() is null.
                    OrderManager.buySolution(getActivity(), listSolution.get(selectedPosition).id, "AliPay", new OrderManager.BuySolutionResponse() {
                        @Override
                        public void success() {
                            // Nothing to show once the user has left this screen.
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(),"購買成功",Toast.LENGTH_SHORT).show();
                            switchToTeamIntroduciton();
                        }

                        @Override
                        public void failed(boolean shouldLogOut, String errorMessage) {
                            if (getActivity() == null) return;
                            // A forced logout casts the host to MainActivity, so this page must
                            // live in that activity. The error toast is shown after the logout
                            // too.
                            if (shouldLogOut) {
                                MainActivity activity = (MainActivity)getActivity();
                                activity.forceLogOut();
                            }

                            Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_LONG).show();
                        }
                    });
                }else{
                    Toast.makeText(getActivity(),"請選擇一項服務",Toast.LENGTH_SHORT).show();
                }

            }
        });

        MainActivity.showProgress(false);
        return v;
    }

    /**
     * Resets the tabs to the introduction: the service button goes back to the plain colour, the
     * introduction button gets the theme colour, and only the introduction zone is visible. The
     * introduction tab calls it, and so does a successful purchase.
     */
    private void switchToTeamIntroduciton(){
        btnTeamService.setTextColor(ContextCompat.getColor(getActivity(),R.color.blacks));
        btnTeamIntroduction.setTextColor(ContextCompat.getColor(getActivity(),R.color.themeBackground));
        linearTeamService.setVisibility(View.GONE);
        linearTeamIntroduction.setVisibility(View.VISIBLE);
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

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no team list was passed or the view was never built. The list is the one in
        // the arguments, which a rotation builds this page again from, so it stays then.
        if (listTeam != null && !getActivity().isChangingConfigurations()) listTeam.clear();
        // After the clear, the leader list is refreshed so it no longer shows the old team.
        if (leaderAdapter != null) leaderAdapter.notifyDataSetChanged();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
