package com.valravio.library.listener;

import android.content.DialogInterface;

import java.io.Serializable;

/** A dialog click listener that can travel in a fragment's argument Bundle. */
public interface SerializableClickListener extends DialogInterface.OnClickListener, Serializable {
}
