/*
 * One doctor record that Gson fills from JSON, with each field bound to the key in its
 * SerializedName; it is Serializable, so a whole record can be written out with Java
 * serialization.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DoctorData implements Serializable {
    /**
     * A missing doctor_id leaves 0.
     */
    @SerializedName("doctor_id")
    public int doctor_id;

    @SerializedName("name")
    public String name;

    @SerializedName("hospital")
    public String hospital;

    @SerializedName("city")
    public String city;

    @SerializedName("address")
    public String address;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("speciality")
    public String speciality;

    @SerializedName("consent")
    public String consent;

    @SerializedName("valentine")
    public String valentine;

    @SerializedName("photo")
    public String photo;
}
