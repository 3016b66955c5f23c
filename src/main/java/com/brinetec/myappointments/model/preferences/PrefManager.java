/*
 * Stores and reads the signed-in user's details in one private SharedPreferences file: the
 * authentication token, email, doctor name and speciality. Each instance opens the file and keeps
 * a single editor. Every save writes one key and commits synchronously, so a PrefManager created
 * later sees the value at once. The activities rely on this when they each create their own
 * PrefManager.
 */
package com.brinetec.myappointments.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Class Shared preferences class
 * To save and get user Shared Preference like Authentication token
 * email
 * doctor name
 * speciality
 *
 */
public class PrefManager {
    private final String TAG = this.getClass().getSimpleName();
    // Shared preference constants define here
    private static final String PREF_NAME = "my_appointments_welcome";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String AUTHENTICATION_TOKEN = "authToken";
    private static final String EMAIL = "email";
    private static final String DOCTOR_NAME = "name";
    private static final String SPECIALITY = "speciality";


    private SharedPreferences pref;
    private SharedPreferences.Editor  editor;

    /**
     * Constructor
     * @param context to supply application
     */
    public PrefManager(Context context){
        pref =  context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

    }

    public String getAuthenticationToken(){
        return pref.getString(AUTHENTICATION_TOKEN, null);
    }

    public void saveAuthenticationToken(String token){
        editor.putString(AUTHENTICATION_TOKEN, token);
        editor.commit();
    }

    public void saveSpeciality(String speciality){
        editor.putString(SPECIALITY, speciality);
        editor.commit();
    }
    public String getSpeciality(){
        return pref.getString(SPECIALITY, null);
    }

    public void saveDoctorName(String name){
        editor.putString(DOCTOR_NAME, name);
        editor.commit();
    }
    public String getDoctorName(){
        return pref.getString(DOCTOR_NAME, null);
    }


    public void saveEmailAddress(String email){
        editor.putString(EMAIL, email);
        editor.commit();
    }
    public String  getEmail(){
        // Defaults to the empty string rather than null, so callers test for "" to find a missing
        // address.
        return pref.getString(EMAIL, "");
    }

    public void deleteAuthToken(){
        editor.remove(AUTHENTICATION_TOKEN);
        // clear() makes the commit empty the whole file, so email, name and speciality are removed
        // along with the token.
        editor.clear();
        editor.commit();
    }
}
