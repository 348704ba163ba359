package com.melrolia.music;

/**
 * The app as Robolectric starts it for the tests and the start example (robolectric.properties):
 * the host's part that a device has before the app's process starts (DeviceHost.prepare), then
 * MusicPortal itself, then MediaPlaybackService bound as the system would.
 */
public class TestMusicPortal extends MusicPortal {

    @Override
    public void onCreate() {
        try {
            DeviceHost.prepare();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        DeviceHost.startPlaybackService();
    }
}
