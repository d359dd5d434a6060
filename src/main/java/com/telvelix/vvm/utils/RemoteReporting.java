/*
 * Keeps one shared registry of analytics reporters, stored by tag, and sends each event to every
 * registered reporter. Each report overload wraps its event in a ForEach callback. The
 * callback-based report passes the Context to each reporter and then runs the callback on it.
 */
package com.telvelix.vvm.utils;

import android.content.Context;
import android.os.Bundle;

import com.telvelix.acl.util.ForEach;

import java.util.Map;
import java.util.TreeMap;

public class RemoteReporting {
    /**
     * Created eagerly when the class loads; singleton() is the only way to reach it because the
     * constructor is private.
     */
    private static RemoteReporting ourRemoteReporting = new RemoteReporting();
    /**
     * A TreeMap with no comparator sorts tags by their natural order, so reporters receive events
     * in tag order, and a null tag is rejected.
     */
    private Map<Object,RemoteReportingInterface> ourReporters = new TreeMap<Object,RemoteReportingInterface>();

    private RemoteReporting() {}

    // Tags are map keys and must be mutually comparable; a reporter added under an existing tag replaces the old one.
    public RemoteReportingInterface addReporter(Object tag, RemoteReportingInterface reporter) {
        ourReporters.put(tag, reporter);
        return reporter;
    }

    // Returns the reporter the tag was associated with.
    public RemoteReportingInterface removeReporter(Object tag) {
        return ourReporters.remove(tag);
    }

    public void report(Context context, ForEach<RemoteReportingInterface> reportLoop) {
        for (RemoteReportingInterface reporter : ourReporters.values()) {
            // The context is pushed to each reporter before the event, so reportEvent can rely on
            // the context of the current call.
            reporter.receiveContext(context);
            reportLoop.each(reporter);
        }
    }

    public void report(Context context, final String event_name) {
        report(context,new ForEach<RemoteReportingInterface>() {
            @Override
            public void each(RemoteReportingInterface reporter) {
                reporter.reportEvent(event_name);
            }
        });
    }

    public static RemoteReporting singleton() {
        return ourRemoteReporting;
    }

    public void report(Context context, final String event_name, final Bundle bundle) {
        report(context,new ForEach<RemoteReportingInterface>() {
            @Override
            public void each(RemoteReportingInterface reporter) {
                reporter.reportEvent(event_name, bundle);
            }
        });
    }
}
