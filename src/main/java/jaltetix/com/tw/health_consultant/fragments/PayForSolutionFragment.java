/*
 * Shows a solution's list price struck through next to its discounted price, and lets the user
 * pick one payment way and buy. onCreate finds the solution from the team id and solution index
 * that newInstance put in the arguments. If the team is missing or the index is too large,
 * solution stays null and no prices are shown. The check boxes act as one exclusive choice, and
 * the pay button needs one checked before it calls OrderManager.buySolution. On success, the
 * parent set through setParentFragment is asked to move its pager back to the first page.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.MainActivity;
import jaltetix.com.tw.health_consultant.modules.OrderManager;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class PayForSolutionFragment extends Fragment {

    private final String LOG_TAG = "PayForSolutionFragment";

    /**
     * Set by the creator through setParentFragment; used after a successful purchase to swipe the
     * parent's pager to page 0.
     */
    private SolutionDetailFragment parentFragment;

    private Solution solution;
    private View view;
    private List<CheckBox> ckbPayWays;
    private TextView txtPrice;
    private TextView txtDiscountedPrice;
    private Button btnPay;


    /**
     * Arguments go into a Bundle so they outlive recreation of the fragment by the system;
     * onCreate reads them back.
     */
    public static PayForSolutionFragment newInstance(String teamId, int solutionIndex) {
        Bundle args = new Bundle();
        args.putString("teamId", teamId);
        args.putInt("solutionIndex", solutionIndex);
        PayForSolutionFragment fragment = new PayForSolutionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setParentFragment(SolutionDetailFragment fragment) {
        parentFragment = fragment;
    }

    // Required empty public constructor
    public PayForSolutionFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getArguments();

        if(params != null) {
            String teamId = params.getString("teamId");
            int solutionIndex = params.getInt("solutionIndex");

            Team team = SolutionManager.getTeamByTeamId(teamId);
            // The bounds check keeps the lookup in range. For example, a team with 2 solutions
            // accepts index 0 or 1, while index 2 leaves solution null.
            if(team != null && team.solutions.size() > solutionIndex)
                solution = team.solutions.get(solutionIndex);

            Log.d(LOG_TAG, "team = " + team + ", solution = " + solution);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so setUI runs and listeners are attached
        // only once.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pay_for_solution, container, false);
            setUI();
        }

        // Inflate the layout for this fragment
        return view;
    }

    private void setUI() {
        txtPrice = (TextView) view.findViewById(R.id.txt_price);
        txtDiscountedPrice = (TextView) view.findViewById(R.id.txt_discounted_price);

        // set pay way check boxes
        ckbPayWays = new ArrayList<>();
        // The order of this list is the index the pay handler checks: remit first, then alipay.
        ckbPayWays.add((CheckBox) view.findViewById(R.id.ckb_remit));
        ckbPayWays.add((CheckBox) view.findViewById(R.id.ckb_alipay));

        btnPay = (Button) view.findViewById(R.id.btn_pay);

        final int payWayCount = ckbPayWays.size();
        for (int i = 0; i < payWayCount; i++) {
            final CheckBox thisCheckBox = ckbPayWays.get(i);
            thisCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing every box and then checking the tapped one makes the group act like
                    // radio buttons. Tapping an already checked box leaves it checked.
                    for (int j = 0; j < payWayCount; j++) {
                        ckbPayWays.get(j).setChecked(false);
                    }

                    thisCheckBox.setChecked(true);
                }
            });
        }

        // show price
        if (solution != null) {
            txtPrice.setText(String.valueOf(solution.price));
            // setFlags replaces all of the paint's flags with strike-through alone.
            txtPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            txtDiscountedPrice.setText(String.valueOf(solution.discountedPrice));
        }

        // 付款
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // -1 means no payment way is selected. The loop stops at the first checked box,
                // which is the only one because of the exclusive handling above.
                int checkedIndex = -1;
                for (int i = 0; i < payWayCount; i++) {
                    CheckBox thisCheckBox = ckbPayWays.get(i);
                    if (thisCheckBox.isChecked()) {
                        checkedIndex = i;
                        break;
                    }
                }

                if (checkedIndex == -1) {
                    Toast.makeText(getContext(), "请选择支付方式", Toast.LENGTH_LONG).show();
                } else {
                    String paymentMethod = "AliPay";

                    OrderManager.buySolution(getActivity(), solution.id, paymentMethod, new OrderManager.BuySolutionResponse() {
                        @Override
                        public void success() {
                            Toast.makeText(getActivity(), "購買成功", Toast.LENGTH_LONG).show();
                            // Swiping the parent's pager back to index 0 leaves this payment page
                            // after the purchase.
                            parentFragment.swipePagerToIndex(0);
                        }

                        @Override
                        public void failed(boolean shouldLogOut, String errorMessage) {
                            // A failure that requires logout makes MainActivity force a logout
                            // before the error toast.
                            if (shouldLogOut) {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.forceLogOut();
                            }

                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        });
    }
}
