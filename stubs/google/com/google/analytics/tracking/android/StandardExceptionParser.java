// Stand-in for the Google Analytics v3 StandardExceptionParser: "Exception class (@Class:method:line) {thread}".
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public final class StandardExceptionParser {

    /**
     * Arguments ignored; the library picks the reported frame from the app's packages, this stub
     * always the top one.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
        StackTraceElement[] trace = t.getStackTrace();
        if (trace != null && trace.length > 0) {
            StackTraceElement top = trace[0];
            String cls = top.getClassName();
            sb.append(" (@").append(cls.substring(cls.lastIndexOf('.') + 1))
                    .append(':').append(top.getMethodName())
                    .append(':').append(top.getLineNumber()).append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }
}
