/*
 * Supplies spinner rows for a list of CountryItem, each showing the country's name in Raleway
 * Regular. Position 0 acts as a hint: it is grey and disabled through isEnabled, and all later
 * positions are black and selectable. Each inflated view keeps its holder in its tag so it can be
 * reused.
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

public class SpinnerTextListAdapter extends BaseAdapter {

    /**
     * Reassigned on every getView call, so it refers only to the holder of the most recently drawn
     * row.
     */
    public ViewHolder holder;
    Typeface typeface;
    private Context context;
    private List<CountryItem> items;
    private final LayoutInflater inflater;

    public SpinnerTextListAdapter(Context context, List<CountryItem> items) {

        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every entry returns id 0, so the id carries no information about the item.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            holder = new ViewHolder();

            holder.label = (TextView) convertView.findViewById(R.id.tvspinnertext);
            typeface = Typeface.createFromAsset(context.getResources().getAssets(),
                    "fonts/Raleway-Regular.ttf");
            holder.label.setTypeface(typeface);
            convertView.setTag(holder);
        } else {

            // A reused view keeps its label and font from creation; only the text and color below
            // are refreshed.
            holder = (ViewHolder) convertView.getTag();
        }


        holder.label.setText(items.get(position).getName());
        // The first entry is the hint and is shown greyed out
        holder.label.setTextColor(position == 0 ? Color.GRAY : Color.BLACK);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {

        if (position == 0) {

            return false;

        } else {

            return true;
        }
    }

    public class ViewHolder {

        TextView label;
    }


}
