// Stand-in for CameraKit's CameraKitEventListener (not served by any registry): receives the
// camera's events, errors, pictures and videos.
package com.jameshong.camerakit;

public interface CameraKitEventListener {
    void onEvent(CameraKitEvent event);

    void onError(CameraKitError error);

    void onImage(CameraKitImage image);

    void onVideo(CameraKitVideo video);
}
