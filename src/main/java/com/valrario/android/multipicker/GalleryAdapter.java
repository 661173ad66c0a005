/*
 * Shows the device images held in `items` as a grid of cropped thumbnails loaded through Picasso,
 * with an optional check mark that mirrors each item's `selected` flag. Each row's views are
 * looked up once and kept in a `ViewHolder` stored as the row's tag. The picker activity reads
 * that same tag to update a check mark when the user taps it. Because check mark visibility is
 * chosen only when a row is first inflated, `showCheckboxes` has to be set before the grid builds
 * any rows.
 */
package com.valrario.android.multipicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public final class GalleryAdapter extends BaseAdapter {
    /**
     * Read when a row is inflated (visibility) and again on every bind (selected state).
     */
    boolean showCheckboxes;
    /**
     * Filled and changed by the caller, which must call `notifyDataSetChanged` afterwards for the
     * grid to redraw.
     */
    ArrayList<ImageItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public GalleryAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is replaced.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null `convertView` means a fresh row, so its children are looked up once; recycled
        // rows reuse the holder from their tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_gallery, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image_on_device);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.image_checkbox);
            if (showCheckboxes)
                holder.checkbox.setVisibility(View.VISIBLE);
            else
                holder.checkbox.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();


        holder.image.setTag(position);

        // asynchronously load image
        Picasso.with(context).load(items.get(position).path)
                .resizeDimen(R.dimen.item_image_gallery, R.dimen.item_image_gallery).centerCrop().into(holder.image, null);

        // Recycled rows may still show another item's state, so the check mark is reset from the
        // model on every bind.
        if (showCheckboxes)
            holder.checkbox.setSelected(items.get(position).selected);


        return convertView;
    }

    public final class ViewHolder {
        ImageView image; // image
        ImageView checkbox; // check mark
    }
}
