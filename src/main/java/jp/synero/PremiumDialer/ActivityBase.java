/*
 * Keeps the activity as a Context in activityContext, set in onCreate for subclasses to use.
 */
package jp.synero.PremiumDialer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class ActivityBase extends Activity {
    Context activityContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
    }
}
