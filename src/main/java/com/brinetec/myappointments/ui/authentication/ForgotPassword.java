package com.brinetec.myappointments.ui.authentication;

import com.brinetec.myappointments.utils.LinksHandler;

/**
 * Shows the password-reset page that the login screen hands it.
 */
public class ForgotPassword extends LinksHandler {
}
