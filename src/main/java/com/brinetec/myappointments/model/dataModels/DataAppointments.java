package com.brinetec.myappointments.model.dataModels;

/**
 * Adapter rows are either a date header or an appointment, and getType returns DATE or
 * APPOINTMENT.
 */
abstract public class DataAppointments {
    abstract public int getType();
    // Integer values, variables declared for tracking view types in recyclerView
    public static final int DATE = 0;
    public static final int APPOINTMENT = 1;
}
