/*
 * Gson-mapped link between a doctor_id and a photo string, serializable with Java serialization.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DoctorImageData implements Serializable {
    @SerializedName("photo")
    public String photo;

    @SerializedName("doctor_id")
    public int doctor_id;
}
