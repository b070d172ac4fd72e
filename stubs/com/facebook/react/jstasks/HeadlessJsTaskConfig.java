// Stand-in for React Native's HeadlessJsTaskConfig (com.facebook.react:react-android). With no
// JavaScript runtime here, the task's data and its foreground flag go nowhere.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
    private final String taskKey;
    private final long timeout;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        this.taskKey = taskKey;
        this.timeout = timeout;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public long getTimeout() {
        return timeout;
    }
}
