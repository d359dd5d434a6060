/*
 * Process-wide registry that fans each event out to every registered reporter. Reporters are keyed
 * by a tag, and report walks them in key order, running the given action or reportEvent on each.
 */
package com.telvelix.acl.util.reporting;

import android.content.Context;
import android.os.Bundle;

import com.telvelix.acl.util.ForEach;

import java.util.Map;
import java.util.TreeMap;

public class RemoteReporting {
    private static RemoteReporting ourRemoteReporting = new RemoteReporting();
    /**
     * TreeMap orders by natural ordering, so tags must be mutually Comparable; adding an existing
     * tag replaces its reporter.
     */
    private Map<Object, RemoteReportingInterface> ourReporters = new TreeMap<Object, RemoteReportingInterface>();

    private RemoteReporting() {
    }

    public RemoteReportingInterface addReporter(Object reporterTag, RemoteReportingInterface rri) {
        ourReporters.put(reporterTag, rri);
        return rri;
    }

    public RemoteReportingInterface removeReporter(Object reporterTag) {
        return ourReporters.remove(reporterTag);
    }

    /**
     * The context is not used here; the string overloads capture it in the action they pass.
     */
    public void report(final Context context, ForEach<RemoteReportingInterface> each) {
        for (RemoteReportingInterface rri: ourReporters.values()) {
            each.each(rri);
        }
    }

    public void report(final Context context, final String event_name) {
        report(context, new ForEach<RemoteReportingInterface>() {
            @Override
            public void each(RemoteReportingInterface remoteReportingInterface) {
                remoteReportingInterface.reportEvent(context, event_name);
            }
        });
    }

    public void report(final Context context, final String event_name, final Bundle bundle) {
        report(context, new ForEach<RemoteReportingInterface>() {
            @Override
            public void each(RemoteReportingInterface remoteReportingInterface) {
                remoteReportingInterface.reportEvent(context, event_name, bundle);
            }
        });
    }

    /**
     * Returns the single instance created when the class loads.
     */
    public static RemoteReporting singleton() {
        return ourRemoteReporting;
    }
}
