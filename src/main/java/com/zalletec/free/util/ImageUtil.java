/*
 * Maps the EXIF orientation tag of a JPEG held in memory to the degrees the picture must be
 * turned; anything that is not a plain quarter turn counts as 0.
 */
package com.zalletec.free.util;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImageUtil {
    private ImageUtil() {}

    /**
     * The EXIF orientation of a JPEG as 0, 90, 180 or 270 degrees; 0 where it has none or cannot
     * be read.
     */
    public static int getOrientation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // A missing tag reads as ORIENTATION_NORMAL and lands in default; flipped and
            // transposed values also give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
