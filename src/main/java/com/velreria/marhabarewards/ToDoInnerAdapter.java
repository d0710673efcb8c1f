package com.velreria.marhabarewards;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ToDoInnerAdapter extends RecyclerView.Adapter<ToDoInnerAdapter.ToDoInnerViewHolder> {

    private Context context;
    private List<ToDoInnerItem> items;
    Typeface mediumFont, regularFont;
    ToDoDatabase database;


    public ToDoInnerAdapter(Context context, List<ToDoInnerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ToDoInnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_to_do_list_inner_adapter, parent, false);

        return new ToDoInnerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ToDoInnerViewHolder holder, int position) {
        final ToDoInnerItem item = items.get(position);

        holder.checkBox.setText(item.getName());
        holder.todoItemText.setText(item.getItemText());

        // Only the exact string true shows the row as done. Any other value, including false,
        // shows it unchecked, and a null done value throws here.
        if (item.getDone().equals("true")) {
            holder.checkBox.setChecked(true);
            holder.checkBox.setCheckMarkDrawable(R.drawable.ic_checked16new);
            // OR-ing the flag adds strike-through while keeping the other paint flags. The else
            // branch clears only that bit with AND NOT, so a holder bound again after its item
            // changes loses a stale strike-through.
            holder.checkBox.setPaintFlags(holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {

            holder.checkBox.setCheckMarkDrawable(R.drawable.ic_unchecked16new);
            holder.checkBox.setChecked(false);
            holder.checkBox.setPaintFlags(holder.checkBox.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        holder.foreground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows the view's current checked state, not the item's stored done
                // value. The item object itself is not changed here.
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_unchecked16new);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setPaintFlags(holder.checkBox.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    ((ToDoListInnerActivity) context).saveSubTask(item.getName(), item.getId(), "false");

                } else {
                    // The new state is drawn before saveSubTask is called, so the row shows its
                    // change even if the activity's save does nothing visible.
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_checked16new);
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setPaintFlags(holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    ((ToDoListInnerActivity) context).saveSubTask(item.getName(), item.getId(), "true");
                }
            }
        });



    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids and view types both equal the position, so each position has its own holder type and
        // a holder is reused only for that same position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Removes the element from the shared list and animates only that row's removal. Later rows
     * move up one position in the list.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public class ToDoInnerViewHolder extends RecyclerView.ViewHolder{

        CheckedTextView checkBox;
        TextView todoItemText;
        RelativeLayout foreground;
        TextView deleteLabel;

        public ToDoInnerViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.todolistTV);
            todoItemText = itemView.findViewById(R.id.todoitemTV);
            deleteLabel = itemView.findViewById(R.id.tvDeleteLabel);
            // The background layout is looked up but not kept. Only foreground gets the click
            // listener in onBindViewHolder.
            RelativeLayout background = itemView.findViewById(R.id.view_background);
            foreground = itemView.findViewById(R.id.view_foreground);

            database = new ToDoDatabase(context);

            // The medium font is loaded but not applied; both labels use the regular font.
            mediumFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Medium.ttf");
            regularFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Regular.ttf");

            checkBox.setTypeface(regularFont);
            deleteLabel.setTypeface(regularFont);

        }

    }
}
