// Stand-in for CameraKit's CameraKitError (not served by any registry): a camera event that
// reports a failure.
package com.jameshong.camerakit;

public class CameraKitError extends CameraKitEvent {
    public CameraKitError(String message) {
        super("CameraKitError", message);
    }
}
