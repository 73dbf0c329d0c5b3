/*
 * Gson-mapped login response whose data object becomes a UserDetails; statuscode is 0 and
 * userDetails is null when missing.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginData implements Serializable {
    @SerializedName("statuscode")
    public int statuscode;

    @SerializedName("msg")
    public String msg;

    @SerializedName("data")
    public UserDetails userDetails;
}
