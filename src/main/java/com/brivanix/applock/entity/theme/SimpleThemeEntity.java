/*
 * Holds one theme's id and image URL, which Gson fills from the JSON keys themeId and imageUrl,
 * plus a flag for whether the theme is held on the device. Being Serializable, an instance can be
 * put into an Intent extra whole.
 */
package com.brivanix.applock.entity.theme;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SimpleThemeEntity implements Serializable, Comparable<SimpleThemeEntity> {
    @SerializedName("themeId")
    private String mThemeId;
    @SerializedName("imageUrl")
    private String mImgUrl;
    private boolean mIsLocal;

    public SimpleThemeEntity() {
    }

    public SimpleThemeEntity(String themeId, String imgUrl) {
        mThemeId = themeId;
        mImgUrl = imgUrl;
    }


    public String getThemeId() {
        return mThemeId;
    }

    public void setThemeId(String themeId) {
        mThemeId = themeId;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public void setLocal(boolean local) {
        mIsLocal = local;
    }

    /**
     * Orders by the id string's natural order, so "N_0" sorts before "T_5"; a null id on the left,
     * or a null argument, throws NullPointerException.
     */
    @Override
    public int compareTo(SimpleThemeEntity another) {
        return getThemeId().compareTo(another.getThemeId());
    }
}
