package com.velreria.marhabarewards;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

public static final String DATABASE_NAME = "MarhabaRewards.DB";

    public static final String TABLE_TODO = "tb_Todo";
    public static final String TDB_TODO_ID = "todo_ID";
    public static final String TDB_TODO_NAME = "todo_Name";
    public static final String TDB_TODO_DATE = "todo_Date";

    public static final String TABLE_TODO_INNER = "tb_TodoInner";
    public static final String TDB_TODO_INNER_PARENT_ID = "todo_inner_parent_ID";
    public static final String TDB_TODO_INNER_ID = "todo_inner_ID";
    public static final String TDB_TODO_INNER_NAME = "todo_inner_Name";
    public static final String TDB_TODO_INNER_DONE = "false";

    public static final String TABLE_TOKEN = "tb_Token";
    public static final String TOKEN_ID = "token_ID";
    public static final String TOKEN_VALUE = "token_value";

public DatabaseHelper(Context context) {
        // The version is fixed at 1. Raising it makes the framework call onUpgrade on databases
        // that already exist.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_TODO = "CREATE TABLE " + TABLE_TODO + "(" + TDB_TODO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TDB_TODO_NAME + " TEXT," + TDB_TODO_DATE + " TEXT" + ")";
        db.execSQL(CREATE_TABLE_TODO);
        // The parent id is a TEXT column with no foreign key. The link from a sub-item to its
        // to-do row is kept only by callers that pass matching ids, such as deleteInnerByParent.
        String CREATE_TABLE_TODO_INNER = "CREATE TABLE " + TABLE_TODO_INNER + "(" + TDB_TODO_INNER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TDB_TODO_INNER_PARENT_ID + " TEXT," + TDB_TODO_INNER_NAME + " TEXT," + TDB_TODO_INNER_DONE + " TEXT" + ")";
        db.execSQL(CREATE_TABLE_TODO_INNER);
        String CREATE_TABLE_TOKEN = "CREATE TABLE " +TABLE_TOKEN + "(" + TOKEN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TOKEN_VALUE + " TEXT" + ")";
        db.execSQL(CREATE_TABLE_TOKEN);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all three tables and recreates them empty, so every stored to-do,
        // sub-item and token is lost. The table names here are written out literally and must
        // match the constants above.
        db.execSQL("DROP TABLE IF EXISTS tb_Todo");
        db.execSQL("DROP TABLE IF EXISTS tb_TodoInner");
        db.execSQL("DROP TABLE IF EXISTS tb_Token");
        onCreate(db);
    }

}
