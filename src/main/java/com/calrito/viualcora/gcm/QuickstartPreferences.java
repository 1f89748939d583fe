/*
 * Key names shared by the registration service's preference and broadcast.
 */
package com.calrito.viualcora.gcm;

public class QuickstartPreferences {
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
