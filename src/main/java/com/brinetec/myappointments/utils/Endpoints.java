package com.brinetec.myappointments.utils;

/**
 * The screens create one each; the backend URLs stand in the screens themselves.
 */
public class Endpoints {
}
