/*
 * Called off the UI thread when backend start-up ends; an error carries the HTTP status, or 0.
 */
package com.selbetix.android.view;

public interface IAppBackendTasks {
    void initAppBackendTasksCompleted();

    void initAppBackendTasksError(int code);
}
