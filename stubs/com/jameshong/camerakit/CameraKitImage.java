// Stand-in for CameraKit's CameraKitImage (not served by any registry): a captured picture as JPEG
// bytes.
package com.jameshong.camerakit;

public class CameraKitImage {
    private final byte[] jpeg;

    public CameraKitImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public byte[] getJpeg() {
        return jpeg;
    }
}
