/*
 * Plain mutable holder of an id and of profile and material with their keys, each with a getter
 * and setter that pass values through unchecked.
 */
package com.sydedex.hh.handhelddata.model.dto;

/**
 * Maps a feed profile to a material it may be used with. RowHash comes from BaseDto.
 */
public class ParameterMapDto extends BaseDto {

    int id;
    String profile;
    String material;
    /**
     * Stored apart from profile, as materialKey is apart from material; no setter updates the
     * partner field, so a caller changing one must set the other too if they are to match.
     */
    String profileKey;
    String materialKey;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public String getMaterialKey() {
        return materialKey;
    }

    public void setMaterialKey(String materialKey) {
        this.materialKey = materialKey;
    }
}
