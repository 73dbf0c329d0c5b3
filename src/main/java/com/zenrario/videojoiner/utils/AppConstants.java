/*
 * Shared integer request codes and string keys for the app. The fields are static but not final,
 * so they can be reassigned at runtime and are not compile-time constants, which rules them out as
 * switch case labels.
 */
package com.zenrario.videojoiner.utils;

public class AppConstants {
    /**
     * The int codes all have distinct values, so a received code compares equal to exactly one of
     * them.
     */
    public static int REQUEST_CODE_GALLERY = 123;
    public static int REQUEST_CODE_VIDEO_PICK = 125;
    public static int REQUEST_CODE_VIDEO_SAVE = 126;
    public static int REQUEST_CODE_CAMERA = 127;
    public static int REQUEST_CODE_FILE_PICKER = 2044;
    public static int REQUEST_CODE_PERMISSION = 129;
    public static String FCM_TOKEN_KEY = "fcm_token";
    public static String LANGUAGE_DATA_KEY = "language_data";
    public static String SPECIALITY_DATA_KEY = "speciality_data";
    /**
     * DOWNLOAD_PREFIX_KEY and the other download prefix keys equal the JSON names of the matching
     * DoctorDataList fields.
     */
    public static String DOWNLOAD_PREFIX_KEY = "download_prefix";

    public static String DOWNLOAD_PREFIX_STRETCHING_KEY = "download_prefix_stretching_in_elderly";
    public static String DOWNLOAD_PREFIX_MEET_DOCTORS_KEY = "download_prefix_meet_doctors_regularly";
    /**
     * The language keys put the topic after language_data, the reverse of the JSON names in
     * DoctorDataList.
     */
    public static String LANGUAGE_DATA_MEET_DOCTORS_KEY = "language_data_meet_doctors_regularly";
    public static String DOWNLOAD_PREFIX_HOSPITALS_KEY = "download_prefix_hospitals_are_safe_place";
    public static String LANGUAGE_DATA_HOSPITALS_KEY = "language_data_hospitals_are_safe_place";
    public static String DOWNLOAD_PREFIX_STAY_CONNECTED_KEY = "download_prefix_stay_connected";
    public static String LANGUAGE_DATA_STAY_CONNECTED_KEY = "language_data_stay_connected";
    public static String DOWNLOAD_PREFIX_MEDICINE_ADHERENCE_KEY = "download_prefix_medicine_adherence_in_elderly";
    public static String LANGUAGE_DATA_MEDICINE_ADHERENCE_KEY = "language_data_medicine_adherence_in_elderly";
    public static int DOCTOR_DETAIL_REQUEST = 130;
    public static int REQUEST_CODE = 131;
    public static int REQUEST_CODE_OPEN_APP_SETTINGS = 132;
    public static int REQUEST_CODE_SHARE = 133;
    public static int CONFIRMATION_RESULT_CODE = 134;
    public static int OPEN_SETTING = 135;


}
