/*
 * Generic one-method callback taking a P and returning an R.
 */
package com.telvelix.vvm.FpVoicemailSystem;

public interface Passable<R, P> {
    public R process(P value);

}
