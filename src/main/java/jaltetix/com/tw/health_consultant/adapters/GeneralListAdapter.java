/*
 * Binds GeneralListItem entries to rows with an image, a title and a subtitle. The image comes
 * from imageUrl when that is non-empty, else from iconDrawableId when it is positive, else it is
 * hidden. Text lines hide when their text is null or empty. setListItem swaps the backing list,
 * and the caller must then call notifyDataSetChanged for the list to redraw.
 */
package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.data.GeneralListItem;
import jaltetix.com.tw.ui_component.UrlImageView;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class GeneralListAdapter extends BaseAdapter {
    private final String LOG_TAG = "GeneralListAdapter";
    private List<GeneralListItem> listItem;
    private ViewHolder viewHolder;
    private LayoutInflater inflater;
    private Context context;

    private int listType;

    public GeneralListAdapter(Context context, ArrayList<GeneralListItem> listItem) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        this.listItem = listItem;

    }

    /**
     * Only the reference is replaced, with no change notification, so the list keeps old rows
     * until notified.
     */
    public void setListItem(List<GeneralListItem> newListItem) {
        listItem = newListItem;
    }

    @Override
    public int getCount() {
        // The list must be non-null, because its size is read without a check.
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This holder is used only when a row is inflated. A recycled row supplies its own holder
        // from the tag.
        viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_consultant_counseling, null);
            viewHolder.imageCounseling = (UrlImageView) convertView.findViewById(R.id.image_counseling);
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            viewHolder.txtSubTitle = (TextView) convertView.findViewById(R.id.text_sub_title);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GeneralListItem item = listItem.get(position);
        Log.d(LOG_TAG,"imageUrl = " + item.imageUrl);
        // A URL takes priority over a drawable. For example, an item with both set loads the URL.
        // An item with an empty URL and iconDrawableId 0 hides the image.
        if (item.imageUrl != null && item.imageUrl.length() > 0) {
            Log.d(LOG_TAG,"set imageUrl");
            viewHolder.imageCounseling.setVisibility(View.VISIBLE);
            viewHolder.imageCounseling.setImageUrl(item.imageUrl);
        } else if (item.iconDrawableId > 0) {
            viewHolder.imageCounseling.setVisibility(View.VISIBLE);
            viewHolder.imageCounseling.setImageResource(listItem.get(position).iconDrawableId);
        } else {
            viewHolder.imageCounseling.setVisibility(View.GONE);
        }

        if (item.title != null && item.title.length() > 0) {
            viewHolder.txtTitle.setVisibility(View.VISIBLE);
            viewHolder.txtTitle.setText(listItem.get(position).title);
        } else {
            viewHolder.txtTitle.setVisibility(View.GONE);
        }
        if (item.subTitle != null && item.subTitle.length() > 0) {
            viewHolder.txtSubTitle.setVisibility(View.VISIBLE);
            viewHolder.txtSubTitle.setText(item.subTitle);
        } else {
            viewHolder.txtSubTitle.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Holds the views looked up once at inflation and stored in the row's tag.
     */
    public class ViewHolder {
        TextView textCounselingHospital;
        TextView textCounselingHospitalPhone;
        TextView txtTitle;
        TextView txtSubTitle;

        UrlImageView imageCounseling;
    }

}
