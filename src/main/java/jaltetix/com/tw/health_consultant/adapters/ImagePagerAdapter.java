package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jaltetix.com.tw.ui_component.UrlImageView;

import kangzhi.health.technology.health_consultant.R;

/**
 * One full-size picture per page. Page i shows imageUrls[i], so count must not exceed the URL
 * count. A tap on any page calls the listener, which reads the current page itself.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private int count;
    private String[] imageUrls;
    private OnPageClickListener onPageClickListener;

    public interface OnPageClickListener {
        void onPageClick();
    }

    public ImagePagerAdapter(Context context, int count, String[] imageUrls, OnPageClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.count = count;
        this.imageUrls = imageUrls;
        this.onPageClickListener = listener;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UrlImageView imageView = (UrlImageView) inflater.inflate(R.layout.adapter_image_pager, container, false);
        // An article without a picture leaves its page blank.
        if (imageUrls[position] != null && imageUrls[position].length() > 0) {
            imageView.setImageUrl(imageUrls[position]);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPageClickListener != null) {
                    onPageClickListener.onPageClick();
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
