/*
 * Shows a list of GeneralListItem entries as rows with a title and a subtitle, hiding either line
 * when its text is null or empty. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.data.GeneralListItem;

import java.util.ArrayList;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class GeneralFirstLevelListAdapter extends BaseAdapter {

    private List<GeneralListItem> listItem;
    private ViewHolder viewHolder;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The list reference is kept as given. Later changes to it appear only after the list is told
     * the data changed.
     */
    public GeneralFirstLevelListAdapter(Context context, ArrayList<GeneralListItem> listItem) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        this.listItem = listItem;

    }


    public int getCount() {
        // The list must be non-null, since its size is read directly.
        return listItem.size();
    }

    public Object getItem(int position) {
        return listItem.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The new holder is filled only when a row is inflated. Otherwise it is replaced by the
        // holder stored in the recycled view's tag.
        viewHolder = new ViewHolder();


        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_first_level_item, null);

            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
            viewHolder.txtSubTitle = (TextView) convertView.findViewById(R.id.text_sub_title);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GeneralListItem item = listItem.get(position);
        // Visibility is set in both branches, so a recycled row never keeps a line from the
        // previous item.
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


    public class ViewHolder {
        TextView txtTitle;
        TextView txtSubTitle;
    }

}
