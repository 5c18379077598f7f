package jaltetix.com.tw.health_consultant.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import kangzhi.health.technology.health_consultant.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SolutionIntroductionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SolutionIntroductionFragment extends Fragment {

    final private String LOG_TAG = "SolutionIntroFragment";

    private TextView txtSolutionName;
    private TextView txtSolutionDesc;
    private TextView txtServeDuration;

    private View view;

    private static final String ARG_teamId = "teamId";
    private static final String ARG_solutionIndex = "solutionIndex";

    /**
     * Stays null when the team or index can't be resolved. In that case setUI leaves the text
     * views unset.
     */
    private Solution solution;


    public SolutionIntroductionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param teamId        id of the team offering the solution.
     * @param solutionIndex index of the solution within the team.
     * @return A new instance of fragment SolutionIntroductionFragment.
     */
    public static SolutionIntroductionFragment newInstance(String teamId, int solutionIndex) {
        SolutionIntroductionFragment fragment = new SolutionIntroductionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_teamId, teamId);
        args.putInt(ARG_solutionIndex, solutionIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getArguments();

        if (params != null) {
            String teamId = params.getString(ARG_teamId);
            int solutionIndex = params.getInt(ARG_solutionIndex);

            Team team = SolutionManager.getTeamByTeamId(teamId);

            // A missing team, or an index at or past the solution count, leaves solution null
            // instead of throwing.
            if (team != null && team.solutions.size() > solutionIndex) {
                solution = team.solutions.get(solutionIndex);
            }

            Log.d(LOG_TAG, "team = " + team + ", solution = " + solution);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Inflated only once. Later onCreateView calls return the same view, so setUI runs
            // only on first creation.
            view = inflater.inflate(R.layout.fragment_solution_introduction, container, false);
            setUI();

        }
        return view;
    }

    /**
     * Must run after the view is inflated, since it looks the text views up in it.
     */
    private void setUI() {
        txtSolutionName = (TextView) view.findViewById(R.id.txt_solution_name);
        txtSolutionDesc = (TextView) view.findViewById(R.id.txt_solution_desc);
        txtServeDuration = (TextView) view.findViewById(R.id.txt_serve_duration);

        if (solution != null) {
            txtSolutionName.setText(solution.name);
            txtSolutionDesc.setText(solution.description);
            // The duration is shown as a bare number of months. For example, 6 becomes "6".
            txtServeDuration.setText(String.valueOf(solution.durationInMonth));
        }
    }
}
