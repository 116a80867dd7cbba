package com.zalletec.free;

/**
 * Told by the camera engine when it cannot start because the CAMERA permission is missing; once
 * the host has the permission it calls ICameraControl.refreshPermission.
 */
public interface PermissionCallback {
    boolean onRequestPermission();
}
