package stubs.servers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Part of the stand-in servers (no real camera behind it): draws the pictures a camera channel
 * would give at a moment (JPEG), and encodes a sine tone as AAC-LC ADTS frames, so the stand-in
 * video server and cloud have real media to hand out.
 */
public final class Media {
    static { System.setProperty("java.awt.headless", "true"); }

    private Media() { }

    /**
     * A frame of the channel at the given moment: a colour taken from the channel id, a sweeping
     * bar for the seconds, the PTZ position as a cross, and (where fonts exist) name and time.
     */
    public static byte[] jpeg(String channelId, String title, long timeMs, int width, int height, int quality, double[] ptz) {
        return jpeg(picture(channelId, title, timeMs, width, height, ptz), quality);
    }

    public static BufferedImage picture(String channelId, String title, long timeMs, int width, int height, double[] ptz) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = channelId.hashCode();
        g.setColor(new Color(60 + (h & 0x7f), 60 + ((h >> 8) & 0x7f), 60 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, width, height);
        long sec = timeMs / 1000;
        g.setColor(Color.WHITE);
        g.fillRect(0, height - height / 12, (int) (width * ((sec % 60) + 1) / 60), height / 12);
        if (ptz != null) {
            int x = (int) ((ptz[0] + 1) / 2 * width), y = (int) ((1 - ptz[1]) / 2 * height), r = 6 + (int) (ptz[2] * height / 8);
            g.setColor(Color.YELLOW);
            g.drawLine(x - r, y, x + r, y);
            g.drawLine(x, y - r, x, y + r);
        }
        try {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 12)));
            g.drawString(title, width / 20, height / 6);
            g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMs)), width / 20, height / 3);
        } catch (Throwable noFonts) {
            // a machine without fonts still gets the coloured picture
        }
        g.dispose();
        return img;
    }

    public static byte[] jpeg(BufferedImage img, int quality) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageWriter w = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(Math.max(5, Math.min(100, quality)) / 100f);
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
                w.setOutput(ios);
                w.write(null, new IIOImage(img, null, null), p);
            }
            w.dispose();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final int AAC_RATE = 44100;
    public static final int AAC_SAMPLES = 1024;
    private static final int TONE_BAND_START = 20; // long-window band 5 at 44.1 kHz: bins 20..23, about 450 Hz

    /**
     * One ADTS AAC-LC mono frame at 44.1 kHz holding frame number n of a sine tone: the MDCT of
     * the tone over the frame's window is taken at four bins, quantized to -1, 0 or 1 and coded
     * with spectral codebook 1; the other bands are silent.
     */
    public static byte[] aacToneFrame(long n) {
        int N = AAC_SAMPLES;
        double f = (TONE_BAND_START + 1.5) * AAC_RATE / (2.0 * N);
        double[] x = new double[4];
        double peak = 1e-9;
        for (int k = 0; k < 4; k++) {
            double sum = 0;
            for (int t = 0; t < 2 * N; t++) {
                double s = Math.sin(2 * Math.PI * f * (n * N + t) / AAC_RATE) * Math.sin(Math.PI * (t + 0.5) / (2 * N));
                sum += s * Math.cos(Math.PI / N * (t + 0.5 + N / 2.0) * (TONE_BAND_START + k + 0.5));
            }
            x[k] = sum;
            peak = Math.max(peak, Math.abs(sum));
        }
        int index = 0; // codebook 1 index: (w+1)*27 + (x+1)*9 + (y+1)*3 + (z+1)
        for (int k = 0; k < 4; k++) index = index * 3 + (int) Math.round(x[k] / peak * 0.9) + 1;
        Bits b = new Bits();
        b.put(0, 3).put(0, 4);            // single channel element, tag 0
        b.put(140, 8);                    // global gain
        b.put(0, 1).put(0, 2).put(0, 1);  // ics_reserved, ONLY_LONG_SEQUENCE, sine window
        b.put(6, 6).put(0, 1);            // max_sfb 6, no prediction
        b.put(0, 4).put(5, 5);            // bands 0..4: zero codebook
        b.put(1, 4).put(1, 5);            // band 5: codebook 1
        b.put(0, 1);                      // scalefactor delta 0
        b.put(0, 1).put(0, 1).put(0, 1);  // no pulse, tns, gain control
        b.put(CB1_CODES[index], cb1Bits(CB1_CODES[index]));
        b.put(7, 3);                      // end element
        byte[] raw = b.bytes();
        int len = raw.length + 7;
        byte[] out = new byte[len];
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF1;                                  // MPEG-4, no CRC
        out[2] = (byte) ((1 << 6) | (4 << 2));                 // LC, 44.1 kHz
        out[3] = (byte) ((1 << 6) | ((len >> 11) & 3));        // mono
        out[4] = (byte) (len >> 3);
        out[5] = (byte) (((len & 7) << 5) | 0x1F);
        out[6] = (byte) 0xFC;
        System.arraycopy(raw, 0, out, 7, raw.length);
        return out;
    }

    // Spectral codebook 1 of the AAC standard (ISO/IEC 14496-3) by index; a code's length follows from its value.
    private static final int[] CB1_CODES = {
        0x7f8, 0x1f1, 0x7fd, 0x3f5, 0x068, 0x3f0, 0x7f7, 0x1ec, 0x7f5, 0x3f1, 0x072, 0x3f4, 0x074, 0x011, 0x076, 0x1eb,
        0x06c, 0x3f6, 0x7fc, 0x1e1, 0x7f1, 0x1f0, 0x061, 0x1f6, 0x7f2, 0x1ea, 0x7fb, 0x1f2, 0x069, 0x1ed, 0x077, 0x017,
        0x06f, 0x1e6, 0x064, 0x1e5, 0x067, 0x015, 0x062, 0x012, 0x000, 0x014, 0x065, 0x016, 0x06d, 0x1e9, 0x063, 0x1e4,
        0x06b, 0x013, 0x071, 0x1e3, 0x070, 0x1f3, 0x7fe, 0x1e7, 0x7f3, 0x1ef, 0x060, 0x1ee, 0x7f0, 0x1e2, 0x7fa, 0x3f3,
        0x06a, 0x1e8, 0x075, 0x010, 0x073, 0x1f4, 0x06e, 0x3f7, 0x7f6, 0x1e0, 0x7f9, 0x3f2, 0x066, 0x1f5, 0x7ff, 0x1f7,
        0x7f4};
    private static int cb1Bits(int code) {
        return code == 0 ? 1 : code < 0x20 ? 5 : code < 0x80 ? 7 : code < 0x200 ? 9 : code < 0x400 ? 10 : 11;
    }

    /** H.264 sequence parameter set (Baseline) for a picture of the given size; sizes are multiples of 16. */
    public static byte[] h264Sps(int width, int height) {
        Bits b = new Bits().put(0x67, 8).put(66, 8).put(0xC0, 8).put(40, 8);
        b.ue(0).ue(0).ue(2).ue(1).put(0, 1).ue(width / 16 - 1).ue(height / 16 - 1).put(1, 1).put(1, 1).put(0, 1).put(0, 1);
        return escape(b.put(1, 1).bytes());
    }

    public static byte[] h264Pps() {
        Bits b = new Bits().put(0x68, 8).ue(0).ue(0).put(0, 1).put(0, 1).ue(0).ue(0).ue(0).put(0, 1).put(0, 2);
        b.se(0).se(0).se(0).put(1, 1).put(0, 1).put(0, 1);
        return escape(b.put(1, 1).bytes());
    }

    /** One IDR picture as a single slice of I_PCM macroblocks: the picture's samples, uncompressed. */
    public static byte[] h264Idr(BufferedImage img, int idrId) {
        int w = img.getWidth() / 16 * 16, h = img.getHeight() / 16 * 16;
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        Bits b = new Bits().put(0x65, 8).ue(0).ue(7).ue(0).put(0, 4).ue(idrId & 0xFFFF).put(0, 1).put(0, 1).se(0).ue(1);
        for (int my = 0; my < h / 16; my++)
            for (int mx = 0; mx < w / 16; mx++) {
                b.ue(25).align();
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 16; x++) {
                        int p = rgb[(my * 16 + y) * w + mx * 16 + x];
                        b.put(sample(16 + (66 * (p >> 16 & 255) + 129 * (p >> 8 & 255) + 25 * (p & 255) + 128 >> 8)), 8);
                    }
                for (int c = 0; c < 2; c++)
                    for (int y = 0; y < 8; y++)
                        for (int x = 0; x < 8; x++) {
                            int p = rgb[(my * 16 + y * 2) * w + mx * 16 + x * 2], r = p >> 16 & 255, g = p >> 8 & 255, bl = p & 255;
                            b.put(sample(128 + (c == 0 ? (-38 * r - 74 * g + 112 * bl + 128 >> 8) : (112 * r - 94 * g - 18 * bl + 128 >> 8))), 8);
                        }
            }
        return escape(b.put(1, 1).bytes());
    }

    private static int sample(int v) { return Math.max(1, Math.min(255, v)); }

    /** Inserts the emulation prevention bytes that keep start codes out of a NAL unit. */
    private static byte[] escape(byte[] rbsp) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(rbsp.length + 16);
        int zeros = 0;
        for (byte x : rbsp) {
            if (zeros >= 2 && (x & 0xFF) <= 3) { o.write(3); zeros = 0; }
            o.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    /** G.711 mu-law samples of the tone (440 Hz at 8 kHz) from sample number n on. */
    public static byte[] pcmuTone(long n, int count) {
        byte[] out = new byte[count];
        for (int k = 0; k < count; k++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * (n + k) / 8000.0));
            int sign = v < 0 ? 0x80 : 0;
            v = Math.min(Math.abs(v), 32635) + 0x84;
            int exp = 7;
            for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1) exp--;
            out[k] = (byte) ~(sign | exp << 4 | (v >> (exp + 3) & 0x0F));
        }
        return out;
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits put(int value, int bits) {
            for (int k = bits - 1; k >= 0; k--) {
                cur = (cur << 1) | ((value >> k) & 1);
                if (++n == 8) { out.write(cur); cur = 0; n = 0; }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return put(0, len - 1).put(v + 1, len);
        }

        Bits se(int v) { return ue(v > 0 ? 2 * v - 1 : -2 * v); }

        Bits align() { return n == 0 ? this : put(0, 8 - n); }

        byte[] bytes() {
            if (n > 0) put(0, 8 - n);
            return out.toByteArray();
        }
    }
}
