/*
 * JSON object that can also be written as a Serializable, so it can travel inside an intent under
 * the "packet" extra. The typed getters catch JSONException, print it and return a default (0, ""
 * or false). The put overloads catch errors the same way and return this so calls can be chained.
 * toPacket and toJSONArray convert to and from the one-element array form that sendPacket emits.
 */
package com.valravio.core;

import android.content.Intent;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packet extends JSONObject implements Serializable {

    /**
     * A single shared empty instance.
     */
    public static final Packet BLANK_PACKET = new Packet();

    public Packet() {
    }

    public Packet(String json) throws JSONException {
        super(json);
    }

    /**
     * Copies only the keys of element 0. For [{"a":1},{"b":2}] the result holds only a=1. An empty
     * array or a first element that is not an object ends in a caught JSONException and an empty
     * packet.
     */
    public static Packet toPacket(JSONArray packets) {
        Packet pack = new Packet();
        try {
            JSONObject dat = packets.getJSONObject(0);
            Iterator<String> keys = dat.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                pack.put(key, dat.get(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pack;
    }

    /**
     * Returns null when the intent has no "packet" extra.
     */
    public static Packet fromIntent(Intent intent) {
        return (Packet) intent.getSerializableExtra("packet");
    }

    /**
     * JSONObject is not Serializable, so a packet put in an intent is written as its JSON text and
     * read back from it.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(toString());
    }

    /**
     * JSONObject is not Serializable, so its no-argument constructor runs first and leaves the map
     * empty; this method then refills it from the written JSON text. Malformed text is reported as
     * InvalidObjectException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            JSONObject dat = new JSONObject((String) in.readObject());
            Iterator<String> keys = dat.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                put(key, dat.get(key));
            }
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    /**
     * The array holds this packet itself, so later puts on the packet show up in the array.
     */
    public JSONArray toJSONArray() {
        return (new JSONArray()).put(this);
    }

    /**
     * A missing key or a value that cannot be read as a number yields 0.0, which cannot be told
     * apart from a stored 0.
     */
    public double getDouble(String key) {
        double d = 0.0;
        try {
            d = super.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return d;
    }

    public int getInt(String key) {
        int i = 0;
        try {
            i = super.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return i;
    }

    public long getLong(String key) {
        long l = 0l;
        try {
            l = super.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * A missing key yields the empty string rather than null.
     */
    public String getString(String key) {
        String s = "";
        try {
            s = super.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The float is widened to double before storing, so 1.1f is stored as 1.100000023841858.
     */
    public JSONObject put(String key, float value) {
        double d = value;
        try {
            super.put(key, d);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * JSONObject rejects NaN and infinite values; the exception is caught, the key keeps its old
     * value, and this is still returned.
     */
    public JSONObject put(String key, double value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject put(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject put(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * As in JSONObject, a null value removes the key rather than storing null.
     */
    public JSONObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }


    public boolean getBoolean(String key) {
        boolean b = false;
        try {
            b = super.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    public JSONObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
