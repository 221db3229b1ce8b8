/*
 * Preference screen base that keeps itself in activityContext from onCreate onward, for subclasses
 * that need a Context.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferenceActivityBase extends PreferenceActivity {

	Context activityContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
	}
}
