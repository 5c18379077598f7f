package jaltetix.com.tw.health_consultant.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kangzhi.health.technology.health_consultant.R;

/**
 * Shows the user agreement (用戶使用協議書) from the string resources. RegisterFragment opens it in
 * the login screen's container with a back stack entry, so Back returns to the registration form.
 */
public class ConsentForUserFragment extends Fragment {
    private TextView txtTitle, txtContent;
    private View view;

    public ConsentForUserFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_consent_for_user, container, false);
        setUI();

        // toolbar title of the hosting activity
        ((TextView) getActivity().findViewById(R.id.text_toolbar_title)).setText(R.string.user_agreement_title);

        return view;
    }

    private void setUI() {
        txtTitle = (TextView) view.findViewById(R.id.txt_consent_title);
        txtContent = (TextView) view.findViewById(R.id.txt_consent_content);

        txtTitle.setText(R.string.user_agreement_title);
        txtContent.setText(R.string.user_agreement_content);
    }
}
