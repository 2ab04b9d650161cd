// Stand-in for CameraKit's CameraKitEvent (not served by any registry): a camera event with a type
// name and a message.
package com.jameshong.camerakit;

public class CameraKitEvent {
    private final String type;
    private final String message;

    public CameraKitEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
