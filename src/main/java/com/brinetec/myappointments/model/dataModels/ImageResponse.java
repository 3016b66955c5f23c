package com.brinetec.myappointments.model.dataModels;

/**
 * The answer to an image upload by sendImageToBackend; nothing of it is read.
 */
public class ImageResponse {
}
