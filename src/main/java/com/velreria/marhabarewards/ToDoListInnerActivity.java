package com.velreria.marhabarewards;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ToDoListInnerActivity extends AppCompatActivity implements SwipeCallback.SwipeListener {

    AnalyticsApplication app;
    Tracker tracker;
    TextView backButton;
    Typeface regularFont, semiBoldFont;

    String[] rowValues = new String[4];

    EditText subTaskInput, titleInput;
    Button addButton;
    private boolean titleFocused;

    /**
     * Backing list shared with the adapter; loadSubTasks clears and refills it, and onItemSwiped
     * indexes into it by adapter position.
     */
    private List<ToDoInnerItem> subTasks;
    RecyclerView subTaskList;
    private ToDoDatabase dbHelper;
    /**
     * Id of the list being edited; it stays null when the intent has no "id" extra, and every
     * query then passes null.
     */
    String parentId;
    private ToDoInnerAdapter adapter;

    /**
     * Rebuilds subTasks from the rows whose parent is id, reading name, parent id, own id and the
     * column named "false" for each.
     */
    private void loadSubTasks(String id) {
        subTasks.clear();
        try {
            dbHelper.open();
            Cursor cursor = dbHelper.getInnerByParent(id);
            // A new adapter is created and set only when at least one row comes back.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    rowValues[0] = cursor.getString(cursor.getColumnIndex("todo_inner_Name"));
                    rowValues[1] = cursor.getString(cursor.getColumnIndex("todo_inner_parent_ID"));
                    rowValues[2] = cursor.getString(cursor.getColumnIndex("todo_inner_ID"));
                    rowValues[3] = cursor.getString(cursor.getColumnIndex("false"));

                    subTasks.add(new ToDoInnerItem(rowValues[0], rowValues[1], rowValues[2], rowValues[3]));
                    cursor.moveToNext();
                }
                // Skipped once the activity is finishing, so no adapter is attached to a screen
                // being torn down.
                if (!isFinishing() && getApplicationContext() != null) {
                    adapter = new ToDoInnerAdapter(this, subTasks);
                    subTaskList.setAdapter(adapter);
                }
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Runs after both success and a caught SQLException, but not if another exception escapes
        // the try.
        dbHelper.close();
    }

    /**
     * Removes the swiped sub-task: its id is read from subTasks at the holder's adapter position,
     * the row is deleted, then the adapter drops the same position.
     */
    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {

        // Swipes on other holder types are ignored.
        if (viewHolder instanceof ToDoInnerAdapter.ToDoInnerViewHolder) {
            int pos = viewHolder.getAdapterPosition();
            subTasks.get(pos).getName();
            String deleteid = subTasks.get(pos).getId();

            try {
                // If open or delete throws SQLException, removeItem is skipped and the row stays
                // in the list.
                dbHelper.open();
                dbHelper.deleteInnerById(deleteid);
                adapter.removeItem(viewHolder.getAdapterPosition());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            dbHelper.close();


        }
    }

    /**
     * Updates sub-task id under parentId with the new name and status and reloads the list;
     * nothing happens when parentId has no sub-tasks yet.
     */
    public void saveSubTask(String taskname, String id, String status) {
        try {

            dbHelper.open();
            Cursor cursor = dbHelper.getInnerByParent(parentId);
            if (cursor.getCount() > 0) {

                dbHelper.updateTodoInner(id, parentId, taskname, status);
                loadSubTasks(parentId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dbHelper.close();
    }

    /**
     * Must run before loadFonts, applyFonts and loadSubTasks, which all use the fields set here.
     */
    public void initViews() {
        dbHelper = new ToDoDatabase(this);
        subTasks = new ArrayList<>();

        backButton = findViewById(R.id.tvToolbarBack);
        subTaskInput = findViewById(R.id.etCreateSubTaskLabel);
        subTaskList = findViewById(R.id.todoSubRecyclerview);
        RelativeLayout todoHint = findViewById(R.id.rel_TodoHint);
        addButton = findViewById(R.id.btnAddNewSubTask);
        titleInput = findViewById(R.id.etCreateTitleLabel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        // Records one screen view each time the activity is created, under the name set here.
        tracker.setScreenName("ToDoList Inner Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_to_do_list_inner);

        Intent intent = getIntent();
        if (intent.hasExtra("id")) {
            parentId = intent.getStringExtra("id");
        }

        initViews();
        loadFonts();
        applyFonts();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        subTaskList.setLayoutManager(layoutManager);
        subTaskList.setItemAnimator(new DefaultItemAnimator());
        // adapter is still null at this point; loadSubTasks below sets a filled adapter once rows
        // exist.
        subTaskList.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadSubTasks(parentId);

        // Attaches SwipeCallback for left swipes with this activity as its listener, which is how
        // onItemSwiped is reached.
        SwipeCallback swipe = new SwipeCallback(0, ItemTouchHelper.LEFT, this);
        ItemTouchHelper helperswipe = new ItemTouchHelper(swipe);
        helperswipe.attachToRecyclerView(subTaskList);

        // Pass-through callback that only delegates drawing to the default behaviour
        ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, 5) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false means no drag move is ever accepted.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        new ItemTouchHelper(touchCallback).attachToRecyclerView(subTaskList);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text only sets an error on the field; nothing is inserted.
                if (subTaskInput.getText().toString().isEmpty()) {
                    subTaskInput.setError("Cannot be empty");
                } else {
                    String taskname = subTaskInput.getText().toString();
                    // The field is cleared before the insert, so the text is gone even if the
                    // database call fails.
                    subTaskInput.setText("");

                    try {

                        dbHelper.open();
                        Cursor cursor = dbHelper.getInnerByParent(parentId);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            // The new row always starts with status "false", whichever branch
                            // runs.
                            dbHelper.insertTodoInner(parentId, taskname, "false");

                        } else {
                            dbHelper.insertTodoInner(parentId, taskname, "false");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    dbHelper.close();
                    // Reloading after close rebuilds the list, including the new row, from the
                    // database.
                    loadSubTasks(parentId);

                }
                SwipeCallback swipe = new SwipeCallback(0, ItemTouchHelper.LEFT, ToDoListInnerActivity.this);
                ItemTouchHelper helperswipe = new ItemTouchHelper(swipe);
                helperswipe.attachToRecyclerView(subTaskList);

                ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0, 5) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                };

                new ItemTouchHelper(touchCallback).attachToRecyclerView(subTaskList);
            }
        });

        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    titleFocused = true;
                }
            }
        });

        subTaskInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
                // Only the Go action adds the sub-task, by running the add button's click handler;
                // returning false for other actions leaves them to default handling.
                if (actionid == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // requireNonNull throws NullPointerException if the input method service is
                    // unavailable.
                    Objects.requireNonNull(mgr).showSoftInput(subTaskInput, InputMethodManager.SHOW_IMPLICIT);

                    addButton.performClick();
                    return true;
                }

                return false;
            }
        });

    }

    // Stores the edited list title when leaving the screen
    @Override
    protected void onPause() {
        // Saving on every pause means the title is stored whenever the screen is left or covered,
        // not only on back.
        super.onPause();
        String title = titleInput.getText().toString();
        try {
            dbHelper.open();
            Cursor cursor = dbHelper.getAllTodos();
            // Chooses update when getAllTodos returns any rows and insert when it returns none.
            if (cursor.getCount() > 0) {
                dbHelper.updateTodoName(parentId, title);
            } else {
                dbHelper.insertTodo(parentId, title);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            dbHelper.open();
            Cursor cursor = dbHelper.getTodoById(parentId);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                titleInput.setText(cursor.getString(cursor.getColumnIndex("todo_Name")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dbHelper.close();
    }

    public void applyFonts() {

        backButton.setTypeface(regularFont);
        subTaskInput.setTypeface(regularFont);
        addButton.setTypeface(regularFont);
        titleInput.setTypeface(semiBoldFont);

    }

    /**
     * Fonts are read from assets once per onCreate; applyFonts needs regularFont and semiBoldFont
     * set first.
     */
    public void loadFonts() {

        regularFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
        semiBoldFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-SemiBold.ttf");

    }
}
