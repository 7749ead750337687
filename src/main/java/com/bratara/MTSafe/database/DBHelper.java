/*
 * Opens the app's SQLite database and defines its schema along two separate paths. The
 * SQLiteOpenHelper constructors point at safe.db in the fixed databases directory at version 12.
 * There onCreate builds gps_info_last, location_info and filedownlog, and onUpgrade drops and
 * rebuilds those three tables. The boolean constructor instead opens safe.db through the context
 * into _db and, if asked, runs the private createTable, which builds the larger schema table by
 * table for getCursor and runSQL to use. createDataBase can first fill the database file by
 * joining split files from the database asset folder.
 */
package com.bratara.MTSafe.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
    // 数据库名与数据库相对路径
    private static final String DATABASE_NAME = "safe.db";
    /**
     * Fixed absolute directory; joined with DATABASE_NAME it forms the file path used by the
     * one-argument constructor, createDataBase, checkDataBase and copyBigDataBase.
     */
    private static final String DATABASE_PATH = "/data/data/com.bratara.MTSafe/databases/";// 数据库文件存放的位置
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open through the
     * helper, which drops and rebuilds the three onCreate tables.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Static, so each new instance replaces the context that every instance sees; copyBigDataBase
     * reads the assets through it.
     */
    private static Context myContext;
    /**
     * Set only by the boolean constructor; getCursor, tableExist, the createTable methods and
     * runSQL all go through it.
     */
    private SQLiteDatabase _db;

    public DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
        myContext = context;
    }

    public DBHelper(Context context, String name) {
        // Chains to the three-argument constructor with version 12; SQLiteOpenHelper opens the
        // file only when getReadableDatabase or getWritableDatabase is called.
        this(context, name, DATABASE_VERSION);
    }

    public DBHelper(Context context) {
        this(context, DATABASE_PATH + DATABASE_NAME);
    }

    /**
     * SQLiteOpenHelper calls this when the file has no schema version yet. IF NOT EXISTS lets
     * onUpgrade call it again, and it does no harm when the tables already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建表sql脚本
        String sql = "";
        /**
         * 车辆当前状态
         */
        sql = "CREATE TABLE IF NOT EXISTS gps_info_last (";
        sql += "[owner] varchar NOT NULL, ";
        sql += "[car_name] varchar NOT NULL, ";
        sql += "[sn_imei_id] VARCHAR NOT NULL, ";
        sql += "[r_datetime] DATETIME, ";
        sql += "[l_datetime] DATETIME, ";
        sql += "[latitude] FLOAT, ";
        sql += "[longitude] FLOAT, ";
        sql += "[speed] FLOAT, ";
        sql += "[altitude] INT, ";
        sql += "[HDOP] float, ";
        sql += "[gps_valid] CHAR, ";
        sql += "[tracker_state] VARCHAR, ";
        sql += "[alarm_id] INT, ";
        sql += "[satellite_number] INT, ";
        sql += "[gsm_signal] INT, ";
        sql += "[journey] INT, ";
        sql += "[runtime] INT, ";
        sql += "[obd_data] IMAGE, ";
        sql += "[voltage_data] IMAGE, ";
        sql += "[base_id] varchar, ";// 基站信息
        // server_type is the only column in this table with a default, so rows inserted without it
        // get 0.
        sql += "[server_type] INT NOT NULL DEFAULT 0)";
        db.execSQL(sql);

        // 创建位置信息Table
        sql = " CREATE TABLE IF NOT EXISTS  [location_info] (";
        sql += "[Latitude] DECIMAL NOT NULL, ";
        sql += "[Longitude] DECIMAL NOT NULL, ";
        sql += "[Address] NVARCHAR(128)";
        sql += ");";
        db.execSQL(sql);

        /**
         * 文件分块下载使用的表。（用于存储断点信息）
         */
        sql = "CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, ";
        sql += "downpath varchar(100), ";
        sql += "threadid INTEGER, ";
        sql += "downlength INTEGER" + ")";
        db.execSQL(sql);
    }

    /**
     * Runs when the stored version is older than the helper's version, even for a single step.
     * Every row in these three tables is lost before onCreate rebuilds them, while tables made
     * only by the private createTable are left alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 数据库升级时删除原来表，重新生成表
        String sql = "";
        sql = "DROP TABLE IF EXISTS gps_info_last";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS location_info";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS filedownlog";
        db.execSQL(sql);

        // Runs after the drops so that IF NOT EXISTS really recreates the tables with the current
        // columns.
        onCreate(db);
    }

    /**
     *
     * @param checkandcreatetable
     *            是否检查表创建与更新。
     */
    public DBHelper(Context context, boolean checkandcreatetable) {
        // Hands the helper the bare name and version 1, yet this constructor never uses the
        // helper's open methods. It opens or creates safe.db directly through the context and
        // keeps the handle in _db.
        super(context, DATABASE_NAME, null, 1);
        myContext = context;
        _db = myContext.openOrCreateDatabase(DATABASE_NAME,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE, null);
        // When false, _db is opened but no table is checked or created.
        if (checkandcreatetable)
            createTable();
    }

    // 创建数据库
    public void createDataBase() throws IOException {
        // Only a file that opens read-only counts as present, and in that case nothing is copied.
        boolean dbExist = checkDataBase();
        if (dbExist) {
            // 数据库存在什么事都不做
        } else {
            try {
                // 数据库目录不存在先建立
                File dir = new File(DATABASE_PATH);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File dbf = new File(DATABASE_PATH + DATABASE_NAME);
                // Deletes any file that exists but failed the read-only open, then creates an
                // empty database file for copyBigDataBase to overwrite.
                if (dbf.exists()) {
                    dbf.delete();
                }
                SQLiteDatabase.openOrCreateDatabase(dbf, null);

                this.copyBigDataBase();
            } catch (IOException e) {
                // An IOException from copying is rethrown as an Error, which callers that catch
                // only Exception will not catch.
                throw new Error("数据库创建失败");
            }
        }
    }

    // 判断数据库存在
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            // SQLiteException is raised both for a missing file and for one that cannot be opened,
            // so both make this return false.
            checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME,
                    null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // 数据库不存在
        }
        if (checkDB != null) {
            // Closed at once, because only the success of the open matters.
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * 将assets/database目录下的分块文件依次合并写入数据库文件。
     */
    private void copyBigDataBase() throws IOException {
        // 数据库存放路径+数据库名
        String outFileName = DATABASE_PATH + DATABASE_NAME;
        // 本地复写方式
        OutputStream myOutput = new FileOutputStream(outFileName);

        // Pieces are appended in the order list returns them, so they must come back in their
        // split order for the joined file to be valid; an empty folder leaves an empty file.
        String[] spliteFiles = myContext.getAssets().list("database");
        for (String spliteFileName : spliteFiles) {
            // 注意database目录
            InputStream myInput = myContext.getAssets().open(
                    "database/" + spliteFileName);

            byte[] buffer = new byte[1024];
            int length;
            // 读取到缓冲区循环写入文件
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // 开始写入
            myOutput.flush();
            // 关闭流
            myInput.close();
        }
        // The output stream stays open across every piece, so the pieces are written back to back
        // into one file.
        myOutput.close();
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    // 执行Select语句
    public Cursor getCursor(String sql) {
        // Returns null instead of throwing when the query fails. A null _db also ends in null,
        // because the NullPointerException is caught too.
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery(sql, null);
        } catch (Exception err) {
        }
        return cursor;
    }

    // 执行Select语句
    public Cursor getCursor(String table, String[] columns, String selection,
                            String[] selectionArgs, String groupBy, String having,
                            String orderBy) {
        // Same null-on-failure rule; the arguments go straight to SQLiteDatabase.query, where null
        // columns selects every column.
        Cursor cursor = null;
        try {
            cursor = _db.query(table, columns, selection, selectionArgs, groupBy,
                    having, orderBy);
        } catch (Exception err) {
        }
        return cursor;
    }

    // 判断表是否存在
    private boolean tableExist(String tablename) {
        // COUNT(*) always yields exactly one row, so moveToFirst followed by getInt(0) reads 0 for
        // a missing table and 1 for a present one.
        Cursor mcursor = getCursor("SELECT COUNT(*) FROM sqlite_master where type='table' and name='"
                + tablename + "'");
        mcursor.moveToFirst();
        int count = mcursor.getInt(0);
        mcursor.close();
        return count > 0;
    }

    // 如果表不存在，则创建之
    private void createTable(String tablename, String ddlSQL) {
        // Only the name is checked, so an existing table with older columns is kept as it is.
        if (!tableExist(tablename)) {
            _db.execSQL(ddlSQL);
        }
    }

    // 执行SQL
    private void runSQL(String sql) {
        // Errors are printed and swallowed. On a second run the CREATE INDEX statements fail
        // because the indexes already exist, and the tracker_type inserts fail on their primary
        // keys; those errors end here without stopping createTable.
        try {
            _db.execSQL(sql);
        } catch (Exception err) {
            System.out.println(err.getMessage());
        }
    }

    // 创建表
    private void createTable() {
        // Creates each missing table in turn through createTable(name, ddl), then runs its index
        // or seed statements through runSQL. Tables and indexes that already exist are kept, so
        // column changes here do not reach an existing file.
        String tablename = "";
        String ddlSQL = "";
        /**
         * 用户表
         */
        tablename = "user";
        ddlSQL = "CREATE TABLE user (";
        ddlSQL += "user_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "user_account TEXT,";
        ddlSQL += "user_password TEXT";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);
        /**
         * 报警表
         */
        tablename = "alarm_info";
        ddlSQL = "CREATE TABLE alarm_info (";
        ddlSQL += "alarm_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "tracker_id TEXT NOT NULL,";
        ddlSQL += "r_datetime DATETIME NOT NULL,";
        ddlSQL += "l_datetime DATETIME NOT NULL,";
        ddlSQL += "longitude REAL NOT NULL,";
        ddlSQL += "latitude REAL NOT NULL,";
        ddlSQL += "speed REAL NOT NULL,";
        ddlSQL += "altitude INTEGER NOT NULL,";
        ddlSQL += "azimuth INTEGER NOT NULL,";
        ddlSQL += "alarm_id INTEGER NOT NULL,";
        ddlSQL += "location TEXT,";
        ddlSQL += "gps_valid BOOLEAN,";
        ddlSQL += "completed BOOLEAN,";
        ddlSQL += "code TEXT,";
        ddlSQL += "data TEXT,";
        ddlSQL += "base_id TEXT,";
        ddlSQL += "satellite_number INTEGER,";
        ddlSQL += "gsm_signal INTEGER,";
        ddlSQL += "journey INTEGER,";
        ddlSQL += "run_time INTEGER,";
        ddlSQL += "RFID TEXT,";
        ddlSQL += "geofence_alarm_id INTEGER";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);
        // Runs after its table exists, because the index needs it; COLLATE NOCASE makes
        // comparisons on the indexed text ignore case.
        ddlSQL = "CREATE INDEX  [alarm_info_l_datetime_index] ON [alarm_info] ([l_datetime] COLLATE NOCASE)";
        runSQL(ddlSQL);

        /**
         * 追踪器当前状态表
         */
        tablename = "gps_info_last";
        // This layout of gps_info_last differs from the one onCreate builds; the layout a file
        // holds depends on which path first created the table.
        ddlSQL = "CREATE TABLE gps_info_last (";
        ddlSQL += "gps_last_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "tracker_id TEXT NOT NULL,";
        ddlSQL += "r_datetime DATETIME NOT NULL,";
        ddlSQL += "l_datetime DATETIME NOT NULL,";
        ddlSQL += "longitude REAL NOT NULL,";
        ddlSQL += "latitude REAL NOT NULL,";
        ddlSQL += "speed REAL NOT NULL,";
        ddlSQL += "altitude INTEGER NOT NULL,";
        ddlSQL += "azimuth INTEGER NOT NULL,";
        ddlSQL += "HDOP REAL NOT NULL,";
        ddlSQL += "location TEXT,";
        ddlSQL += "gps_valid BOOLEAN,";
        ddlSQL += "tracker_status TEXT,";
        ddlSQL += "voltage1 INTEGER,";
        ddlSQL += "voltage2 INTEGER,";
        ddlSQL += "voltage3 INTEGER,";
        ddlSQL += "voltage4 INTEGER,";
        ddlSQL += "voltage5 INTEGER,";
        ddlSQL += "voltage6 INTEGER,";
        ddlSQL += "voltage7 INTEGER,";
        ddlSQL += "voltage8 INTEGER,";
        ddlSQL += "alarm_id INTEGER,";
        ddlSQL += "base_id TEXT,";
        ddlSQL += "satellite_number INTEGER,";
        ddlSQL += "gsm_signal INTEGER,";
        ddlSQL += "journey INTEGER,";
        ddlSQL += "run_time INTEGER,";
        ddlSQL += "RFID TEXT,";
        ddlSQL += "last_alarm_time DATETIME,";
        ddlSQL += "geofence_alarm_id INTEGER";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);
        ddlSQL = "CREATE INDEX [gps_info_last_l_datetime_index] ON [gps_info_last] ([gps_last_auto_id] COLLATE NOCASE)";
        runSQL(ddlSQL);

        /**
         * 追踪器位置历史记录表
         */
        tablename = "gps_info_history";
        ddlSQL = "CREATE TABLE gps_info_history (";
        ddlSQL += "gps_history_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "tracker_id TEXT NOT NULL,";
        ddlSQL += "r_datetime DATETIME NOT NULL,";
        ddlSQL += "l_datetime DATETIME NOT NULL,";
        ddlSQL += "longitude REAL NOT NULL,";
        ddlSQL += "latitude REAL NOT NULL,";
        ddlSQL += "speed REAL NOT NULL,";
        ddlSQL += "altitude INTEGER NOT NULL,";
        ddlSQL += "azimuth INTEGER NOT NULL,";
        ddlSQL += "HDOP REAL NOT NULL,";
        ddlSQL += "location TEXT,";
        ddlSQL += "gps_valid BOOLEAN,";
        ddlSQL += "tracker_status TEXT,";
        ddlSQL += "voltage1 INTEGER,";
        ddlSQL += "voltage2 INTEGER,";
        ddlSQL += "voltage3 INTEGER,";
        ddlSQL += "voltage4 INTEGER,";
        ddlSQL += "voltage5 INTEGER,";
        ddlSQL += "voltage6 INTEGER,";
        ddlSQL += "voltage7 INTEGER,";
        ddlSQL += "voltage8 INTEGER,";
        ddlSQL += "alarm_id INTEGER,";
        ddlSQL += "base_id TEXT,";
        ddlSQL += "satellite_number INTEGER,";
        ddlSQL += "gsm_signal INTEGER,";
        ddlSQL += "journey INTEGER,";
        ddlSQL += "run_time INTEGER,";
        // Unlike gps_info_last, history rows have no last_alarm_time or geofence_alarm_id column.
        ddlSQL += "RFID TEXT";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);
        ddlSQL = "CREATE INDEX [gps_info_history_l_datetime_index] ON [gps_info_history] ([l_datetime] COLLATE NOCASE)";
        runSQL(ddlSQL);

        /**
         * 计算公式记录表
         */
        tablename = "calculate_info";
        ddlSQL = "CREATE TABLE calculate_info (";
        ddlSQL += "calculate_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "expression TEXT,";
        ddlSQL += "calculate TEXT,";
        ddlSQL += "showtype INTEGER";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);

        /**
         * 报警表达式
         */
        tablename = "alarm_exp_define";
        ddlSQL = "CREATE TABLE alarm_exp_define (";
        ddlSQL += "alarm_exp_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "alarm_id INTEGER,";
        ddlSQL += "expression TEXT";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);

        /**
         * 状态表达式
         */
        tablename = "state_exp_define";
        ddlSQL = "CREATE TABLE state_exp_define (";
        ddlSQL += "state_exp_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "bit_index INTEGER,";
        ddlSQL += "expression TEXT,";
        ddlSQL += "true_exp TEXT,";
        ddlSQL += "false_exp TEXT";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);

        /**
         * 围栏信息
         */
        tablename = "geo_fence_info";
        ddlSQL = "CREATE TABLE geo_fence_info (";
        ddlSQL += "geo_fence_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "tracker_id TEXT," + "latitude REAL,";
        ddlSQL += "longitude REAL,";
        ddlSQL += "radius INTEGER,";
        ddlSQL += "inout INTEGER";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);

        /**
         * 自定义POI点
         */
        tablename = "poi_info";
        ddlSQL = "CREATE TABLE poi_info (";
        ddlSQL += "poi_auto_id INTEGER PRIMARY KEY autoincrement,";
        ddlSQL += "poi_name TEXT," + "latitude REAL,";
        ddlSQL += "longitude REAL,";
        ddlSQL += "poi_icon_id INTEGER";
        ddlSQL += ");";
        createTable(tablename, ddlSQL);

        /**
         * 追踪器信息
         */
        tablename = "tracker_info";
        ddlSQL = "CREATE TABLE tracker_info("
                + "tracker_auto_id INTEGER PRIMARY KEY autoincrement," +
                "tracker_id TEXT," +
                "tracker_password TEXT," +
                "tracker_name TEXT," +
                "tracker_type_id INTEGER," +
                "sim_number TEXT," +
                "apn TEXT," +
                "gprs_username TEXT," +
                "gprs_password TEXT," +
                "[icon] INTEGER DEFAULT (0))";
        createTable(tablename, ddlSQL);
        // The unique indexes make a second tracker with the same tracker_id or sim_number fail to
        // insert, with case ignored in the comparison; SQLite still allows several NULL sim_number
        // values.
        ddlSQL = "CREATE UNIQUE INDEX [tracker_id_index] ON [tracker_info] ([tracker_id] COLLATE NOCASE)";
        runSQL(ddlSQL);
        ddlSQL = "CREATE UNIQUE INDEX [sim_number_index] ON [tracker_info] ([sim_number] COLLATE NOCASE)";
        runSQL(ddlSQL);

        /**
         * 追踪器型号
         */
        tablename = "tracker_type";
        // tracker_type_id is an INTEGER PRIMARY KEY without autoincrement, so the seed rows below
        // supply their own ids; show defaults to 0.
        ddlSQL = "CREATE TABLE [tracker_type] ("
                + "[tracker_type_id] INTEGER PRIMARY KEY, "
                + "[tracker_type_des] TEXT, [show] BOOL NOT NULL DEFAULT (0));";
        createTable(tablename, ddlSQL);

        /**
         * 初始信息
         */
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (1,'MT80i')";
        runSQL(ddlSQL);
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (2,'MT88')";
        runSQL(ddlSQL);
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (3,'MVT600')";
        runSQL(ddlSQL);
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (4,'MVT100')";
        runSQL(ddlSQL);
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (5,'MVT340')";
        runSQL(ddlSQL);
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (6,'MVT380')";
        runSQL(ddlSQL);
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (7,'MT90')";
        runSQL(ddlSQL);
        ddlSQL = "INSERT INTO tracker_type(tracker_type_id,tracker_type_des) VALUES (8,'T1')";
        runSQL(ddlSQL);
        /**
         * 短信表
         */
        tablename = "sms_info";
        // FromTo defaults to 0 when an insert leaves it out, and r_datetime must always be given.
        ddlSQL = "CREATE TABLE [sms_info] ("
                + "[sms_auto_id] INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "[fromSIM] TEXT, "
                + "[toSIM] TEXT, "
                + "[r_datetime] DATETIME NOT NULL, "
                + "[body] TEXT, "
                + "[tracker_id] TEXT,"
                + "[FromTo] BOOL DEFAULT (0))";

        createTable(tablename, ddlSQL);
        ddlSQL = "CREATE INDEX [sms_info_r_datetime_index] ON [sms_info] ([r_datetime] COLLATE NOCASE)";
        runSQL(ddlSQL);

        /**
         * 拍照列表
         */
        tablename = "image_list_info";
        ddlSQL = "CREATE TABLE image_list_info("
                + "image_list_auto_id INTEGER PRIMARY KEY autoincrement,"
                + "tracker_id TEXT,"
                + "image_name TEXT,"
                + "l_datetime DATETIME NOT NULL,"
                + "r_datetime DATETIME NOT NULL,"
                + "latitude REAL,"
                + "longitude REAL"
                + ");";

        createTable(tablename, ddlSQL);
        // Unlike the other datetime indexes, this one has no COLLATE NOCASE, so comparisons keep
        // case.
        ddlSQL = "CREATE INDEX [image_list_info_l_datetime_index] ON [image_list_info] ([l_datetime])";
        runSQL(ddlSQL);
        /**
         * 拍照内容
         */
        tablename = "image_info";
        ddlSQL = "CREATE TABLE image_info("
                + "image_info_auto_id INTEGER PRIMARY KEY autoincrement,"
                + "tracker_id TEXT,"
                + "image_data OBLB,"
                + "image_time DATETIME NOT NULL,"
                + "latitude REAL,"
                + "longitude REAL,"
                + "image_name TEXT,"
                + "image_type TEXT"
                + ");";
        createTable(tablename, ddlSQL);
        // Last index of the schema; like the others it is created once and then fails quietly
        // inside runSQL on later calls.
        ddlSQL = "CREATE INDEX [image_info_image_time_index] ON [image_info] ([image_time] COLLATE NOCASE)";
        runSQL(ddlSQL);
    }
}
