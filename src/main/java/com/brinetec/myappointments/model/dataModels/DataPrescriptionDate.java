package com.brinetec.myappointments.model.dataModels;

/**
 * The date header of a day's prescriptions.
 */
public class DataPrescriptionDate extends DataPrescription {
    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int getType() {
        return DATE;
    }
}
