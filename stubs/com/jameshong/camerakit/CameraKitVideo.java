// Stand-in for CameraKit's CameraKitVideo (not served by any registry): a recorded video file.
// This stand-in camera records no video, so nothing creates one; the app's listener names the type.
package com.jameshong.camerakit;

import java.io.File;

public class CameraKitVideo {
    private final File videoFile;

    public CameraKitVideo(File videoFile) {
        this.videoFile = videoFile;
    }

    public File getVideoFile() {
        return videoFile;
    }
}
