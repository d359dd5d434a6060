package com.telvelix.acl.util;

/**
 * Callback that receives one element of type _T_ at a time.
 */
public interface ForEach<_T_>{
    void each(_T_ o);
}
