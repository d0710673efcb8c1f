/*
 * Supplies spinner rows from SpinnerItem2 labels, showing position 0 as a grey hint that cannot be
 * chosen and the rest in black. Rows are inflated once and reused through a view holder stored in
 * the view's tag. BaseAdapter also builds dropdown rows through getView.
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

public class SpinnerAdapter3 extends BaseAdapter {

    private Context context;
    private List<SpinnerItem2> items;
    private final LayoutInflater inflater;
    /**
     * Points at the holder of the row bound last and is replaced on every getView call.
     */
    public SpinnerViewHolder holder;

    Typeface RalewayRegular;

    public SpinnerAdapter3(Context context, List<SpinnerItem2> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public class SpinnerViewHolder {
        TextView labelText;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports the id 0.
     */
    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // initializing the spinnerviewholder
        if (convertView == null) {
            // A new row inflates spinner_item, loads the font and stores its holder in the tag. A
            // recycled row gets its holder back from the tag.
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            holder = new SpinnerViewHolder();
            holder.labelText = (TextView) convertView.findViewById(R.id.tvspinnertext);
            RalewayRegular = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            holder.labelText.setTypeface(RalewayRegular);
            convertView.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) convertView.getTag();
        }

        // populates the spinner row label
        holder.labelText.setText(items.get(position).getLabel());

        // the first row acts as a hint and is shown greyed out
        if (position == 0) {
            // The colour is set in both branches because a recycled row can carry the other colour
            // from its earlier position.
            holder.labelText.setTextColor(Color.GRAY);
        } else {
            holder.labelText.setTextColor(Color.BLACK);
        }

        return convertView;
    }



    @Override
    public boolean isEnabled(int position) {
        // Disabling position 0 keeps the grey hint row from being picked in the dropdown.
        if(position == 0) {
            return false;
        } else {
            return true;
        }
    }
}
