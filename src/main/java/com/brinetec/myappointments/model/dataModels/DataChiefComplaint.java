/*
 * Holds one chief complaint's text and a selection flag; the flag is a Boolean object, so it reads
 * null until setSelected is called.
 */
package com.brinetec.myappointments.model.dataModels;

public class DataChiefComplaint {
    private String complaint;
    private Boolean isSelected;

    public String getComplaint() {
        return complaint;
    }

    public void setComplaint(String complaint) {
        this.complaint = complaint;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }
}
