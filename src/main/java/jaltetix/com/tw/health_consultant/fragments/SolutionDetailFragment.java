/*
 * Shows one solution of a team as three swipeable pages with a title strip: solution content, team
 * introduction and payment. The team id and solution index travel in the argument bundle from
 * newInstance. onCreate reads them back and resolves the team and solution, and the pager adapter
 * passes the same pair to each page it builds. Pages live in the child fragment manager, and the
 * view is built once in onCreateView, so swipePagerToIndex needs that call first.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TitlePageIndicator;

import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Solution;
import jaltetix.com.tw.health_consultant.modules.data.Team;

import kangzhi.health.technology.health_consultant.R;

public class SolutionDetailFragment extends Fragment {
    final private String LOG_TAG = "SolutionDetailFragment";

    /**
     * Lets the nested adapter, where this means the adapter, hand the outer fragment to the
     * payment page.
     */
    private SolutionDetailFragment thisFragment;

    private ViewPager pager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private TitlePageIndicator pagerTitleIndicator;

    /**
     * Tab titles in page order. Their count sets the page count and getPageTitle indexes into
     * them, so a fourth title without a new getItem case would show the solution content through
     * the default branch.
     */
    final private String[] PAGE_NAMES = { "套餐内容", "团队介绍", "支付" };
    private int numOfPages = PAGE_NAMES.length;

    private FragmentManager fragmentManager;

    /**
     * Keys shared by newInstance and onCreate; a re-created fragment gets only this bundle back,
     * not the fields.
     */
    private static final String ARG_teamId = "teamId";
    private static final String ARG_solutionIndex = "solutionIndex";

    private String teamId;
    private int solutionIndex;

    private Team team;
    private Solution solution;

    private View view;

    private OnFragmentInteractionListener mListener;

    public SolutionDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param teamId        id of the team offering the solution.
     * @param solutionIndex index of the solution within the team.
     * @return A new instance of fragment SolutionDetailFragment.
     */
    public static SolutionDetailFragment newInstance(String teamId, int solutionIndex) {
        SolutionDetailFragment fragment = new SolutionDetailFragment();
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
        thisFragment = this;

        if (params != null) {
            teamId = params.getString(ARG_teamId);
            solutionIndex = params.getInt(ARG_solutionIndex);

            team = SolutionManager.getTeamByTeamId(teamId);

            // With three solutions, index 2 resolves to the last one while index 3 leaves solution
            // null.
            if (team != null && team.solutions.size() > solutionIndex) {
                solution = team.solutions.get(solutionIndex);
            }

            Log.d(LOG_TAG, "team = " + team + ", solution = " + solution);
        }

        fragmentManager = getChildFragmentManager();
        mPagerAdapter = new ScreenSlidePagerAdapter(fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Inflated only on the first call and kept, so later calls return the same pager and
            // pages.
            view = inflater.inflate(R.layout.fragment_solution_detail, container, false);
            pager = (ViewPager) view.findViewById(R.id.view_pager);
            // Replaces the adapter made in onCreate; on the same child manager it reattaches any
            // page fragments already held there.
            mPagerAdapter = new ScreenSlidePagerAdapter(fragmentManager);
            pager.setAdapter(mPagerAdapter);
            mPagerAdapter.setPageCount(numOfPages);
            pager.setCurrentItem(0);
            mPagerAdapter.notifyDataSetChanged();

            // connect TitlePageIndicator
            pagerTitleIndicator = (TitlePageIndicator) view.findViewById(R.id.page_titles);
            // Wired after the adapter is set, since the indicator reads its titles through
            // getPageTitle.
            pagerTitleIndicator.setViewPager(pager);
        }

        return view;
    }

    /**
     * Relies on pager, which is assigned only in onCreateView; indices at or past the page count
     * are ignored.
     */
    public void swipePagerToIndex(int pageIndex) {
        if (pageIndex < numOfPages) {
            pager.setCurrentItem(pageIndex);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            Log.d(LOG_TAG, "onButtonPressed(" + uri + ")");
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

    /**
     * Callback for passing interactions in this fragment on to its host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        private int pageCount = numOfPages;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("mydebug", "getItem(" + position + ")");
            // FragmentPagerAdapter calls this only when its manager holds no fragment for the
            // position, so each page is built once and later reattached. The parent link set below
            // therefore reaches only newly built payment pages.
            Fragment fragment = null;

            if (position >= numOfPages) {
                return null;
            }

            switch (position) {
                case 0:
                    fragment = SolutionIntroductionFragment.newInstance(teamId, solutionIndex);
                    break;

                case 1:
                    fragment = TeamIntroFragment.newInstance(teamId);
                    break;

                case 2:
                    fragment = PayForSolutionFragment.newInstance(teamId, solutionIndex);
                    ((PayForSolutionFragment) fragment).setParentFragment(thisFragment);
                    break;

                default:
                    fragment = SolutionIntroductionFragment.newInstance(teamId, solutionIndex);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions run from 0 to getCount() minus 1, which stays within the title array while
            // pageCount equals its length.
            return PAGE_NAMES[position];
        }

        public void setPageCount(int count) {
            if (count > 0) {
                pageCount = count;
            }
        }
    }
}
