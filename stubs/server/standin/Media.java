// Stand-in for the app's outside servers (the publisher's e-edition server, the weather service and
// Twitter's OAuth endpoints), used by the tests and the run command.
// This file: generates the binary answers -- plain PNG images (pages, photos, logos, ads, weather
// icons) and WAV tones for story audio.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

final class Media {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Media() {}

    /** A colour that depends only on the text (stable across runs), light enough for dark lettering. */
    static Color colourFor(String id) {
        int h = id.hashCode() * 0x9E3779B1;
        float hue = ((h >>> 8) & 0xFFFF) / 65536f;
        return Color.getHSBColor(hue, 0.30f + ((h & 0xF) / 60f), 0.92f);
    }

    /** A solid w x h PNG in the colour of {@code id}, with the label lines written across it. */
    static byte[] png(String id, int w, int h, String... lines) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(colourFor(id));
            g.fillRect(0, 0, w, h);
            try {
                drawText(g, w, h, lines);
            } catch (Throwable noFonts) {
                // headless machine without fonts: the solid image is still a valid answer
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void drawText(Graphics2D g, int w, int h, String[] lines) {
        if (lines.length == 0) return;
        int longest = 1;
        for (String l : lines) longest = Math.max(longest, l.length());
        // about 0.68 em per bold character; lines use at most 90% of the width and 60% of the height
        int size = (int) Math.min(w * 0.9 / (longest * 0.68), h * 0.6 / lines.length);
        if (size < 4) return;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        g.setColor(new Color(0x20, 0x20, 0x28));
        var fm = g.getFontMetrics();
        int lineH = fm.getHeight();
        int y = (h - lineH * lines.length) / 2 + fm.getAscent();
        for (String l : lines) {
            g.drawString(l, Math.max(0, (w - fm.stringWidth(l)) / 2), y);
            y += lineH;
        }
    }

    /** A mono 16-bit 8 kHz PCM WAV: a soft tone whose pitch depends on the id. */
    static byte[] wavTone(String id, double seconds) {
        final int rate = 8000;
        int samples = (int) Math.round(rate * seconds);
        int dataLen = samples * 2;
        byte[] b = new byte[44 + dataLen];
        put(b, 0, "RIFF"); le32(b, 4, 36 + dataLen); put(b, 8, "WAVE");
        put(b, 12, "fmt "); le32(b, 16, 16); le16(b, 20, 1); le16(b, 22, 1);
        le32(b, 24, rate); le32(b, 28, rate * 2); le16(b, 32, 2); le16(b, 34, 16);
        put(b, 36, "data"); le32(b, 40, dataLen);
        double freq = 330 + Math.floorMod(id.hashCode(), 8) * 55;   // 330..715 Hz
        int fade = rate / 50;                                          // 20 ms in/out
        for (int i = 0; i < samples; i++) {
            double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            int v = (int) Math.round(Math.sin(2 * Math.PI * freq * i / rate) * 9000 * env);
            le16(b, 44 + 2 * i, v);
        }
        return b;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void le16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int at, int v) {
        le16(b, at, v);
        le16(b, at + 2, v >> 16);
    }
}
