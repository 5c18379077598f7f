/*
 * Shows one order's details so a support agent can mark it approved or cancelled, and sends that
 * choice to the server. onCreate looks up the order from the "orderId" argument, and onCreateView
 * then fills the summary text. onCreateView also splits the order's team into consultants and
 * doctors for two spinners, and wires the radio buttons and the submit button. Everything after
 * inflation happens only when the order was found. The submit handler reads the lists built in
 * onCreateView by spinner position, so those lists and the spinner adapters must stay in the same
 * order.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.OrderManager;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * 這個fragment用來讓客服人員對使用者的訂單狀態進行標記。
 */
public class ProveOrderFragment extends Fragment {
    private final String LOG_TAG = "ProveOrderFragment";
    /**
     * Stays null when no arguments were given or OrderManager finds no order for the id; the view
     * is then shown empty.
     */
    private OrderManager.Order order;
    private View view;
    private RadioButton rdoProve;
    private RadioButton rdoCancel;
    private LinearLayout containerEmployeeChooser;
    /**
     * Holds team members whose role is CONSULTANT, in the same order as the consultant spinner, so
     * a spinner position indexes straight into this list.
     */
    private List<Employee> consultants;
    /**
     * Holds DOCTOR members in doctor-spinner order, indexed the same way as consultants.
     */
    private List<Employee> doctors;
    private Spinner spnConsultant;
    private Spinner spnDoctor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing id is looked up as
            // order 0.
            int orderId = args.getInt("orderId");
            Log.d(LOG_TAG, "orderId = " + orderId);
            order = OrderManager.getOrderByOrderId(orderId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_prove_order, container, false);

        // Assign order information and prepare the election spinners.
        if (order != null) {
            TextView txtOrderInfo = (TextView) view.findViewById(R.id.txt_order_info);
            StringBuilder sb = new StringBuilder();
            // The id is zero-padded to nine digits, so order 42 shows as 000000042.
            sb.append("訂單編號：" + String.format("%09d", order.orderId) + "\n");
            sb.append("使用者：" + order.userName + "\n");
            sb.append("帳號：" + order.userPhoneNum + "\n");
            // A team or plan the catalog lacks is shown with no name, and the team with no members.
            Team team = SolutionManager.getTeamByTeamId(order.teamId);
            sb.append("團隊：" + (team != null ? team.name : "") + "\n");
            Solution solution = SolutionManager.getSolutionBySolutionId(order.solutionId);
            sb.append("套餐：" + (solution != null ? solution.name : "") + "\n");
            sb.append("付款方式：" + order.paymentWay + "\n");
            sb.append("付款時間：" + order.paymentTime + "\n");
            sb.append("付款序號：" + order.paymentSeriesNum + "\n");
            sb.append("付款金額：" + order.tradePrice + "\n");

            consultants = new ArrayList<>();
            doctors = new ArrayList<>();
            List<String> teamMemberIds = team != null ? team.memberIds : new ArrayList<String>();
            int memberCount = teamMemberIds.size();
            // Members with any role other than consultant or doctor are dropped and appear in
            // neither spinner.
            for (int i = 0; i < memberCount; i++) {
                Employee employee = SolutionManager.getEmployeeById(teamMemberIds.get(i));
                if (employee.role == AccountManager.Role.CONSULTANT) {
                    consultants.add(employee);
                } else if (employee.role == AccountManager.Role.DOCTOR) {
                    doctors.add(employee);
                }
            }

            ArrayList<String> consultantNamesList = new ArrayList<>();
            for (int i = 0; i < consultants.size(); i++) {
                consultantNamesList.add(consultants.get(i).name);
            }
            // The names are copied in list order, which keeps spinner positions aligned with
            // consultants.
            String[] consultantNames = consultantNamesList.toArray(new String[consultantNamesList.size()]);

            ArrayList<String> doctorNamesList = new ArrayList<>();
            for (int i = 0; i < doctors.size(); i++) {
                doctorNamesList.add(doctors.get(i).name);
            }
            String[] doctorNames = doctorNamesList.toArray(new String[doctorNamesList.size()]);

            //set employee selecter visible according to radio button
            containerEmployeeChooser = (LinearLayout) view.findViewById(R.id.container_employee_chooser);
            // The chooser starts hidden and is shown only by the rdoProve listener below.
            containerEmployeeChooser.setVisibility(View.GONE);

            spnConsultant = (Spinner) view.findViewById(R.id.spn_consultant);
            spnDoctor = (Spinner) view.findViewById(R.id.spn_doctor);
            spnConsultant.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_layout, consultantNames));
            spnDoctor.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_layout, doctorNames));

            rdoProve = (RadioButton) view.findViewById(R.id.rdo_prove);
            rdoCancel = (RadioButton) view.findViewById(R.id.rdo_cancel);
            rdoProve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Visibility follows rdoProve's checked state in both directions, so the
                    // chooser hides again whenever rdoProve is unchecked.
                    containerEmployeeChooser.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });

            Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Operation code sent to OrderManager: 1 approves and 2 cancels. Code 0 means
                    // no radio button is checked, and the request is then not sent. rdoProve is
                    // tested first, so it wins if both report checked.
                    int operation = 0;
                    if (rdoProve.isChecked()) {
                        operation = 1;
                    } else if (rdoCancel.isChecked()) {
                        operation = 2;
                    }

                    if (operation > 0) {
                        // Both spinner selections are read for either operation, because hiding
                        // the chooser does not clear them. A team without a consultant or doctor
                        // leaves its spinner empty, and null is passed for it.
                        OrderManager.proveOrder(getActivity(), order.orderId, operation,
                                consultants.isEmpty() ? null : consultants.get(spnConsultant.getSelectedItemPosition()).id,
                                doctors.isEmpty() ? null : doctors.get(spnDoctor.getSelectedItemPosition()).id,
                                new OrderManager.ProveOrderResponse() {
                                    @Override
                                    public void success() {
                                        Toast.makeText(getActivity(), "處理完成", Toast.LENGTH_SHORT).show();
                                        // On success the fragment removes itself by popping the
                                        // back stack, which returns to the previous screen.
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }

                                    @Override
                                    public void failed(boolean logout, String message) {
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                                        // When the failure asks for logout, the host is cast to
                                        // MainActivity, so this fragment must be hosted there.
                                        if (logout) {
                                            MainActivity mainActivity = (MainActivity) getActivity();
                                            mainActivity.forceLogOut();
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(getActivity(), "請選擇操作", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The summary text is set only after all widgets are wired, and only when the order
            // exists.
            txtOrderInfo.setText(sb.toString());

        }

        return view;
    }
}
