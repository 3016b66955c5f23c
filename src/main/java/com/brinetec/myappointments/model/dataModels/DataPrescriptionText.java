package com.brinetec.myappointments.model.dataModels;

/**
 * One written prescription.
 */
public class DataPrescriptionText extends DataPrescription {
    private String prescription;

    public String getPrescription() {
        return prescription;
    }

    public void setPrescription(String prescription) {
        this.prescription = prescription;
    }

    @Override
    public int getType() {
        return PRESCRIPTION;
    }
}
