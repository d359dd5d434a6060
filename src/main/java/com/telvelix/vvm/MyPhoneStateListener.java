/*
 * PhoneStateListener subclass that stores the Context passed to its constructor. It overrides
 * eight telephony callbacks, covering call state, cell location, data activity and connection,
 * service state, signal strength, message-waiting and call-forwarding indicators. Each override
 * passes its arguments straight to the superclass.
 */
package com.telvelix.vvm;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

public class MyPhoneStateListener extends PhoneStateListener {

    /**
     * Assigned in the constructor; none of the shown callbacks read it.
     */
    private Context context = null;

    public MyPhoneStateListener(Context c) {
        context = c;
    }

    public void onCallForwardingIndicatorChanged(boolean cfi) {
        super.onCallForwardingIndicatorChanged(cfi);
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
    }

    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
    }

    public void onDataActivity(int direction) {
        super.onDataActivity(direction);
    }

    public void onDataConnectionStateChanged(int state) {
        super.onDataConnectionStateChanged(state);
    }

    public void onMessageWaitingIndicatorChanged(boolean mwi) {
        super.onMessageWaitingIndicatorChanged(mwi);
    }

    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
    }

    public void onSignalStrengthChanged(int asu) {
        super.onSignalStrengthChanged(asu);
    }
}
