/*
 * Holds two int constants: _all as 0 and NoUse as 1.
 */
package com.telvelix.vvm;

public class BR {
  public static final int _all = 0;
  public static final int NoUse = 1;
}
