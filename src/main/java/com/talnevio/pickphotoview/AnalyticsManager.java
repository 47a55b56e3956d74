/*
 * Sends one analytics event named "Filter run" per filter run, whose "Filter type" attribute of
 * Makeup or Unmakeup tells the two filters apart.
 */
package com.talnevio.pickphotoview;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/** Reports the filter runs. */
public class AnalyticsManager {

    /** A Makeup run. */
    public void logMakeupRun() {
        Answers.getInstance().logCustom(new CustomEvent("Filter run").putCustomAttribute("Filter type", "Makeup"));
    }

    /** An Unmakeup run. */
    public void logUnmakeupRun() {
        Answers.getInstance().logCustom(new CustomEvent("Filter run").putCustomAttribute("Filter type", "Unmakeup"));
    }
}
