/*
 * Holds one timeslot row: its label, its appointment count stored as text, and a selected flag.
 * The fields are package-private, so code in the same package can bypass the accessors, and
 * isSelected starts as null rather than false.
 */
package com.brinetec.myappointments.model.dataModels;

public class DataTimeslots {
    Boolean isSelected;
    String timeslot;
    String numberOfAppointments;

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public String getTimeslot() {
        return timeslot;
    }

    public void setTimeslot(String timeslot) {
        this.timeslot = timeslot;
    }

    public String getNumberOfAppointments() {
        return numberOfAppointments;
    }

    public void setNumberOfAppointments(String numberOfAppointments) {
        this.numberOfAppointments = numberOfAppointments;
    }
}
