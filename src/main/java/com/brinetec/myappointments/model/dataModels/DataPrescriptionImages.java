package com.brinetec.myappointments.model.dataModels;

import java.util.List;

/**
 * The image URLs of one day's prescriptions, shown in one slider.
 */
public class DataPrescriptionImages extends DataPrescription {
    private List<String> imagesUrls;

    public List<String> getImagesUrls() {
        return imagesUrls;
    }

    public void setImagesUrls(List<String> imagesUrls) {
        this.imagesUrls = imagesUrls;
    }

    @Override
    public int getType() {
        return IMAGE;
    }
}
