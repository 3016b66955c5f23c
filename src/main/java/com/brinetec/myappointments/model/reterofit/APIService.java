/*
 * Declares the Retrofit endpoints. Each method returns a Call that must be executed or enqueued,
 * and each takes the Authorization header value from its caller. searchAppointments posts a map as
 * the request body.
 */
package com.brinetec.myappointments.model.reterofit;

import com.brinetec.myappointments.model.dataModels.AppointmentsModel;
import com.brinetec.myappointments.model.dataModels.ImageResponse;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface APIService {
    // POST request
    @POST("searchAppointments/")
    Call<AppointmentsModel> getResults(@Header("Authorization") String authtoken, @Body HashMap email);

    // To send image to backend
    @Multipart
    @POST("prescriptions/")
    Call<ImageResponse> sendImageToBackend(@Header("Authorization") String authtoken, @Part MultipartBody.Part image);

    /**
     * Posts to the same prescriptions path as the method above, but adds a "patient" part and
     * returns the raw response body instead of an ImageResponse.
     */
    @Multipart
    @POST("prescriptions/")
    Call<ResponseBody> sendImageToBackendnew(@Header("Authorization") String authtoken,@Part("patient") String patient,@Part MultipartBody.Part image);
}
