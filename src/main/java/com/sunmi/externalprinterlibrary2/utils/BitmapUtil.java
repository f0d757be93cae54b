/*
 * Converts a Bitmap into a 1-bit raster: a 4-byte header followed by rows of packed dots. Each
 * pixel takes one bit, the most significant bit is leftmost, and a set bit is a dark dot.
 * Optionally the image is first dithered to pure black and white by error diffusion.
 */
package com.sunmi.externalprinterlibrary2.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtil {

    /**
     * Luminance below 200 out of 255 prints a dot, so a mid grey such as (150,150,150) becomes
     * black.
     */
    private static byte RGB2Gray(int r, int g, int b) {
        return (byte) (0.299 * r + 0.587 * g + 0.114 * b < 200 ? 0x01 : 0x00);
    }

    public static byte[] getBytesFromBitmap(Bitmap bmp, boolean isDither) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Rows are padded to whole bytes: a width of 10 gives (9)/8+1 = 2 bytes per row.
        int widthInBytes = (width - 1) / 8 + 1;
        int t;
        byte[] b = new byte[height * widthInBytes + 4];
        // The header stores bytes-per-row and then height, each as a little-endian 16-bit value.
        b[0] = (byte) widthInBytes;
        b[1] = (byte) (widthInBytes >> 8);
        b[2] = (byte) height;
        b[3] = (byte) (height >> 8);

        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        if (isDither) {
            int[] g = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pArr = pixels[y * width + x];
                    if (Color.alpha(pArr) == 0) pArr = 0xffffffff;
                    // Fixed-point luminance: the weights sum to 65536, so shifting right by 16
                    // gives a value from 0 to 255.
                    int G = Color.red(pArr) * 19595 + Color.green(pArr) * 38469 + Color.blue(pArr) * 7472;
                    g[y * width + x] = G >> 16;
                }
            }
            // Floyd-Steinberg style error diffusion
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int G = g[y * width + x];
                    // t is the rounding error. A value of 200 goes white and carries -55 to its
                    // neighbours, while 100 goes black and carries +100.
                    if (G >= 128) {
                        pixels[y * width + x] = 0xffffffff;
                        t = G - 255;
                    } else {
                        pixels[y * width + x] = 0xff000000;
                        t = G;
                    }
                    // The error goes 3/8 right, 3/8 down and 1/4 down-right. The last column
                    // passes it only downward, the last row only rightward, and the bottom-right
                    // pixel passes none.
                    if (x < width - 1 && y < height - 1) {
                        g[y * width + x + 1] += 3 * t / 8;
                        g[(y + 1) * width + x] += 3 * t / 8;
                        g[(y + 1) * width + x + 1] += t / 4;
                    } else if (x == width - 1 && y < height - 1) {
                        g[(y + 1) * width + x] += 3 * t / 8;
                    } else if (x < width - 1 && y == height - 1) {
                        g[y * width + x + 1] += t / 4;
                    }
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pix = pixels[y * width + x];
                if (Color.alpha(pix) == 0) pix = 0xffffffff;
                int red = (pix & 0x00FF0000) >> 16;
                int green = (pix & 0x0000FF00) >> 8;
                int blue = pix & 0x000000FF;
                int gray = RGB2Gray(red, green, blue);
                // The buffer starts zeroed, so the OR sets only dark bits. For example, x = 9
                // lands in row byte 1 at bit 6.
                b[y * widthInBytes + x / 8 + 4] |= (byte) (gray << (7 - x % 8));
            }
        }
        return b;
    }

}
