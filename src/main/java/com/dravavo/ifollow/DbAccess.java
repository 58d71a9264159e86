/*
 * Wraps the app's SQLite database, opened through DbHelper, and holds one result cursor at a time.
 * Callers call open or query, which obtains the database itself. They then step with moveToNext,
 * read the current row by column name through the typed getters, and finish with closeCursor and
 * close. execute runs statements that return no rows on whichever database open or query last
 * obtained.
 */
package com.dravavo.ifollow;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbAccess {
    private DbHelper helper;
    private Cursor cursor;//结果集游标
    public SQLiteDatabase db;//SQLite数据库对象

    public DbAccess(Context context)
    {
        helper = new DbHelper(context);
    }

    /**
     * 只读打开数据库
     */
    public void open()
    {
        db = helper.getReadableDatabase();
    }

    /**
     * 关闭数据库
     */
    public void close()
    {
        db.close();
    }

    /**
     * A null args array selects the single-argument execSQL; otherwise the values bind to ?
     * placeholders in order. db starts null, so open or query must run first.
     */
    public void execute(String sql,String args[])
    {
        if(args == null)
            db.execSQL(sql);
        else
            db.execSQL(sql,args);
    }

    public void query(String sql,String args[])
    {
        db=helper.getReadableDatabase();
        //在rawQuery方法中用?来位置参数PlaceHolder来表示未知的变量
        //而在传递数据的时候一定要用String[]来接受数据集。
        cursor=db.rawQuery(sql, args);
    }
    
    public boolean moveToNext()
    {
        return cursor.moveToNext();
    }

    /**
     * 返回浮点型查询结果
     */
    public double getDouble(String columnName)
    {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }
    /**
     * 返回整型查询结果
     */
    public int getInt(String columnName)
    {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    /**
     * 返回字符型结果
     */
    public char getChar(String columnName)
    {
        // Takes the first character of the stored text, so the column must hold a non-empty
        // string.
        return cursor.getString(cursor.getColumnIndex(columnName)).charAt(0);
    }

    /**
     * 返回长整型的结果
     */
    public long getLong(String columnName)
    {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * 返回字符串结果
     */
    public String getString(String columnName)
    {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * 结果集关闭
     */
    public void closeCursor()
    {
        cursor.close();
    }
}
