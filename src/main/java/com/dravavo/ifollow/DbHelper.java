/*
 * Defines the SQLite database file ifollowdb at version 1 and the tables created in it.
 * SQLiteOpenHelper calls onCreate once, when the file does not yet exist. It calls onUpgrade when
 * the version given to the constructor is higher than the stored one; onUpgrade does nothing here,
 * so existing tables stay as they are.
 */
package com.dravavo.ifollow;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper
{
    /**
     * 数据库名字
     */
    private static final String name = "ifollowdb";
    /**
     * Static and not final, but read only in the constructor; its value at construction time is
     * what SQLiteOpenHelper compares with the stored version.
     */
    private static int version = 1;//数据库版本号（可变）
 	 public DbHelper(Context context)
     {
         super(context, name, null, version);
     } 
     
     /**
      *首次创建数据库的时候调用 
      */ 
     public void onCreate(SQLiteDatabase db)
     {
     	db.execSQL("create table location_today(longitude real,latitude real,gettime integer)");
     	db.execSQL("create table location_authstay(longitude real,latitude real,time integer)");
     	db.execSQL("create table location_authrun(longitude real,latitude real,time integer)");
     	db.execSQL("create table location_stay(time integer,latitude real,longitude real,issleep char(1),value integer,subtractValue integer,updateSubtractValueTime integer)");
     	db.execSQL("create table location_run(time integer,latitude real,longitude real,issleep char(1),value integer,subtractValue integer,updateSubtractValueTime integer)");
     	db.execSQL("create table today(time integer)");
     	db.execSQL("create table preday_last_state(longitude real,latitude real,gettime integer)");
     	//lac 位置区域码：移动台所处的位置区域的id值
     	//cid 基站编号：区域中的基站，因此它可以根据移动台的位置区域码和基站编号加以确定
     	//sid 系统识别码：唯一的识别别一个电信业务经营者运营的系统的代码
     	db.execSQL("create table map_gps(lac integer,cid integer,sid integer,macAddress text,latitude real,longitude real,accuracy integer,updateTime integer,createTime integer)");
     }
     
     /**
      *数据库版本升级的时候会调用(版本号变化)
      */
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
     {
        
     }
}
