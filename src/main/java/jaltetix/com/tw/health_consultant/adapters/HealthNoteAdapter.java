/*
 * Backs a ListView with an article list: getCount and getItem read the list directly. getView
 * inflates a row only when no recycled view is offered and keeps the subject view in a holder in
 * the row's tag, so a reused row only gets its text replaced.
 */
package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.modules.data.HealthKnowledgeArticle;

import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * One row per article, in list order, showing its subject. The caller maps a row position
 * straight back into the same list.
 */
public class HealthNoteAdapter extends BaseAdapter {
    private List<HealthKnowledgeArticle> listArticle;
    private LayoutInflater inflater;

    public HealthNoteAdapter(Context context, List<HealthKnowledgeArticle> listArticle) {
        inflater = LayoutInflater.from(context);
        // The list is held by reference, so rows follow the caller's changes once the list is
        // refreshed.
        this.listArticle = listArticle;
    }

    @Override
    public int getCount() {
        return listArticle.size();
    }

    @Override
    public Object getItem(int position) {
        return listArticle.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not any article field.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_health_note, null);
            viewHolder.textNoteSubject = (TextView) convertView.findViewById(R.id.text_note_subject);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row always came from this method, so its tag is always a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textNoteSubject.setText(listArticle.get(position).subject);

        return convertView;
    }

    public class ViewHolder {
        TextView textNoteSubject;
    }
}
