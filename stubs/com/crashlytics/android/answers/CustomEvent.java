// Stand-in for Crashlytics Answers' CustomEvent: an event with a name.
package com.crashlytics.android.answers;

public class CustomEvent {
    /**
     * This class holds only the name, while the SDK's CustomEvent also takes custom attributes.
     */
    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
