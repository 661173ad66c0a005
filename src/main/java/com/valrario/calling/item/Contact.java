/*
 * Plain serializable holder for the remote party of a call. It has no logic, and every field
 * starts as null.
 */
package com.valrario.calling.item;

import java.io.Serializable;

/**
 * The other party of a call. Read by Gson with lower-case-with-underscores naming, so imageUrl is
 * "image_url". address is the remote SIP URI in uri-only form (sip:user@domain).
 */
public class Contact implements Serializable {

    public String id;

    public String name;

    public String imageUrl;

    public String address;
}
