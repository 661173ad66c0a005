package com.bradeno.android.packet2;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.valrario.calling.item.NewCallResult;

import org.json.JSONArray;
import org.json.JSONException;

public final class CallingPacketHandler$1 implements EventCallback {

    final CallingPacketHandler handler;

    public CallingPacketHandler$1(CallingPacketHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onEvent(JSONArray args, Acknowledge acknowledge) {
        try {
            // Only the first array element is parsed. An empty array or a non-object element
            // throws JSONException, which is logged, and no call starts.
            NewCallResult result = handler.gson.fromJson(args.getJSONObject(0).toString(), NewCallResult.class);
            result.toString();
            CallingPacketHandler.onNewCall(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
