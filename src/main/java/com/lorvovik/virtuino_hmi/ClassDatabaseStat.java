/*
 * Stores time-stamped numeric samples in a single SQLite table, statUnit, which holds a row ID, a
 * value, a millisecond date and an sID for each row, and reads them back as ClassStatUnit lists.
 * Each public method opens its own database handle through SQLiteOpenHelper and closes it before
 * returning; only the import task keeps a handle open across calls, until it finishes or is
 * cancelled. Reads come in three kinds: whole-table or date-range lists, incremental appends that
 * fetch only rows newer than the last item a caller already holds, and averages over fixed
 * periods. Several queries treat the first or last row of a SELECT with no ordering clause as the
 * oldest or newest record, so their results depend on the row order SQLite returns.
 */
package com.lorvovik.virtuino_hmi;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class ClassDatabaseStat extends SQLiteOpenHelper {

    public static final long MINUTE_IN_MILLS = (long) 60 * 1000; // Milliseconds in a minute
    public static final long HOUR_IN_MILLS = 60 * MINUTE_IN_MILLS; // Milliseconds in an hour
    public static final long DAY_IN_MILLS = 24 * HOUR_IN_MILLS; // Milliseconds in a day
    public static final long WEEK_IN_MILLS = 7 * DAY_IN_MILLS; // Milliseconds in a week


    /**
     * Period lengths in milliseconds used by the averaging code: 10, 15, 20 and 30 minutes and one
     * hour.
     */
    static long minutes10 = 600000L;
    static long minutes15 = 900000L;
    static long minutes20 = 1200000L;
    static long minutes30 = 1800000L;
    static long hour1 = 3600000L;
    /**
     * The 4, 12 and 24 hour periods are read only by getNextTimeAverage and
     * getPreviousTimeAverage; createAverageList uses plain hour counts for those types instead.
     */
    static long hour4 = 4L*hour1;
    static long hour12 = 12L*hour1;
    static long hour24 = 24L*hour1;


    /**
     * Kept so the import task can build its ProgressDialog with the caller's context.
     */
    Context context;

    /**
     * The name selects the database file. The schema version is fixed at 1, so onCreate runs once
     * for each new file, and onUpgrade is not reached while the version stays 1.
     */
    public ClassDatabaseStat(Context context, String name) {
        super(context, name, null, 1);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column indexes are ID 0, value 1, date 2 and sID 3. Every read below fetches columns by
        // these positions, so the column order must not change.
        db.execSQL("CREATE TABLE statUnit ( ID INTEGER PRIMARY KEY, value double , date long, sID long)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }


    /**
     * Appends count synthetic rows one minute apart. It continues from the newest stored date, or
     * starts count minutes before now when getLastDate reports 0 for an empty table. The start is
     * truncated to whole seconds, so 1,234,567 becomes 1,234,000. Values rise by 0.14 per row from
     * 1, so a count of 3 gives 1.14, 1.28 and 1.42. sID is left unset.
     */
    public void createDemoValues(int count){
        long sDate= getLastDate();
        if(sDate==0)sDate= System.currentTimeMillis()-(count*60000);
        sDate=(sDate/1000)*1000;
        SQLiteDatabase db = this.getWritableDatabase();
        // A single transaction wraps all the inserts. A row that throws is skipped by the empty
        // catch, and the remaining rows still commit.
        db.beginTransaction();
        double w=1;
        for(int i=0;i<count;i++){
            try {
                ContentValues values = new ContentValues();
                w+=0.14;
                values.put("value", w);
                sDate+=MINUTE_IN_MILLS;
                values.put("date", sDate);
                db.insert("statUnit", null, values);
            } catch (Exception e) {
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Inserts one sample and returns the new row ID, or 0 when statUnit is null or an exception is
     * thrown. A rejected insert returns -1 from SQLiteDatabase.insert. With insertSeconds the date
     * loses its milliseconds, so 12345678 is stored as 12345000.
     */
    public long insertStatUnit(ClassStatUnit statUnit,boolean insertSeconds) {
        long res = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            if (statUnit != null) {
                values.put("value", statUnit.value);
                if(insertSeconds)values.put("date", (statUnit.date/1000)*1000);
                else values.put("date", statUnit.date);
                values.put("sID", statUnit.sID);
                res = db.insert("statUnit", null, values);
            }
        } catch (Exception e) {
            res = 0;
        }
        db.close();
        return res;
    }

    /**
     * Insert stat units to database if unit date is newer than the last stored date
     ***/
    public int insertStatUnitList(ArrayList<ClassStatUnit> statUnits) {
        // A null list returns -1, which callers can tell apart from an empty list. An empty list
        // returns 0 without opening the database.
        if(statUnits==null)return -1;
        if(statUnits.size()==0)return 0;

        SQLiteDatabase db = this.getWritableDatabase();


        // get last value
        long lastDate = 0;
        Cursor cursor = null;
        try {
            // The newest stored date is taken from the last row of this unordered scan and serves
            // as a watermark. If the query fails, 0 is used, which lets every unit through.
            cursor = db.rawQuery("SELECT  * FROM statUnit", null);
            if (cursor.moveToLast()) {
               lastDate=cursor.getLong(2);
            }

        }catch (Exception e){
            lastDate = 0;
        }



        int resultsCount = 0;
        try {
            // The cursor is closed before the transaction starts. It is null only when rawQuery
            // itself threw.
            if (cursor != null) cursor.close();
            db.beginTransaction();
            // One ContentValues object is reused. Every put overwrites the same three keys, so no
            // value carries over from one unit to the next.
            ContentValues values = new ContentValues();
            ClassStatUnit statUnit;
            for (int i = 0; i < statUnits.size(); i++) {
                statUnit = statUnits.get(i);
                if(statUnit==null)continue;
                // Units are compared only against the stored watermark, not against each other.
                // With a stored last date of 1000 and units dated 900, 1000 and 1100, only the
                // 1100 unit is inserted, and 1 is returned.
                if(statUnit.date<=lastDate)continue;
                values.put("value", statUnit.value);
                values.put("date", statUnit.date);
                values.put("sID", statUnit.sID);
                long r= db.insert("statUnit", null, values);
                // Only positive row IDs are counted, so an insert that fails with -1 is left out
                // of the returned total.
                if(r>0)resultsCount++;
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (Exception e) {
        }

        return resultsCount;
    }


    /**
     * Insert stat unit to database
     ***/
    public long insertEmulatorStatUnit(double value, long date) {
        // Inserts a value and date with no sID, leaving that column null, and returns the row ID
        // or -1 from insert. Unlike the other insert methods, it does not catch exceptions.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("date", date);
        long res = db.insert("statUnit", null, values);
        db.close();
        return res;
    }

    /**
     * Rewrites only the value column of the row whose ID matches statUnit.ID, and returns the
     * number of rows changed. It returns 0 when no row matches or an exception is thrown. The
     * stored date and sID stay as they are.
     */
    public long updateStatUnit(ClassStatUnit statUnit) {
        long res = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("value", statUnit.value);
            res = db.update("statUnit", values, "ID = ?", new String[]{String.valueOf(statUnit.ID)});
        } catch (Exception e) {
            ;
        }
        db.close();
        return res;
    }

    /**
     * Returns the last row of the unordered scan with its ID set, or null for an empty table.
     */
    public ClassStatUnit getLastValue() {
        ClassStatUnit statUnit = null;
        String selectQuery = "SELECT  * FROM statUnit";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.beginTransaction();
        if (cursor.moveToLast()) {
            // After moveToLast, moveToNext returns false, so the loop body runs exactly once.
            do {
                statUnit = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
                statUnit.ID = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return statUnit;
    }


    /**
     * Returns the date of the first row the scan yields, or 0 for an empty table or a read error.
     */
    public long getFirstDate() {
        long res = 0;
        String selectQuery = "SELECT  * FROM statUnit";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                res = cursor.getLong(2);
            }
        } catch (Exception e) {
            ;
        }
        cursor.close();    // close the cursor
        db.close();
        return res;
    }

    /**
     * Returns the date of the last row the scan yields. A result of 0 means the table is empty or
     * the database could not be opened, and createDemoValues relies on this to choose its own
     * start.
     */
    public long getLastDate() {
        Log.d("error", "=========================getLastDate");
        long res = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
        } catch (Exception e) {
            return res;
        }
        Cursor cursor = db.rawQuery("SELECT  * FROM statUnit", null);
        try {
            if (cursor.moveToLast()) {
                res = cursor.getLong(2);
            }
        } catch (Exception e) {
            ;
        }
        cursor.close();    // close the cursor
        db.close();
        return res;
    }


    public long getValuesCount() {
        String selectQuery = "SELECT  * FROM statUnit";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Counts rows by opening a cursor over the whole table and reading its size.
        long res = cursor.getCount();
        cursor.close();    // close the cursor
        db.close();
        return res;
    }

    /**
     * Append to the list the records newer than the last list item
     **/
    public int addNewValuesToList(ArrayList<ClassStatUnit> statUnitList) {
        // The newest date the caller already holds is taken from the last list item, so the list
        // must be in ascending date order. An empty list starts from 0 and loads every row. Rows
        // are appended without their ID set, and the return value is the number added.
        long lastDate = 0;
        if (statUnitList.size() > 0) lastDate = statUnitList.get(statUnitList.size() - 1).date;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM statUnit where  date>" + "'" + lastDate + "'", null);
        int count = 0;
        db.beginTransaction();
        if (cursor.moveToFirst()) {
            do {
                statUnitList.add(new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2)));
                count++;
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return count;
    }

    /**
     * Append to the list the records newer than the last list item and update min/max
     **/
    public int addNewValuesToList(ArrayList<ClassStatUnit> statUnitList, ClassMinMax minMax) {
        // Extends the caller's existing min and max instead of resetting them. With a stored range
        // of 2 to 5 and new values 1 and 7, the range ends at 1 to 7.
        double minValue = minMax.min;
        double maxValue = minMax.max;
        long lastDate = 0;
        if (statUnitList.size() > 0) lastDate = statUnitList.get(statUnitList.size() - 1).date;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM statUnit where  date>" + "'" + lastDate + "'", null);
        int count = 0;
        db.beginTransaction();
        if (cursor.moveToFirst()) {
            do {
                ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
                if (item.value < minValue) minValue = item.value;
                else if (item.value > maxValue) maxValue = item.value;
                statUnitList.add(item);
                count++;
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        // The bounds are written back only after the cursor has been read to the end. Both the
        // list and minMax are changed in place.
        minMax.min = minValue;
        minMax.max = maxValue;
        return count;
    }

    /**
     * Returns every row with its ID set, in the order the scan returns them.
     */
    public ArrayList<ClassStatUnit> getAllStat() {
        ArrayList<ClassStatUnit> statUnitList = new ArrayList<ClassStatUnit>();
        String selectQuery = "SELECT  * FROM statUnit";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.beginTransaction();
        if (cursor.moveToFirst()) {
            do {
                ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
                item.ID = cursor.getInt(0);
                statUnitList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return statUnitList;
    }

    public ArrayList<ClassStatUnit> getAllStat(ClassMinMax minMax) {
        // Both bounds start at 0 and are reseeded from the first row, so an empty table reports a
        // range of 0 to 0.
        double minValue = 0;
        double maxValue = 0;
        ArrayList<ClassStatUnit> statUnitList = new ArrayList<ClassStatUnit>();
        String selectQuery = "SELECT  * FROM statUnit";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.beginTransaction();
        if (cursor.moveToFirst()) {
            minValue = cursor.getDouble(1);
            maxValue = minValue;
            do {
                ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
                item.ID = cursor.getInt(0);
                if (item.value < minValue) minValue = item.value;
                else if (item.value > maxValue) maxValue = item.value;
                statUnitList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        minMax.min = minValue;
        minMax.max = maxValue;
        return statUnitList;
    }

    /**
     * Returns up to limit rows, newest first, filtered on value by operation. Code 1 keeps values
     * <= value1, 2 keeps < value1, 3 keeps >= value1 and 4 keeps > value1. Code 5 keeps value1 to
     * value2 inclusive, and 6 keeps values below value1 or above value2. Any other code applies no
     * value filter. value2 is read only by codes 5 and 6.
     */
    public ArrayList<ClassStatUnit> getStatsWithLimit(int limit, int operation, double value1, double value2) {
        ArrayList<ClassStatUnit> statUnitList = new ArrayList<ClassStatUnit>();
        String selectQuery = "SELECT  * FROM statUnit ORDER BY date DESC LIMIT" + "'" + limit + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        switch (operation) {
            case 1:
                selectQuery = "SELECT  * FROM statUnit where value<=" + "'" + value1 + "' ORDER BY date DESC LIMIT" + "'" + limit + "'";
                break;
            case 2:
                selectQuery = "SELECT  * FROM statUnit where value<" + "'" + value1 + "' ORDER BY date DESC LIMIT" + "'" + limit + "'";
                break;
            case 3:
                selectQuery = "SELECT  * FROM statUnit where value>=" + "'" + value1 + "' ORDER BY date DESC LIMIT" + "'" + limit + "'";
                break;
            case 4:
                selectQuery = "SELECT  * FROM statUnit where value>" + "'" + value1 + "' ORDER BY date DESC LIMIT" + "'" + limit + "'";
                break;
            case 5:
                selectQuery = "SELECT  * FROM statUnit where value>=" + "'" + value1 + "' and value<=" + "'" + value2 + "' ORDER BY date DESC LIMIT" + "'" + limit + "'";
                break;
            case 6:
                selectQuery = "SELECT  * FROM statUnit where value<" + "'" + value1 + "' or value>" + "'" + value2 + "' ORDER BY date DESC LIMIT" + "'" + limit + "'";
                break;
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.beginTransaction();
        if (cursor.moveToFirst()) {
            do {
                ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
                item.ID = cursor.getInt(0);
                statUnitList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return statUnitList;
    }


    /**
     * Applies the same operation codes as getStatsWithLimit, but inside a date window starting at
     * fromDateMills. Results are newest first, with no row limit.
     */
    public ArrayList<ClassStatUnit> getPartOfStatsWithFilter(long fromDateMills, long toDateMills, int operation, double value1, double value2) {
        ArrayList<ClassStatUnit> statUnitList = new ArrayList<ClassStatUnit>();
        String selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<=" + "'" + toDateMills + "' ORDER BY date DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        switch (operation) {
            case 1:
                selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<" + "'" + toDateMills + "' and value<=" + "'" + value1 + "' ORDER BY date DESC";
                break;
            case 2:
                selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<" + "'" + toDateMills + "' and value<" + "'" + value1 + "' ORDER BY date DESC";
                break;
            case 3:
                selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<" + "'" + toDateMills + "' and value>=" + "'" + value1 + "' ORDER BY date DESC";
                break;
            case 4:
                selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<" + "'" + toDateMills + "' and value>" + "'" + value1 + "' ORDER BY date DESC";
                break;
            case 5:
                selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<" + "'" + toDateMills + "' and value>=" + "'" + value1 + "' and value<=" + "'" + value2 + "' ORDER BY date DESC";
                break;
            case 6:
                selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<" + "'" + toDateMills + "' and (value<" + "'" + value1 + "' or value>" + "'" + value2 + "') ORDER BY date DESC";
                break;
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.beginTransaction();
        if (cursor.moveToFirst()) {
            do {
                ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
                item.ID = cursor.getInt(0);
                statUnitList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return statUnitList;
    }

    /**
     * Returns rows dated from fromDateMills to toDateMills, both ends included, with IDs set and
     * no ordering clause.
     */
    public ArrayList<ClassStatUnit> getStats(long fromDateMills, long toDateMills) {
        ArrayList<ClassStatUnit> statUnitList = new ArrayList<ClassStatUnit>();
        String selectQuery = "SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<=" + "'" + toDateMills + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        db.beginTransaction();
        if (cursor.moveToFirst()) {
            do {
                ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
                item.ID = cursor.getInt(0);
                statUnitList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();    // close the cursor
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return statUnitList;
    }

    /**
     * Returns the rows inside the inclusive window, plus at most one neighbour on each side. The
     * last row before the window goes to index 0, and the first row after it goes to the end.
     * minMax covers only rows inside the window, and it is left untouched when the window is
     * empty.
     */
    public ArrayList<ClassStatUnit> getStats_PreviousNext(long fromDateMills, long toDateMills, ClassMinMax minMax) {
        ArrayList<ClassStatUnit> statUnitList = new ArrayList<ClassStatUnit>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM statUnit where date>=" + "'" + fromDateMills + "' and date" + "<=" + "'" + toDateMills + "'", null);
        if (cursor.moveToFirst()) {
            // Seeding both bounds from the first row avoids a starting value of 0 that could lie
            // outside the data.
            minMax.min = cursor.getDouble(1);
            minMax.max = minMax.min;
            do {
                double value = cursor.getDouble(1);
                ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), value, cursor.getLong(2));
                item.ID = cursor.getInt(0);
                statUnitList.add(item);
                if (value < minMax.min) minMax.min = value;
                else if (value > minMax.max) minMax.max = value;
            } while (cursor.moveToNext());
        }
        cursor.close();

        // previous record
        cursor = db.rawQuery("SELECT  * FROM statUnit where date<" + "'" + fromDateMills + "'", null);
        // With no ordering clause, the last row of this scan is taken as the closest earlier
        // record.
        if (cursor.moveToLast()) {
            ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
            item.ID = cursor.getInt(0);
            statUnitList.add(0, item);
        }

        cursor.close();


        // get end  record
        cursor = db.rawQuery("SELECT  * FROM statUnit where date>" + "'" + toDateMills + "'", null);
        // In the same way, the first row of this scan is taken as the closest later record.
        if (cursor.moveToFirst()) {
            ClassStatUnit item = new ClassStatUnit(cursor.getLong(3), cursor.getDouble(1), cursor.getLong(2));
            item.ID = cursor.getInt(0);
            statUnitList.add(item);
        }

        cursor.close();
        db.close();
        return statUnitList;
    }

    /**
     * Groups samples into fixed periods and returns one ClassStatUnit per period, holding the mean
     * value, dated at the period start and given sID 1. It loads every row up to the current time
     * through getStats and rewrites the dates only on those loaded objects, so the database is not
     * changed.
     */
    public ArrayList<ClassStatUnit> createAverageList(int typeAverage, long fromDateMills, long toDateMills) {

        ArrayList<ClassStatUnit> allAverageList = getStats(0, Calendar.getInstance().getTimeInMillis());
        ArrayList<ClassStatUnit> newAverageList = new ArrayList<>();
        if (allAverageList.size() == 0) return newAverageList;


        // get average period: milliseconds for types 1-5, hours for types 6-8
        long averageMS = 0;
        switch (typeAverage) {
            case 1:
                averageMS = minutes10;
                break;
            case 2:
                averageMS = minutes15;
                break;
            case 3:
                averageMS = minutes20;
                break;
            case 4:
                averageMS = minutes30;
                break;
            case 5:
                averageMS = hour1;
                break;
            case 6:
                averageMS = 4;
                break;
            case 7:
                averageMS = 12;
                break;
            case 8:
                averageMS = 24;
                break;
        }
        Calendar calendar = Calendar.getInstance();

        // equalize milliseconds
        if (typeAverage < 6) {
            // Flooring to a multiple of the period since the epoch moves each date to its bucket
            // start. With 10 minutes, 1,000,000 ms becomes 600,000.
            for (int i = 0; i < allAverageList.size(); i++) {
                ClassStatUnit statUnit = allAverageList.get(i);
                statUnit.date = (statUnit.date / averageMS) * averageMS;
            }
        } else {
            int h;
            for (int i = 0; i < allAverageList.size(); i++) {
                ClassStatUnit statUnit = allAverageList.get(i);
                // The hour-based types work in the device's local time zone through Calendar. For
                // type 6, a sample at 14:37 gives hour 14 / 4 * 4 = 12 and is dated 12:00:00.000
                // that day. Type 8 divides by 24, so every sample falls to local midnight.
                calendar.setTimeInMillis(statUnit.date);
                h = calendar.get(Calendar.HOUR_OF_DAY);
                h /= averageMS;
                h *= averageMS;
                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                statUnit.date = calendar.getTimeInMillis();
            }
        }


        // create average list
        long lastAverageDate = 0;
        ClassStatUnit averageStatUnit = null;
        int counts = 1;
        // Averages runs of consecutive rows that share a bucket date, so rows must arrive in date
        // order. A bucket that reappears after a different one starts a new entry. Two rows with
        // values 2 and 4 in one bucket yield a single unit with value 3.
        for (int n = 0; n < allAverageList.size(); n++) {
            ClassStatUnit unit = allAverageList.get(n);
            if (unit.date != lastAverageDate) {
                if (averageStatUnit != null) {
                    averageStatUnit.value /= counts;
                    newAverageList.add(averageStatUnit);
                }
                // Each new bucket starts with this row's value as a running sum and a count of 1.
                // The sum is divided by the count when the bucket closes.
                averageStatUnit = new ClassStatUnit(1, unit.value, unit.date);
                lastAverageDate = averageStatUnit.date;
                counts = 1;
            } else {
                counts++;
                averageStatUnit.value += unit.value;
            }
        }

        // add last average unit to list
        if (averageStatUnit != null) {
            // The final bucket has no following row to close it, so its sum is divided and the
            // unit added here.
            averageStatUnit.value /= counts;
            newAverageList.add(averageStatUnit);
        }


        // Only the working list is cleared. The returned list holds separate objects.
        allAverageList.clear();
        return newAverageList;
    }

    /**
     * Moves to the first row after fromDateMills, or keeps fromDateMills when there is none. It
     * then returns the last millisecond of the period after the one that holds that date. With 10
     * minutes and a date of 1,000,000: (1,000,000 + 1,200,000) / 600,000 = 3, and 3 times 600,000
     * minus 1 gives 1,799,999, the end of the bucket that starts at 1,200,000. An unknown type
     * returns the date unchanged.
     */
    public long getNextTimeAverage(long fromDateMills, int typeAverage) {
        SQLiteDatabase db = this.getReadableDatabase();

        // get next record
        Cursor cursor = db.rawQuery("SELECT  * FROM statUnit where date>" + "'" + fromDateMills + "'", null);
        try {
            if (cursor.moveToFirst()) {
                fromDateMills = cursor.getLong(2);
            }
        } catch (Exception e) {
            ;
        }

        cursor.close();    // close the cursor
        db.close();

        // get average milliseconds
        long averageMS = 0;
        // Here the periods for types 6 to 8 are fixed multiples of an hour counted from the epoch,
        // not local clock hours.
        switch (typeAverage) {
            case 1:
                averageMS = minutes10;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
            case 2:
                averageMS = minutes15;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
            case 3:
                averageMS = minutes20;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
            case 4:
                averageMS = minutes30;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
            case 5:
                averageMS = hour1;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
            case 6:
                averageMS = hour4;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
            case 7:
                averageMS = hour12;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
            case 8:
                averageMS = hour24;
                fromDateMills = ((fromDateMills + (2 * averageMS)) / averageMS) * averageMS - 1;
                break;
        }
        return fromDateMills;
    }

    /**
     * Moves to the last row before fromDateMills, or keeps fromDateMills when there is none, and
     * floors that date to the start of its period. With 10 minutes, 1,000,000 becomes 600,000. An
     * unknown type returns the date unchanged.
     */
    public long getPreviousTimeAverage(long fromDateMills, int typeAverage) {
        SQLiteDatabase db = this.getReadableDatabase();

        // get previous record
        Cursor cursor = db.rawQuery("SELECT  * FROM statUnit where date<" + "'" + fromDateMills + "'", null);
        try {
            if (cursor.moveToLast()) {
                fromDateMills = cursor.getLong(2);
            }
        } catch (Exception e) {
            ;
        }

        cursor.close();    // close the cursor
        db.close();

        // get average milliseconds
        long averageMS = 0;
        switch (typeAverage) {
            case 1:
                averageMS = minutes10;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
            case 2:
                averageMS = minutes15;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
            case 3:
                averageMS = minutes20;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
            case 4:
                averageMS = minutes30;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
            case 5:
                averageMS = hour1;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
            case 6:
                averageMS = hour4;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
            case 7:
                averageMS = hour12;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
            case 8:
                averageMS = hour24;
                fromDateMills = (fromDateMills / averageMS) * averageMS;
                break;
        }
        return fromDateMills;
    }

    /**
     * Deletes the single row whose ID matches. Errors are ignored.
     */
    public void deleteValue(int ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String Query = "DELETE FROM statUnit where ID=" + "'" + ID + "'";
        try {
            db.execSQL(Query);
        } catch (Exception e) {
            ;
        }
        db.close();
    }

    /**
     * Deletes every listed row with one DELETE whose IN clause joins all the IDs. A failure is
     * shown as a toast on the application context instead of being thrown.
     */
    public void deleteListValues_2(ArrayList<ClassStatUnit> stats){
        if(stats == null || stats.size()==0)return;
        SQLiteDatabase database= getWritableDatabase();

        String[] IDs=new String[stats.size()];
        for(int i=0;i<stats.size();i++)IDs[i]=""+stats.get(i).ID;
        String idsString = TextUtils.join(", ", IDs);
        try {
            database.beginTransaction();
            String query = String.format("DELETE FROM statUnit WHERE ID IN (%s);",idsString);
            database.execSQL(query);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        catch (SQLException  e){
            PublicVoids.showToast(ActivityMain.appContext,e.getMessage());
        }
        catch (Exception  e){
            PublicVoids.showToast(ActivityMain.appContext,e.getMessage());
        }
        database.close();
    }

    /**
     * Deletes listed rows in batches of at most 100 IDs per statement, so 250 units are deleted as
     * 100, 100 and 50. A fresh array after each batch keeps IDs from one batch out of the next.
     */
    public void deleteListValuesPart(ArrayList<ClassStatUnit> stats){
        if(stats == null || stats.size()==0)return;
        SQLiteDatabase database= getWritableDatabase();
        String[] IDs=new String[100];
        int index=0;
        for(int i=0;i<stats.size();i++){
            IDs[index]=""+stats.get(i).ID;
            index++;
            // A batch is sent when it is full or when the last unit has been added.
            if(index==100 || i==stats.size()-1) {
                String idsString = TextUtils.join(", ", IDs);
                try {
                    database.beginTransaction();
                    String query = String.format("DELETE FROM statUnit WHERE ID IN (%s);", idsString);
                    database.execSQL(query);
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (SQLException e) {
                    PublicVoids.showToast(ActivityMain.appContext, e.getMessage());
                } catch (Exception e) {
                    PublicVoids.showToast(ActivityMain.appContext, e.getMessage());
                }
                IDs=new String[100];
                index=0;
            }
        }
        database.close();
    }
    /**
     * Deletes rows dated from fromMills up to, but not including, toMills. Operation 1 limits this
     * to values below value1, 2 to values above value2, and 3 to values outside value1 to value2.
     * Any other code deletes the whole range. Exceptions from execSQL propagate to the caller.
     */
    public void deleteValues(long fromMills, long toMills, int operation, double value1, double value2) {

        String query1 = "DELETE FROM statUnit where date>=" + "'" + fromMills + "' and date" + "<" + "'" + toMills + "'";
        switch (operation) {
            case 1:
                query1 = "DELETE FROM statUnit where date>=" + "'" + fromMills + "' and date" + "<" + "'" + toMills + "' and value<" + "'" + value1 + "'";
                break;
            case 2:
                query1 = "DELETE FROM statUnit where date>=" + "'" + fromMills + "' and date" + "<" + "'" + toMills + "' and value>" + "'" + value2 + "'";
                break;
            case 3:
                query1 = "DELETE FROM statUnit where date>=" + "'" + fromMills + "' and date" + "<" + "'" + toMills + "' and (value<" + "'" + value1 + "' or value>" + "'" + value2 + "')";
                break;
        }
        SQLiteDatabase db1 = this.getWritableDatabase();
        db1.execSQL(query1);
        db1.close();
    }

    /**
     * Delete values out of range
     **/
    public void deleteOutRange(long fromMills, long toMills) {

        // Keeps only rows dated fromMills to toMills inclusive by removing everything before and
        // after, in two statements. An error in either statement is ignored.
        String query1 = "DELETE FROM statUnit where date<" + "'" + fromMills + "'";
        String query2 = "DELETE FROM statUnit where date>" + "'" + toMills + "'";
        SQLiteDatabase db1 = this.getWritableDatabase();
        try {
            db1.execSQL(query1);
            db1.execSQL(query2);
        } catch (Exception e) {
        }
        db1.close();
    }

    public void deleteAllValues() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM statUnit");
        db.close();
    }

    /**
     * Runs the bulk import on a background task. Every unit is inserted as given, without the date
     * watermark check that insertStatUnitList applies.
     */
    public void addListValues(ArrayList<ClassStatUnit> stats) {
        new AsyncTaskImportListData(stats).execute();
    }

    /**
     * Imports a list on a worker thread while a progress dialog is shown. The constructor runs on
     * the calling thread, where it opens the database and shows the dialog, so the task must be
     * created on the UI thread. The handle stays open until onPostExecute or onCancelled closes
     * it.
     */
    class AsyncTaskImportListData extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(context);
        ArrayList<ClassStatUnit> unitsList;
        SQLiteDatabase database;
        ContentValues values;

        public AsyncTaskImportListData(ArrayList<ClassStatUnit> stats) {
            database = getWritableDatabase();
            values = new ContentValues();
            unitsList = stats;
            // The dialog texts come from the app's string resources, read through the application
            // context.
            progressDialog.setMessage(ActivityMain.appContext.getResources().getString(R.string.public_please_wait));
            progressDialog.setTitle(ActivityMain.appContext.getResources().getString(R.string.fileViewer_save_as));
            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //---insert to database items
            database.beginTransaction();
            ClassStatUnit item;
            // All inserts share one transaction and one reused ContentValues, so each row's three
            // keys overwrite those of the previous row.
            for (int i = 0; i < unitsList.size(); i++) {
                item = unitsList.get(i);
                values.put("value", item.value);
                values.put("date", item.date);
                values.put("sID", item.sID);
                database.insert("statUnit", null, values);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after the background work has finished. It closes the shared handle first, then
            // dismisses the dialog.
            try {
                database.close();
            } catch (Exception e) {
            }
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // On cancellation, the dialog is dismissed and the handle closed here instead of in
            // onPostExecute.
            super.onCancelled();
            if (progressDialog != null) progressDialog.dismiss();
            try {
                database.close();
            } catch (Exception e) {
            }
        }
    }

}
