/*
 * Runs the home screen: a toolbar, a pager with four fragment tabs, a button for creating a group,
 * and a local broadcast receiver that pops shown fragments. onCreate binds the views with
 * ButterKnife, then runs setupContent, then creates the receiver and shows a what's-new dialog
 * when the stored version is older than the installed one. onResume sends users who have no
 * session to FirstPage; otherwise it registers the receiver, which onPause unregisters, and clears
 * one back-stack entry. The back button pops a fragment entry first and closes the page only when
 * the back stack is empty.
 */
package com.bradeno.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.fragment.ChannelListFragment;
import com.bradeno.android.fragment.FavoriteChannelFragment;
import com.bradeno.android.fragment.GroupDetailFragment;
import com.bradeno.android.fragment.UserRegisterDialog;
import com.bradeno.android.fragment.mainpage.RecentFragment;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.util.ListAdapterHelper;

public class MainPage extends BasePage {
    @Bind(R.id.mainpage_tab_layout) protected TabLayout mTabLayout;
    @Bind(R.id.toolbar) protected Toolbar mToolbar;
    @Bind(R.id.mainpage_pager) protected ViewPager mViewPager;

    /**
     * Both arrays are indexed by tab position and line up with the adapter's fragment classes:
     * recent, groups, friends, favorite.
     */
    protected int[] tabLayoutIds = { R.layout.item_main_tab_recent, R.layout.item_main_tab_group, R.layout.item_main_tab_friend, R.layout.item_main_tab_favorite };
    protected int[] tabTitleIds = { R.string.mainpage_recent, R.string.mainpage_groups, R.string.mainpage_friends, R.string.mainpage_favorite };
    
    protected FragmentManager fragmentManager;
    protected MainPagerAdapter pagerAdapter;
    protected IntentFilter filter;
    protected BroadcastReceiver receiver;
    
    /**
     * Creates each tab's fragment by reflection from its class.
     */
    final class MainPagerAdapter extends FragmentPagerAdapter {
    	@SuppressWarnings("unchecked")
		Class<? extends Fragment>[] fragmentClasses = new Class[]  {
    			RecentFragment.class,
    			ChannelListFragment.class,
    			GroupDetailFragment.class,
    			FavoriteChannelFragment.class
    	};
    	
		public MainPagerAdapter(FragmentManager fm) { super(fm); }
		
		@Override
		public Fragment getItem(int position) {
			// Remains null when newInstance throws, and the exception is only printed.
			Fragment fragment = null;
			
			try {
				fragment = fragmentClasses[position].newInstance();
				Bundle args = new Bundle();
				// Each tab fragment receives the flag with_overflow_menu set to true.
				args.putBoolean("with_overflow_menu", true);
				fragment.setArguments(args);
			} catch (Exception e) { e.printStackTrace(); }			

			return fragment;
		}

		@Override
		public int getCount() {
			// The count comes from the title array, so the class, layout and title arrays must all
			// keep the same length of four.
			return MainPage.this.tabTitleIds.length;
		}
    };
    
    /**
     * popBackStack is asynchronous; the return value only says whether there was an entry to pop.
     */
    protected final boolean popFragmentBackStack() {
    	boolean isFragmentHidden = false;
		if (fragmentManager.getBackStackEntryCount()>0) {
			isFragmentHidden = true;
			fragmentManager.popBackStack();
		}
		
		return isFragmentHidden;
	}
    
	@Override
	public void onBackPressed() {
		boolean isFragmentHidden = popFragmentBackStack();
		if (!isFragmentHidden) super.onBackPressed();
	}
	
	@Override 
	protected final void setupContent() {
		// toolbar
		setSupportActionBar(mToolbar);
	    getSupportActionBar().setIcon(R.drawable.ic_launcher);
		// popFragmentBackStack uses this field, so setupContent must run before the back handling,
		// the receiver or onResume can use it.
		fragmentManager = getSupportFragmentManager();
		getSupportActionBar().setTitle(ListAdapterHelper.getString(tabTitleIds[0]));
		
	    // paging
	    pagerAdapter = new MainPagerAdapter(fragmentManager);
		// With four tabs, a limit of three keeps every tab's fragment alive while any one of them
		// is shown.
		mViewPager.setOffscreenPageLimit(3); // preload for 3 pages
	    mViewPager.setAdapter(pagerAdapter);
	    
	    // tab layout
	    mTabLayout.setupWithViewPager(mViewPager);
	    mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Moves the pager itself and sets the toolbar title from the same tab index.
				mViewPager.setCurrentItem(tab.getPosition());
				getSupportActionBar().setTitle(ListAdapterHelper.getString(tabTitleIds[tab.getPosition()]));
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
	    });
	    
	    // set tab views
	    for(int i=0; i<mTabLayout.getTabCount(); ++i) {
	    	// The tabs come from the adapter, so the tab count is four and each index is valid in
	    	// tabLayoutIds.
	    	TabLayout.Tab tab = mTabLayout.getTabAt(i);
	    	tab.setCustomView(tabLayoutIds[i]);
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "MainPage";
        setContentView(R.layout.page_main);
        // Must run before setupContent, which uses the bound toolbar, pager and tab layout.
        ButterKnife.bind(this);
        setupContent();
        
        // event handler for child
   		filter = new IntentFilterBuilder()
	   		.addAction("wt.PAGE_HIDE_FRAGMENT")
	   		.addAction("wt.SHOW_MEMBER_PROFILE_FRAGMENT")
	  			.filter;

   		// Only the hide-fragment action causes work here; it pops the top back-stack entry.
   		receiver = new BroadcastReceiver() {
   			public final void onReceive(Context context, Intent intent) {
   				if ("wt.PAGE_HIDE_FRAGMENT".equals(intent.getAction()))
   					popFragmentBackStack();
   			}
   		};
   		
   		// The hardware volume keys control the music stream while this page is in front.
   		setVolumeControlStream( AudioManager.STREAM_MUSIC );
   		
        // check for update and info
        if (AppPreferences.getBackendInt("package_version", 0) < this.getVersionCode()) {
    		// For example, a stored version of 0 (first run) against an installed version of 12
    		// shows the dialog; the new code is then stored, so it appears once after each
    		// upgrade.
    		new MaterialDialog.Builder(this)
    			.title(R.string.what_new)
    			.content(R.string.feature_details)
    			.show();

    		AppPreferences.putBackendInt("package_version", this.getVersionCode());
        }
        
	}

	@OnClick(R.id.fab_action_create_new_group)
	public void onFabCreateGroupClick(View view) {
    	// Unregistered users get a dialog offering registration, while registered users go
    	// straight to the group form.
    	boolean isRegistered = MyProfile.isRegistered();
    	
		if (!isRegistered) 
			new MaterialDialog.Builder(MainPage.this)
				.content(R.string.notice_unregistered)
				.positiveText(R.string.register_now)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public final void onClick(MaterialDialog dialog, DialogAction which) {
						new UserRegisterDialog(MainPage.this);
					}
				})
				.negativeText(R.string.not_now)
				.show();	
		
		if (isRegistered) startActivity(new Intent(this, GroupFormPage.class));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume, so the receiver only listens while the page is in
		// front.
		localBroadcastManager.unregisterReceiver(receiver);
	}
	
	@Override
	protected void onResume() {
		// check if user is existed, or else create
		BasePage.currentPage = "MainPage";
		super.onResume();
        // Without a session ID the user is sent to FirstPage and this page is closed.
        if (app.getSessionId()==null) {
        	startPage(FirstPage.class);
        	finish();
        } else {
        	localBroadcastManager.registerReceiver(receiver, filter);
        	// Resuming always clears one back-stack entry when there is one, so the tabs show
        	// again.
        	popFragmentBackStack();
        }
	}
	
	private int getVersionCode() {
		// Stays 0 if the package lookup throws, which prevents the what's-new dialog from
		// appearing.
		int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (Exception e) { e.printStackTrace(); }
		return version;
	}
}
