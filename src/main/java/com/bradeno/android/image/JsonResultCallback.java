/*
 * Handles a finished request whose body is a JSON object with a "status" field. onCompleted
 * records an outcome in state and keeps the whole body in response. It shows a message for network
 * failures and unrecognized statuses, and it may finish the held activity on any failure. Only an
 * "OK" status calls onSuccess, which gets the body's "result" object, and subclasses supply that
 * method.
 */
package com.bradeno.android.image;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;

public abstract class JsonResultCallback implements FutureCallback<JsonObject> {
  public static int STATE_ERROR;
  public static int STATE_SUCCESS;
  public static int STATE_CANCELLED;
  public static int STATE_GENERAL_ERROR;
  public static int STATE_INVALID_ID;
  public static int STATE_INVALID_REQUEST;
  public static int STATE_KEY_REJECTED;
  public static int STATE_REQUEST_DENIED;
  public static String TAG;
  private Activity activity;
  private Context context;
  private boolean cancelled;
  private boolean finishOnError;
  private int messageResId;

  protected int state;
  protected JsonObject response;

  static {
    TAG = "JsonHttpResultCallback";
    // The codes run in order: success 0, error 1, cancelled 2, key rejected 3, request denied 4,
    // general error 5, invalid id 6, invalid request 7.
    STATE_SUCCESS = 0;
    STATE_ERROR = STATE_SUCCESS + 1;
    STATE_CANCELLED = STATE_ERROR + 1;
    STATE_KEY_REJECTED = STATE_CANCELLED + 1;
    STATE_REQUEST_DENIED = STATE_KEY_REJECTED + 1;
    STATE_GENERAL_ERROR = STATE_REQUEST_DENIED + 1;
    STATE_INVALID_ID = STATE_GENERAL_ERROR + 1;
    STATE_INVALID_REQUEST = STATE_INVALID_ID + 1;
  }

  public JsonResultCallback() {
    this.cancelled = false;
    this.finishOnError = false;
  }

  @Override
  public void onCompleted(Exception e, JsonObject result) {
    // Cancellation is checked first, so neither the exception nor the body is examined.
    if (this.cancelled) {
      this.state = STATE_CANCELLED;
    } else if (e != null) {
      this.messageResId = R.string.internet_problem_try_again;
      showErrorToast();
      this.state = STATE_ERROR;
      finishActivity();
    } else {
      this.response = result;
      String status = result.get("status").getAsString();
      if (status.equals("PASS_KEY_REJECTED")) {
        VorApp.getInstance().clearUserData();
        this.state = STATE_KEY_REJECTED;
        // Clears finishOnError so finishActivity will finish a held activity once the user data is
        // cleared.
        this.finishOnError = false;
        finishActivity();
      } else if (status.equals("REQUEST_DENIED")) {
        this.state = STATE_REQUEST_DENIED;
        finishActivity();
      } else if (status.equals("INVALID_ID")) {
        this.state = STATE_INVALID_ID;
        finishActivity();
      } else if (status.equals("INVALID_REQUEST")) {
        this.state = STATE_INVALID_REQUEST;
        finishActivity();
      } else if (!status.equals("OK")) {
        this.messageResId = R.string.found_error_try_again_contact_us;
        showErrorToast();
        this.state = STATE_GENERAL_ERROR;
        finishActivity();
      } else {
        this.state = STATE_SUCCESS;
        onSuccess(result.getAsJsonObject("result"));
      }
    }
  }

  /**
   * Finishes only when an activity is held and finishOnError is false.
   */
  private void finishActivity() {
    if (this.activity != null && !this.finishOnError)
      this.activity.finish();
  }

  /**
   * Skipped when there is no context or when no message was chosen (id 0).
   */
  private void showErrorToast() {
    if (this.context != null && this.messageResId != 0)
      Toast.makeText(this.context, this.messageResId, Toast.LENGTH_SHORT).show();
  }

  public abstract void onSuccess(JsonObject jsonobject);
}
