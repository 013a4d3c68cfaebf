/*
 * Loads a bank of images from the resource named by the bank name plus a .bin suffix, and hands
 * them out by index. The first unsigned byte gives the entry count (0 to 255). Each ImageEntry
 * then reads its own data from the same stream, while GameMidlet.counter counts the entries read
 * so far.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageBank {
    private String name;
    private ImageEntry[] images;

    ImageBank(String name) {
        this.name = name;
        InputStream in = null;

        try {            
            in = this.name.getClass().getResourceAsStream("/" + this.name + ".bin");
            DataInputStream ins = new DataInputStream(in);
            int numImages  = ins.readUnsignedByte();
            GameMidlet.counter = 0;
            images = new ImageEntry[numImages];
            for (int i = 0; i < numImages; i++){
                images[i] = new ImageEntry(this, ins, -1);
                GameMidlet.counter++;
            }            
        } catch (Exception e) {    
            // If reading fails partway through the loop, the remaining slots stay null, and
            // getImage returns null for them.
            System.err.println("ImageBank.ImageBank() : Exception");
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the image of the ImageEntry at the given index, or null.
     */
    final Image getImage(int i) {
        if (images[i] == null) {
            return null;
        }
        return images[i].image;
    }
}
