package com.telvelix.vvm.Download.Manager;

/**
 * Tag interface to constrain the Generic.
 */
public interface DownloadingProtocol {

}
