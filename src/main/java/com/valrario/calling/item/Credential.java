/*
 * Plain serializable holder for the own SIP account of one call. It has no logic, and every field
 * starts as null.
 */
package com.valrario.calling.item;

import java.io.Serializable;

/**
 * The own SIP account for one call: address (sip:user@domain), password and an optional STUN
 * server ("stun_server", null when the server gives none).
 */
public class Credential implements Serializable {

    public String address;

    public String password;

    public String stunServer;
}
