/*
 * Edits the scan settings kept in SharedPreferences: country code, pause seconds, required page
 * text, keep-screen-on and pause-on-screen-off. onCreate fills the widgets from the saved values
 * and onPause writes them back, so leaving the screen in any way saves the edits.
 */
package com.dravelor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

public class Settings extends Activity {

	private EditText countryField;
	private EditText pauseSecondsField;
	private EditText pageContainsField;
	private CheckBox keepScreenOnBox;
	private CheckBox pauseOnScreenOffBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		countryField = findViewById(R.id.country);
		pauseSecondsField = findViewById(R.id.pauseSeconds);
		pageContainsField = findViewById(R.id.pageContains);
		keepScreenOnBox = findViewById(R.id.keepScreenOn);
		pauseOnScreenOffBox = findViewById(R.id.pauseOnScreenOff);

		// Values never saved fall back to defaults: the SIM or locale country, a 5-second pause,
		// no required text, and both boxes checked.
		countryField.setText(AppUtils.getString(this, "COUNTRY_SCAN", "COUNTRY_SCAN", AppUtils.getCountryCode(this)));
		pauseSecondsField.setText("" + AppUtils.getInt(this, "PAUSE_URLS", "PAUSE_URLS", 5));
		pageContainsField.setText(AppUtils.getString(this, "PAGE_CONTAINS", "PAGE_CONTAINS", ""));
		keepScreenOnBox.setChecked(AppUtils.getBoolean(this, "KEEPSCREENON", "KEEPSCREENON", true));
		pauseOnScreenOffBox.setChecked(AppUtils.getBoolean(this, AppConstants.PAUSE_ON_SCREEN_OFF, AppConstants.PAUSE_ON_SCREEN_OFF, true));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Trimmed and upper-cased, so "it" is stored as "IT".
		AppUtils.putString(this, "COUNTRY_SCAN", "COUNTRY_SCAN", countryField.getText().toString().trim().toUpperCase(Locale.US));
		try {
			AppUtils.putInt(this, "PAUSE_URLS", "PAUSE_URLS", Integer.parseInt(pauseSecondsField.getText().toString().trim()));
		} catch (NumberFormatException e) {
			// an empty or non-numeric pause keeps the saved value
		}
		// Stored exactly as typed, without trimming.
		AppUtils.putString(this, "PAGE_CONTAINS", "PAGE_CONTAINS", pageContainsField.getText().toString());
		AppUtils.putBoolean(this, "KEEPSCREENON", "KEEPSCREENON", keepScreenOnBox.isChecked());
		AppUtils.putBoolean(this, AppConstants.PAUSE_ON_SCREEN_OFF, AppConstants.PAUSE_ON_SCREEN_OFF, pauseOnScreenOffBox.isChecked());
	}
}
