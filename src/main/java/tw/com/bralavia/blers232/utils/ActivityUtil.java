/*
 * Opens another activity from the current one with a plain explicit Intent; no flags are added.
 */
package tw.com.bralavia.blers232.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtil {
    /**
     * Starts the given activity with the bundle as its extras.
     */
    public static void startActivity(Activity activity, Class<? extends Activity> cls, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
