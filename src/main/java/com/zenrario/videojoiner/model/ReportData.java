/*
 * One report row that Gson fills from JSON; every total arrives as a String, so arithmetic needs
 * parsing first.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReportData implements Serializable {

    /**
     * Holds text, not a number, and an absent key leaves null rather than 0.
     */
    @SerializedName("total_count")
    public String total_count;

    @SerializedName("username")
    public String username;

    @SerializedName("generaltotal")
    public String generaltotal;

    @SerializedName("endototal")
    public String endototal;

    @SerializedName("cardiologisttotal")
    public String cardiologisttotal;

    @SerializedName("consultingtotal")
    public String consultingtotal;

    @SerializedName("othertotal")
    public String othertotal;
}
