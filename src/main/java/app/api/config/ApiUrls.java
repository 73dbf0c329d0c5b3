/*
 * Gathers what the app needs to reach its API: a base URL read from the tazloc.api.url system
 * property, a video URL built from it, a fixed request token and the relative name of each
 * endpoint. Every member is static and keeps no state, so each call works its value out afresh and
 * the calls can come in any order.
 */
package app.api.config;

public class ApiUrls {
    // The API server; the "tazloc.api.url" setting points it elsewhere (default: the stub server on this machine).
    public static String getBaseUrl() {
        return System.getProperty("tazloc.api.url", "http://127.0.0.1:8080/api/");
    }

    public static String getRequestToken() {
        return "TazlocTrioPE";
    }

    public static String getLoginPath() {
        return "login";
    }

    public static String logoutPath() {
        return "logout";
    }

    public static String doctorListPath() {
        return "doctor_list";
    }

    public static String getAddDoctorPath() {
        return "add_doctor";
    }

    public static String getUpdateDoctorPath() {
        return "update_doctor";
    }

    public static String getUpdateVideoCountPath() {
        return "update_video_count";
    }

    /**
     * Built from getBaseUrl on each call, so a changed tazloc.api.url setting moves this too. The
     * default base already ends in a slash, so the result is that base followed by videos/.
     */
    public static String getVideoBaseUrl() {
        return getBaseUrl() + "videos/";
    }

    public static String getContentListPath() {
        return "content_list";
    }

    public static String getDashboardReportPath() {
        return "dashboard_report";
    }

    public static String getDownloadReportPath() {
        return "download_report";
    }

    public static String getDownloadReportRangePath() {
        return "download_report_range";
    }
}
