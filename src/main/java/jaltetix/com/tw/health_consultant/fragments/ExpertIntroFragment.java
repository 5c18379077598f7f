/*
 * onCreate resolves the employeeId argument to an Employee through SolutionManager before any view
 * exists. onCreateView inflates the layout once and fills it from that object. The inflated view
 * is cached in a field, so later onCreateView calls return the same filled view without looking
 * the expert up again.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Employee;
import jaltetix.com.tw.ui_component.UrlImageView;

import kangzhi.health.technology.health_consultant.R;

/**
 * One expert's photo, name, title, expertise, experience and education. The expert is looked up
 * by the "employeeId" argument.
 */
public class ExpertIntroFragment extends Fragment {
    private static final String LOG_TAG = "ExpertIntroFragment";
    /**
     * newInstance takes a bundle built by the caller, so the caller must put the id under this
     * exact key.
     */
    private static final String EMPLOYEE_ID = "employeeId";
    private View view;
    private Employee expert;

    public ExpertIntroFragment() {

    }

    public static ExpertIntroFragment newInstance(Bundle args) {
        ExpertIntroFragment fragment = new ExpertIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments or without this key, expert stays null and the page keeps its
        // defaults.
        if (getArguments() != null && getArguments().containsKey(EMPLOYEE_ID)) {
            expert = SolutionManager.getEmployeeById(getArguments().getString(EMPLOYEE_ID));
        }
        Log.d(LOG_TAG, "expert = " + expert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls, for example after a return from the back stack, reuse the already filled
        // view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_expert_intro, container, false);
            setUI();
        }
        return view;
    }

    /**
     * An unknown id leaves the placeholder photo and empty texts.
     */
    private void setUI() {
        UrlImageView imgPhoto = (UrlImageView) view.findViewById(R.id.img_expert_photo);
        TextView txtName = (TextView) view.findViewById(R.id.txt_expert_name);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_expert_title);
        TextView txtExpertise = (TextView) view.findViewById(R.id.txt_expert_expertise);
        TextView txtExperience = (TextView) view.findViewById(R.id.txt_expert_experience);
        TextView txtEducation = (TextView) view.findViewById(R.id.txt_expert_education);

        // The placeholder is set first, so it stays when there is no expert or the photo URL is
        // empty.
        imgPhoto.setImageResource(R.drawable.default_person_male);
        if (expert != null) {
            String photoUrl = expert.getPhotoUrl(getContext());
            // Only a non-empty URL replaces the placeholder with a loaded image.
            if (photoUrl.length() > 0) {
                imgPhoto.setImageUrl(photoUrl);
            }
            txtName.setText(expert.name);
            txtTitle.setText(expert.title);
            // Each line is a label string followed directly by the raw value, for example the
            // expertise label and then the expert's expertise text.
            txtExpertise.setText(getString(R.string.expert_intro_expertise) + expert.expertise);
            txtExperience.setText(getString(R.string.expert_intro_experience) + expert.experience);
            txtEducation.setText(getString(R.string.expert_intro_education) + expert.education);
        }
    }
}
