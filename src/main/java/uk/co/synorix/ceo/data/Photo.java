package uk.co.synorix.ceo.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Photo {

    /** Decodes the picture at the given path scaled down by a power of two to about w x h. */
    public static Bitmap decodeSampledBitmapFromResource(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outHeight / (options.inSampleSize * 2) >= h && options.outWidth / (options.inSampleSize * 2) >= w)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
