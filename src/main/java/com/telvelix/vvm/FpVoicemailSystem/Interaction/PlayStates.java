/*
 * Two states: an item can be played now, or needs downloading first.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

enum PlayStates {
    CAN_PLAY, NEEDS_DOWNLOAD
}
