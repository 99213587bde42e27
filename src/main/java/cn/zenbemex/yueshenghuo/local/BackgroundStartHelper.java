/*
 * Marks the given ActivityOptions so an activity start sent through a PendingIntent with them may
 * launch from the background.
 */
package cn.zenbemex.yueshenghuo.local;

import android.app.ActivityOptions;

public abstract class BackgroundStartHelper {
    public static void allowBackgroundStart(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(
            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
        );
    }
}
