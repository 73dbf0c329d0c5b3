/*
 * Holds a content id and name that Gson maps from the JSON keys content_id and content_name.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContentData implements Serializable {
    @SerializedName("content_id")
    public int content_id;

    @SerializedName("content_name")
    public String content_name;
}
