package com.velreria.marhabarewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class ToDoListActivity extends AppCompatActivity {

    Button addTaskButton;
    TextView  toolbarBack, createTaskLabel;
    RecyclerView todoRecyclerView;
    /**
     * Scratch row holding name, id and date, in that order, for the to-do that loadTodos is
     * reading.
     */
    String[] currentTodo = new String[3];
    /**
     * Holds up to six inner item names per to-do; loadTodos resets every slot to null after each
     * to-do.
     */
    String[] innerNames = new String[6];
    String[] innerValues = new String[6];
    /**
     * currentDate receives the non-empty id argument of loadTodos; lastTodoId holds the id of the
     * last row read in createAndOpenTodo.
     */
    String currentDate, lastTodoId;
    Typeface ralewayTypeface;

    /**
     * STORAGE_REQUEST_CODE tags the runtime permission requests; STORAGE_PERMISSION_CODE tags the
     * launch of the app settings page.
     */
    private static final int STORAGE_REQUEST_CODE=100;
    private static final int STORAGE_PERMISSION_CODE=101;
    /**
     * Set to true when the Grant button sends the user to the settings page.
     */
    private boolean settingsOpened;
    /**
     * Per-activity preferences assigned in requestStoragePermission, used to remember that storage
     * permission was already requested.
     */
    private SharedPreferences preferences;

    private ToDoListAdapter adapter;
    private ToDoDatabase database;
    /**
     * Rebuilt by loadTodos; the click handlers index it with adapter positions, so it must match
     * what the grid shows.
     */
    private List<ToDoItem> todoItems;

    /**
     * Both permissions are checked and requested together; element 0 also serves as the
     * preferences key for the asked-before flag.
     */
    String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    Tracker tracker;
    AnalyticsApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        tracker.setScreenName("ToDoList Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_to_do_list);

        initViews();
        loadTypefaces();
        applyTypefaces();

        // Lays the to-do cards out two per row.
        NoScrollGridLayoutManager mLayoutManager = new NoScrollGridLayoutManager(getApplicationContext(), 2);
        todoRecyclerView.setLayoutManager(mLayoutManager);
        todoRecyclerView.setItemAnimator(new DefaultItemAnimator());

        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23 (M); below that they are granted at
                // install, so the to-do is created directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                } else {
                    createAndOpenTodo();
                }

            }
        });

        todoRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), todoRecyclerView, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                Intent innerTodoList = new Intent(getApplicationContext(), ToDoListInnerActivity.class);
                // The inner screen receives the to-do's database id as the string extra "id".
                innerTodoList.putExtra("id", todoItems.get(position).getId());
                startActivity(innerTodoList);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onItemLongClick(View view, int position) {
                final BottomSheetDialog bottomSheet = new BottomSheetDialog(ToDoListActivity.this);
                View deleteSheetView = getLayoutInflater().inflate(R.layout.dialog_to_do_list_alert, null);

                bottomSheet.setContentView(deleteSheetView);
                TextView alertLabel = deleteSheetView.findViewById(R.id.fragment_history_bottom_sheet_delete_label);
                // For example, a to-do named "Groceries" gives the label "Delete GROCERIES?".
                alertLabel.setText("Delete " + todoItems.get(position).getName().toUpperCase() + "?");

                bottomSheet.show();
                deleteSheetView.findViewById(R.id.fragment_history_bottom_sheet_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The parent row is deleted first, then its inner rows, then the grid
                            // item. An SQLException skips the remaining steps, but close and
                            // dismiss still run.
                            database.open();
                            database.deleteTodo((todoItems.get(position).getId()));
                            database.deleteInnerByParent(todoItems.get(position).getId());
                            adapter.removeItem(position);

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        database.close();

                        bottomSheet.dismiss();
                    }
                });
            }

        }));

        createTaskLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label does exactly what the add button does, including the
                // permission check.
                addTaskButton.performClick();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without both permissions the list is not reloaded, so the grid keeps its previous
        // contents.
        if (hasStoragePermission(this)) {
            try {
                database.open();
                Cursor cursor = database.getAllTodos();

                if (cursor.getCount() > 0) {
                    // Only the last row's id is read here; loadTodos still reloads every row.
                    cursor.moveToLast();

                    String todoId = cursor.getString(cursor.getColumnIndex("todo_ID"));
                    // "false" makes loadTodos attach its new adapter to the RecyclerView.
                    loadTodos(todoId, "false");
                }
                cursor.close();
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
            database.close();
        }
    }

    public void initViews(){
        // The database helper and the list are created before any listener or onResume can use
        // them.
        database = new ToDoDatabase(this);
        todoItems = new ArrayList<>();

        toolbarBack = findViewById(R.id.tvToolbarBack);
        todoRecyclerView = findViewById(R.id.todoRecyclerview);
        RelativeLayout rel_TodoHint = findViewById(R.id.rel_TodoHint);
        addTaskButton = findViewById(R.id.btnAddNewTask);
        createTaskLabel = findViewById(R.id.tvCreateTaskLabel);
        RelativeLayout todoListActivity = findViewById(R.id.todoListActivity);

    }

    public void applyTypefaces(){
        toolbarBack.setTypeface(ralewayTypeface);
        createTaskLabel.setTypeface(ralewayTypeface);
        addTaskButton.setTypeface(ralewayTypeface);
    }

    public void loadTypefaces(){
        ralewayTypeface = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Raleway-Regular.ttf");

        Typeface helveticaRegular = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
    }

    @SuppressLint("DefaultLocale")
    public String getTodayDate() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives 1–12.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        return String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + year;
    }

    private void loadTodos(String id, String editMode) {
        // An empty id leaves currentDate at its previous value.
        if (id.length() > 0) {
            currentDate = id;
        }
        todoItems.clear();
        try {
            database.open();
            Cursor cursor = database.getAllTodos();
            if (cursor.getCount() > 0) {
                //Todo Loop to Load All Todos
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    currentTodo[0] = cursor.getString(cursor.getColumnIndex("todo_Name"));
                    currentTodo[1] = cursor.getString(cursor.getColumnIndex("todo_ID"));
                    currentTodo[2] = cursor.getString(cursor.getColumnIndex("todo_Date"));

                    // Inner rows are looked up by the parent's id, currentTodo[1].
                    Cursor todoInnerCursor = database.getInnerByParent(currentTodo[1]);
                    //Todo Inner Cursor is Used to Load Items Inside Each Todo
                    if (todoInnerCursor.getCount() > 0) {
                        todoInnerCursor.moveToFirst();
                        while (!todoInnerCursor.isAfterLast()) {
                            // Only the first six inner rows fit the fixed arrays; the cursor still
                            // walks past any later rows without storing them.
                            if (todoInnerCursor.getPosition() < 6) {
                                innerNames[todoInnerCursor.getPosition()] = todoInnerCursor.getString(todoInnerCursor.getColumnIndex("todo_inner_Name"));
                                innerValues[todoInnerCursor.getPosition()] = todoInnerCursor.getString(todoInnerCursor.getColumnIndex("false"));
                            }
                            todoInnerCursor.moveToNext();
                        }
                    }
                    todoInnerCursor.close();
                    // A to-do is kept when its name is not the empty string or it has at least one
                    // inner item. For example, a name of "" with innerNames[0] null is left out of
                    // the grid.
                    if (!Objects.equals(currentTodo[0], "") || !Objects.equals(innerNames[0], null)) {
                        todoItems.add(new ToDoItem(currentTodo[0], currentTodo[1], currentTodo[2], currentDate, innerNames[0], innerNames[1], innerNames[2], innerNames[3], innerNames[4], innerNames[5], innerValues[0], innerValues[1], innerValues[2], innerValues[3], innerValues[4], innerValues[5]));
                    }

                    // Resets the buffers so a to-do with fewer items does not inherit names from
                    // the previous one. For example, after a to-do with four items, a to-do with
                    // two would otherwise show slots 2 and 3 from the earlier one.
                    for (int j = 0; j < innerNames.length; j++) {
                        innerNames[j] = null;
                    }
                    for (int j = 0; j < innerValues.length; j++) {
                        innerValues[j] = null;
                    }
                    cursor.moveToNext();
                }

                // While the activity is finishing, adapter keeps its previous value.
                if (!isFinishing() && getApplicationContext() != null) {
                    adapter = new ToDoListAdapter(this, todoItems, editMode);
                }
                if (editMode.equals("false")) {
                    todoRecyclerView.setAdapter(adapter);
                }

            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        database.close();
    }

    /**
     * Static so that any Context can use it; returns true only when both write and read
     * permissions are granted.
     */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // getPreferences returns a preferences file private to this activity.
        preferences = getPreferences(Context.MODE_PRIVATE);
        final AlertDialog.Builder builder;
        // If both permissions are already granted, it goes straight to creating the to-do.
        if (ContextCompat.checkSelfPermission(this, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, storagePermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            createAndOpenTodo();
        } else {
            // The rationale check returns true after an earlier denial where further prompts were
            // not blocked, so an explanation dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    storagePermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    storagePermissions[1])) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Storage permission necessary");
                // The dialog cannot be dismissed by tapping outside; Cancel does nothing, so no
                // request is made.
                builder.setCancelable(false);
                builder.setMessage("Marhaba Rewards need the Storage permission to save your To Do List");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //Request Permission
                        ActivityCompat.requestPermissions(ToDoListActivity.this, storagePermissions, STORAGE_REQUEST_CODE);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                if (!isFinishing()) {
                    builder.show();
                }
            } else {
                // With no rationale and no stored flag, this is the first request. With the flag
                // set, the system dialog is presumed blocked, so the user is offered the settings
                // page instead.
                if (!preferences.getBoolean(storagePermissions[0], false)) {
                    //Request Permission
                    ActivityCompat.requestPermissions(this, storagePermissions, STORAGE_REQUEST_CODE);
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Storage permission necessary");
                    builder.setMessage("Marhaba Rewards need the Storage permission to save your To Do List");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            settingsOpened = true;

                            // Opens this app's details page in the system settings, identified by
                            // its package name.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, STORAGE_PERMISSION_CODE);
                            Toast.makeText(ToDoListActivity.this, "Go to Permissions to grant the Storage permission", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            }
            // The flag is written on every pass where permission is missing, so the next time no
            // rationale is shown the settings branch is taken.
            final SharedPreferences.Editor editor = preferences.edit();
            //Remember that the permission has already been asked for
            editor.putBoolean(storagePermissions[0], true);
            editor.apply();
        }

    }

    /**
     * Inserts a blank to-do with today's date and takes the last cursor row as the new one. It
     * then reloads the list without attaching the adapter and opens the inner screen for that id.
     */
    private void createAndOpenTodo() {
        try {
            database.open();
            //Creating Initial Todo
            if (database.getAllTodos().getCount() > 0) {
                database.insertTodo("", getTodayDate());
            } else {
                database.insertTodo("", getTodayDate());
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        // The insert connection is closed before a fresh open for reading.
        database.close();

        try {
            database.open();
            Cursor cursor = database.getAllTodos();

            if (cursor.getCount() > 0) {
                cursor.moveToLast();

                lastTodoId = cursor.getString(cursor.getColumnIndex("todo_ID"));
                // "true" builds the adapter but leaves the RecyclerView's adapter unchanged;
                // onResume reattaches a fresh one when this screen returns.
                loadTodos(lastTodoId, "true");
                Intent toDoIntent = new Intent(ToDoListActivity.this, ToDoListInnerActivity.class);
                toDoIntent.putExtra("id", lastTodoId);
                startActivity(toDoIntent);
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        database.close();
    }
}
