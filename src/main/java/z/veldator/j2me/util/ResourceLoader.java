/*
 * Loads images and raw bytes from application resources under the /x/ prefix, returning null
 * instead of throwing when loading fails.
 */
package z.veldator.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public static Image loadImage(String resourceName) {
        try {
            return Image.createImage("/x/" + resourceName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final byte[] readResource(String resourceName) {
        DataInputStream fileStream = null;
        try {
            // getResourceAsStream yields null for a missing resource. The first read then throws,
            // and the catch turns that into a null result.
            fileStream = new DataInputStream(this.getClass().getResourceAsStream("/x/" + resourceName));


            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Copies in 100-byte chunks until read signals the end of the stream with -1.
            byte[] data = new byte[100];

            int res;
            while ((res = fileStream.read(data)) != -1) {
                buffer.write(data, 0, res);
            }

            return buffer.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // Closing is attempted on every exit path, and a failed close is ignored, including
            // when no stream exists.
            try {
                fileStream.close();
            } catch (Exception e) {
                // no stream
            }
        }
    }
}
