package com.telvelix.acl.util;

/**
 * Lets permission requests and rationale checks go through an abstraction instead of a concrete
 * component.
 */
public interface IManagePermissionWrapper {
    void requestPermissionsCall(String[] permissions, int requestCode);

    boolean shouldShowRequestPermissionRationale(String permission);
}
