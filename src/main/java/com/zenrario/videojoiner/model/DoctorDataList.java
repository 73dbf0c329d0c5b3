/*
 * Gson-mapped response that carries a status code and message, download prefixes, per-topic
 * language lists, a speciality list, feature flags and the DoctorData records under the data key.
 * Every field is an int, a String, a boolean or a Serializable list, so the whole response can be
 * serialized in one piece.
 */
package com.zenrario.videojoiner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DoctorDataList implements Serializable {
    /**
     * statuscode is 0 when the key is missing.
     */
    @SerializedName("statuscode")
    public int statuscode;
    @SerializedName("msg")
    public String msg;
    @SerializedName("download_prefix")
    public String download_prefix;
    @SerializedName("download_prefix_stretching_in_elderly")
    public String download_prefix_stretching_in_elderly;
    @SerializedName("download_prefix_meet_doctors_regularly")
    public String download_prefix_meet_doctors_regularly;
    @SerializedName("download_prefix_hospitals_are_safe_place")
    public String download_prefix_hospitals_are_safe_place;
    @SerializedName("download_prefix_stay_connected")
    public String download_prefix_stay_connected;
    @SerializedName("download_prefix_medicine_adherence_in_elderly")
    public String download_prefix_medicine_adherence_in_elderly;

    @SerializedName("account_privacy_policy")
    public String account_privacy_policy;
    /**
     * The language and speciality lists have no initializer, so each one is null, not empty, when
     * its key is absent.
     */
    @SerializedName("hospitals_are_safe_place_language_data")
    public ArrayList<String> hospitalsAreSafePlaceLanguageDataArrayList;
    @SerializedName("stay_connected_language_data")
    public ArrayList<String> stayConnectedLanguageDataArrayList;
    @SerializedName("medicine_adherence_in_elderly_language_data")
    public ArrayList<String> medicineAdherenceInElderlyLanguageDataArrayList;
    @SerializedName("meet_doctors_regularly_language_data")
    public ArrayList<String> meetDoctorsRegularlyLanguageDataArrayList;
    @SerializedName("language_data")
    public ArrayList<String> languageDataArrayList;
    @SerializedName("speciality")
    public ArrayList<String> specialityDataArrayList;

    /**
     * Flags initialized to true here stay true when the response omits their key, because Gson
     * builds the object through the implicit no-argument constructor, which runs these
     * initializers. Flags without an initializer, such as is_bp_ghar_ghar, fall back to false
     * instead.
     */
    @SerializedName("is_doctor_day")
    public boolean is_doctor_day=true;
    @SerializedName("is_bp_ghar_ghar")
    public boolean is_bp_ghar_ghar;
    @SerializedName("is_stretching_in_elderly")
    public boolean is_stretching_in_elderly=true;
    @SerializedName("is_meet_doctors_regularly")
    public boolean is_meet_doctors_regularly=true;
    @SerializedName("is_hospitals_are_safe_place")
    public boolean is_hospitals_are_safe_place=true;
    @SerializedName("is_stay_connected")
    public boolean is_stay_connected=true;
    @SerializedName("is_medicine_adherence_in_elderly")
    public boolean is_medicine_adherence_in_elderly=true;
    @SerializedName("is_world_bicycle_month")
    public boolean is_world_bicycle_month;
    @SerializedName("is_universal_format")
    public boolean is_universal_format;
    @SerializedName("is_physical_activity")
    public boolean is_physical_activity;
    @SerializedName("is_uploaded_file")
    public boolean is_uploaded_file;
    @SerializedName("is_universal_format_delete")
    public boolean is_universal_format_delete;
    @SerializedName("is_htn_medication_adherence")
    public boolean is_htn_medication_adherence;
    /**
     * Starts as an empty list, so a response without a data key yields no records rather than
     * null.
     */
    @SerializedName("data")
    public ArrayList<DoctorData> doctorDataArrayList = new ArrayList<>();
}
