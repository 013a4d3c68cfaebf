import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One image of a sprite sheet: an int length, then that many bytes of PNG.
 */
final class ImageEntry {
    Image image;

    ImageEntry(ImageBank bank, DataInputStream in, int unused) throws IOException {
        // A negative length fails at the array, and a stream shorter than length fails in
        // readFully.
        int length = in.readInt();
        byte[] data = new byte[length];
        in.readFully(data);
        image = Image.createImage(data, 0, length);
    }
}
