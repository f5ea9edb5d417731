// Stand-in for Crashlytics Answers' share event (Fabric), which no registry serves.
package com.crashlytics.android.answers;

public class ShareEvent {
    private String method;

    public ShareEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    public String toString() {
        return "share method=" + method;
    }
}
