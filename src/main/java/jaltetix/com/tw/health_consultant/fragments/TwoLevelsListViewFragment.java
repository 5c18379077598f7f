/*
 * Shows a two-level list picker: a first list of hospital departments or self-diagnosis body
 * parts, and a second list filled from the selected first-level entry with that department's
 * experts, that part's symptoms, or the solutions of the department's teams. newInstance stores
 * the ListType in the arguments, and onCreate reads it back along with a hospital id. onCreateView
 * then inflates the layout once, builds both lists, and for some types preselects the first entry.
 * Every first-level click goes through updateSecondLevelListView, which refills the second adapter
 * together with position-parallel lists (displayingEmployeeIds, or teamInList with
 * solutionIndexList). The second-level click handlers read those lists by row position to open a
 * detail fragment in the main page container, adding it to the back stack.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.adapters.ConsultantAdapter;
import jaltetix.com.tw.health_consultant.adapters.GeneralFirstLevelListAdapter;
import jaltetix.com.tw.health_consultant.adapters.GeneralListAdapter;
import jaltetix.com.tw.health_consultant.data.GeneralListItem;
import jaltetix.com.tw.health_consultant.modules.ConstantClass;
import jaltetix.com.tw.health_consultant.modules.SelfDiagnosisDAO;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Department;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kangzhi.health.technology.health_consultant.R;

public class TwoLevelsListViewFragment extends Fragment {
    public enum ListType{
        // 科別 - 專家
        DEPARTMENT_EXPERTS,
        // 身體部位 - 健康問題 (Self-diagnosis)
        SELF_DIAGNOSIS,
        // 科別 - 健康資訊 (Health Manual)
        HEALTH_MANUAL,
        // 科別 - 叢集 - 解決方案
        SOLUTION_LIST
    }

    private static final String LOG_TAG = "TwoLevelList";
    private static final String LIST_TYPE = "LIST_TYPE";
    private static final String HOSPITAL_ID = "HOSPITAL_ID";

    private View view;

    private ListType listType;
    private String hospitalId;

    // 第一層列表
    private ListView firstLevelListView;
    private BaseAdapter firstLevelAdapter;
    /**
     * Index of the selected first-level row, -1 until something sets it; the self-diagnosis click
     * handler reads it to find the body part for a clicked symptom.
     */
    private int firstLevelIndex = -1;

    // 第二層列表
    private ListView secondLevelListView;
    /**
     * Created only for DEPARTMENT_EXPERTS, SELF_DIAGNOSIS and SOLUTION_LIST;
     * updateSecondLevelListView casts it to GeneralListAdapter in each of those branches.
     */
    private BaseAdapter secondLevelAdapter;
    // 用於點擊轉到專家介紹頁面時獲取當前顯示專家
    private List<String> displayingEmployeeIds;

    // first level screen content
    private ConsultantAdapter adapterDepartment;
    /**
     * Filled by setFirstLevelListView for every department-based type; first-level click positions
     * index into it.
     */
    private List<Department> listDepartment;

    // Self-diagnosis
    private List<SelfDiagnosisDAO.BodyPart> bodyParts;

    // 解決方案清單
    private List<Team> teamInList;
    // 解決方案在叢集中的 Index
    private List<Integer> solutionIndexList;

    /**
     * Only LIST_TYPE is stored, never HOSPITAL_ID, so a fragment built here always ends up with
     * the default hospital id in onCreate.
     */
    public static TwoLevelsListViewFragment newInstance(ListType listType) {
        Log.d(LOG_TAG, "newInstance");
        TwoLevelsListViewFragment fragment = new TwoLevelsListViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(LIST_TYPE, listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        Bundle bundle = getArguments();
        Log.d(LOG_TAG, "paramBundle = " + bundle);
        if(bundle != null) {
            if(bundle.containsKey(LIST_TYPE)) {
                Log.d(LOG_TAG, "containsKey LIST_TYPE");
                // The enum was written with putSerializable, so it is read back as a Serializable
                // and cast.
                listType = (ListType)bundle.get(LIST_TYPE);
            }

            if(listType == ListType.DEPARTMENT_EXPERTS) {
                if(bundle.containsKey(HOSPITAL_ID)) {
                    hospitalId = getArguments().getString(HOSPITAL_ID);
                }
            } else if(listType == ListType.HEALTH_MANUAL) {
                if(bundle.containsKey(HOSPITAL_ID)) {
                    hospitalId = getArguments().getString(HOSPITAL_ID);
                }
            } else if(listType == ListType.SOLUTION_LIST) {
                if(bundle.containsKey(HOSPITAL_ID)) {
                    hospitalId = getArguments().getString(HOSPITAL_ID);
                }
            }
        }

        Log.d(LOG_TAG, "listType = " + listType);
        // SELF_DIAGNOSIS does not depend on a hospital, so only the three department-based types
        // need a non-null hospitalId before setFirstLevelListView queries departments.
        if(listType == ListType.DEPARTMENT_EXPERTS || listType == ListType.HEALTH_MANUAL || listType == ListType.SOLUTION_LIST ) {
            if(hospitalId == null) {
                // 若無傳入 hospitalId，則使用預設
                hospitalId = SolutionManager.getDefaultHospitalId();
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so setUI and initializeUIData run once per
        // fragment instance. When the fragment comes back from the back stack, the same view is
        // returned with its lists and selection unchanged.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_search_consultant, container, false);

            setUI();
            initializeUIData();
        }
        return view;
    }

    /**
     * 設定UI界面
     */
    private void setUI() {
        // The condition covers all four ListType values, so the consultant-teams section is hidden
        // whenever listType was set; a null listType leaves it visible.
        if (listType == ListType.DEPARTMENT_EXPERTS || listType == ListType.SELF_DIAGNOSIS || listType == ListType.HEALTH_MANUAL || listType == ListType.SOLUTION_LIST) {
        // 隱藏出我的顧問內容
        view.findViewById(R.id.layout_my_consultant_teams).setVisibility(View.GONE);
        }
        setFirstLevelListView();
        setSecondLevelListView();
    }

    /**
     * Preselects row 0 only for DEPARTMENT_EXPERTS and SELF_DIAGNOSIS, and only when the
     * first-level data is non-empty. For SOLUTION_LIST the second list stays empty until the user
     * clicks a department. For HEALTH_MANUAL there is no second-level branch at all.
     */
    private void initializeUIData() {
        if(listType == ListType.DEPARTMENT_EXPERTS) {
            // 點選第一項主題科別
            if(listDepartment != null && listDepartment.size() > 0) {
                updateSecondLevelListView(0);
            }
        }
        else if(listType == ListType.SELF_DIAGNOSIS) {
            if(bodyParts != null && bodyParts.size() > 0) {
                updateSecondLevelListView(0);
            }
        }
    }

    /**
     * 設定第一個 ListView
     */
    private void setFirstLevelListView() {
        // Must run before setSecondLevelListView and initializeUIData, because it loads
        // listDepartment or bodyParts, which both of them read.
        firstLevelListView = (ListView)view.findViewById(R.id.listview_headlines);

        if(listType == ListType.DEPARTMENT_EXPERTS) {
            listDepartment = SolutionManager.getDepartmentListByHospitalId(hospitalId);
            adapterDepartment = new ConsultantAdapter(getContext(), listDepartment, null,null , 1);
            firstLevelListView.setAdapter(adapterDepartment);
        } else if(listType == ListType.SELF_DIAGNOSIS) {
            bodyParts = SelfDiagnosisDAO.getParts();
            ArrayList<GeneralListItem> listItems = new ArrayList<>();
            if(bodyParts != null && bodyParts.size() > 0) {
                for(int i = 0; i < bodyParts.size(); i++) {
                    SelfDiagnosisDAO.BodyPart part = bodyParts.get(i);
                    GeneralListItem item = new GeneralListItem(part.name, null, null);
                    listItems.add(item);
                }
                // Matches the row-0 preselection in initializeUIData, so a symptom clicked before
                // any first-level click resolves against part 0.
                firstLevelIndex = 0;
            }
            firstLevelAdapter = new GeneralFirstLevelListAdapter(getContext(), listItems);
            firstLevelListView.setAdapter(firstLevelAdapter);
        } else if(listType == ListType.HEALTH_MANUAL) {
            listDepartment = SolutionManager.getDepartmentListByHospitalId(hospitalId);
            adapterDepartment = new ConsultantAdapter(getContext(), listDepartment, null,null , 1);
            firstLevelListView.setAdapter(adapterDepartment);
        } else if(listType == ListType.SOLUTION_LIST) {
            listDepartment = SolutionManager.getDepartmentListByHospitalId(hospitalId);
            adapterDepartment = new ConsultantAdapter(getContext(), listDepartment, null,null , 1);
            firstLevelListView.setAdapter(adapterDepartment);
        }

        // Registered for every list type; it records the position first, because the
        // SELF_DIAGNOSIS second-level handler reads firstLevelIndex later.
        firstLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                firstLevelIndex = position;
                updateSecondLevelListView(position);
            }
        });
    }

    /**
     * 設定第二個 ListView
     */
    private void setSecondLevelListView() {
        secondLevelListView = (ListView)view.findViewById(R.id.listview_details);

        if(listType == ListType.DEPARTMENT_EXPERTS) {
            secondLevelAdapter = new GeneralListAdapter(getContext(), new ArrayList<GeneralListItem>());
            secondLevelListView.setAdapter(secondLevelAdapter);

            secondLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is checked against the ids captured by the last
                    // updateSecondLevelListView call, so a row without a matching id does nothing.
                    if(displayingEmployeeIds != null && position < displayingEmployeeIds.size()){
                        String employeeId = displayingEmployeeIds.get(position);
                        if(employeeId != null) {
                            // Replaces the main page container and adds the change to the back
                            // stack, so pressing back returns to this fragment and its reused
                            // view.
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putString("employeeId", employeeId);
                            ExpertIntroFragment expertIntroFragment = ExpertIntroFragment.newInstance(bundle);
                            fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                                    expertIntroFragment, "expertIntroFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            MainActivity.setToolbarTitle("\u4e13\u5bb6\u4ecb\u7ecd");
                            MainActivity.setHideMenuItem(R.id.item_purchase_service);
                            MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
                            // The static activity reference may be null, so the toolbar icon
                            // change is guarded here, unlike the static MainActivity calls above.
                            if (ConstantClass.mainActivityInstance != null) {
                                ConstantClass.mainActivityInstance.setToobarEvent(R.drawable.previous);
                            }
                        }
                    }
                }
            });
        } else if(listType == ListType.SELF_DIAGNOSIS) {
            secondLevelAdapter = new GeneralListAdapter(getContext(), new ArrayList<GeneralListItem>());
            secondLevelListView.setAdapter(secondLevelAdapter);

            secondLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This check repeats the outer branch condition, so it always holds for a
                    // listener registered here.
                    if(listType == ListType.SELF_DIAGNOSIS) {
                        clickOnSelfDiagnosis(firstLevelIndex, position);
                    }

                    Log.d(LOG_TAG, "click on (" + firstLevelIndex + ", " + position + ")");
                }
            });
        } else if(listType == ListType.SOLUTION_LIST) {
            secondLevelAdapter = new GeneralListAdapter(getContext(), new ArrayList<GeneralListItem>());
            secondLevelListView.setAdapter(secondLevelAdapter);

            secondLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MainActivity.setHideMenuItem(R.id.Hospital_introduction_item);
                    MainActivity.setToolbarTitle(getContext().getResources().getString(R.string.fragment_title_solution_detail));

                    Team team = teamInList.get(position);

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Row positions line up one-to-one with teamInList and solutionIndexList,
                    // because updateSecondLevelListView appends to both lists and to the row items
                    // in the same loop. A row therefore maps to a team id plus that solution's
                    // index within the team.
                    SolutionDetailFragment solutionDetailFragment = SolutionDetailFragment.newInstance(
                            teamInList.get(position).id,solutionIndexList.get(position));
                    fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages,
                            solutionDetailFragment, "solutionDetailFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }
    }

    /**
     * partIndex comes from firstLevelIndex and symptomIndex from the clicked row, so both must
     * refer to the lists currently shown. bodyParts.get throws if partIndex is still -1.
     */
    private void clickOnSelfDiagnosis(int partIndex, int symptomIndex) {
        SelfDiagnosisDAO.Sympotom sympotom = bodyParts.get(partIndex).symptoms.get(symptomIndex);
        String subject = sympotom.name;
        String content = sympotom.description;

        MainActivity.setToolbarEvent(R.drawable.previous);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("staticTitle", subject);
        bundle.putString("staticContent", content);
        // The symptom's name and description are passed as static title and content, so the
        // content page needs no further lookup.
        ContentPageFragment contentPageFragment = ContentPageFragment.newInstance(bundle, null);

        fragmentTransaction.replace(R.id.rlt_layout_main_fragment_pages, contentPageFragment, "contentPageFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Rebuilds the second-level rows for the given first-level position and pushes them into the
     * shared adapter with notifyDataSetChanged. The position must be a valid index into
     * listDepartment or bodyParts.
     */
    private void updateSecondLevelListView(int firstLevelSelectedIndex) {
        if(listType == ListType.DEPARTMENT_EXPERTS) {
            Department department = listDepartment.get(firstLevelSelectedIndex);

            // Keyed by employee id, so an expert who belongs to several teams of the department
            // appears once. For example, teams A with members e1 and e2, and B with e2 and e3,
            // give three rows. Ids for which getEmployeeById returns null are skipped.
            HashMap<String,Employee> expertsInDept = new HashMap<>();
            // teamIds fixes the order in which teams are visited, and department.teams maps each
            // id to its Team.
            List<String> teamIds = department.teamIds;
            int teamNum = teamIds.size();
            for(int i = 0; i < teamNum; i++) {
                Team team = department.teams.get(teamIds.get(i));
                List<String> memberIds = team.memberIds;
                int memberNum = memberIds.size();
                for(int j = 0; j < memberNum; j++) {
                    String employeeId = memberIds.get(j);
                    if(!expertsInDept.containsKey(employeeId)) {
                        Employee expert = SolutionManager.getEmployeeById(employeeId);
                        if(expert != null) {
                            expertsInDept.put(employeeId, expert);
                        }
                    }
                }
            }

            // Rows follow the HashMap's iteration order, not team or member order. That is why the
            // ids are captured alongside the rows below rather than recomputed on click.
            Iterator it = expertsInDept.entrySet().iterator();
            List<GeneralListItem> listItems = new ArrayList<>();

            //  用於點擊轉到專家介紹頁面時獲取當前顯示專家
            if(displayingEmployeeIds != null) displayingEmployeeIds.clear();
            else displayingEmployeeIds = new ArrayList<>();

            while(it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String employeeId = pair.getKey().toString();
                displayingEmployeeIds.add(employeeId);

                Employee expert = (Employee) pair.getValue();
                // Starts with the default person drawable; a non-empty photo URL is added on top,
                // and an empty or null URL keeps only the drawable.
                GeneralListItem item = new GeneralListItem(expert.name, expert.title, R.drawable.default_person_male);

                String photoUrl = expert.getPhotoUrl(getContext());
                if(photoUrl != null && photoUrl.length() > 0) {
                    item.imageUrl = photoUrl;
                }

                listItems.add(item);
                // The map is local, so removing each entry after copying only empties this
                // temporary map.
                it.remove();
            }

            GeneralListAdapter adapter = (GeneralListAdapter)secondLevelAdapter;
            adapter.setListItem(listItems);
            adapter.notifyDataSetChanged();
        } else if(listType == ListType.SELF_DIAGNOSIS) {
            SelfDiagnosisDAO.BodyPart part = bodyParts.get(firstLevelSelectedIndex);

            List<GeneralListItem> listItems = new ArrayList<>();
            List<SelfDiagnosisDAO.Sympotom> symptoms = part.symptoms;
            int sympotomsNum = symptoms.size();
            for(int i = 0; i < sympotomsNum; i++) {
                GeneralListItem item = new GeneralListItem(symptoms.get(i).name, null, null);
                listItems.add(item);
            }

            GeneralListAdapter adapter = (GeneralListAdapter)secondLevelAdapter;
            adapter.setListItem(listItems);
            adapter.notifyDataSetChanged();
        } else if(listType == ListType.SOLUTION_LIST) {
            List<GeneralListItem> listItems = new ArrayList<>();
            //  用於點擊轉到解決方案詳細頁面時獲取當前解決方案所屬的 Team
            if (teamInList != null) {
                teamInList.clear();
                solutionIndexList.clear();
            }
            else {
                teamInList = new ArrayList<>();
                solutionIndexList = new ArrayList<>();
            }
            Department department = listDepartment.get(firstLevelSelectedIndex);
            if(department != null) {
                int teamNum = department.teamIds.size();
                Team team;
                Solution solution;
                // Flattens each team's solutions into one list, with the team name as the
                // subtitle. For example, team X with two solutions and team Y with one give rows
                // (X,0), (X,1) and (Y,0), and clicking row 2 opens Y's first solution.
                for(int i = 0; i < teamNum; i++) {
                    team = department.teams.get(department.teamIds.get(i));

                    int solutionNum = team.solutions.size();
                    for(int j = 0; j< solutionNum; j++){
                        teamInList.add(team);
                        solutionIndexList.add(j);
                        solution = team.solutions.get(j);
                        GeneralListItem item = new GeneralListItem(solution.name, team.name, null);
                        listItems.add(item);
                    }
                }
            }

            // The adapter is updated even when the department is null, which leaves the second
            // list empty and the parallel lists cleared.
            GeneralListAdapter adapter = (GeneralListAdapter)secondLevelAdapter;
            adapter.setListItem(listItems);
            adapter.notifyDataSetChanged();
        }
    }
}
