/*
 * Holds process-wide hooks in static fields and starts CallingService for a call. placeCall and
 * startIncomingCall both end in startCallService, which packs a direction code, the credential and
 * the remote contact into the service Intent. The service later reads apiProvider, callGate,
 * coreListener, callHook and appName straight from these fields, since protected fields are
 * visible within the package. A running service, seen through CallingService.getInstance, blocks a
 * new outgoing call.
 */
package com.valrario.calling;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Toast;

import com.valrario.calling.item.Contact;
import com.valrario.calling.item.Credential;
import com.valrario.calling.item.NewCallResult;

import org.linphone.core.LinphoneCore;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Static configuration for calls. context, appName, contactResolver, apiProvider, callGate and coreListener
 * are dereferenced without null checks, so their setters must run before any call is started.
 */
public final class Calling {

    protected static ApiProvider apiProvider;
    protected static ImageLoader imageLoader;
    protected static Context context;
    protected static ContactResolver contactResolver;
    protected static CallGate callGate;
    protected static CallHook callHook;
    protected static String appName;
    protected static CoreListener coreListener;

    public interface CallHook {
    }

    public interface ApiProvider {
        /**
         * CallingService passes RestAPI.class and calls newCall on the result asynchronously, so
         * the returned object must implement the interface it is given.
         */
        abstract <T> T createApi(Class<T> apiClass);
    }

    public interface CoreListener
    {
        abstract void onCoreReady(LinphoneCore core);
    }

    public interface ImageLoader {
        void loadImage(Context context, String url, ImageView view, int width, int height);
    }

    public interface CallGate {
        /**
         * When this returns false, an incoming invite is declined with Reason.DoNotDisturb, even
         * when it comes from the expected contact.
         */
        boolean isAvailable();
    }

    public interface ContactResolver {
        /**
         * The returned Contact must be non-null, because the service sends its id to new_call.
         */
        Contact resolveContact(Object target);
    }

    public interface RestAPI {
        @POST("/v1/calling/new_call")
        @FormUrlEncoded
        void newCall(@Field("member_id") String memberId, Callback<NewCallResult> callback);
    }

    public static void setCoreListener(final CoreListener coreListener)
    {
        Calling.coreListener = coreListener;
    }

    public static void setApiProvider(ApiProvider api) { apiProvider = api; }

    public static void setCallGate(CallGate gate) { callGate = gate; }

    public static void setAppName(String name) { appName = name; }

    public static void setImageLoader(ImageLoader loader) { imageLoader = loader; }

    public static void setContactResolver(ContactResolver resolver) { contactResolver = resolver; }

    public static void setContext(Context appContext) { context = appContext; }

    public static void placeCall(Object target) {
        if (CallingService.getInstance() != null) {
            Toast.makeText(context, appName + " in calling", Toast.LENGTH_SHORT).show();
            return;
        }
        // Direction 1 marks an outgoing call. The credential is left null because the service
        // takes one from the new_call response.
        startCallService(1, null, contactResolver.resolveContact(target));
    }

    public static void startIncomingCall(Credential credential, Contact remoteContact) {
        CallingService service = CallingService.getInstance();
        // Starts only when no service is running or the running one serves the same contact id;
        // any other incoming call is dropped without notice. A same-id start reaches the existing
        // instance and runs its onStartCommand again.
        if (service == null || service.getRemoteContact().id.equals(remoteContact.id)) {
            startCallService(2, credential, remoteContact);
        }
    }

    /**
     * Contact and Credential travel as Serializable extras and are read back with
     * getSerializableExtra. Any direction other than 1 or 2 makes the service stop itself.
     */
    private static void startCallService(int direction, Credential credential, Contact remoteContact) {
        Intent intent = new Intent(context, CallingService.class);
        intent.putExtra("call_direction", direction);
        intent.putExtra("credential", credential);
        intent.putExtra("remote_contact", remoteContact);
        context.startService(intent);
    }
}
