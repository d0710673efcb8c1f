/*
 * Supplies spinner rows for a list of EmirateItem, each showing the item's title in Raleway
 * Regular. Entry 0 is a hint: it is drawn grey and isEnabled makes it unselectable, while every
 * other entry is black and enabled. Rows are reused through the holder stored in each view's tag.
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

public class SpinnerTextAdapter extends BaseAdapter {

    /**
     * Shared across calls and overwritten on each getView, so it holds only the holder of the last
     * row drawn.
     */
    public ViewHolder holder;
    Typeface typeface;
    private Context context;
    private List<EmirateItem> items;
    private final LayoutInflater inflater;

    public SpinnerTextAdapter(Context context, List<EmirateItem> items) {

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
        // Every item reports id 0, so ids cannot tell entries apart.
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

            // A recycled view already has its label and font, so only the text and color below
            // change.
            holder = (ViewHolder) convertView.getTag();
        }


        holder.label.setText(items.get(position).getTitle());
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
