package com.brinetec.myappointments.model.dataModels;

/**
 * Rows are a date header, a prescription or an image, and getType returns one of these three
 * values.
 */
abstract public class DataPrescription {
    abstract public int getType();

    // Integer values, variables declared for tracking view types in recyclerView
    public static int DATE = 0;
    public static int PRESCRIPTION = 1;
    public static int IMAGE = 2;

}
