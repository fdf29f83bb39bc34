// Stand-in for Crashlytics Answers (an analytics service that no reachable registry serves):
// each custom event's name goes to android.util.Log under the tag "Answers".
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.name);
    }
}
