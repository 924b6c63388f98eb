package unlimited.fc.android.app;

import android.content.Context;

import unlimited.util.StringUtils;

public class Util {

    /** An ETA in milliseconds as a clock; -1 means unknown. */
    public static String getReadableDuration(long ms) {
        // Any negative value gives the placeholder, not only -1.
        if (ms < 0)
            return "--:--:--";
        return StringUtils.formatClock(ms);
    }

    /** A rate in kilobits per second in readable units. */
    public static String getReadableRate(long kbps) {
        return StringUtils.formatRate(kbps, 0, 1);
    }

    public static int dpToPx(Context context, int dp) {
        // Scaled by screen density and rounded; 10 dp at density 1.5 is 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
