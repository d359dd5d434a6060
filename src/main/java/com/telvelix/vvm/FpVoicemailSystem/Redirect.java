/*
 * Mutable holder for one value; unset means null, and setVal returns what it stored.
 */
package com.telvelix.vvm.FpVoicemailSystem;

public class Redirect<T> {

    private T myVal;
    public Redirect() {
    }

    public Redirect(T t) {
        myVal = t;
    }

    public T getVal() {
        return myVal;
    }
    public T setVal(T t) {
        myVal = t;
        return t;
    }

}
