/*
 * Plain mutable holder of a lookup row: every field has a getter and setter that pass values
 * through unchecked.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * A translated text for one row (pKey) of a view, in one language. RowHash comes from BaseDto.
 */
public class LookupDto extends BaseDto {

    int lookupId;
    String viewName;
    /**
     * An int key, unlike the String pKey of ParameterDto; the accessors keep the lower-case p as
     * getpKey and setpKey.
     */
    int pKey;
    int languageId;
    /**
     * Null until setValue runs.
     */
    String value;

    public int getLookupId() {
        return lookupId;
    }

    public void setLookupId(int lookupId) {
        this.lookupId = lookupId;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public int getpKey() {
        return pKey;
    }

    public void setpKey(int pKey) {
        this.pKey = pKey;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
