/*
 * Shows the images stored for one channel in a swipeable pager, opening on the first image whose
 * URL contains the requested image id. onCreate reads the channel and image ids from the launching
 * Intent, builds the title from the channel's name, loads the channel's image URLs from the
 * message database, chooses the start page and hands the URL array to the inner adapter. The
 * action-bar subtitle follows the current page as position over total. Each page loads its image
 * with Picasso and turns on its save button only after the image has loaded; the button passes the
 * shown bitmap to saveBitmap, which writes it out as a JPEG. The current page is kept in the
 * instance state and takes priority over the id search when the page is recreated.
 */
package com.bradeno.android.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.db.MessageDbManager;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

public class ImageViewerPage extends BasePage {
	protected static String TAG = "ImageViewerPage";
	/**
	 * Receives a 1-based position and the page count, so the third of ten images reads "3/10".
	 */
	private static String SUBTITLE_FORMAT = "%d/%d";
	
    private ViewPager pager;
    String channelId;
    String imageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.page_imageviewer);
        
        channelId = getIntent().getStringExtra("channel_id");
        imageId = getIntent().getStringExtra("img_id");

        ChannelDbManager channelDbManager = new ChannelDbManager(getApplication());
        String channelName = channelDbManager.getChannel(channelId).name;
        setTitle(ListAdapterHelper.getString(R.string.images_in) + " " + channelName);

        MessageDbManager messageDbManager = new MessageDbManager(this);
        String[] images = messageDbManager.getImageUrlsInChannel(channelId);
        
        // Stays 0, the first image, when no URL contains the id; otherwise the earliest match
        // wins, because the loop breaks at the first URL that contains the id as a substring.
        int startFrom = 0;
        for (int i=0; i < images.length; ++i) {
        	if (images[i].contains(imageId)) {
        		startFrom = i;
        		break;
        	}
        }
        
        // A saved position overrides the id search, so after recreation the user stays on the page
        // they had swiped to.
        if (savedInstanceState != null) {
            startFrom = savedInstanceState.getInt(STATE_POSITION);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(getApplicationContext(), images));
        pager.setCurrentItem(startFrom);
        // Set here by hand because the page-change listener is attached only afterwards and does
        // not fire for this initial setCurrentItem.
        getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), SUBTITLE_FORMAT, startFrom + 1, pager.getAdapter().getCount()));

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), SUBTITLE_FORMAT, position + 1, pager.getAdapter().getCount()));
            }
        });
    }
	
	@Override
	protected void onResume() {
		BasePage.currentPage = TAG;
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home ) {
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}

    /**
     * Bundle key written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_POSITION = "STATE_POSITION";

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }
    
	/**
	 * Left empty; this page does all of its setup in onCreate.
	 */
	@Override 
	protected final void setupContent() {}
    
    /**
     * Builds one page view per URL, in array order; the view itself is the key object the pager
     * tracks.
     */
    private final class ImagePagerAdapter extends PagerAdapter {
        private String[] images;
        private LayoutInflater inflater;
        private Context context;

        ImagePagerAdapter(Context context, String[] images) {
        	this.context = context;
            this.images = images;
            // Views are inflated with the activity's inflater, while Picasso is given the
            // application context passed to the constructor.
            inflater = getLayoutInflater();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so removing it detaches that
            // page.
            container.removeView((View) object);
        }

        @Override
        public final int getCount() {
            return images.length;
        }

        @Override
        public final Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.page_imageviewer_image, view, false);
            assert imageLayout != null;
            final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
            // Users can zoom to at most 2.25 times the fitted size.
            photoView.setMaximumScale(2.25f);
            final ProgressBar loadingView = (ProgressBar) imageLayout.findViewById(R.id.loading);
            final TextView saveButton = (TextView) imageLayout.findViewById(R.id.imageviewer_saveimage);
            // The button stays disabled until Picasso reports success, so a click cannot read a
            // drawable that has not been loaded yet.
            saveButton.setEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
            
            Picasso.with(context).load(images[position])
            	.into(photoView, new Callback() {
                    @Override
                    public final void onSuccess() {
                        loadingView.setVisibility(View.GONE);
                        saveButton.setEnabled(true);
                        
                        // The listener is attached only after the load succeeds, when the
                        // PhotoView holds the loaded image.
                        saveButton.setOnClickListener(new View.OnClickListener() {
                        	@Override
                        	public final void onClick(View v) {
                        		Bitmap b = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
                        		saveBitmap(b);
                        	}
                        });
                    }

                    @Override
                    public final void onError() {
                    	// On failure the spinner is hidden and saving stays disabled for this
                    	// page.
                    	loadingView.setVisibility(View.GONE);
                    	saveButton.setEnabled(false);
                    }
                });
            
            // The inflated layout is both added to the container and returned as the page key;
            // isViewFromObject matches it by equality.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
    
    /**
	 * Save output to image
	 */
	protected final void saveBitmap(Bitmap bitmap) {
		try {
			// mkdirs creates any missing parent directories; its return value is ignored, so a
			// directory that already exists is not an error.
			File projDir = new File(app.getPathPrefix() + File.separator);
			projDir.mkdirs();
			// The name is the current time in milliseconds, for example 123456789.jpg, so two
			// saves within the same millisecond would produce the same name.
			String fileName = new Date().getTime() + ".jpg";
			File savedFile = new File(projDir, fileName);
			OutputStream fout = new FileOutputStream(savedFile);
			try {
				// Quality 80 on the 0 to 100 JPEG scale.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
				fout.flush();
			} finally {
				fout.close();
			}
			
			Toast.makeText(this, R.string.save_image_success, Toast.LENGTH_LONG).show();
			// Below KitKat a media-mounted broadcast for the file triggers a rescan; from KitKat
			// on, only the single file is scanned so it shows up in media apps.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(savedFile)));
			} else {
				MediaScannerConnection.scanFile(this, new String[] { savedFile.getAbsolutePath() }, null,  null);
	        } 
			 
		} catch (Exception e) {
			// Any failure, whether creating the file, writing it or scanning it, ends in a generic
			// try-again toast.
			e.printStackTrace();
			Toast.makeText(this, R.string.found_problem_tryagain, Toast.LENGTH_LONG).show();
		}
	}
}
