/*
 * Holds the log tag and the preference name and key for pausing when the screen goes off.
 */
package com.dravelor;

public class AppConstants {

	public static final String TAG = "Dravelor";

	public static final String PAUSE_ON_SCREEN_OFF = "PAUSE_ON_SCREEN_OFF";
}
