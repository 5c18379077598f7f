/*
 * Binds a list of string-keyed maps to cards inflated from adapter_health_news. The text and
 * picture are filled only in DOCTORS mode, and the item click is attached to every card. A tap
 * sends the card's position, as a decimal string, to the listener.
 */
package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.com.tw.ui_component.UrlImageView;

import java.util.List;
import java.util.Map;

import kangzhi.health.technology.health_consultant.R;

/**
 * Horizontal cards built from maps. In "DOCTORS" mode, row i shows the text under "NO" + i and the
 * picture URL under "photo_file_name"; a tap reports the row's position to the listener.
 */
public class HealthNewsAdapter extends RecyclerView.Adapter<HealthNewsAdapter.ViewHolder> {
    /**
     * The mode is compared with equals, so any other string, or null, skips the text and picture
     * binding.
     */
    private final String DOCTORS = "DOCTORS";
    private LayoutInflater inflater;
    private List<Map<String, Object>> data;
    private String mode;
    private Fragment fragment;
    /**
     * Null until setOnItemClickListener is called; taps before then are ignored.
     */
    private OnRecyclerViewItemClickListener onItemClickListener;

    public interface OnRecyclerViewItemClickListener {
        /**
         * The position arrives as text; for example, the third card sends "2".
         */
        void onItemClick(View view, String position);
    }

    /**
     * The list is kept by reference and must be non-null.
     */
    public HealthNewsAdapter(Context context, List<Map<String, Object>> data, String mode) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.mode = mode;
    }

    /**
     * The fragment that hosts the cards.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_health_news, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Map<String, Object> item = data.get(position);

        if (DOCTORS.equals(mode)) {
            // The key includes the row index, so the map at index 3 is read under "NO3". A map
            // placed at another index finds no text and shows an empty string.
            Object text = item.get("NO" + position);
            holder.textHealthNews.setText(text == null ? "" : text.toString());

            Object photoUrl = item.get("photo_file_name");
            // A missing or empty URL falls back to the default person drawable, so a recycled card
            // does not keep the previous card's picture.
            if (photoUrl != null && photoUrl.toString().length() > 0) {
                holder.imageHealthNews.setImageUrl(photoUrl.toString());
            } else {
                holder.imageHealthNews.setImageResource(R.drawable.default_person_male);
            }
        }

        // The listener keeps the position from bind time; the card reports that value until it is
        // bound again.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, String.valueOf(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        UrlImageView imageHealthNews;
        TextView textHealthNews;

        public ViewHolder(View itemView) {
            super(itemView);
            imageHealthNews = (UrlImageView) itemView.findViewById(R.id.image_health_news);
            textHealthNews = (TextView) itemView.findViewById(R.id.text_health_news);
        }
    }
}
