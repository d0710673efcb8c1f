/*
 * Wraps the database that DatabaseHelper defines, with insert, update, delete and query methods
 * for to-do rows, their sub-items and token rows. open() must be called first, because it creates
 * the helper and the writable database that every other method uses. Before that, those fields are
 * null and calls throw NullPointerException. Each query returns a cursor already moved to its
 * first row, and the caller must close it. Sub-items point to a to-do only through a text parent
 * id, so deleting a to-do removes its sub-items only if deleteInnerByParent is also called.
 */
package com.velreria.marhabarewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class ToDoDatabase {

    private SQLiteDatabase liteDatabase;
    private Context context;
    private DatabaseHelper helper;


    public ToDoDatabase(Context context) {
        this.context = context;
    }

    public void close() {
        helper.close();
    }

    public void deleteTodo(String id) {
        // Deletes the to-do with this id. Rows in the sub-item table whose parent id matches are
        // not touched.
        liteDatabase.delete(DatabaseHelper.TABLE_TODO, "todo_ID=?", new String[]{String.valueOf(id)});
    }

    public void insertTodo(String todoName, String todoDate) {

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TDB_TODO_NAME, todoName);
        values.put(DatabaseHelper.TDB_TODO_DATE, todoDate);

        liteDatabase.insert(DatabaseHelper.TABLE_TODO, null, values);

    }

    /**
     * done is stored exactly as passed, so readers must compare against the same strings the
     * caller used, such as true or false.
     */
    public void insertTodoInner(String todoInnerParentID, String todoInnerName, String done) {

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TDB_TODO_INNER_PARENT_ID, todoInnerParentID);
        values.put(DatabaseHelper.TDB_TODO_INNER_NAME, todoInnerName);
        values.put(DatabaseHelper.TDB_TODO_INNER_DONE, done);

        liteDatabase.insert(DatabaseHelper.TABLE_TODO_INNER, null, values);

    }

    /**
     * Returns true even when no row has innerID. The affected-row count from update is discarded.
     */
    public boolean updateTodoInner(String innerID, String parentID, String todoInnerName, String done) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TDB_TODO_INNER_PARENT_ID, parentID);
        values.put(DatabaseHelper.TDB_TODO_INNER_NAME, todoInnerName);
        values.put(DatabaseHelper.TDB_TODO_INNER_DONE, done);
        liteDatabase.update(DatabaseHelper.TABLE_TODO_INNER, values, "todo_inner_ID = ?", new String[]{innerID});
        return true;
    }

    public void deleteAllTodos(){
        // Empties the to-do table only. Sub-items stay until deleteAllInner is called.
        liteDatabase.delete(DatabaseHelper.TABLE_TODO, null, null);
    }

    public void deleteInnerByParent(String parentID) {
        liteDatabase.delete(DatabaseHelper.TABLE_TODO_INNER, "todo_inner_parent_ID=?", new String[]{String.valueOf(parentID)});
    }

    public boolean updateTodoName(String todoID, String todoName) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TDB_TODO_NAME, todoName);
        liteDatabase.update(DatabaseHelper.TABLE_TODO, values, "todo_ID = ?", new String[]{todoID});
        return true;
    }

    public void deleteAllInner(){
        liteDatabase.delete(DatabaseHelper.TABLE_TODO_INNER, null, null);
    }

    public void deleteInnerById(String innerID) {
        liteDatabase.delete(DatabaseHelper.TABLE_TODO_INNER, "todo_inner_ID=?", new String[]{String.valueOf(innerID)});
    }

    public Cursor getTodoById(String id) {

        Cursor c = liteDatabase.rawQuery( "SELECT * FROM "+ DatabaseHelper.TABLE_TODO +" Where "
                + DatabaseHelper.TDB_TODO_ID +" = ?", new String[]{String.valueOf(id)});

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    public void deleteAllTokens(){
        liteDatabase.delete(DatabaseHelper.TABLE_TOKEN, null, null);
    }

    public Cursor getAllTodos() {

        Cursor c = liteDatabase.rawQuery( "SELECT * FROM "+ DatabaseHelper.TABLE_TODO +" ", null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    public Cursor getInnerByParent(String parentID) {

        Cursor c = liteDatabase.rawQuery( "SELECT * FROM "+ DatabaseHelper.TABLE_TODO_INNER +" Where "
                + DatabaseHelper.TDB_TODO_INNER_PARENT_ID +" = ?", new String[]{String.valueOf(parentID)});

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    public Cursor getToken() {

        Cursor c = liteDatabase.rawQuery( "SELECT * FROM "+ DatabaseHelper.TABLE_TOKEN, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Each call adds a new row and leaves earlier tokens in place. getToken then positions on the
     * first row returned, and deleteAllTokens clears them all.
     */
    public void insertToken(String tokenValue) {

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TOKEN_VALUE, tokenValue);

        liteDatabase.insert(DatabaseHelper.TABLE_TOKEN, null, values);

    }

    /**
     * Each call replaces helper and liteDatabase with new instances. close() acts only on the
     * helper from the latest open().
     */
    public ToDoDatabase open() throws SQLException {
        helper = new DatabaseHelper(context);
        liteDatabase = helper.getWritableDatabase();
        return this;
    }
}
