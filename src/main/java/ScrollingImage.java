/*
 * Draws one 8x9 cell of a horizontal sprite strip, chosen by setFrame, centered on x and
 * vertically centered on y; moveTo sets x and always puts y at 196.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingImage
{
    private int y;
    private int x;
    private int frame;
    private int height;
    private int width;
    private Image image;

    ScrollingImage(Image image, int i, int j)
    {
        this.image = image;
        width = 8;
        height = 9;
        image.getWidth();
        x = 0;
        y = 0;
        frame = 0;
    }

    final void paint(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // With frame 2 at x 20, the clip starts at 16 and the strip is drawn from 16-16=0, so its
        // third cell shows. At x 2, the sprite's left 2 columns are clipped off.
        int left = x - width / 2;
        int cut = 0;

        //don't print bits of sprite sticking past 0
        if (left < 0)
        {
            cut = -left;
            left = 0;
        }
        g.setClip(left, y - height / 2, width - cut, height);
        g.drawImage(image, x - width / 2 - frame * width, y,
                    Graphics.LEFT |
                    Graphics.VCENTER);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    final void setFrame(int frame)
    {
        this.frame = frame;
    }

    final void moveTo(int i, int j)
    {
        x = i;
        y = 196;
    }
}
