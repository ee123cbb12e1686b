package com.selbetix.android.view;

import android.util.Log;

import java.util.LinkedHashMap;

public class Util {
    /**
     * The error data that goes with a log message to the portal: the error's name and, where there is one,
     * the exception and its stack trace.
     */
    public static LinkedHashMap<String, String> getErrorData(String name) {
        // Keeps the keys in insertion order: name, then exception and stack.
        LinkedHashMap<String, String> errorData = new LinkedHashMap<>();
        errorData.put("name", name);
        return errorData;
    }

    public static LinkedHashMap<String, String> getErrorData(String name, Exception exception) {
        LinkedHashMap<String, String> errorData = getErrorData(name);
        // String.valueOf turns a null exception into "null" rather than throwing.
        errorData.put("exception", String.valueOf(exception));
        errorData.put("stack", Log.getStackTraceString(exception));
        return errorData;
    }
}
