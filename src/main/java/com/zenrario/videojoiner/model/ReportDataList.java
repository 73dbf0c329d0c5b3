/*
 * Gson-mapped report response: a status code, a message and the ReportData rows under data.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ReportDataList implements Serializable {
    @SerializedName("statuscode")
    public int statuscode;
    @SerializedName("msg")
    public String msg;
    /**
     * Empty, not null, when the data key is absent.
     */
    @SerializedName("data")
    public ArrayList<ReportData> reportDataArrayList = new ArrayList<>();
}
