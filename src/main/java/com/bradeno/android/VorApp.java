/*
 * Application class that wires the app's shared services. onCreate() starts crash reporting,
 * setUp() names the service and worker classes, and startWorker() initialises preferences, the
 * channel store, the image cache and the calling library's callbacks. clearUserData() undoes a
 * session by dropping the pass key and connection and wiping databases, sticker files and default
 * preferences. The audio flags are cached in fields and written through to AppPreferences by their
 * setters.
 */
package com.bradeno.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.valrario.calling.Calling;
import com.valrario.calling.item.Contact;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.MapsInitializer;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.pollexor.Thumbor;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.db.ChannelOrmDao;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.image.ImageUrls;
import com.bradeno.android.item.User;
import com.bradeno.android.page.BasePage;
import com.valravio.core.CoreApplication;
import com.valravio.core.database.StickerDbManager;
import com.valravio.library.Prefs;
import com.valravio.library.db.ConfigDbManager;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.ListAdapterHelper;

import org.linphone.core.LinphoneCore;

import java.io.File;

import io.fabric.sdk.android.Fabric;

public class VorApp extends CoreApplication {
    public static Thumbor thumborUrlBuilder;
    protected final String tag = "VorApp";
    protected boolean playAudioOutsideApp;
    protected boolean autoPlayAudio;
    protected ChannelDbManager dataStore;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
    }


    @Override
    public final void setUp() {
        // logTag is set before super.setUp() runs, and serviceClass and workerClass after it, so
        // these values stand whatever the superclass assigns.
        logTag = tag;
        super.setUp();
        serviceClass = VorService.class;
        workerClass = Watchdog.class;
    }

    @Override
    public final void clearUserData() {
        // Clearing sessionId first makes getSessionId() read the stored pass key again on its next
        // call.
        sessionId = null;

        disconnect();

        // dataStore is only assigned in startWorker(), so that must have run before user data can
        // be cleared.
        dataStore.deleteAll();
        new MessageDbManager(this).deleteAll();
        new ConfigDbManager(this).deleteAll();
        new StickerDbManager(this).deleteAll();
        new ChannelOrmDao(this).clearChannels();

        FileUtils.clearDirectory(new File(getFilesDir() + "/sticker/"));

        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
    }

    @Override
    public final String getPathPrefix() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Nimbus" + File.separator;
    }

    @Override
    public final String getKey() {
        return tag;
    }

    @Override
    public final void startWorker() {
        super.startWorker();

        // Preferences must be initialised before any AppPreferences read or write below.
        AppPreferences.init(this, new ConfigDbManager(instance));

        // Marked supported on each start; VorService only tries to connect while this backend flag
        // is true.
        AppPreferences.putBackendBoolean("is_support_version", true);
        // Without a session, the default shared preferences are wiped, as clearUserData() does.
        if (getSessionId() == null) PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();

        // Both audio flags default to true and are cached in fields; their setters keep the fields
        // and stored values in step.
        playAudioOutsideApp = AppPreferences.getBoolean("play_audio_outside_app", true);
        autoPlayAudio = AppPreferences.getBoolean("auto_play_audio", true);

        thumborUrlBuilder = Thumbor.create("https://img.nimbus.example/", "thumbor_secure_key");

        dataStore = new ChannelDbManager(instance);

        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Memory cache gets an eleventh of the app's memory class, in bytes
        int memoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // For example a memory class of 32 gives 32 * 1048576 / 11 = 3050402 bytes; a class of 128
        // gives 12201611, which the cap lowers to 6100805.
        int cacheSize = memoryClass * 1048576 / 11;
        if (cacheSize >= 6100805) {
            cacheSize = 6100805;
        }

        Picasso.Builder builder = new Picasso.Builder(VorApp.this);
        LruCache memCache = new LruCache(cacheSize);
        // Installs this cache-sized instance as Picasso's singleton, which later Picasso.with()
        // calls, such as the calling library's image loader, return.
        Picasso.setSingletonInstance(builder.memoryCache(memCache).build());

        Calling.setContext(this);

        Calling.setApiProvider(new Calling.ApiProvider() {
            @Override
            public <T> T createApi(Class<T> apiInterface) {
                return ApiClient.createService(apiInterface);
            }
        });

        Calling.setAppName(ListAdapterHelper.getString(R.string.app_name));

        Calling.setCallGate(new Calling.CallGate() {
            @Override
            public boolean isAvailable() {
                // Read on each call rather than cached, so a changed setting takes effect at the
                // next check.
                return AppPreferences.getBoolean("receive_freecall", true);
            }
        });

        Calling.setContactResolver(new Calling.ContactResolver() {
            @Override
            public Contact resolveContact(Object user) {
                // The calling library hands back its own user object; anything other than User
                // fails this cast.
                User userObj = (User) user;
                Contact c = new Contact();
                c.id = userObj.id;
                c.name = userObj.name;
                c.imageUrl = "https://static.nimbus.example/image/" + userObj.imageId;
                return c;
            }
        });

        Calling.setImageLoader(new Calling.ImageLoader() {
            @Override
            public void loadImage(Context context, String imageId, ImageView imageView, int width, int height) {
                // The URL is sized to the requested width and height, and the user placeholder
                // shows until the image loads.
                String url = ImageUrls.buildUrl(imageId, width, height);
                Picasso.with(context).load(url).placeholder(R.drawable.placeholder_user).into(imageView, null);
            }
        });

        Calling.setCoreListener(new Calling.CoreListener() {
            @Override
            public void onCoreReady(LinphoneCore core) {
                // Sets the bitrate of the opus payload type to 25 once the core exists.
                core.setPayloadTypeBitrate(core.findPayloadType("opus"), 25);
            }
        });
    }

    public final boolean isAudioActive() {
        // Audio counts as active while any page is current (currentPage non-empty) or when playing
        // outside the app is allowed.
        return !BasePage.currentPage.isEmpty() || playAudioOutsideApp;
    }

    public final boolean isPlayAudioOutsideApp() {
        return playAudioOutsideApp;
    }

    public final void setPlayAudioOutsideApp(boolean playAudioOutsideApp) {
        this.playAudioOutsideApp = playAudioOutsideApp;
        AppPreferences.putBoolean("play_audio_outside_app", playAudioOutsideApp);
    }

    /**
     * @return eg. "https://static.nimbus.example"
     */
    @Override
    @Deprecated
    public final String getStaticUrl() {
        return "https://static.nimbus.example";
    }

    @Override
    public final String getSessionId() {
        // The stored pass key is read lazily and cached; while none is stored, this returns null
        // and rereads on every call.
        if (sessionId == null) sessionId = Prefs.getBackendString("pass_key");
        return sessionId;
    }

    public final boolean isAutoPlayAudio() {
        return autoPlayAudio;
    }

    public final void setAutoPlayAudio(boolean autoPlayAudio) {
        this.autoPlayAudio = autoPlayAudio;
        AppPreferences.putBoolean("auto_play_audio", autoPlayAudio);
    }
}
