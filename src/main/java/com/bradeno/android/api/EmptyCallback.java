/*
 * Callback that ignores successful results, keeping ApiCallback's failure capture.
 */
package com.bradeno.android.api;

import retrofit.client.Response;

public final class EmptyCallback extends ApiCallback
{
	@Override public final void success(Object o, Response response) { }
}
