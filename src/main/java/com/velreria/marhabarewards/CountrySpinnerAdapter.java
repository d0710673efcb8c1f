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

/**
 * Spinner adapter for countries; row 0 is the hint entry, greyed out and not selectable.
 */
public class CountrySpinnerAdapter extends BaseAdapter {
    private Context context;
    private List<CountryItem> countries;
    private final LayoutInflater inflater;

    public CountrySpinnerAdapter(Context context, List<CountryItem> data) {
        this.context = context;
        this.countries = data;
        //inflater is set here to infex the views in our custom layout
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are not used by callers; every row reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when no recycled view exists; recycled rows keep their
        // typeface and holder through the tag.
        if (convertView == null) {
            //pointer to your custom layout
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);

            viewHolder = new CountryViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.tvspinnertext);

            // The font is loaded from assets once per inflated row, not on each bind.
            typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            viewHolder.label.setTypeface(typeface);

            //tag the view holder to layout resource
            convertView.setTag(viewHolder);
        } else {
            //get holder back
            viewHolder = (CountryViewHolder) convertView.getTag();
        }

        //set the text in your textview
        viewHolder.label.setText(countries.get(position).getName());

        // the first entry is the hint and is shown greyed out
        if (position == 0) {
            //set color
            viewHolder.label.setTextColor(Color.GRAY);
        } else {
            viewHolder.label.setTextColor(Color.BLACK);
        }


        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {

        // Disables the hint row, so it cannot be picked from the dropdown.
        if (position == 0) {
            return false;
        } else {
            return true;
        }
    }

    public CountryViewHolder viewHolder;

    //easy access to textview
    public class CountryViewHolder {
        TextView label;
    }

    Typeface typeface;
}
