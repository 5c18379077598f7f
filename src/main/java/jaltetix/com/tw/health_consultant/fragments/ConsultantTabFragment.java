/*
 * Shows the consultant tab: the consultant and team for the user's chosen service set, the current
 * time, and a counseling list, with three panels that open manual, suggestion and self-diagnosis
 * pages. onCreate loads the service sets from AccountManager and reads the selected solution id
 * from the package-named preferences file, then builds the counseling entries. onCreateView finds
 * the views, fills the consultant area through setSelectedConsultant and hooks the panel clicks.
 * onResume then binds the counseling list, which needs the ListView found in onCreateView. Every
 * navigation replaces the content of rlt_layout_main_fragment_pages, adds the change to the back
 * stack and retitles the toolbar through MainActivity.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.GeneralListAdapter;
import jaltetix.com.tw.health_consultant.dao.HealthSuggestionDAO;
import jaltetix.com.tw.health_consultant.data.GeneralListItem;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ConstantClass;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;
import jaltetix.com.tw.health_consultant.modules.utilities.Tools;
import jaltetix.com.tw.ui_component.UrlImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * Android calls onCreate, then onCreateView, then onResume. Fields set in one step are read in the
 * next, so that order is relied on throughout.
 */
public class ConsultantTabFragment extends Fragment
{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Preferences key for the id of the service set the user picked, stored as a decimal string
     * such as "42".
     */
    private static final String SELECTED_SOLUTION = "SELECTED_SOLUTION";
    private static final String MY_CONSULTANTS = "MY_CONSULTANTS";
    private final String MY_CONSULTANT_NAME = "MY_CONSULTANT_NAME";
    private final String MY_CONSULTANT_TEAM = "MY_CONSULTANT_TEAM";
    private static final String LOG_TAG = "ConsultantTabFragment";
    /**
     * Argument key under which the picked solution id is passed to GraphicCounselingFragment.
     */
    private static final String SOLUTION_ID = "SOLUTION_ID";
    private static final String USER_ID = "USER_ID";


    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private View v;
    private TextView textConsultantName;
    private TextView textConsultantTeamName;
    private TextView textConsultantTeamEvaluation;
    private UrlImageView imageConsultantHeadShot;
    private ListView listviewCounseling;
    private int[] imagesCounseling;
    private String[] titlesCounseling;
    /**
     * Rows of the counseling list. The click handler indexes this list by the clicked position, so
     * it must stay in the same order as the adapter's data.
     */
    private ArrayList<GeneralListItem> listCounseling = new ArrayList<>();
    private GeneralListAdapter counselingAdapter;
    private ImageView imgClock;
    private ImageView imgVerticalLine;
    private TextView txtTime;
    private LinearLayout layoutManual;
    private LinearLayout layoutHealthSuggestion;
    private LinearLayout layoutSelfDiagnosis;
    private final String hospitalRegisterUrl = "http://www.hospital.example/web/Content.aspx?chn=323&id=96";
    /**
     * Service sets of the current account, taken once in onCreate. setSelectedConsultant only
     * proceeds when this is non-null and non-empty.
     */
    private List<AccountManager.ServiceSet> curServiceSets;
    /**
     * Empty when nothing is stored. setSelectedConsultant may fill it with the first valid set's
     * id, and the chat entry only opens when it is non-empty.
     */
    private String selectedSolution;
    private SharedPreferences sharedPrfrs;
    private String consultantName;
    private String consultantTeam;
    /**
     * Parsed from the stored string in onCreate, so "42" gives 42. It keeps its default of 0 when
     * nothing is stored.
     */
    private int solutionId;
    private String userId;


    public ConsultantTabFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConsultantTabFragment.
     */
    public static ConsultantTabFragment newInstance(String param1, String param2)
    {
        ConsultantTabFragment fragment = new ConsultantTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.d(LOG_TAG, "onCreateOptionsMenu");
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // Read here so that setSelectedConsultant, called later from onCreateView, has the list
        // ready.
        curServiceSets = AccountManager.getCurrentSolutionList();

        String packageName = getActivity().getPackageName();
        // The file is named after the package, and setSelectedConsultant
        // reads the same file.
        sharedPrfrs = getActivity().getSharedPreferences(packageName, Context.MODE_PRIVATE);
        selectedSolution = sharedPrfrs.getString(SELECTED_SOLUTION, "");

        // The parse runs only for a non-empty value, so a missing key leaves solutionId at 0
        // rather than parsing "".
        if (selectedSolution != null && !selectedSolution.isEmpty()) {
            solutionId = Integer.valueOf(selectedSolution);
        }

        // A fresh list on each onCreate, so recreating the fragment does not add the two entries a
        // second time.
        listCounseling = new ArrayList<>();

        // Each entry carries an Operation. That value, not the entry's text or position, decides
        // what a click does in initCounselingListview.
        listCounseling.add(new GeneralListItem("图文谘询", R.drawable.ic_04, GeneralListItem.Operation.CHAT));
        listCounseling.add(new GeneralListItem("电话预约/挂号", R.drawable.ic_06, GeneralListItem.Operation.HOSPITAL_REGISTER));

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Binds the adapter and click handler on every resume, after onCreateView has assigned
        // listviewCounseling.
        initCounselingListview();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_consultant_tab, container, false);

        textConsultantName = (TextView) v.findViewById(R.id.text_consultant_tab_name);
        textConsultantTeamName = (TextView) v.findViewById(R.id.text_consultant_tab_team_name);
        textConsultantTeamEvaluation = (TextView) v.findViewById(R.id.text_consultant_tab_team_evaluation);
        imageConsultantHeadShot = (UrlImageView)v. findViewById(R.id.image_consultant_tab_head_shot);
        // A default head shot shows until setSelectedConsultant finds a photo URL to load, and it
        // stays if none is found.
        imageConsultantHeadShot.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.default_person_male));

        // Must come after the text and image views above are found, because it writes into them
        // directly.
        setSelectedConsultant();

        // Only the reference is taken here; the adapter is attached in onResume.
        listviewCounseling = (ListView) v.findViewById(R.id.listview_consultant_counseling);

        // The time is read once, when the view is built, so the shown clock does not advance while
        // the page stays open.
        setTimePlanUI();


        layoutManual = (LinearLayout) v.findViewById(R.id.layout_manual);
        layoutManual.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayHealthManual();
            }
        });


        layoutHealthSuggestion = (LinearLayout) v.findViewById(R.id.layout_health_suggestion);
        layoutHealthSuggestion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayHealthSuggestions();
            }
        });


        layoutSelfDiagnosis = (LinearLayout) v.findViewById(R.id.layout_self_diagnosis);
        layoutSelfDiagnosis.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displaySelfDiagnosis();
            }
        });




        //set Toolbar title
        TextView toolbarView =  (TextView) getActivity().findViewById(R.id.text_toolbar_title);
        // The toolbar lives in the activity's layout, so it is looked up through getActivity()
        // rather than this fragment's view.
        toolbarView.setText("健康师");

        // Shows the purchase-service item and the consultant-switch icon. The sub-pages below hide
        // that item and switch the icon back to "previous".
        MainActivity.setDisplayMenuItem(R.id.item_purchase_service);
        MainActivity.setToolbarEvent(R.drawable.ic_switch_consultants);

        return v;
    }

    /**
     * Replaces this page with the manual list. Because the change is on the back stack, pressing
     * back brings this fragment back and runs onCreateView again, which restores the toolbar.
     */
    private void displayHealthManual()
    {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        TwoLevelsListViewFragment twoLevelsListViewFragment = TwoLevelsListViewFragment.newInstance(TwoLevelsListViewFragment.ListType.HEALTH_MANUAL);
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, twoLevelsListViewFragment, "twoLevelsListViewFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // The toolbar is changed after commit(). Since commit() only schedules the transaction,
        // the title is set before the new fragment shows.
        MainActivity.setToolbarTitle("卫生教育");
        MainActivity.setHideMenuItem(R.id.item_purchase_service);
        MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
        // The static activity reference can be null, so the back icon is set only when an instance
        // is registered.
        if (ConstantClass.mainActivityInstance != null) {
            ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);
        }
    }


    /**
     * Same flow as displayHealthManual, except the target page is a general list fed by a
     * HealthSuggestionDAO built on this context, with empty arguments.
     */
    private void displayHealthSuggestions()
    {
        Bundle arguments = new Bundle();

        HealthSuggestionDAO healthSuggestionDAO = new HealthSuggestionDAO(getContext());
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        GeneralListPageFragment fragment = GeneralListPageFragment.newInstance(arguments, healthSuggestionDAO);
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, fragment, "generalListFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        MainActivity.setToolbarTitle("健康建议");
        MainActivity.setHideMenuItem(R.id.item_purchase_service);
        MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
        if (ConstantClass.mainActivityInstance != null) {
            ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);
        }
    }

    /**
     * Same flow as displayHealthManual, but opens the two-level list in SELF_DIAGNOSIS mode under
     * its own toolbar title.
     */
    private void displaySelfDiagnosis()
    {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        TwoLevelsListViewFragment twoLevelsListViewFragment = TwoLevelsListViewFragment.newInstance(TwoLevelsListViewFragment.ListType.SELF_DIAGNOSIS);
        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, twoLevelsListViewFragment, "twoLevelsListViewFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        MainActivity.setToolbarTitle("常见问题自诊");
        MainActivity.setHideMenuItem(R.id.item_purchase_service);
        MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
        if (ConstantClass.mainActivityInstance != null) {
            ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);
        }
    }

    /**
     * Fills the time row next to the clock and line images with the local time in 24-hour form.
     */
    private void setTimePlanUI()
    {
        imgClock = (ImageView) v.findViewById(R.id.img_clock);
        imgVerticalLine = (ImageView) v.findViewById(R.id.img_vertical_line);
        txtTime = (TextView) v.findViewById(R.id.txt_time);

        imgClock.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_clock));
        imgVerticalLine.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vertical_line));

        Calendar c = Calendar.getInstance();
        int curHour = c.get(Calendar.HOUR_OF_DAY);
        int curMinute = c.get(Calendar.MINUTE);


        // Both fields are zero-padded to two digits, so 9 hours and 5 minutes gives "09:05" and
        // 23:40 stays "23:40".
        txtTime.setText(String.format("%02d", curHour) + ":" + String.format("%02d", curMinute));
    }

    /**
     * Forwards a URI to mListener if one is set. It does nothing after onDetach has cleared the
     * listener.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener on detach keeps onButtonPressed from calling back into an activity
        // this fragment has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Rebuilds the adapter over listCounseling and sets the click handler. Because it runs from
     * onResume, each resume replaces both.
     */
    private void initCounselingListview()
    {
        counselingAdapter = new GeneralListAdapter(getActivity(), listCounseling);
        listviewCounseling.setAdapter(counselingAdapter);
        // Called after setAdapter so the helper works on the list with its rows in place.
        Tools.setListViewHeightBasedOnChildren(listviewCounseling);

        listviewCounseling.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position maps straight into listCounseling, the same list the adapter shows.
                GeneralListItem.Operation operationType = listCounseling.get(position).operation;
                if (operationType == GeneralListItem.Operation.CHAT) {
                    Log.d(LOG_TAG, "selectedSolution = " + selectedSolution);
                    // Chat needs a solution id. With no stored or defaulted selection, the user
                    // gets a toast that there is no valid package instead of the chat page.
                    if (selectedSolution != null && selectedSolution.length() > 0) {
                        MainActivity.setHideMenuItem(R.id.item_purchase_service);
                        MainActivity.setToolbarEvent(R.drawable.previous);



                        MainActivity.setToolbarTitle("图文谘询");

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        GraphicCounselingFragment graphicCounselingFragment = new GraphicCounselingFragment();

                        Bundle arguments = new Bundle();
                        // Passes the id as the same string read from preferences, for example
                        // "42", not the parsed solutionId.
                        arguments.putString(SOLUTION_ID, selectedSolution);

                        graphicCounselingFragment.setArguments(arguments);
                        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, graphicCounselingFragment, "graphicCounselingFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        Toast.makeText(getContext(), "您目前无有效的套餐", Toast.LENGTH_LONG).show();
                    }
                } else if (operationType == GeneralListItem.Operation.ASK_PHONE_CALL) {
                    // phone call requests are not handled here
                } else if (operationType == GeneralListItem.Operation.HOSPITAL_REGISTER) {
                    // ASK_PHONE_CALL has no action, so only CHAT and HOSPITAL_REGISTER entries
                    // react to a click.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the "是" (positive) button dials. "取消" and cancelling the dialog
                            // just dismiss it.
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:

                                    Uri number = Uri.parse("tel:055512345678");
                                    // ACTION_DIAL opens the dialer with the number filled in and
                                    // leaves placing the call to the user, so no call permission
                                    // is needed.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL,number);
                                    startActivity(callIntent);
                                    break;
                            }
                        }
                    };

                    // The dialog is cancelable, so tapping outside it or pressing back closes it
                    // without dialing.
                    new AlertDialog.Builder(getContext()).setMessage("您确定要拨打到0555-12345678吗？")
                            .setPositiveButton("是", dialogClickListener)
                            .setNegativeButton("取消", dialogClickListener).setCancelable(true).show();
                }
            }
        });
    }


    /**
     * Picks the service set to display and writes its consultant name, photo and team into the
     * header. It needs curServiceSets from onCreate and the views found in onCreateView.
     */
    private void setSelectedConsultant()
    {
        Log.d(LOG_TAG, "setSelectedConsultant()");

        // With no service sets the header keeps its layout defaults and the default head shot.
        if (curServiceSets != null && curServiceSets.size() > 0) {

            String packageName = getActivity().getPackageName();
            sharedPrfrs = getActivity().getSharedPreferences(packageName, Context.MODE_PRIVATE);
            // Re-read here, so a selection saved by another screen since onCreate is picked up
            // whenever the view is rebuilt.
            selectedSolution = sharedPrfrs.getString(SELECTED_SOLUTION, "");

            // With a stored id, every valid set whose id matches is shown, and the last match
            // wins. With none stored, the first valid set becomes the selection, and later sets
            // are then compared against that id. For sets [expired 3, valid 5, valid 7] and
            // nothing stored, set 5 is picked at index 1, and 7 is skipped because "7" does not
            // equal "5".
            for (int i = 0; i < curServiceSets.size(); i++) {
                // Only valid service sets are considered. All others are skipped.
                if (curServiceSets.get(i).status == ServiceSetStatus.VALID) {
                    if (selectedSolution != null && !selectedSolution.isEmpty()) {
                        // The comparison is on strings, so the stored value must match
                        // String.valueOf(id) exactly; "042" would not match id 42.
                        if (selectedSolution.equals(String.valueOf(curServiceSets.get(i).solution.id))) {
                            Employee consultant = curServiceSets.get(i).consultant;

                            if (consultant != null) {
                                textConsultantName.setText(consultant.name);

                                //set consultant photo here
                                String picUrl = consultant.getPhotoUrl(getContext());

                                // The photo comes from the set's consultant if that gives a
                                // non-empty URL. Otherwise it comes from the employee with the
                                // same id known to SolutionManager, and if neither has one the
                                // default image stays.
                                if (picUrl != null && picUrl.length() > 0) {
                                    imageConsultantHeadShot.setImageUrl(picUrl);
                                } else {
                                    Employee existEmployee = SolutionManager.getEmployeeById(consultant.id);
                                    Log.d(LOG_TAG, "searchedConsultant = " + existEmployee);

                                    if (existEmployee != null) {
                                        String picUrl2 = existEmployee.getPhotoUrl(getContext());
                                        if (picUrl2 != null && picUrl2.length() > 0) {
                                            imageConsultantHeadShot.setImageUrl(picUrl2);
                                        }
                                    }
                                }

                            } else {
                                // A set without a consultant blanks the name but still shows the
                                // team name below.
                                textConsultantName.setText("");
                            }

                            // The team line comes from the set itself, not from the consultant, so
                            // it shows even when the consultant is null.
                            textConsultantTeamName.setText(curServiceSets.get(i).teamName);
                            textConsultantTeamEvaluation.setText("好評度 %");
                        }
                    } else {
                        // The defaulted id is kept only in this field and is not written back to
                        // preferences or solutionId. It is still enough to enable the chat entry.
                        selectedSolution = String.valueOf(curServiceSets.get(i).solution.id);
                        Log.d(LOG_TAG, "selectedSolution = " + selectedSolution);

                        Employee consultant = curServiceSets.get(i).consultant;

                        if (consultant != null) {
                            Log.d(LOG_TAG, "consultant = " + consultant);

                            textConsultantName.setText(consultant.name);


                            //set consultant photo here
                            String picUrl = consultant.getPhotoUrl(getContext());

                            if (picUrl != null && picUrl.length() > 0) {
                                imageConsultantHeadShot.setImageUrl(picUrl);
                            } else {
                                Employee existEmployee = SolutionManager.getEmployeeById(consultant.id);
                                Log.d(LOG_TAG, "searchedConsultant = " + existEmployee);

                                if (existEmployee != null) {
                                    String picUrl2 = existEmployee.getPhotoUrl(getContext());
                                    if (picUrl2 != null && picUrl2.length() > 0) {
                                        imageConsultantHeadShot.setImageUrl(picUrl2);
                                    }
                                }
                            }


                        } else {
                            textConsultantName.setText("");
                        }

                        textConsultantTeamName.setText(curServiceSets.get(i).teamName);
                        textConsultantTeamEvaluation.setText("好評度 %");
                    }
                }
            }
        }
    }
}
