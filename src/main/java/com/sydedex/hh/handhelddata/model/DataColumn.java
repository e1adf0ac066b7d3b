package com.sydedex.hh.handhelddata.model;

/**
 * A column's name and its DataValue data type (DataValue.DATATYPE_*).
 */
public class DataColumn {

    private String name;
    /**
     * Any int is kept; it is not checked against DataValue.DATATYPE_*.
     */
    private int dataType;

    public DataColumn(String name, int dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }
}
