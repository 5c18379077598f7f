/*
 * onCreate filters AccountManager's current service sets in a single pass and builds two parallel
 * lists: the sets and their display rows. onCreateView binds the rows to a GeneralListAdapter,
 * with a text view that shows when there are no rows. A tap looks up the set at the same position,
 * writes its solution id to the app's shared preferences, and then calls the activity's Back
 * handling. The lists are built in onCreate, so a rebuilt view shows the account state from when
 * the fragment was created.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.adapters.GeneralListAdapter;
import jaltetix.com.tw.health_consultant.data.GeneralListItem;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * 我的健康师: lists the user's valid service sets. A tap stores that set's solution id as the
 * selected solution, which ConsultantTabFragment reads, and returns to the consultant tab.
 */
public class MyConsultantsFragment extends Fragment {
    private final String LOG_TAG = "MyConsultantsFragment";
    /**
     * Preference key; it must match the key the readers of the selected solution use.
     */
    private static final String SELECTED_SOLUTION = "SELECTED_SOLUTION";
    private View v;
    private ListView listviewMyConsultants;
    private TextView txtNoConsultants;
    private GeneralListAdapter consultantsAdapter;
    /**
     * Row data for the adapter, built once per fragment instance.
     */
    private ArrayList<GeneralListItem> listConsultants = new ArrayList<>();
    /**
     * Same order as listConsultants, so a row position indexes both.
     */
    private List<AccountManager.ServiceSet> validServiceSets = new ArrayList<>();

    public MyConsultantsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lists are filled only in the loop below and always in step; if one grew without the
        // other, a tap would pick the wrong set.
        validServiceSets = new ArrayList<>();
        listConsultants = new ArrayList<>();

        List<AccountManager.ServiceSet> serviceSets = AccountManager.getCurrentSolutionList();
        // A null list leaves both lists empty, so only the empty-state text shows.
        if (serviceSets != null) {
            for (AccountManager.ServiceSet serviceSet : serviceSets) {
                // Only valid sets whose solution is known can be selected.
                if (serviceSet.status == ServiceSetStatus.VALID && serviceSet.solution != null) {
                    validServiceSets.add(serviceSet);

                    // A set without a consultant still gets a row, with an empty name.
                    String consultantName = serviceSet.consultant != null ? serviceSet.consultant.name : "";
                    // The subtitle has three lines: "健康师：" with the name, "团队：" with the team
                    // name, and "到期日：" with the expiry date. The team name and expiry date are
                    // appended exactly as stored.
                    String subTitle = "健康师：" + consultantName
                            + "\n团队：" + serviceSet.teamName
                            + "\n到期日：" + serviceSet.expiryDate;
                    // A null icon gives iconDrawableId 0.
                    listConsultants.add(new GeneralListItem(serviceSet.solution.name, subTitle, null));
                }
            }
        }
        Log.d(LOG_TAG, "valid service sets = " + validServiceSets.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_my_consultants, container, false);

        listviewMyConsultants = (ListView) v.findViewById(R.id.listview_my_consultants);
        txtNoConsultants = (TextView) v.findViewById(R.id.txt_no_consultants);
        // The empty-state text shows only while the adapter has no rows.
        listviewMyConsultants.setEmptyView(txtNoConsultants);

        consultantsAdapter = new GeneralListAdapter(getActivity(), listConsultants);
        listviewMyConsultants.setAdapter(consultantsAdapter);

        listviewMyConsultants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes validServiceSets because both lists were filled together,
                // and the filter in onCreate makes solution non-null.
                String solutionId = validServiceSets.get(position).solution.id;
                Log.d(LOG_TAG, "select solution " + solutionId);

                // The same preferences file and key ConsultantTabFragment reads and
                // AccountManager.logOut removes.
                String packageName = getActivity().getPackageName();
                SharedPreferences sharedPrfrs = getActivity().getSharedPreferences(packageName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrfrs.edit();
                editor.putString(SELECTED_SOLUTION, solutionId);
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // consultant tab can read the new value right after the Back call below.
                editor.apply();

                // MainActivity.onBackPressed shows the consultant tab when this page is current.
                getActivity().onBackPressed();
            }
        });

        return v;
    }
}
