/*
 * Gives a screen for trying out the image and article modules by hand. When its view is created it
 * points three UrlImageViews at fixed remote images. Pressing the button fetches all health
 * article categories through HealthKnowledgeDAO and sets each article's imageUrl on the third
 * image view in turn, logging each URL.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jaltetix.com.tw.health_consultant.modules.HealthKnowledgeDAO;
import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeCategory;
import jaltetix.com.tw.ui_component.UrlImageView;

import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class ModuleDevelopmentTestingFragment extends Fragment {

    private final String LOG_TAG = "ModuleDevFragment";
    private View rootView;

    public ModuleDevelopmentTestingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated anew on each call, so the three images are requested again whenever the view is
        // recreated.
        rootView = inflater.inflate(R.layout.fragment_module_development_testing, container, false);

        UrlImageView image1 = (UrlImageView) rootView.findViewById(R.id.image_view1);
        image1.setImageUrl("http://cw1.tw/CH/images/channel_master/08a4bd27-575b-4748-a0bd-4e6d65ac4dd7.jpg",null);

        UrlImageView image2 = (UrlImageView) rootView.findViewById(R.id.image_view2);
        image2.setImageUrl("http://www.essentialmealdelivery.com/wp-content/uploads/2014/09/High_Res_Digital_Image_20140604-EssentialMeals-2958-2962-Merged.jpg");

        // Final so the click callback below can set images on it.
        final UrlImageView image3 = (UrlImageView) rootView.findViewById(R.id.image_view3);
        image3.setImageUrl("http://healthymealplan.net/wp-content/uploads/2014/09/healthy-meal-plan-5.jpg", null);

        Button btnLoadImages = (Button) rootView.findViewById(R.id.btn_load_images);
        btnLoadImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HealthKnowledgeDAO.getAllHealthInfoArticles(new HealthKnowledgeDAO.HealthInfoArticlesCallback() {
                    @Override
                    public void onDataGotten(List<HealthKnowledgeCategory> categoryList) {
                        Log.d(LOG_TAG, "HealthKnowledgeDAO responsed");
                        // Goes category by category and article by article, setting every URL on
                        // the same image3 view in that order.
                        for (int i = 0; i < categoryList.size(); i++) {
                            HealthKnowledgeCategory category = categoryList.get(i);
                            for (int j = 0; j < category.articleList.size(); j++) {
                                String url = category.articleList.get(j).imageUrl;
                                Log.d(LOG_TAG, "imageUrl = " + url);
                                image3.setImageUrl(url, null);
                            }
                        }
                    }

                    @Override
                    public void failedToGetHealthArticles() {

                    }
                });
            }
        });


        return rootView;
    }

}
