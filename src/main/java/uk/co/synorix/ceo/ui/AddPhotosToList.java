/*
 * Turns a list of photo file paths into rows with a thumbnail and the file's name. Rows are reused
 * when offered, but the bitmap is decoded from the file again on every getView call.
 */
package uk.co.synorix.ceo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import uk.co.synorix.ceo.R;
import uk.co.synorix.ceo.data.Photo;

/** The photos taken for a PCN: a thumbnail and the file name of each. */
public class AddPhotosToList extends ArrayAdapter<String> {

    public AddPhotosToList(Context context, ArrayList<String> photos) {
        super(context, R.layout.row_photo, photos);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A reused row keeps its old views, and both are overwritten below, so an earlier photo
        // cannot stay visible.
        if (row == null) row = LayoutInflater.from(getContext()).inflate(R.layout.row_photo, parent, false);
        // The image is decoded at the largest power-of-two reduction that keeps both sides at
        // least 100. For a 4000 x 3000 picture the factor doubles while 3000/(2s) stays at least
        // 100, so it stops at 16 and gives a 250 x 187 bitmap.
        String path = getItem(position);
        ((ImageView) row.findViewById(R.id.img_photo)).setImageBitmap(Photo.decodeSampledBitmapFromResource(path, 100, 100));
        ((TextView) row.findViewById(R.id.txt_photo_name)).setText(new File(path).getName());
        return row;
    }
}
