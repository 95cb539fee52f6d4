package nordebex.nordebex;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Sets what DataService reads: prefsyncfrequency (minutes), and prefsendreport and prefshowsubnote,
 * which silence the notifications while true.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// store the defaults: DataService reads the notification keys only when they are stored, or when nothing is
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		addPreferencesFromResource(R.xml.settings);
	}
}
