/*
 * Feeds an expandable list from ExpandableListGroup entries, each with a title, subtitle, optional
 * colours and a list of ListItemData children. The count and lookup methods check for a null list
 * and out-of-range positions and answer with 0 or null, but the two view builders index the lists
 * directly. setInflater must be called before the list first asks for a view, because both view
 * builders inflate through it. setListGroup replaces the data and notifies observers so the list
 * redraws.
 */
package jaltetix.com.tw.health_consultant.adapters;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.com.tw.ui_component.UrlImageView;

import java.util.List;

import kangzhi.health.technology.health_consultant.R;

public class ExpandableListAdapater  extends BaseExpandableListAdapter {
    private List<ExpandableListGroup> listGroup;
    private static String LOG_TAG="ExpandableListAdapater";
    private LayoutInflater mInflater;

    /**
     * Only the data is set here, so the inflater is still null until setInflater is called.
     */
    public ExpandableListAdapater(List<ExpandableListGroup> listGroup){
        this.listGroup = listGroup;
    }

    /**
     * Replaces the groups and calls notifyDataSetChanged, so the attached list rebuilds from the
     * new data.
     */
    public void setListGroup(List<ExpandableListGroup> listGroup){
        this.listGroup = listGroup;
        notifyDataSetChanged();
    }

    public void setInflater(LayoutInflater inflater){
        this.mInflater = inflater;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {

        // A null group list counts as zero groups, so the list view shows nothing.
        if(listGroup != null)
            return listGroup.size();
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group index is range-checked, but the group's itemList must be non-null here.
        if(listGroup != null && groupPosition < listGroup.size())
            return listGroup.get(groupPosition).itemList.size();

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(listGroup != null && groupPosition < listGroup.size())
            return listGroup.get(groupPosition);

        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Both indices are range-checked, so positions outside either list give null.
        if(listGroup != null && groupPosition < listGroup.size()){
            ExpandableListGroup extListGroup = listGroup.get(groupPosition);
            if(extListGroup.itemList != null && childPosition < extListGroup.itemList.size())
                return extListGroup.itemList.get(childPosition);
        }

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Builds a combined id from both positions. For example, group 2 child 5 gives 20005. Ids
        // stay distinct while each group has fewer than 10000 children.
        return groupPosition * 10000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Declaring ids unstable means the list view does not rely on them to match rows across
        // data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled group view is reused as is, and a new one is inflated without a parent.
        if(convertView==null)
            convertView =  mInflater.inflate(R.layout.list_item_group_layout, null);

        TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_group_title);
        TextView txtSubTitle = (TextView) convertView.findViewById(R.id.txt_group_sub_title);

        ExpandableListGroup extListGroup = listGroup.get(groupPosition);
        // A null or empty title hides the view. Both branches set visibility because the view may
        // be recycled.
        if(extListGroup.groupTitle != null && extListGroup.groupTitle.length() > 0){
            txtTitle.setText(listGroup.get(groupPosition).groupTitle);
            txtTitle.setVisibility(View.VISIBLE);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if(extListGroup.groupSubTitle != null && extListGroup.groupSubTitle.length() > 0){
            txtSubTitle.setText(listGroup.get(groupPosition).groupSubTitle);
            txtSubTitle.setVisibility(View.VISIBLE);
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }


        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, and
        // nothing catches it here. A group colour must therefore be valid, such as "#RRGGBB".
        if(extListGroup.groupTextColor != null && extListGroup.groupTextColor.length() > 0)
        {
            txtTitle.setTextColor(Color.parseColor(extListGroup.groupTextColor));
            txtSubTitle.setTextColor(Color.parseColor(extListGroup.groupTextColor));
        }

        if(extListGroup.groupBackgroundColor != null && extListGroup.groupBackgroundColor.length() > 0)
        {
            convertView.setBackgroundColor(Color.parseColor(extListGroup.groupBackgroundColor));
        }



        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView =  mInflater.inflate(R.layout.list_item_layout, null);

        TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
        TextView txtSubTitle = (TextView) convertView.findViewById(R.id.txt_sub_title);
        TextView txtLeftFooter = (TextView)convertView.findViewById(R.id.txt_left_footer);
        TextView txtRightFooter = (TextView)convertView.findViewById(R.id.txt_right_footer);
        UrlImageView imgPhoto = (UrlImageView)convertView.findViewById(R.id.img_photo);

        ImageView imgRightArraw =(ImageView) convertView.findViewById(R.id.img_right_arraw);

        // The child is indexed without the range checks that getChild uses. The list view passes
        // only positions within the counts reported above.
        ListItemData listItem = listGroup.get(groupPosition).itemList.get(childPosition);

        if(listItem.itemTitle != null && listItem.itemTitle.length() > 0){
            txtTitle.setText(listItem.itemTitle);
            txtTitle.setVisibility(View.VISIBLE);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if(listItem.itemSubTitle != null && listItem.itemSubTitle.length() > 0){
            txtSubTitle.setText(listItem.itemSubTitle);
            txtSubTitle.setVisibility(View.VISIBLE);
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }

        if(listItem.leftFooter != null && listItem.leftFooter.length() > 0){
            txtLeftFooter.setText(listItem.leftFooter);
            txtLeftFooter.setVisibility(View.VISIBLE);
            if(listItem.leftFooterColor != null && listItem.leftFooterColor.length() > 0){
                // An unparseable footer colour is swallowed, and the footer keeps whatever colour
                // it had before.
                try {
                    txtLeftFooter.setTextColor(Color.parseColor(listItem.leftFooterColor));
                } catch(Exception e){}
            }
        } else {
            txtLeftFooter.setVisibility(View.GONE);
        }

        if(listItem.rightFooter != null && listItem.rightFooter.length() > 0){
            txtRightFooter.setText(listItem.rightFooter);
            txtRightFooter.setVisibility(View.VISIBLE);
            if(listItem.rightFooterColor != null && listItem.rightFooterColor.length() > 0){
                try {
                    txtRightFooter.setTextColor(Color.parseColor(listItem.rightFooterColor));
                } catch(Exception e){}
            }
        } else {
            txtRightFooter.setVisibility(View.GONE);
        }

        if(listItem.imageUrl != null && listItem.imageUrl.length() > 0){
            imgPhoto.setImageUrl(listItem.imageUrl);
            imgPhoto.setVisibility(View.VISIBLE);
        } else {
            // The image is cleared to transparent before hiding, so a recycled row cannot briefly
            // show another item's picture.
            imgPhoto.setImageResource(android.R.color.transparent);
            imgPhoto.setVisibility(View.GONE);
        }

        // Shows the right arrow only for items that set displayRightArraw. It stays false unless
        // the item sets it.
        if(listItem.displayRightArraw) {
            imgRightArraw.setVisibility(View.VISIBLE);
        }else{
            imgRightArraw.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Data for one group header and its children. Null or empty strings hide the matching text or
     * leave colours untouched.
     */
    public static class ExpandableListGroup {
        public String groupTitle;
        public String groupSubTitle;
        public String groupTextColor;
        public String groupBackgroundColor;
        public List<ListItemData> itemList;
    }

    /**
     * Data for one child row. Null or empty strings hide the matching part.
     */
    public static class ListItemData {
        public String itemTitle;
        public String itemSubTitle;
        public String leftFooter;
        public String leftFooterColor;
        public String rightFooter;
        public String rightFooterColor;
        public String imageUrl;
        public boolean displayRightArraw;
    }
}
