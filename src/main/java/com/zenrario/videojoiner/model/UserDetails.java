/*
 * User profile that LoginData receives under its data key; Gson binds each field to its
 * SerializedName key.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserDetails implements Serializable {
    @SerializedName("uid")
    public String uid;

    @SerializedName("name")
    public String name;

    @SerializedName("user_name")
    public String user_name;

    @SerializedName("auth_token")
    public String auth_token;

    /**
     * The only numeric field; a missing key leaves 0.
     */
    @SerializedName("doctor_count")
    public int doctor_count;

    @SerializedName("me_hq")
    public String me_hq;

    @SerializedName("me_region")
    public String me_region;

    @SerializedName("me_grade")
    public String me_grade;
}
