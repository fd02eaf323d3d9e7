/*
 * Static drawing helpers that render onto one shared Graphics target sized to a 176x208 screen:
 * bitmap text from a single font image in two glyph sizes, and up to nine loaded images kept in
 * numbered slots. The caller must assign graphics, and init must run before addImage or any text
 * or image drawing. Each glyph is drawn by clipping to its destination rectangle and offsetting
 * the whole font image so the glyph lands at the pen position. Each char draw returns its advance
 * width, which the string routines add to x.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Must be assigned by the caller before any draw call; every helper draws onto it directly.
     */
    public static Graphics graphics;

    /**
     * Next free slot in images; 1 after init, and 10 means no slot is left.
     */
    private static int loadedCount;
    private static Image[] images;
    /**
     * Shared by both glyph tables; while null, the char draws skip drawing and return a fixed
     * advance of 6 (3 for small) for every char, including ones outside 33..127.
     */
    private static Image fontImage;

    // proportional glyph table: 4 ints per char (x, y, w, h) in the font image, indexed from char 33('!')
    public static final int[] glyphTable = {
        0,56,4,15, 4,56,5,9, 9,56,10,15, 19,56,9,16, 28,56,14,15, 42,56,14,15, 56,56,3,9, 59,56,7,18, 66,56,6,18, 72,56,9,11, 81,56,10,14, 91,56,4,18, 95,56,6,12, 101,56,3,15, 104,56,6,15, 110,56,9,15, 119,56,7,15, 126,56,9,15, 135,56,8,15, 143,56,9,15, 152,56,8,15, 160,56,9,15, 169,56,8,15, 177,56,9,15, 186,56,9,15, 195,56,4,15, 199,56,4,18, 203,56,10,14, 213,56,11,12, 224,56,10,14, 234,56,7,15,
        0,79,16,19, 16,79,13,15, 29,79,11,15, 40,79,11,15, 51,79,12,15, 63,79,11,15, 74,79,10,15, 84,79,13,15, 97,79,13,15, 110,79,6,15, 116,79,8,15, 124,79,13,15, 137,79,11,15, 148,79,16,15, 164,79,13,15, 177,79,12,15, 189,79,10,15, 199,79,12,18, 211,79,12,15, 223,79,9,15, 232,79,10,15,
        0,102,13,15, 13,102,12,15, 25,102,17,15, 42,102,13,15, 55,102,12,15, 67,102,11,15, 78,102,5,18, 83,102,6,15, 89,102,5,18, 94,102,9,10, 103,102,10,19, 113,102,4,6, 117,102,8,15, 125,102,8,15, 133,102,8,15, 141,102,9,15, 150,102,8,15, 158,102,8,15, 166,102,9,19, 175,102,9,15, 184,102,5,15, 189,102,4,19, 193,102,9,15, 202,102,5,15, 207,102,14,15, 221,102,9,15, 230,102,9,15,
        0,125,8,19, 8,125,9,19, 17,125,7,15, 24,125,7,15, 31,125,6,15, 37,125,9,15, 46,125,8,15, 54,125,12,15, 66,125,9,15, 75,125,9,19, 84,125,8,15, 92,125,7,18, 99,125,3,18, 102,125,8,18, 110,125,10,12, 120,125,12,15,
    };

    // small proportional glyph table: char 33('!') through 127(DEL), 4 ints per char
    public static final int[] smallGlyphTable = {
        0,0,2,12, 2,0,4,7, 6,0,6,12, 12,0,5,13, 17,0,10,12, 27,0,9,12, 36,0,1,7, 37,0,4,15, 41,0,3,14, 44,0,6,8, 50,0,7,11, 57,0,2,14, 59,0,3,10, 62,0,2,12, 64,0,4,12, 68,0,5,12, 73,0,4,12, 77,0,5,12, 82,0,5,12, 87,0,6,12, 93,0,5,12, 98,0,5,12, 103,0,5,12, 108,0,5,12, 113,0,5,12, 118,0,2,12, 120,0,3,14, 123,0,6,11, 129,0,6,9, 135,0,6,11, 141,0,5,12, 146,0,11,15,
        157,0,9,12, 166,0,7,12, 173,0,7,12, 180,0,8,12, 188,0,7,12, 195,0,6,12, 201,0,8,12, 209,0,8,12, 217,0,3,12, 220,0,4,12, 224,0,9,12, 233,0,7,12,
        0,19,11,12, 11,19,8,12, 19,19,8,12, 27,19,6,12, 33,19,8,14, 41,19,8,12, 49,19,6,12, 55,19,7,12, 62,19,8,12, 70,19,7,12, 77,19,13,12, 90,19,9,12, 99,19,8,12, 107,19,7,12, 114,19,4,15, 118,19,4,12, 122,19,3,15, 125,19,6,8, 131,19,7,15, 138,19,3,5, 141,19,6,12, 147,19,6,12, 153,19,5,12, 158,19,7,12, 165,19,5,12, 170,19,5,12, 175,19,7,15, 182,19,7,12, 189,19,3,12, 192,19,2,15, 194,19,6,12, 200,19,3,12, 203,19,9,12, 212,19,7,12, 219,19,6,12, 225,19,6,15, 231,19,7,15, 238,19,4,12,
        0,38,5,12, 5,38,4,12, 9,38,7,12, 16,38,7,12, 23,38,9,12, 32,38,5,12, 37,38,7,15, 44,38,5,12, 49,38,4,15, 53,38,1,15, 54,38,4,15, 58,38,6,10, 64,38,8,12,
    };

    public static void init() {
        // slot 0 is never filled; handed-out indices start at 1
        loadedCount = 1;
        // Ten slots, of which indices 1 to 9 can be handed out because slot 0 is skipped.
        images = new Image[10];
        fontImage = loadImage("/n7650/font");
    }

    /**
     * Appends ".png", logs any exception and returns null instead of throwing, so callers must
     * check the result.
     */
    private static Image loadImage(String name) {
        String fullName = name + ".png";
        Image img = null;
        try {
            img = Image.createImage(fullName);
        } catch (Exception e) {
            gogoTowers.logMessage("error loadImage: " + fullName + " " + e.toString());
        }
        return img;
    }

    /**
     * Returns the slot index, or -1 when all slots are used or the load failed; a failed load
     * leaves loadedCount unchanged, so the next call retries the same slot. After init, the first
     * two successful calls return 1 and 2.
     */
    public static int addImage(String name) {
        if (loadedCount == 10) return -1;
        images[loadedCount] = loadImage(name);
        if (images[loadedCount] == null) return -1;
        return loadedCount++;
    }

    /**
     * Gives 0 for an out-of-range index or an empty slot, which includes slot 0.
     */
    static int getImageWidth(int index) {
        return (index >= 0 && index < 10 && images[index] != null) ? images[index].getWidth() : 0;
    }

    static int getImageHeight(int index) {
        return (index >= 0 && index < 10 && images[index] != null) ? images[index].getHeight() : 0;
    }

    static void fillBackground(int r, int g, int b) {
        graphics.setColor(r, g, b);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Space has a fixed width of 6 and chars outside 33..127 have width 0; the rest read the third
     * entry of their four-int row.
     */
    static int getCharWidth(char ch) {
        if (ch == ' ') return 6;
        if (ch < 33 || ch > 127) return 0;
        return glyphTable[((ch - 33) * 4) + 2];
    }

    /**
     * Matches the distance drawString advances only while fontImage is loaded, because drawChar
     * returns 6 for every char otherwise.
     */
    static int getStringWidth(String str) {
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            w += getCharWidth(str.charAt(i));
        }
        return w;
    }

    static int drawChar(int x, int y, char ch) {
        if (fontImage == null) return 6;
        if (ch == ' ') return 6;
        if (ch < 33 || ch > 127) return 0;

        // Row index into the table; for 'A' (65), idx is 32, so x, y, w and h are entries 128 to
        // 131.
        int idx = ch - 33;
        int width = glyphTable[idx * 4 + 2];
        int height = glyphTable[idx * 4 + 3];
        int sx = glyphTable[idx * 4 + 0];
        int sy = glyphTable[idx * 4 + 1];
        drawImageClipped(fontImage, x, y, sx, sy, width, height);
        return width;
    }

    static void drawString(int x, int y, String str) {
        for (int i = 0; i < str.length(); i++) {
            x += drawChar(x, y, str.charAt(i));
        }
    }

    static void drawCenteredString(int cx, int y, String str) {
        // Integer division, so an odd total width puts the extra pixel to the right of cx.
        int x = cx - getStringWidth(str) / 2;
        for (int i = 0; i < str.length(); i++) {
            x += drawChar(x, y, str.charAt(i));
        }
    }

    static int getSmallCharWidth(char ch) {
        // The small font's space is 3 wide, half the size of the large font's space.
        if (ch == ' ') return 3;
        if (ch < 33 || ch > 127) return 0;
        return smallGlyphTable[((ch - 33) * 4) + 2];
    }

    static int drawSmallChar(int x, int y, char ch) {
        if (fontImage == null) return 3;
        if (ch == ' ') return 3;
        if (ch < 33 || ch > 127) return 0;

        int idx = ch - 33;
        int width = smallGlyphTable[idx * 4 + 2];
        int height = smallGlyphTable[idx * 4 + 3];
        int sx = smallGlyphTable[idx * 4 + 0];
        int sy = smallGlyphTable[idx * 4 + 1];
        drawImageClipped(fontImage, x, y, sx, sy, width, height);
        return width;
    }

    static int drawSmallString(int x, int y, String str) {
        for (int i = 0; i < str.length(); i++) {
            x += drawSmallChar(x, y, str.charAt(i));
        }
        // Returns the pen position after the last char, so the caller can continue drawing on the
        // same line.
        return x;
    }

    static void drawCentered(int y, String str) {
        int tw = getStringWidth(str);
        // Centres on the full 176-pixel screen width rather than on a given point.
        drawString((176 - tw) / 2, y, str);
    }

    /**
     * Right-aligns digits in a field of places columns, each as wide as '0'. For example, n=42
     * with places=4 moves x right by three widths, draws '2', steps left and draws '4', then
     * stops. Leading zeros are not drawn, zero draws a single '0', and digits beyond places are
     * dropped.
     */
    static void drawNumber(int x, int y, int n, int places) {
        if (n < 0) {
            // The minus sign is drawn first and shifts the whole digit field right by its width.
            x += drawChar(x, y, '-');
            n = -n;
        }
        int charWidth = getCharWidth('0');
        x += charWidth * (places - 1);
        for (int i = places; i > 0; i--) {
            char ch = (char) ('0' + (n % 10));
            n /= 10;
            drawChar(x, y, ch);
            x -= charWidth;
            if (n == 0) return;
        }
    }

    public static void fillRect(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        // Following MIDP rules, the outline covers w+1 by h+1 pixels.
        graphics.drawRect(x, y, w, h);
    }

    /**
     * The clip shows only the w by h source region at (sx, sy) of the image, drawn at (x, y). The
     * clip is then reset to the full screen, so any clip the caller had set is lost.
     */
    private static void drawImageClipped(Image image, int x, int y, int sx, int sy, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    static void drawImageClipped(int index, int dx, int dy, int sx, int sy, int w, int h) {
        // Silently does nothing for an invalid index or an empty slot; the same check guards
        // drawImageCentered and drawImage.
        if (index < 0 || index >= 10 || images[index] == null) return;
        drawImageClipped(images[index], dx, dy, sx, sy, w, h);
    }

    static void drawImageCentered(int index, int y) {
        if (index < 0 || index >= 10 || images[index] == null) return;
        // A 100-pixel-wide image gives x = 38.
        int x = (176 - getImageWidth(index)) / 2;
        drawImage(index, x, y);
    }

    static void drawImage(int index, int x, int y) {
        if (index < 0 || index >= 10 || images[index] == null) return;
        graphics.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
