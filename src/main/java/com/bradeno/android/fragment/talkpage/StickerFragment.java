/*
 * Shows the talk page's sticker picker: a bar of sticker sets, a grid of thumbnails, and an
 * enlarged preview that is clicked to select. onCreate caches the host TalkPage and the sticker
 * folder. onCreateView binds the views, fits the panel around the talk page's other fragments and
 * attaches a gesture detector to the grid. onResume rebuilds the set bar from the folders under
 * the sticker directory and loads the history set. A grid tap puts the preview at the clamped tap
 * position the detector recorded, and clicking the preview records the use and broadcasts the
 * sticker id.
 */
package com.bradeno.android.fragment.talkpage;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.squareup.picasso.Picasso;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.bradeno.android.adapter.StickerThumbnailAdapter;
import com.bradeno.android.fragment.BlankFragment;
import com.bradeno.android.page.StickerSetListPage;
import com.bradeno.android.page.TalkPage;
import com.valravio.core.database.StickerDbManager;
import com.valravio.library.NaturalOrderComparator;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements KeyProvider with a fixed key, and OnClickListener for taps that the root view handles
 * itself; the set bar and the grid have their own listeners.
 */
public class StickerFragment extends Fragment
        implements View.OnClickListener, ListAdapterHelper.KeyProvider {

    @Bind(R.id.sticker_grid) protected GridView stickerGrid;
    @Bind(R.id.stickerset_bar) protected LinearLayout stickerSetBar;
    @Bind(R.id.sticker_preview_wrapper) protected View stickerPreviewWrapper;
    @Bind(R.id.sticker_preview) protected ImageView stickerPreview;
    /**
     * Cast in onCreate, so the fragment must be attached to a TalkPage.
     */
    private TalkPage talkPage;
    /**
     * Sticker root under the app's files dir, with a trailing slash so set names can be appended
     * directly, as in <stickerDir><set>/thumbnail.
     */
    private String stickerDir;
    /**
     * Created in onCreateView and fed only by the grid's touch listener.
     */
    private GestureDetectorCompat gestureDetector;

    @Override
    public final String getKey() {
        return "StickerFragment";
    }

    @Override
    public void onClick(View v) {
        // A tap handled by the root view itself asks the talk page to pop its overlays.
        talkPage.popOverlays();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        talkPage = (TalkPage) getActivity();
        stickerDir = talkPage.getFilesDir() + "/sticker/";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, container, false);
        assert view != null;
        // Fills the four @Bind fields; the code below uses stickerGrid and stickerPreviewWrapper,
        // so binding has to come first.
        ButterKnife.bind(this, view);

        Bundle args = getArguments();
        // Missing arguments count as false and take the standalone branch.
        boolean fromBottomFragment = (args != null) &&
                args.getBoolean("above_bottom_fragment", false);
        if (fromBottomFragment) {
            FragmentManager fm = talkPage.getSupportFragmentManager();
            // A bottom padding equal to the bottom fragment's measured height keeps the stickers
            // above it, so that fragment must already be present and laid out.
            view.setPadding(0, 0, 0,
                    fm.findFragmentById(R.id.talkpage_bottom_fragment)
                            .getView().getMeasuredHeight());
        } else {
            view.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // When standalone, the panel wraps its content and puts a BlankFragment in the above
            // slot. The transaction is added to the back stack as "above_fragment", so Back undoes
            // the replacement.
            BlankFragment blankFragment = new BlankFragment();
            talkPage.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.talkpage_above_fragment, blankFragment)
                    .addToBackStack("above_fragment")
                    .commit();
        }

        view.setOnClickListener(this);

        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
            }

            // Remembers where the preview goes: offset from the tap and clamped inside the grid.
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                int previewSize = ListAdapterHelper.dpToPx(59);
                // maxX and maxY keep twice the preview size clear of the grid's far edges.
                int previewPadding = previewSize * 2;
                int margin = ListAdapterHelper.dpToPx(2);
                float previewX;
                float previewY;
                previewX = motionEvent.getX();
                // Example: if dpToPx(59) is 118, dpToPx(2) is 4 and the grid is 720 wide, a tap at
                // x=100 gives -18, which is raised to 4. A tap at x=700 gives 582, which is
                // lowered to maxX = 720 - 236 = 484. If the grid is narrower than previewPadding
                // plus margin, maxX is below margin and the later check wins.
                previewX -= previewSize;
                if (previewX < margin) {
                    previewX = margin;
                }
                float maxX = stickerGrid.getMeasuredWidth() - previewPadding;
                if (previewX > maxX) {
                    previewX = maxX;
                }
                touchX = previewX;

                previewY = motionEvent.getY();
                previewY -= previewSize;
                if (previewY < margin) {
                    previewY = margin;
                }
                float maxY = stickerGrid.getMeasuredHeight() - previewPadding;
                if (previewY > maxY) {
                    previewY = maxY;
                }
                touchY = previewY;
                // The result is ignored by the touch listener, so returning false has no effect on
                // the grid.
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                // Any scroll over the grid hides a preview that is showing.
                stickerPreviewWrapper.setVisibility(View.GONE);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                return false;
            }
        });
        stickerGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This listener runs before the grid's own touch handling. On a tap, onSingleTapUp
                // has updated touchX and touchY before onStickerItemClick reads them.
                gestureDetector.onTouchEvent(event);
                // Returning false lets the grid still scroll and report item clicks.
                return false;
            }
        });

        return view;
    }

    /**
     * Preview position in pixels from the last single tap, already offset and clamped. Both are 0
     * until the first tap.
     */
    float touchX;
    float touchY;

    @Override
    public void onResume() {
        super.onResume();
        // One 32dp-square LayoutParams object with 4dp margins is shared by every icon in the bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ListAdapterHelper.dpToPx(32),
                ListAdapterHelper.dpToPx(32));
        int margin = ListAdapterHelper.dpToPx(4);
        lp.setMargins(margin, margin, margin, margin);

        // The bar is rebuilt on every resume, so it is cleared first to avoid duplicate icons and
        // to pick up set folders that changed.
        stickerSetBar.removeAllViews();

        // The history icon comes first and starts highlighted, matching the
        // loadStickerSet("history") call at the end.
        ImageView iconView = new ImageView(getActivity());
        iconView.setTag("history");
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setLayoutParams(lp);
        iconView.setBackgroundResource(R.drawable.sticker_set_selected);
        iconView.setImageResource(R.drawable.ic_stickerset_history);
        iconView.setOnClickListener(stickerSetClickListener);
        stickerSetBar.addView(iconView);

        File dir = new File(stickerDir);
        File[] files = dir.listFiles();
        if (files != null) {
            // Each subdirectory becomes a set icon tagged with its folder name, in whatever order
            // listFiles returns, which File does not define. Plain files are skipped, and a null
            // from listFiles leaves only the history and add-more icons.
            for (File file : files) {
                String absolutePath = file.getAbsolutePath();
                if (file.isDirectory()) {
                    iconView = new ImageView(getActivity());
                    iconView.setTag(file.getName());
                    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iconView.setLayoutParams(lp);
                    iconView.setBackgroundResource(R.drawable.sticker_set);
                    // Picasso loads <set>/icon.png into the icon asynchronously, with no callback.
                    Picasso.with(getActivity())
                            .load("file://" + absolutePath + "/icon.png")
                            .into(iconView, null);
                    iconView.setOnClickListener(stickerSetClickListener);
                    stickerSetBar.addView(iconView);
                }
            }
        }
        iconView = new ImageView(getActivity());
        // The "addmore" tag makes stickerSetClickListener open StickerSetListPage instead of
        // loading a set.
        iconView.setTag("addmore");
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setLayoutParams(lp);
        iconView.setBackgroundResource(R.drawable.sticker_set);
        iconView.setImageResource(R.drawable.stickerset_more);
        iconView.setOnClickListener(stickerSetClickListener);
        stickerSetBar.addView(iconView);

        loadStickerSet("history");
    }

    /**
     * Builds the sticker id list for a set tag and hands it to a new grid adapter. "history" reads
     * ids from StickerDbManager. Any other tag lists its thumbnail folder, sorts it in natural
     * order and maps each file to "<tag>_<name>", so cats/thumbnail holding 10.png and 2.png
     * yields cats_2, then cats_10.
     */
    protected final void loadStickerSet(String tag) {
        ArrayList<String> thumbList = new ArrayList<String>();
        if (tag.equals("history")) {
            thumbList = new StickerDbManager(getActivity()).getList();
        } else {
            File dir = new File(stickerDir + tag + "/thumbnail");
            File[] files = dir.listFiles();
            // listFiles gives null when <set>/thumbnail is missing or unreadable: the grid is then
            // empty.
            List<File> fileList = Arrays.asList(files != null ? files : new File[0]);
            Collections.sort(fileList, new NaturalOrderComparator());
            for (File f : fileList) {
                // replace removes every ".png" in the name, not only a trailing one.
                String candidateName = f.getName().replace(".png", "");
                thumbList.add(tag + "_" + candidateName);
            }
        }
        // Switching sets hides any preview left over from the previous set.
        stickerPreviewWrapper.setVisibility(View.GONE);
        StickerThumbnailAdapter thumbnailAdapter = new StickerThumbnailAdapter(getActivity(), thumbList);
        stickerGrid.setAdapter(thumbnailAdapter);
    }

    @OnItemClick(R.id.sticker_grid)
    public void onStickerItemClick(AdapterView<?> parent, View v, int position) {
        // Grid items are the id strings built by loadStickerSet or read from the history list.
        String id = (String) parent.getItemAtPosition(position);
        // setX and setY need API 11, so older devices skip the preview and select the tapped
        // sticker at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            String[] idParts = id.split("_");
            String rootDir = "file://" + VorApp.getInstance().getFilesDir();
            String tappedImagePath = rootDir + "/sticker/" + idParts[0] +
                    "/image/" + idParts[1];
            // Read as StickerThumbnailAdapter reads it: a third part stays in the file name.
            if (idParts.length == 3) {
                tappedImagePath += "_" + idParts[2];
            }
            String path = tappedImagePath + ".png";
            Picasso
                    .with(getActivity())
                    .load(path)
                    .noFade()
                    .into(stickerPreview, null);
            // The id rides on the preview's tag, so onStickerSelect can read it when the preview
            // is clicked.
            stickerPreview.setTag(id);
            stickerPreview.setX(touchX);
            stickerPreview.setY(touchY);
            // The wrapper, not the image, is shown; scrolling and changing sets hide it the same
            // way.
            stickerPreviewWrapper.setVisibility(View.VISIBLE);
        } else {
            // Here the tapped cell carries the id, and the sticker is selected without a preview.
            v.setTag(id);
            onStickerSelect(v);
        }
    }

    @OnClick(R.id.sticker_preview)
    protected void onStickerSelect(View v) {
        // Both callers set the tag to a sticker id string before this runs.
        String stickerId = (String) v.getTag();
        // Stores the current time in milliseconds as the sticker's use time, then broadcasts the
        // id as wt.STICKER_SELECT with the extra sticker_id.
        new StickerDbManager(getActivity()).updateSticker(stickerId, new Date().getTime());
        Intent intent = new Intent("wt.STICKER_SELECT");
        intent.putExtra("sticker_id", stickerId);
        BroadcastSender.send(this, intent);
    }

    /**
     * Shared by every set icon: it clears all highlights, highlights the clicked icon, then acts
     * on its tag. Being a field initializer, it exists before onResume attaches it.
     */
    private View.OnClickListener stickerSetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < stickerSetBar.getChildCount(); i++) {
                View child = stickerSetBar.getChildAt(i);
                child.setBackgroundResource(R.drawable.sticker_set);
            }
            v.setBackgroundResource(R.drawable.sticker_set_selected);
            String tag = (String)v.getTag();
            if (tag.equals("addmore")) {
                Intent intent = new Intent(getActivity(), StickerSetListPage.class);
                startActivity(intent);
            } else {
                loadStickerSet(tag);
            }
        }
    };
}
