package com.brinetec.myappointments.model.dataModels;

/**
 * One appointment of a search answer, with its patient.
 */
public class Result {
    private Integer pk;
    private String timeSlot;
    private String date;
    private Boolean isCompleted;
    private String problem;
    private Patient patient;

    public Integer getPk() {
        return pk;
    }

    public String getTimeSlot() {
        return timeSlot;
    }

    public String getDate() {
        return date;
    }

    public Boolean getIsCompleted() {
        return isCompleted;
    }

    public String getProblem() {
        return problem;
    }

    public Patient getPatient() {
        return patient;
    }
}
