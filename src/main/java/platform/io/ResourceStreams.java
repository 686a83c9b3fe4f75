package platform.io;

import game.sms.LJXWS_MMSMS;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files packed in the application's assets folder.
 */
public final class ResourceStreams {

    private ResourceStreams() {
    }

    /**
     * Opens an asset by its path inside the assets folder, for example "Sound/menu.mp3".
     * A missing asset throws a RuntimeException naming the file.
     */
    public static InputStream open(String assetName) {
        try {
            return LJXWS_MMSMS.instance.getAssets().open(assetName);
        } catch (IOException e) {
            throw new RuntimeException("missing asset: " + assetName, e);
        }
    }
}
