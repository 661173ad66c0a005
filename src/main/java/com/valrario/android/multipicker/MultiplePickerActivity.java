package com.valrario.android.multipicker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;

public class MultiplePickerActivity extends ActionBarActivity {

    String action;

    /*
    List of Images (disk / sd card)
     */
    GalleryAdapter adapter;

    GridView gridGallery;
    Button okButton;
    EditText captionInput;

    /**
     * توضیح عکس درخواست شده یا خیر صادر شده است
     */
    boolean withCaption;

    /**
     * Whether the caption field has already been focused once.
     */
    boolean captionFocusRequested = false;

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String caption = captionInput.getEditableText().toString().trim();

            // With a caption requested and a blank field, the first press just focuses the field
            // and shows the keyboard. The flag makes a second press return anyway, so with
            // `withCaption` true and caption "" the result is sent on the second press.
            if (withCaption && caption.isEmpty() && !captionFocusRequested) {
                //  رجوع به توضیح عکس

                captionFocusRequested = true;

                //  مطمئن شوید که فضای کلید نمایش داده شده است
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(captionInput, 0);

                captionInput.requestFocus();

            } else {
                //  موارد انتخاب شده را انتخاب کرده
                //  و آنها را برگرداند

                ArrayList<ImageItem> selectedItems = new ArrayList<>();
                // Selected items are collected in grid order, then their paths are copied into an
                // array sized to that count; with nothing selected the array has length 0.
                for (int j = 0; j < adapter.items.size(); j++) {
                    if (adapter.items.get(j).selected) {
                        selectedItems.add(adapter.items.get(j));
                    }
                }
                String selectedPaths[] = new String[selectedItems.size()];
                for (int j = 0; j < selectedPaths.length; j++) {
                    selectedPaths[j] = selectedItems.get(j).path;
                }
                Intent i = new Intent().putExtra("all_path", selectedPaths);
                // A whitespace-only caption has already been trimmed to empty and is sent as a
                // null extra rather than "".
                i.putExtra("caption", caption.isEmpty() ? null : caption);
                setResult(RESULT_OK, i);
                finish();
            }
        }
    };

    /**
     * به محض قرار دادن صفحه ( کلیک روی گالری ) رویداد را تکان داد
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Flips the flag in the model, then updates only the tapped row's check mark through
            // its `ViewHolder` tag instead of redrawing the grid.
            adapter.items.get(position).selected = !adapter.items.get(position).selected;

            //  حالت باید فعال شود
            GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) view.getTag();
            holder.checkbox.setSelected(adapter.items.get(position).selected);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_multipicker);

        action = getIntent().getAction();
        // Without an action nothing is loaded and no result is set.
        if (action == null) {
            finish();
            return;
        }

        gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setFastScrollEnabled(true);
        adapter = new GalleryAdapter(getApplicationContext());

        // only in multiple pick mode: show the OK button and allow selecting items
        if (action.equalsIgnoreCase("valrario.ACTION_MULTIPLE_PICK")) {

            findViewById(R.id.page_multipicker_ok_button)
                    .setVisibility(View.VISIBLE);

            gridGallery.setOnItemClickListener(itemClickListener);

            // Set before `setAdapter` so rows get visible check marks when they are inflated.
            adapter.showCheckboxes = true;

        }

        gridGallery.setAdapter(adapter);

        okButton = (Button) findViewById(R.id.page_multipicker_ok_button);
        okButton.setOnClickListener(okClickListener);


        // The media query runs off the UI thread; the adapter's list is touched only inside
        // `runOnUiThread`.
        new Thread() {
            @Override
            public void run() {

                ArrayList<ImageItem> items = new ArrayList<>(); // container for images on device or sd card

                String[] projection = {Media.DATA, Media._ID};

                Cursor imageCursor =
                        managedQuery(Media.EXTERNAL_CONTENT_URI, projection, null, null, Media._ID);


                if (imageCursor != null && imageCursor.getCount() > 0) {
                    while (imageCursor.moveToNext()) {
                        ImageItem item = new ImageItem();

                        item.path = "file://" + imageCursor.getString(imageCursor.getColumnIndex(Media.DATA));
                        items.add(item);

                    }
                }

                // The query sorts by ascending `_ID`, so reversing puts higher IDs first; for
                // example, IDs 3, 7, 9 appear as 9, 7, 3.
                Collections.reverse(items);
                runOnUiThread(() -> {
                    adapter.items.clear();
                    adapter.items.addAll(items);
                    adapter.notifyDataSetChanged();
                });

            }
        }.start();

        withCaption = getIntent().getBooleanExtra("valrario.WITH_CAPTION", false);

        captionInput = (EditText) findViewById(R.id.page_multipicker_caption);
        // With no caption field, the OK button is stretched to the full row width.
        if (!withCaption) {
            captionInput.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = okButton.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            okButton.setLayoutParams(layoutParams);
        }

    }

}
