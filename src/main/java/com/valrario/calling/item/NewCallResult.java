/*
 * Pairs the credential and contact of one call in a serializable object. Either field stays null
 * when the reply lacks it.
 */
package com.valrario.calling.item;

import java.io.Serializable;

/**
 * Reply of calling/new_call and payload of the "v2_calling_invite" event: the own credential and
 * the remote contact.
 */
public class NewCallResult implements Serializable {

    public Credential credential;

    public Contact contact;
}
