/*
 * Shows SpinnerItem labels in a spinner, choosing the row layout from the type string given at
 * construction. With type "gender", position 0 acts as a hint: it is drawn in the hint colour and
 * cannot be selected. Rows are recycled through a view holder kept in each view's tag.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {

    /**
     * Holds the holder from the most recent getView call and is replaced on every call.
     */
    public SpinnerViewHolder holder;
    Typeface regularFont;
    private List<SpinnerItem> items;
    private final LayoutInflater inflater;
    private Context context;
    private String type;


    public SpinnerAdapter(Context context, List<SpinnerItem> items, String type) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.type = type;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new view is inflated and styled only when no recycled one is offered; otherwise its
        // holder comes from the tag set below.
        if (convertView == null) {

            // Any type other than "gender" gets the spinner_item_mob_sub_code layout.
            if (type.equals("gender")) {
                convertView = inflater.inflate(R.layout.spinner_item_gender, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.spinner_item_mob_sub_code, parent, false);
            }

            holder = new SpinnerViewHolder();
            holder.label = convertView.findViewById(R.id.tvspinnertext1);
            regularFont = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            holder.label.setTypeface(regularFont);

            convertView.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) convertView.getTag();
        }

        holder.label.setText(items.get(position).getLabel());
        // The first gender entry is a hint and is shown in the hint colour
        if (type.equals("gender") && position == 0) {
            holder.label.setTextColor(context.getResources().getColor(R.color.edittexthint));
        } else {
            // White must be set explicitly because a recycled view may still carry the hint colour
            // from position 0.
            holder.label.setTextColor(Color.WHITE);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling position 0 for gender keeps the hint from being chosen in the dropdown.
        if (type.equals("gender") && position == 0) {
            return false;
        } else {
            return true;
        }
    }

    public class SpinnerViewHolder {
        TextView label;
    }

}
