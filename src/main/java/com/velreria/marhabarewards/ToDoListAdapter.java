package com.velreria.marhabarewards;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class ToDoListAdapter extends RecyclerView.Adapter<ToDoListAdapter.ToDoViewHolder> implements View.OnLongClickListener {

    private Context context;
    private List<ToDoItem> items;
    ToDoDatabase database;
    Typeface mediumFont, regularFont;
    /**
     * Scratch space reused by every bind. Index 0 to 5 matches subtask one to six, and an absent
     * subtask is stored as an empty string so its label shows nothing.
     */
    String[] subtaskTexts = new String[6];
    /**
     * Index of the next palette pair. It is shared by all holders and advanced once per bind, so
     * card colors follow the order of binds, not item positions. After scrolling back, a position
     * may get a different pair.
     */
    int gradientIndex = 0 ;
    /**
     * Set by each new holder's constructor, so it refers only to the most recently created
     * holder's parent layout. onLongClick compares the clicked view against it.
     */
    RelativeLayout listParent;
    /**
     * Number of null subtasks found during the current bind, from 0 to 6. A value of exactly 6
     * selects the database branch.
     */
    int emptyFieldCount = 0;
    /**
     * editMode is compared with "false" in onBindViewHolder, so a null value there throws on
     * the first item whose six subtasks are all null.
     */
    String todoName = "", editMode;

    public ToDoListAdapter(Context context, List<ToDoItem> items, String editMode) {
        this.context = context;
        this.items = items;
        this.editMode = editMode;
    }

    @Override
    public ToDoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_to_do_list_adapter, parent, false);

        return new ToDoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ToDoViewHolder holder, int position) {
        final ToDoItem item = items.get(position);

        // nextGradient also advances gradientIndex, so it is called exactly once per bind to keep
        // the cycle one pair per card.
        int[] gradientColors = holder.nextGradient();

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {gradientColors[0], gradientColors[1]});

        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.smallestScreenWidthDp;
        float radius;
        // A smallest width of 600 dp or more gives radius 30, 360 to 599 gives 20, and below 360
        // gives 10. The three ranges cover every width, so a radius is always set. setCornerRadius
        // takes pixels, so the same value looks smaller on denser screens.
        if (screenWidthDp >= 600){
            radius = 30.0f;
            gradient.setCornerRadius(radius);
        } else if (screenWidthDp >= 360 && screenWidthDp < 600){
            radius = 20.0f;
            gradient.setCornerRadius(radius);
        } else if (configuration.smallestScreenWidthDp < 360){
            radius = 10.0f;
            gradient.setCornerRadius(radius);
        }

        holder.card.setBackground(gradient);
        holder.todoItemText.setText(item.getItemText());
        holder.titleText.setText(item.getTitle());
        holder.dateText.setText(item.getDate());

        // String.format with %s turns a null reference into the text null. Both a null subtask and
        // the literal string null therefore count as absent. For example, null becomes an empty
        // entry and adds one to the count, while Milk becomes a bullet followed by Milk.
        if (String.format("%s", item.getSubtaskOne()).equals("null")){
            subtaskTexts[0] = "";
            emptyFieldCount ++;
        } else {
            subtaskTexts[0] = "\u2022 " + item.getSubtaskOne();
        }
        if (String.format("%s", item.getSubtaskTwo()).equals("null")){
            subtaskTexts[1] = "";
            emptyFieldCount ++;
        } else {
            subtaskTexts[1] = "\u2022 " + item.getSubtaskTwo();
        }
        if (String.format("%s", item.getSubtaskThree()).equals("null")){
            subtaskTexts[2] = "";
            emptyFieldCount ++;
        } else {
            subtaskTexts[2] = "\u2022 " + item.getSubtaskThree();
        }
        if (String.format("%s", item.getSubtaskFour()).equals("null")){
            subtaskTexts[3] = "";
            emptyFieldCount ++;
        } else {
            subtaskTexts[3] = "\u2022 " + item.getSubtaskFour();
        }
        if (String.format("%s", item.getSubtaskFive()).equals("null")){
            subtaskTexts[4] = "";
            emptyFieldCount ++;
        } else {
            subtaskTexts[4] = "\u2022 " + item.getSubtaskFive();
        }
        if (String.format("%s", item.getSubtaskSix()).equals("null")){
            subtaskTexts[5] = "";
            emptyFieldCount ++;
        } else {
            subtaskTexts[5] = "\u2022 " + item.getSubtaskSix();
        }

        // This branch runs only when all six subtasks are null and editMode is "false". In that
        // case the subtask TextViews keep whatever text a recycled holder last showed.
        if (emptyFieldCount == 6 && editMode.equals("false")) {
            // The database is opened and closed within this single bind. close is called outside
            // the try, so it also runs after a caught SQLException.
            try {
                database.open();
                Cursor cursor = database.getTodoById(item.getId());
                // Checking getCount guards against an id with no row, since getTodoById leaves an
                // empty cursor before its first row.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    todoName = cursor.getString(cursor.getColumnIndex(DatabaseHelper.TDB_TODO_NAME));
                }
                cursor.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            database.close();
            if (!todoName.equals("")) {


            }

        } else {

            holder.subtaskOneText.setText(subtaskTexts[0]);
            // A done value of true adds strike-through, and false or null clears it. Any other
            // string leaves the paint flags as the recycled view last had them. Subtasks two to
            // six below follow the same rule.
            if (Objects.equals(item.getSubtaskOneDone(), "true")) {
                holder.subtaskOneText.setPaintFlags(holder.subtaskOneText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (item.getSubtaskOneDone() == null || Objects.equals(item.getSubtaskOneDone(), "false")){
                holder.subtaskOneText.setPaintFlags(holder.subtaskOneText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Absent subtasks were set to an empty string above, so this line blanks the label
            // instead of leaving text from an earlier bind.
            holder.subtaskTwoText.setText(subtaskTexts[1]);
            if (Objects.equals(item.getSubtaskTwoDone(), "true")) {
                holder.subtaskTwoText.setPaintFlags(holder.subtaskTwoText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (Objects.equals(item.getSubtaskTwoDone(), "false") || item.getSubtaskTwoDone() == null){
                holder.subtaskTwoText.setPaintFlags(holder.subtaskTwoText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.subtaskThreeText.setText(subtaskTexts[2]);
            if (Objects.equals(item.getSubtaskThreeDone(), "true")) {
                holder.subtaskThreeText.setPaintFlags(holder.subtaskThreeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (Objects.equals(item.getSubtaskThreeDone(), "false") || item.getSubtaskThreeDone() == null){
                holder.subtaskThreeText.setPaintFlags(holder.subtaskThreeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.subtaskFourText.setText(subtaskTexts[3]);
            if (Objects.equals(item.getSubtaskFourDone(), "true")) {
                holder.subtaskFourText.setPaintFlags(holder.subtaskFourText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (Objects.equals(item.getSubtaskFourDone(), "false") || item.getSubtaskFourDone() == null){
                holder.subtaskFourText.setPaintFlags(holder.subtaskFourText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.subtaskFiveText.setText(subtaskTexts[4]);
            if (Objects.equals(item.getSubtaskFiveDone(), "true")) {
                holder.subtaskFiveText.setPaintFlags(holder.subtaskFiveText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (Objects.equals(item.getSubtaskFiveDone(), "false") || item.getSubtaskFiveDone() == null){
                holder.subtaskFiveText.setPaintFlags(holder.subtaskFiveText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.subtaskSixText.setText(subtaskTexts[5]);
            if (Objects.equals(item.getSubtaskSixDone(), "true")) {
                holder.subtaskSixText.setPaintFlags(holder.subtaskSixText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (Objects.equals(item.getSubtaskSixDone(), "false") || item.getSubtaskSixDone() == null){
                holder.subtaskSixText.setPaintFlags(holder.subtaskSixText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

        }
        // The counter is reset at the end of every bind, whichever branch ran. Otherwise null
        // counts from earlier items would add up and reach 6 wrongly.
        emptyFieldCount = 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids and view types equal positions, so each position keeps its own holders. Even so,
        // nextGradient still runs on every bind, not once per holder.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Removes from the caller's list and animates that row out. Cards bound afterwards take the
     * next gradient pair, not their old color.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns true, which consumes every long click this listener gets. The toast appears only
     * when the view is the most recent holder's parent layout.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == listParent){
            Toast.makeText(context, "List item click true", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public class ToDoViewHolder extends RecyclerView.ViewHolder{

        TextView todoItemText, titleText, dateText, subtaskOneText, subtaskTwoText, subtaskThreeText, subtaskFourText,
        subtaskFiveText, subtaskSixText;

        CardView card;

        /**
         * startColors[i] and endColors[i] form one gradient pair, nine pairs in all. Both arrays
         * must keep the same length, because nextGradient checks its index against startColors
         * alone.
         */
        private String[] startColors = {
                "#fad0c4",
                "#ffecd2",
                "#c2e9fb",
                "#fdfbfb",
                "#f5f7fa",
                "#fdfcfb",
                "#f6f3ff",
                "#ffffff",
                "#FFFEFF"

        };

        private String[] endColors = {
                "#ff9a9e",
                "#fcb69f",
                "#a1c4fd",
                "#ebedee",
                "#c3cfe2",
                "#e2d1c3",
                "#cd9cf2",
                "#dfe9f3",
                "#D7FFFE"
        };

        public ToDoViewHolder(View itemView) {
            super(itemView);

            todoItemText = itemView.findViewById(R.id.todoitemTV);
            // Each new holder replaces the adapter's database and listParent fields. Those fields
            // therefore always refer to the latest holder's objects.
            database = new ToDoDatabase(context);
            listParent = itemView.findViewById(R.id.rel_shoppinglistparent);
            dateText = itemView.findViewById(R.id.tvshoppinglistdatevalue);
            titleText = itemView.findViewById(R.id.tvshoppinglisttitlevalue);
            subtaskOneText = itemView.findViewById(R.id.tvshoppinglistsubtaskone);
            subtaskTwoText = itemView.findViewById(R.id.tvshoppinglistsubtasktwo);
            subtaskThreeText = itemView.findViewById(R.id.tvshoppinglistsubtaskthree);
            subtaskFourText = itemView.findViewById(R.id.tvshoppinglistsubtaskfour);
            subtaskFiveText = itemView.findViewById(R.id.tvshoppinglistsubtaskfive);
            subtaskSixText = itemView.findViewById(R.id.tvshoppinglistsubtasksix);
            card = itemView.findViewById(R.id.cvshoppinglist);

            // Both typefaces are loaded from assets for each holder and stored in adapter fields.
            // Medium is used for the title, and regular for the date and the six subtask labels.
            mediumFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Medium.ttf");
            regularFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Regular.ttf");

            dateText.setTypeface(regularFont);
            titleText.setTypeface(mediumFont);
            subtaskOneText.setTypeface(regularFont);
            subtaskTwoText.setTypeface(regularFont);
            subtaskThreeText.setTypeface(regularFont);
            subtaskFourText.setTypeface(regularFont);
            subtaskFiveText.setTypeface(regularFont);
            subtaskSixText.setTypeface(regularFont);
        }

        // Cycles through the palette using the adapter-wide index
        public int[] nextGradient()
        {
            Random random = new Random();
            int color = random.nextInt(startColors.length);

            String startColor, endColor;

            // The index is checked against the palette size before reading. For example, an index
            // of 8 uses the ninth pair and becomes 9. The next call resets it to 0, uses the first
            // pair, and leaves it at 1.
            if(gradientIndex < startColors.length)
            {
                startColor = startColors[gradientIndex];
                endColor = endColors[gradientIndex];
            } else {
                gradientIndex = 0;
                startColor = startColors[gradientIndex];
                endColor = endColors[gradientIndex];
            }

            // Color.parseColor reads the #RRGGBB strings above and throws IllegalArgumentException
            // for a malformed entry.
            int startCol = Color.parseColor(startColor);
            int endCol = Color.parseColor(endColor);

            // The index advances after both colors are read, so the next card, in any holder, gets
            // the following pair.
            gradientIndex ++;

            return new int[] {startCol, endCol};
        }

    }

}
