/*
 * Gives subclasses a set of query helpers over an SQLite database that they supply through
 * getDatabase(boolean). executeQuery reads a Cursor row by row into a DataTable of DataValue
 * cells, and the scalar helpers are built on it, while executeQueryAsArray builds plain nested
 * lists instead. Raw statements, inserts and transactions go straight to the SQLiteDatabase. A
 * single startTime field times each executeQuery call, and calls that take 50 ms or more are
 * logged.
 */
package com.sydedex.hh.handhelddata.lib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sydedex.hh.handhelddata.model.DataColumn;
import com.sydedex.hh.handhelddata.model.DataRow;
import com.sydedex.hh.handhelddata.model.DataTable;
import com.sydedex.hh.handhelddata.model.DataValue;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class RepositoryBase {

    //////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////

    private long startTime = 0;

    //////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////

    public static final String SQL_CURRENT_DATETIME = "strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime')";
    /**
     * Queries faster than this build no message and log nothing; both executeQuery and printTimer
     * compare with >=, so exactly 50 ms is logged.
     */
    private static final int TIMER_LIMIT_THRESHOLD = 50; // milliseconds

    //////////////////////////////////////////////
    // Abstract methods
    //////////////////////////////////////////////

    public abstract void close();

    /**
     * Subclasses supply the database; the no-argument overload passes false, so every helper here
     * uses the false case and only direct callers reach true.
     */
    public abstract SQLiteDatabase getDatabase(boolean assets);

    //////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////

    public SQLiteDatabase getDatabase() {
        return getDatabase(false);
    }

    /*
     * Raw SQL methods
     */

    public void executeInsert(String tableName, ContentValues values) {
        // The string "null" is passed as SQLiteDatabase's nullColumnHack, which it uses as a
        // column name only when values is empty; the row id or -1 returned by insert is discarded.
        getDatabase().insert(tableName, "null", values);
    }

    public int executeNonQuery(String sql) {
        getDatabase().execSQL(sql);

        // Always returns 0, whatever the statement changed; a failure surfaces as an exception
        // from execSQL rather than as a return code.
        return 0;
    }

    public int executeNonQuery(String sql, Object... params) {
        getDatabase().execSQL(sql, params);

        return 0;
    }

    public Cursor getCursor(String sql, String... params) {
        // The caller owns the returned Cursor and must close it.
        return getDatabase().rawQuery(sql, params);
    }

    /*
     * Getters/setters methods
     */

    public List<DataColumn> getColumnListFromRow(Cursor cursor) {
        // The cursor must sit on a row, because the type lookup reads the current cell;
        // DataValue.getCursorDataType gives only string or datetime codes here.
        List<DataColumn> columnList = new ArrayList<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            columnList.add(new DataColumn(cursor.getColumnName(i), DataValue.getCursorDataType(cursor, i)));
        }
        return columnList;
    }

    /**
     * Column types are read from the first row and reused for every later row; a column whose
     * first value is NULL takes the type of each later value instead.
     */
    public DataTable executeQuery(String sql, String... params) {

        // Sets the shared startTime, so a timer a caller started before this call is reset.
        startTimer();
        Cursor cursor = getDatabase().rawQuery(sql, params);
        DataTable dataTable = null;
        int[] columnTypes = null;
        // Indexes of columns whose names start with CreationDate, UpdateDate or DateCreated; their
        // text values are read as numbers below.
        List<Integer> columnIsDate = null;

        while (cursor.moveToNext()) {

            // First row
            if (dataTable == null) {

                List<DataColumn> columnList = getColumnListFromRow(cursor);
                // The table is created lazily on the first row, so an empty result gets a
                // column-less DataTable after the loop instead.
                dataTable = new DataTable(columnList);

                // Put the columns into a new array object
                String[] columns = new String[cursor.getColumnCount()];
                columnTypes = new int[cursor.getColumnCount()];
                columnIsDate = new ArrayList<>();

                // For each column in query
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    columns[i] = cursor.getColumnName(i);
                    columnTypes[i] = cursor.getType(i);
                    if (columns[i].startsWith("CreationDate") || columns[i].startsWith("UpdateDate") || columns[i].startsWith("DateCreated")) {
                        columnIsDate.add(i);
                    }
                }
            }

            Object[] dataValues = new Object[cursor.getColumnCount()];

            // For each column in row
            for (int i = 0; i < cursor.getColumnCount(); i++) {

                int cursorType = columnTypes[i] == Cursor.FIELD_TYPE_NULL ? cursor.getType(i) : columnTypes[i];

                if (cursor.isNull(i)) {
                    dataValues[i] = null;
                } else {
                    switch (cursorType) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            long value = cursor.getLong(i);
                            // Values outside int range stay Long and the rest become Integer; for
                            // example 3000000000 is stored as a Long and 42 as an Integer, and
                            // DataValue.asInteger works only on the latter.
                            if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
                                dataValues[i] = value;
                            else
                                dataValues[i] = cursor.getInt(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            dataValues[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            if (columnIsDate.contains(i)) {
                                try {
                                    // Text that Long.valueOf rejects, such as "abc", is stored as
                                    // 0L instead of failing the whole query.
                                    dataValues[i] = Long.valueOf(cursor.getString(i)); // from SQLite
                                } catch (Exception e) {
                                    dataValues[i] = 0L;
                                }
                            } else {
                                dataValues[i] = cursor.getString(i);
                            }
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            dataValues[i] = cursor.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            dataValues[i] = null;
                            break;
                        default:
                            throw new UnsupportedOperationException("Unrecognized cursor data type: " + cursor.getType(i));
                    }
                }
            }

            // addRow wraps each value in a DataValue typed by the column list built from the first
            // row.
            dataTable.addRow(dataValues);
        }

        if (dataTable == null)
            dataTable = new DataTable();

        cursor.close();

        String message = null;
        long time = getTimerTime();
        // A message is built only for slow queries; otherwise stopTimer gets null and logs
        // nothing. Example: "SELECT * FROM Orders WHERE x=1" is cut to its first 20 characters,
        // and 12 rows in 75 ms log as "SELECT * FROM Orders - 12 rows in  (75 ms.)".
        if (time >= TIMER_LIMIT_THRESHOLD) {
            int rowCount = dataTable.getRowCount();
            message = String.format("%s - %d rows in ", sql.substring(0, Math.min(sql.length(), 20)), rowCount);
        }
        stopTimer(message);

        return dataTable;
    }

    /*
     * Execute methods
     */

    public String executeScalarAsString(String sql) {

        DataTable dt =
                executeQuery(sql);

        // Reads the first column of the first row; with no rows it returns null, and a NULL cell
        // gives an empty string through asString.
        if (dt.getRowCount() == 0)
            return null;
        else
            return dt.getRowList().get(0).getValueAt(0).asString();
    }

    public int executeScalarAsInt(String sql) {

        DataTable dt =
                executeQuery(sql);

        // Integer.MIN_VALUE marks an empty result, while a NULL cell returns 0; the cell must hold
        // an Integer, so a value stored as Long raises ClassCastException.
        if (dt.getRowCount() == 0)
            return Integer.MIN_VALUE;
        else
            return dt.getRowList().get(0).getValueAt(0).asInteger();
    }

    public List<String> executeScalarAsStringList(String sql) {

        List<String> values = new ArrayList<>();

        DataTable dt =
                executeQuery(sql);

        // Takes the first column only, one string per row; with no rows the result is an empty
        // list, not null.
        if (dt.getRowCount() == 0) {
            return values;
        }

        for (int i = 0; i < dt.getRowCount(); i++) {
            values.add(dt.getRowList().get(i).getValueAt(0).asString());
        }

        return values;
    }

    public ArrayList<ArrayList<Serializable>> executeQueryAsArray(String sql, boolean showHeader, String... params) {

        SQLiteDatabase db = getDatabase();
        ArrayList<ArrayList<Serializable>> returnedObject = new ArrayList<>();

        // Unlike executeQuery, this skips the timer and returns cells as String, Date, Integer,
        // Double or byte[].
        Cursor cursor = db.rawQuery(sql, params);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            ArrayList<Serializable> rowResult = new ArrayList<>();

            // The header row of column names is added once, before the first data row, so a result
            // with no rows gets no header either.
            if (showHeader && returnedObject.size() == 0) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rowResult.add(cursor.getColumnName(i));
                }
                returnedObject.add(rowResult);
                rowResult = new ArrayList<>();
            }

            for (int i = 0; i < cursor.getColumnCount(); i++) {

                // If cell is empty
                if (cursor.isNull(i)) {
                    // SQL NULL becomes an empty string, so the lists hold no nulls.
                    rowResult.add("");
                }
                // If cell has value
                else {
                    int dataType = cursor.getType(i);
                    switch (dataType) {

                        case Cursor.FIELD_TYPE_STRING:
                            String columnName = cursor.getColumnName(i);

                            // Only columns whose names start with "Date" are parsed, with the
                            // day-first pattern dd-MM-yyyy HH:mm:ss; text in any other layout
                            // falls back to a fixed default Date instead of failing.
                            if (columnName.startsWith("Date")) {

                                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                                try {
                                    Date myDate = format.parse(cursor.getString(i));
                                    rowResult.add(myDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    System.err.println("Error getting date value from db: " + cursor.getString(i));
                                    Date myDate = new Date(5, 1, 1); // Default date
                                    rowResult.add(myDate);
                                }

                            } else {
                                rowResult.add(cursor.getString(i));
                            }

                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            // Read with getInt, so unlike executeQuery there is no Long path for
                            // values outside int range.
                            rowResult.add(cursor.getInt(i));
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            rowResult.add(cursor.getDouble(i));
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            rowResult.add(cursor.getBlob(i));
                            break;

                        case Cursor.FIELD_TYPE_NULL:
                            rowResult.add("");
                            break;
                    }

                }
            }

            // move to next row
            returnedObject.add(rowResult);
            cursor.moveToNext();
        }

        cursor.close();
        return returnedObject;
    }


    /*
     * Utility methods
     */

    public void startTransaction() {
        // Returns early when a transaction is already open, so a second call does not start a
        // nested one and one commitTransaction ends it.
        if (getDatabase().inTransaction())
            return;

        getDatabase().beginTransaction();
    }

    public void commitTransaction() {
        if (!getDatabase().inTransaction())
            return;

        // Marks the transaction successful before ending it so its changes are committed; the
        // early return above makes this a no-op when none is open.
        getDatabase().setTransactionSuccessful();
        getDatabase().endTransaction();
    }

    protected void startTimer() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Logs only when a message is given and the elapsed time reaches the threshold; the elapsed
     * time is returned either way.
     */
    protected long printTimer(String message) {
        long timerTime = getTimerTime();
        if (message != null && timerTime >= TIMER_LIMIT_THRESHOLD) {
            Log.d("timer", String.format("%s (%d ms.)", message, timerTime));
        }
        return timerTime;
    }

    protected long getTimerTime() {
        // If startTimer has not run since the last stopTimer, startTime is 0 and this returns the
        // whole current epoch time in ms.
        return System.currentTimeMillis() - startTime;
    }

    protected long stopTimer(String message) {
        long timerTime = printTimer(message);
        startTime = 0;
        return timerTime;
    }
}
