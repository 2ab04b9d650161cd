// Stand-in for CameraKit's CameraKitEventCallback (not served by any registry): a one-shot result
// callback, e.g. for a captured picture.
package com.jameshong.camerakit;

public interface CameraKitEventCallback<T> {
    void callback(T event);
}
