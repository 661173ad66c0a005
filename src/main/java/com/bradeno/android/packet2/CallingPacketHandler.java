/*
 * Turns a call-invite event into an incoming call. CallInviteListener parses the event's first
 * argument with the handler's Gson into a NewCallResult and passes its credential and contact to
 * Calling.startIncomingCall. A JSON error is printed and the event is dropped.
 */
package com.bradeno.android.packet2;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.valrario.calling.Calling;
import com.valrario.calling.item.NewCallResult;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valravio.core.CoreService;
import com.valravio.core.component.CoreComponent;

import org.json.JSONArray;
import org.json.JSONException;

public final class CallingPacketHandler extends CoreComponent {

    protected static String TAG = "CallingPacketHandler";

    Gson gson;

    public CallingPacketHandler(CoreService app) {
        super(app);

        GsonBuilder builder = new GsonBuilder();
        // With LOWER_CASE_WITH_UNDERSCORES, a JSON key such as some_field fills a Java field named
        // someField.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gson = builder.create();
    }

    protected static void onNewCall(NewCallResult result) {
        Calling.startIncomingCall(result.credential, result.contact);
    }

    public static final class CallInviteListener implements EventCallback {

        final CallingPacketHandler handler;

        public CallInviteListener(CallingPacketHandler handler) {
            this.handler = handler;
        }

        @Override
        public final void onEvent(JSONArray args, Acknowledge acknowledge) {
            try {
                // Only element 0 of the event arguments is read, and the acknowledge is not used
                // here.
                NewCallResult result = handler.gson.fromJson(args.getJSONObject(0).toString(), NewCallResult.class);
                CallingPacketHandler.onNewCall(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
