package com.telvelix.vvm.utils;

import android.content.Context;
import android.os.Bundle;

/**
 * Implemented by each reporting backend registered with RemoteReporting; receiveContext comes
 * before each report.
 */
public interface RemoteReportingInterface {
    void receiveContext(Context context);

    void reportEvent(String event);

    /**
     * Overload for events that carry extra values in a Bundle.
     */
    void reportEvent(String event, Bundle bundle);
}
