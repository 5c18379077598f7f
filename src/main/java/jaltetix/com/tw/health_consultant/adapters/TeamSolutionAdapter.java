package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.modules.data.Solution;

import java.util.ArrayList;

import kangzhi.health.technology.health_consultant.R;

/**
 * A team's solutions with name, price and duration, and a check box marking the one chosen row.
 * The check box takes no focus or clicks, so a tap goes to the list's item click.
 */
public class TeamSolutionAdapter extends BaseAdapter {
    private ArrayList<Solution> listSolution;
    private LayoutInflater inflater;
    private Context context;
    /**
     * -1 means no row is chosen.
     */
    private int selectedPosition = -1;

    /**
     * The list is kept by reference and must be non-null, since getCount reads its size.
     */
    public TeamSolutionAdapter(Context context, ArrayList<Solution> listSolution) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listSolution = listSolution;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * This does not notify observers. Rows pick up the choice the next time getView binds them.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return listSolution.size();
    }

    @Override
    public Object getItem(int position) {
        return listSolution.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_team_solution, null);
            viewHolder.checkboxSolution = (CheckBox) convertView.findViewById(R.id.checkbox_solution);
            viewHolder.textSolutionName = (TextView) convertView.findViewById(R.id.text_solution_name);
            viewHolder.textSolutionPrice = (TextView) convertView.findViewById(R.id.text_solution_price);
            viewHolder.textSolutionDuration = (TextView) convertView.findViewById(R.id.text_solution_duration);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Solution solution = listSolution.get(position);
        viewHolder.textSolutionName.setText(solution.name);
        viewHolder.textSolutionPrice.setText(context.getString(R.string.team_solution_price, solution.price));
        viewHolder.textSolutionDuration.setText(context.getString(R.string.team_solution_duration, solution.durationInMonth));
        // Checked and selected both follow the chosen position, so a recycled row drops an old mark.
        boolean isSelected = position == selectedPosition;
        viewHolder.checkboxSolution.setChecked(isSelected);
        viewHolder.checkboxSolution.setSelected(isSelected);

        return convertView;
    }

    public class ViewHolder {
        public CheckBox checkboxSolution;
        TextView textSolutionName;
        TextView textSolutionPrice;
        TextView textSolutionDuration;
    }
}
