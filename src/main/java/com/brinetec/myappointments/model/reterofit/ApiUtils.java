/*
 * Creates an APIService against BASE_URL, whose trailing slash lets the relative endpoint paths
 * resolve beneath it.
 */
package com.brinetec.myappointments.model.reterofit;

public class ApiUtils {
    public static final String BASE_URL = "https://clinic-backend.example/api/v1/";
    private ApiUtils() {}
    public static APIService getAPIService() {
        return RetrofitClient.getClient(BASE_URL).create(APIService.class);
    }
}
