/*
 * Shows sticker thumbnails from a list of file names. Each name is mapped to a PNG under the app's
 * files directory and loaded with Picasso. Each row keeps its ImageView in a small holder tag, so
 * a recycled row skips the view lookup.
 */
package com.bradeno.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;

import java.util.ArrayList;

public class StickerThumbnailAdapter extends BaseAdapter {

    protected FragmentActivity activity;

    /**
     * Kept as passed, so changes the caller makes to this list are seen here.
     */
    private ArrayList<String> fileNames;

    public StickerThumbnailAdapter(FragmentActivity activity, ArrayList<String> fileNames) {
        this.activity = activity;
        this.fileNames = fileNames;
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public Object getItem(int i) {
        return getFileName(i);
    }

    private String getFileName(int i) {
        return fileNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private static final class ThumbnailHolder {

        public ImageView thumbnail;

        public ThumbnailHolder(ImageView thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        ImageView thumbnail;

        if (row == null) {
            row = LayoutInflater.from(activity)
                    .inflate(R.layout.sticker_thumbnail, parent, false);

            assert row != null;
            thumbnail = (ImageView) row.findViewById(R.id.sticker_thumbnail);
            row.setTag(new ThumbnailHolder(thumbnail));
        } else {
            thumbnail = ((ThumbnailHolder) row.getTag()).thumbnail;
        }

        // The name's parts form the path. For example, "12_3" gives
        // <files>/sticker/12/thumbnail/3.png, and "12_3_a" gives
        // <files>/sticker/12/thumbnail/3_a.png.
        String[] parts = getFileName(i).split("_");
        String rootDir = "file://" + VorApp.getInstance().getFilesDir();
        String thumb = rootDir + "/sticker/" + parts[0] + "/thumbnail/" + parts[1];
        // A name with fewer than two parts throws on parts[1]. Parts beyond the third are dropped.
        if (parts.length == 3) {
            thumb += "_" + parts[2];
        }
        thumb += ".png";

        Picasso
                .with(activity)
                .load(thumb)
                .into(thumbnail, null);

        return row;
    }
}
