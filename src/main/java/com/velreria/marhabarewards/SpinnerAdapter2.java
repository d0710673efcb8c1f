/*
 * Feeds a list of TextHolder items to a spinner, showing each item's text in a spinner_item row
 * set in an asset font. Rows are recycled: a new row stores its ViewHolder as the view tag, and a
 * reused row reads it back.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerAdapter2 extends BaseAdapter {
    Typeface typeface;
    private Context context;
    /**
     * Holds the holder of the row bound most recently; getView overwrites it on every call.
     */
    public ViewHolder holder;
    private List<TextHolder> items;
    private final LayoutInflater inflater;

    public SpinnerAdapter2(Context context, List<TextHolder> modelList) {

        this.context = context;
        this.items = modelList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Counts the list given to the constructor, which the adapter keeps by reference.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    public class ViewHolder {
        TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate the layout and initialize widgets
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.tvspinnertext);
            // The font is loaded from assets again for each newly inflated row, but not for
            // recycled ones.
            typeface = Typeface.createFromAsset(context.getResources().getAssets(),"fonts/Raleway-Regular.ttf");
            holder.label.setTypeface(typeface);
            convertView.setTag(holder);
        } else {
            // Otherwise re-use the converted view
            holder = (ViewHolder) convertView.getTag();
        }

        // Set the data into view elements
        holder.label.setText(items.get(position).getText());

        return convertView;
    }
}
