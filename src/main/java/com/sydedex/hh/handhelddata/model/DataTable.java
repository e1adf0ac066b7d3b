/*
 * Stores rows of values under one shared column list, wraps raw objects into DataValue cells on
 * insert, and keeps a name-to-index map for lookups by DataRow.
 */
package com.sydedex.hh.handhelddata.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataTable {

    //////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////

    private List<DataColumn> columnList;
    private List<DataRow> rowList;
    /**
     * Null when the table is built with the no-argument constructor, in which case
     * DataRow.getValue falls back to scanning the column list.
     */
    HashMap<String, Integer> columnTable;

    //////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////

    public DataTable() {
        super();
        columnList = new ArrayList<>();
        rowList = new ArrayList<>();
    }

    public DataTable(List<DataColumn> columnList) {
        this.columnList = columnList;
        rowList = new ArrayList<>();
        columnTable = new HashMap<>();
        // A repeated column name maps to its last index, while getColumn(String) returns the first
        // match.
        for (int i = 0; i < columnList.size(); i++)
            columnTable.put(columnList.get(i).getName(), i);
    }

    public DataColumn getColumn(int columnNo) {
        return columnList.get(columnNo);
    }

    public DataColumn getColumn(String columnName) {

        for (DataColumn column : columnList) {
            if (column.getName().equals(columnName)) {
                return column;
            }
        }

        return null;
    }

    public List<DataRow> getRowList() {
        return rowList;
    }

    public int getRowCount() {
        return rowList.size();
    }

    public DataRow addRow(Object[] rowData) {

        // rowData must have no more entries than there are columns, or columnList.get throws; a
        // shorter array is padded with typed null cells by DataRow.
        DataValue[] dataValues = new DataValue[rowData.length];

        for (int i = 0; i < rowData.length; i++) {
            DataValue dataValue = new DataValue(rowData[i], columnList.get(i).getDataType());
            dataValue.setColumn(columnList.get(i));
            dataValues[i] = dataValue;
        }

        DataRow row = new DataRow(columnList, dataValues);
        // This back reference lets DataRow.getValue use the table's name map.
        row.table = this;
        rowList.add(row);

        return row;
    }

    /**
     * Writes the table to standard output as tab-separated text with 1-based row numbers, and
     * returns the same text.
     */
    public String print() {

        StringBuilder sb = new StringBuilder();

        if (columnList != null) {
            sb.append("#  \t| ");

            for (int j = 0; j < columnList.size(); j++) {
                sb.append(columnList.get(j).getName());
                sb.append("\t| ");
            }
        }

        sb.append("\n");

        if (rowList != null) {
            for (int i = 0; i < rowList.size(); i++) {
                sb.append((i + 1) + " -\t| ");
                DataRow row = rowList.get(i);
                for (int j = 0; j < row.getValueCount(); j++) {
                    sb.append(row.getValueAt(j).getValue());
                    sb.append("\t| ");
                }
                sb.append("\n");
            }
        }

        System.out.println(sb.toString());
        return sb.toString();
    }
}
