/*
 * Fills rectangles with a top-to-bottom color gradient by building a one-pixel-wide strip image
 * and drawing it once per column. drawGradient first looks in a static Vector for a strip whose
 * colors, height and highlight flag all match, synchronizing on that Vector. On a miss it builds a
 * strip with createGradientImage, appends it, and drops the oldest entries so no more than 30
 * remain. createGradientImage interpolates each color channel linearly down the strip and can
 * lighten the top half toward white through blend.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientImage
{
    /**
     * Shared by all callers. The oldest entry sits at index 0, and a hit never reorders entries,
     * so eviction follows insertion order rather than recent use.
     */
    private static Vector cache = new Vector();

    private int fromColor;
    private int toColor;
    private int gradientHeight;
    private boolean highlighted;
    /**
     * drawGradient always asks for vertical strips, so this image is 1 pixel wide and
     * gradientHeight pixels tall.
     */
    private Image image;

    private GradientImage(int fromRgb, int toRgb, int height, boolean highlight, Image img)
    {
        fromColor = fromRgb;
        toColor = toRgb;
        gradientHeight = height;
        highlighted = highlight;
        image = img;
    }

    /**
     * Width and position are not part of the key, so one cached strip serves bands of any width at
     * the same height.
     */
    private boolean matches(int fromRgb, int toRgb, int height, boolean highlight)
    {
        if (fromRgb == fromColor && toRgb == toColor && height == gradientHeight && highlight == highlighted)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void drawGradient(Graphics g, int x, int y, int width, int height, int color)
    {
        // Passing the same color as both ends gives a flat fill, but highlight is true, so the top
        // half is still lightened.
        drawGradient(g, x, y, width, height, color, color, true);
    }

    public static void drawGradient(Graphics g, int x, int y, int width, int height, int fromRgb, int toRgb, boolean highlight)
    {
        GradientImage gradientImage = null;
        synchronized (cache)
        {
            for (int i = 0; i < cache.size(); i++)
            {
                GradientImage candidate = (GradientImage)cache.elementAt(i);
                if (candidate.matches(fromRgb, toRgb, height, highlight))
                {
                    gradientImage = candidate;
                    break;
                }
            }

            if (gradientImage == null)
            {
                gradientImage = new GradientImage(
                    fromRgb,
                    toRgb,
                    height,
                    highlight,
                    createGradientImage(fromRgb, toRgb, height, highlight, true));
                cache.addElement(gradientImage);
                while (cache.size() > 30)
                {
                    cache.removeElementAt(0);
                }
            }
        }

        // Runs width + 1 times, so columns x through x + width inclusive are covered; width 3
        // draws at x, x+1, x+2 and x+3. MIDP treats anchor 0 as TOP|LEFT.
        for (int i = 0; i <= width; i++)
        {
            g.drawImage(gradientImage.image, x + i, y, 0);
        }
    }

    public static Image createGradientImage(int fromRgb, int toRgb, int height, boolean roundedHighlight, boolean vertical)
    {
        if (height <= 0)
        {
            // A height of zero or less returns the shared empty image without calling
            // createRGBImage.
            return Resources.emptyImage;
        }
        int[] pixels = new int[height];
        if (toRgb == fromRgb)
        {
            for (int i = 0; i < height; i++)
            {
                pixels[i] = fromRgb;
            }
        }
        else
        {
            // The alpha byte is dropped here, and createRGBImage is later called with processAlpha
            // false, so every pixel is opaque.
            int fromR = (fromRgb & 0x00ff0000) >> 16;
            int fromG = (fromRgb & 0x0000ff00) >> 8;
            int fromB = (fromRgb & 0x000000ff);
            int toR = (toRgb & 0x00ff0000) >> 16;
            int toG = (toRgb & 0x0000ff00) >> 8;
            int toB = (toRgb & 0x000000ff);
            int deltaR = toR - fromR;
            int deltaG = toG - fromG;
            int deltaB = toB - fromB;

            for (int i = 0; i < height; i++)
            {
                // Integer division truncates, so the last row reaches from +
                // delta*(height-1)/height and never exactly toRgb. With red going from 0 to 255
                // over a height of 4, the rows get 0, 63, 127 and 191.
                pixels[i] = (((fromR + deltaR*i/height) & 0xff) << 16) |
                            (((fromG + deltaG*i/height) & 0xff) << 8) |
                             ((fromB + deltaB*i/height) & 0xff);
            }
        }

        if (roundedHighlight)
        {
            // With an odd height the middle row is not lightened. Alpha drops by one per row, so
            // with height 20, row 0 gets 55 and row 9 gets 46.
            int half = height / 2;
            for (int i = 0; i < half; i++)
            {
                /// just the top half
                pixels[i] = blend(
                    45 + (half - i),
                    (pixels[i] & 0x00ff0000) >> 16,
                    (pixels[i] & 0x0000ff00) >> 8,
                    (pixels[i] & 0x000000ff));
            }
        }

        int imageWidth;
        int imageHeight;
        // A horizontal request lays the same pixels out as a row that is height pixels wide and 1
        // pixel tall.
        if (vertical)
        {
            imageWidth = 1;
            imageHeight = height;
        }
        else
        {
            imageWidth = height;
            imageHeight = 1;
        }
        return Image.createRGBImage(pixels, imageWidth, imageHeight, false);
    }

    /**
     * Moves each channel toward 255 by alpha/255 using c' = (alpha*255 + (255-alpha)*c)/255. With
     * alpha 55, a channel value of 0 becomes 55 and a value of 100 becomes 133.
     */
    private static int blend(int alpha, int r, int g, int b)
    {
        return ((alpha * 255 + (255 - alpha) * r) / 255) << 16 |
                ((alpha * 255 + (255 - alpha) * g) / 255) << 8 |
                (alpha * 255 + (255 - alpha) * b) / 255;
    }
}
