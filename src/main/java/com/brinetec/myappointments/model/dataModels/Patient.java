package com.brinetec.myappointments.model.dataModels;

/**
 * The patient of a search result, as the backend sends it.
 */
public class Patient {
    private String id;
    private String name;
    private String city;
    private String address;
    private String mobileNum;
    private String sex;
    private String age;
    private String medicalHistory;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getMobileNum() {
        return mobileNum;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getMedicalHistory() {
        return medicalHistory;
    }
}
