/*
 * Tests the to-do list feature from the main screen's to-do tile. Each test opens the lists
 * screen, creates a list in the editor activity that screen starts, and returns. It then checks
 * the card shown in the lists grid. Lifecycle steps are driven by hand: the lists screen is paused
 * while an editor is open, and resumed after the editor is destroyed. The main looper is advanced
 * with settle after each action so posted and delayed work runs. Other checks cover long-press
 * deletion through a bottom sheet, swipe-to-delete of an item, done items shown struck through,
 * reopening a list, and the database rows left afterwards.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToDoListTest {

    /**
     * Kept as a controller, not an activity, so tests can pause and resume the lists screen around
     * each editor.
     */
    private ActivityController<ToDoListActivity> lists;

    @Before
    public void openListsFromMainScreen() {
        // Storage permissions are granted before MainActivity is built, so its setup runs as if
        // the user had already allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_todo).performClick();
        lists = Robolectric.buildActivity(ToDoListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Taps "Add" on the lists screen and opens the editor it starts. */
    private ActivityController<ToDoListInnerActivity> newList() {
        lists.get().findViewById(R.id.btnAddNewTask).performClick();
        Intent editor = shadowOf(lists.get()).getNextStartedActivity();
        // Pausing the lists screen matches what Android does when the editor comes to the front.
        // backToLists later resumes it from that paused state.
        lists.pause();
        return Robolectric.buildActivity(ToDoListInnerActivity.class, editor).setup();
    }

    private void backToLists(ActivityController<ToDoListInnerActivity> editor) {
        // The editor is taken fully down before the lists screen resumes, so the editor's own
        // teardown work comes first.
        editor.pause().stop().destroy();
        lists.resume();
        settle();
    }

    private static void settle() {
        // Moves the paused main looper's clock forward 700 ms and runs everything due by then,
        // such as posted layout, animations and delayed callbacks. It also outlasts the platform's
        // long-press timeout, so a DOWN followed by settle becomes a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * Events of one gesture must share the same down time. The touch point is the row's centre in
     * list coordinates, shifted sideways by dx. For a row at left 0 and width 400, dx -40 gives x
     * = 160. The event is recycled once dispatched.
     */
    private static void touch(RecyclerView list, View row, int action, long down, float dx) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                row.getLeft() + row.getWidth() / 2f + dx, row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private RecyclerView grid() {
        return lists.get().findViewById(R.id.todoRecyclerview);
    }

    private static void addItem(ToDoListInnerActivity editor, String name) {
        ((EditText) editor.findViewById(R.id.etCreateSubTaskLabel)).setText(name);
        editor.findViewById(R.id.btnAddNewSubTask).performClick();
        settle();
    }

    /**
     * The position is the child index among the rows laid out, not an adapter position, so it only
     * reaches rows currently on screen.
     */
    private static CheckedTextView item(ToDoListInnerActivity editor, int position) {
        RecyclerView items = editor.findViewById(R.id.todoSubRecyclerview);
        return items.getChildAt(position).findViewById(R.id.todolistTV);
    }

    @Test
    public void createListSeeItAndLongPressToDeleteItWithItsItems() throws Exception {
        ActivityController<ToDoListInnerActivity> editor = newList();
        // The editor's intent carries the new list's id. It is used later to check that the list's
        // items are gone from the database.
        String id = editor.get().getIntent().getStringExtra("id");
        ((EditText) editor.get().findViewById(R.id.etCreateTitleLabel)).setText("Groceries");
        addItem(editor.get(), "Milk");
        backToLists(editor);

        View card = grid().getChildAt(0);
        assertEquals(1, grid().getChildCount());
        assertEquals("Groceries", ((TextView) card.findViewById(R.id.tvshoppinglisttitlevalue)).getText().toString());
        // Card lines show an item with a bullet character in front of its name.
        assertEquals("\u2022 Milk", ((TextView) card.findViewById(R.id.tvshoppinglistsubtaskone)).getText().toString());

        long down = SystemClock.uptimeMillis();
        touch(grid(), card, MotionEvent.ACTION_DOWN, down, 0);
        settle();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_delete_label);
        // The delete sheet shows the list title in capitals.
        assertEquals("Delete GROCERIES?", ((TextView) sheet).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_history_bottom_sheet_delete).performClick();
        settle();

        assertEquals(0, grid().getAdapter().getItemCount());
        ToDoDatabase database = new ToDoDatabase(lists.get()).open();
        assertEquals(0, database.getAllTodos().getCount());
        // Deleting the list also removes its item rows, which are found by the parent list's id.
        assertEquals(0, database.getInnerByParent(id).getCount());
        database.close();
    }

    @Test
    public void editListTitleItemsDoneAndSwipeThenReopen() {
        ActivityController<ToDoListInnerActivity> editor = newList();
        ((EditText) editor.get().findViewById(R.id.etCreateTitleLabel)).setText("Party");
        addItem(editor.get(), "Cake");
        addItem(editor.get(), "Juice");
        EditText input = editor.get().findViewById(R.id.etCreateSubTaskLabel);
        input.setText("Cups");
        // Pressing the keyboard's Go action adds the item the same way the add button does.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();

        ((View) item(editor.get(), 0).getParent()).performClick();
        settle();
        RecyclerView items = editor.get().findViewById(R.id.todoSubRecyclerview);
        View cups = items.getChildAt(2);
        long down = SystemClock.uptimeMillis();
        touch(items, cups, MotionEvent.ACTION_DOWN, down, 0);
        for (int step = 1; step <= 10; step++) {
            // Ten moves of one tenth of the width each. Step 10 reaches the full list width to the
            // left, and the UP event ends there.
            touch(items, cups, MotionEvent.ACTION_MOVE, down, -step * items.getWidth() / 10f);
        }
        touch(items, cups, MotionEvent.ACTION_UP, down, -items.getWidth());
        settle();
        // Only the swiped third item is removed, leaving two.
        assertEquals(2, items.getAdapter().getItemCount());
        backToLists(editor);

        View card = grid().getChildAt(0);
        TextView first = card.findViewById(R.id.tvshoppinglistsubtaskone);
        assertEquals("\u2022 Cake", first.getText().toString());
        assertTrue((first.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The third card line is empty because the list now holds only two items.
        assertEquals("", ((TextView) card.findViewById(R.id.tvshoppinglistsubtaskthree)).getText().toString());

        long tap = SystemClock.uptimeMillis();
        touch(grid(), card, MotionEvent.ACTION_DOWN, tap, 0);
        // DOWN and UP share one down time with no settle between them, so this is a tap and not a
        // long press.
        touch(grid(), card, MotionEvent.ACTION_UP, tap, 0);
        // Paused before the editor is built, as in newList.
        lists.pause();
        ToDoListInnerActivity reopened = Robolectric.buildActivity(ToDoListInnerActivity.class,
                shadowOf(lists.get()).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Party", ((EditText) reopened.findViewById(R.id.etCreateTitleLabel)).getText().toString());
        assertEquals(2, ((RecyclerView) reopened.findViewById(R.id.todoSubRecyclerview)).getChildCount());
        assertEquals("Cake", item(reopened, 0).getText().toString());
        assertTrue(item(reopened, 0).isChecked());
        assertEquals("Juice", item(reopened, 1).getText().toString());
        assertFalse(item(reopened, 1).isChecked());
    }

    @Test
    public void emptyItemIsRefusedAndAListWithoutNameOrItemsIsNotShown() {
        ActivityController<ToDoListInnerActivity> editor = newList();
        addItem(editor.get(), "");
        // An empty name is refused with an error on the input, and no row is added.
        assertEquals("Cannot be empty", ((EditText) editor.get().findViewById(R.id.etCreateSubTaskLabel)).getError().toString());
        assertEquals(0, ((RecyclerView) editor.get().findViewById(R.id.todoSubRecyclerview)).getChildCount());
        backToLists(editor);

        // A list with neither a title nor items does not show up on the lists screen.
        assertEquals(0, grid().getChildCount());
    }
}
