/*
 * Holds one row of DataValue cells against a column list, fills missing cells with typed null
 * values, and finds cells by index or by column name.
 */
package com.sydedex.hh.handhelddata.model;

import java.util.Arrays;
import java.util.List;

public class DataRow {

    //////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////

    DataTable table; // handy reference
    private List<DataColumn> columnList;
    private DataValue[] cellArr;

    //////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////

    public DataRow(List<DataColumn> columnList, DataValue[] cellArr) {
        this.columnList = columnList;
        this.cellArr = cellArr;

        // A null array is replaced by one sized to the columns, and a shorter one is padded with
        // nulls; a longer one is kept, so cells past the last column remain and are not filled.
        if (this.cellArr == null)
            this.cellArr = new DataValue[columnList.size()];
        else if (this.cellArr.length < columnList.size())
            this.cellArr = Arrays.copyOf(this.cellArr, columnList.size());

        // Handle null values
        for (int i = 0; i < this.cellArr.length && i < this.columnList.size(); i++) {
            if (this.cellArr[i] == null) {
                // These are shared constants, and getNullValue returns null for type codes it does
                // not know, so such cells stay null.
                this.cellArr[i] = DataValue.getNullValue(this.columnList.get(i).getDataType());
            }
        }
    }

    public DataValue getValueAt(int columnNo) {
        return cellArr[columnNo];
    }

    /**
     * Uses the owning table's name map when it is set; that map keeps the last index for a
     * repeated name, while the fallback scan returns the first.
     */
    public DataValue getValue(String columnName) {
        // If the DataRow is in a DataTable
        if (table != null && table.columnTable != null && table.columnTable.containsKey(columnName)) {
            int columnNo = table.columnTable.get(columnName);
            return getValueAt(columnNo);
        }

        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i).getName().equals(columnName)) {
                return cellArr[i];
            }
        }
        return null;
    }

    public DataValue getValue(String columnName, Object objSample) {
        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i).getName().equals(columnName)) {
                return cellArr[i];
            }
        }
        return DataValue.getNullValue(DataValue.objectToDataType(objSample));
    }

    public void setValue(int columnNo, DataValue dataValue) {
        cellArr[columnNo] = dataValue;
    }

    public int getValueCount() {
        return cellArr == null ? 0 : cellArr.length;
    }

}
