package com.sydedex.hh.handhelddata.model.dto;

/**
 * An id with a key and a display name.
 */
public class SimpleObjectDto {

    int id;
    String key;
    String name;

    /**
     * Values are set only here. The class has no getters or setters.
     */
    public SimpleObjectDto(int id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }
}
