/*
 * A speciality name with a selection flag; neither field is Gson-annotated.
 */
package com.zenrario.videojoiner.model;

public class SpecialitySelectionData {
    public boolean isSelected;
    public String speciality_name;
}
