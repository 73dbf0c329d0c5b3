/*
 * Returns fixed strings: request field names such as page, limit and doctor_id, and single ffmpeg
 * arguments. Each getter holds one literal and the class keeps no state, so any instance gives the
 * same values. Each numbered option getter gives one token, either a flag or its value, so they
 * have to be placed in number order to keep each flag next to its value.
 */
package app.api.config;

// Request keys and ffmpeg options; the arrays that use them are built by the screens.
public class FfmpegArgs {
    public String getUsernameKey() {
        return "username";
    }

    public String getPasswordKey() {
        return "password";
    }

    public String pageKey() {
        return "page";
    }

    public String limitKey() {
        return "limit";
    }

    public String getNameParam() {
        return "name";
    }

    public String getSpecialityParam() {
        return "speciality";
    }

    public String getPhotoParam() {
        return "photo";
    }

    public String doctorIdKey() {
        return "doctor_id";
    }

    public String videoIdKey() {
        return "video_id";
    }

    public String consentKey() {
        return "consent";
    }

    public String getContentIdKey() {
        return "content_id";
    }

    public String getFromDateKey() {
        return "from_date";
    }

    public String getToDateKey() {
        return "to_date";
    }

    /**
     * Options 1 to 18 pair up as flag then value: loop the still input, H.264 tuned for a still
     * image, AAC audio at 192k, yuv420p pixels, the ultrafast preset, a 5 second length and a
     * 44100 Hz sample rate.
     */
    public String getInitialOption1() {
        return "-loop";
    }

    public String getInitialOption2() {
        return "1";
    }

    public String getInitialOption3() {
        return "-c:v";
    }

    public String getInitialOption4() {
        return "libx264";
    }

    public String getInitialOption5() {
        return "-tune";
    }

    public String getInitialOption6() {
        return "stillimage";
    }

    public String getInitialOption7() {
        return "-c:a";
    }

    public String getInitialOption8() {
        return "aac";
    }

    public String getInitialOption9() {
        return "-b:a";
    }

    public String getInitialOption10() {
        return "192k";
    }

    public String getInitialOption11() {
        return "-pix_fmt";
    }

    public String getInitialOption12() {
        return "yuv420p";
    }

    public String getInitialOption13() {
        return "-preset";
    }

    public String getInitialOption14() {
        return "ultrafast";
    }

    public String getInitialOption15() {
        return "-t";
    }

    public String getInitialOption16() {
        return "5";
    }

    public String getInitialOption17() {
        return "-ar";
    }

    public String getInitialOption18() {
        return "44100";
    }

    /**
     * Options 1 to 6 read as the concat demuxer, -safe 0 so the list may name absolute paths, and
     * -c copy so the streams are joined without re-encoding.
     */
    public String getMergeOption1() {
        return "-f";
    }

    public String getMergeOption2() {
        return "concat";
    }

    public String getMergeOption3() {
        return "-safe";
    }

    public String getMergeOption4() {
        return "0";
    }

    public String getMergeOption5() {
        return "-c";
    }

    public String getMergeOption6() {
        return "copy";
    }

    /**
     * -filter_complex expects a filter graph as the next argument, which this class does not
     * supply.
     */
    public String getFilterOption() {
        return "-filter_complex";
    }

    /**
     * Together with the value this gives -preset ultrafast, the same pair as initial options 13
     * and 14.
     */
    public String getOutputOptionKey() {
        return "-preset";
    }

    public String getOutputOptionValue() {
        return "ultrafast";
    }
}
