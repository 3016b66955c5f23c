package com.brinetec.myappointments.model.dataModels;

/**
 * A prescription with its date, one row of ArchivedPatientDetailsRvAdapter.
 */
public class DataPrescriptions {
    private String date;
    private String prescription;

    public DataPrescriptions(String date, String prescription) {
        this.date = date;
        this.prescription = prescription;
    }

    public String getDate() {
        return date;
    }

    public String getPrescription() {
        return prescription;
    }
}
