package com.brinetec.myappointments.model.dataModels;

import java.util.List;

/**
 * The search answer: {"result": [...]}.
 */
public class AppointmentsModel {
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }
}
