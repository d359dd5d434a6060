/*
 * Receives named events, with or without a Bundle of extra values, from RemoteReporting.
 */
package com.telvelix.acl.util.reporting;

import android.content.Context;
import android.os.Bundle;

public interface RemoteReportingInterface {
    void reportEvent(Context context, String event);

    void reportEvent(Context context, String event, Bundle bundle);
}
