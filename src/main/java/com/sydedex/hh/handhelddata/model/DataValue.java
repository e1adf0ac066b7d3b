/*
 * Wraps one cell value with a type code so callers can read it as int, long, double, String or
 * Date, getting a default when it is null. Static helpers map SQLite cursor types and plain Java
 * objects onto those codes and hand out shared typed null values.
 */
package com.sydedex.hh.handhelddata.model;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataValue {

    //////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////

    private Object value;
    private int dataType;
    /**
     * Set once in the constructor from value == null; the as* readers check it first and return
     * their default.
     */
    private boolean isNull;
    private DataColumn column; // handy reference

    //////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////

    public final static int DATATYPE_INT = 1;
    public final static int DATATYPE_DOUBLE = 2;
    public final static int DATATYPE_STRING = 3;
    public final static int DATATYPE_DATETIME = 4;
    /**
     * Returned for objects with no mapping, including null and Long; getNullValue gives null for
     * it.
     */
    public final static int DATATYPE_UNKNOWN = 99999;

    public final static int DEFAULT_INT = 0;
    public final static double DEFAULT_DOUBLE = 0.0;
    public final static String DEFAULT_STRING = "";
    public final static Date DEFAULT_DATETIME = null;

    /**
     * Shared instances handed out by getNullValue, so the same object fills null cells in many
     * rows.
     */
    public final static DataValue DATAVALUE_NULL_INT = new DataValue(null, DATATYPE_INT);
    public final static DataValue DATAVALUE_NULL_DOUBLE = new DataValue(null, DATATYPE_DOUBLE);
    public final static DataValue DATAVALUE_NULL_STRING = new DataValue(null, DATATYPE_STRING);
    public final static DataValue DATAVALUE_NULL_DATETIME = new DataValue(null, DATATYPE_DATETIME);

    public static final String JAVA_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    //////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////

    public DataValue(Object value, DataColumn column) {
        this(value, column.getDataType());
        this.column = column;
    }

    public DataValue(Object value, int dataType) {
        this.value = value;
        this.isNull = (value == null);
        this.dataType = dataType;
    }

    public int asInteger() {
        if (isNull)
            return DEFAULT_INT;
        // A non-null value must be an Integer; a Long, Double or String raises ClassCastException.
        return ((Integer) value).intValue();
    }

    public long asLong() {
        if (isNull)
            return 0L;
        if (value instanceof Integer)
            return ((Integer) value).intValue();
        if (value instanceof Double)
            return ((Double) value).longValue();
        // Integers are widened and doubles truncated, so 2.9 gives 2; any other type that is not a
        // Long raises ClassCastException.
        return ((Long) value).longValue();
    }

    public String asString() {
        if (isNull) return DEFAULT_STRING;
        // Stored text "null" reads as an empty string, like a real null; other values that are not
        // strings use toString, so Integer 42 gives "42".
        if (value.equals("null")) return DEFAULT_STRING;
        if (value == null) return DEFAULT_STRING;

        if (!(value instanceof String)) {
            return value.toString();
        }

        return (String) value;
    }

    public double asDouble() {
        try {
            if (isNull)
                return DEFAULT_DOUBLE;
            if (value instanceof Float)
                return ((Float) value).doubleValue();
            if (value instanceof Integer)
                return ((Integer) value).doubleValue();
            // A value of any other type, such as a String or a Long, fails this cast; the
            // exception is caught, so the result is 0.0 rather than an error.
            return (Double) value;
        } catch (Exception e) {
            e.printStackTrace();
            return DEFAULT_DOUBLE;
        }
    }

    public Date asDate() {
        if (isNull)
            return DEFAULT_DATETIME;

        // Text is parsed as yyyy-MM-dd HH:mm:ss, and empty or unparsable text gives null. A Long
        // is read as milliseconds since the epoch, so 0L is the epoch instant, and any other type
        // must already be a Date.
        if (value instanceof String) {
            if (value.equals(""))
                return DEFAULT_DATETIME;

            SimpleDateFormat format = new SimpleDateFormat(JAVA_DATE_PATTERN);
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                e.printStackTrace();
                return DEFAULT_DATETIME;
            }
        }

        if (value instanceof Long) {
            return new Date((Long) value);
        }

        return (Date) value;
    }

    public Object getValue() {
        return value;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isNull() {
        return this.isNull;
    }

    public void setColumn(DataColumn column) {
        this.column = column;
    }

    /**
     * Unknown codes, DATATYPE_UNKNOWN among them, yield null rather than a value.
     */
    public static DataValue getNullValue(int dataType) {
        DataValue dv;
        switch (dataType) {
            case DATATYPE_INT:
                dv = DATAVALUE_NULL_INT;
                break;
            case DATATYPE_DOUBLE:
                dv = DATAVALUE_NULL_DOUBLE;
                break;
            case DATATYPE_STRING:
                dv = DATAVALUE_NULL_STRING;
                break;
            case DATATYPE_DATETIME:
                dv = DATAVALUE_NULL_DATETIME;
                break;
            default:
                dv = null;
                break;
        }
        return dv;
    }

    public static int toMyDataType(int cursorType, boolean isDateTime) {

        // The datetime flag applies only to string cursor types, so a flagged integer column goes
        // through the switch below; NULL and BLOB types reach the default and throw.
        if (isDateTime && cursorType == Cursor.FIELD_TYPE_STRING) {
            return DATATYPE_DATETIME;
        }

        switch (cursorType) {

            case Cursor.FIELD_TYPE_INTEGER:
                return DATATYPE_STRING; // integers are kept as strings

            case Cursor.FIELD_TYPE_FLOAT:
                return DATATYPE_DOUBLE;

            case Cursor.FIELD_TYPE_STRING:
                return DATATYPE_STRING;

            default:
                throw new UnsupportedOperationException("Unrecognized cursor data type: " + cursorType);
        }
    }

    public static int getCursorDataType(Cursor cursor, int columnIndex) {
        try {
            int cursorDataType = cursor.getType(columnIndex);
            if (cursorDataType == Cursor.FIELD_TYPE_NULL) // blank values are treated as strings
                return DATATYPE_STRING;

            // Columns are typed as strings, or as dates when the name starts with "Date"
            return toMyDataType(Cursor.FIELD_TYPE_STRING, cursor.getColumnName(columnIndex).startsWith("Date"));
        } catch (Exception e) {
            // Any exception from the cursor is rethrown as UnsupportedOperationException, without
            // the original attached as its cause.
            e.printStackTrace();
            throw new UnsupportedOperationException("Cursor type not found.");
        }
    }

    /**
     * Gives the type code that getNullValue expects; Float and Double both map to DATATYPE_DOUBLE.
     */
    public static int objectToDataType(Object obj) {

        if (obj == null)
            return DATATYPE_UNKNOWN;
        else if (obj instanceof String)
            return DATATYPE_STRING;
        else if (obj instanceof Integer)
            return DATATYPE_INT;
        else if (obj instanceof Float || obj instanceof Double)
            return DATATYPE_DOUBLE;
        else if (obj instanceof Date)
            return DATATYPE_DATETIME;
        else
            return DATATYPE_UNKNOWN;
    }

}
