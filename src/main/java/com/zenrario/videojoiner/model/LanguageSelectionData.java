/*
 * One language choice for a selectable list; unlike the other models, it is not Serializable.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

public class LanguageSelectionData {

    public boolean isSelected;

    @SerializedName("lang_id")
    public String lang_id;

    @SerializedName("lang_name")
    public String lang_name;
}
