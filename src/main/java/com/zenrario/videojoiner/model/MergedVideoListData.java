/*
 * Pairs a video File with a selection flag, which is false by default.
 */
package com.zenrario.videojoiner.model;

import java.io.File;

public class MergedVideoListData {
    public File videoFile;
    public boolean isSelected;
}
