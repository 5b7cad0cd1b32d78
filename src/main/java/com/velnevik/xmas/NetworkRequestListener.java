/*
 * Callbacks a request task fires before start, on a parsed response, on an error code with
 * message, and on cancel.
 */
package com.velnevik.xmas;

import com.velnevik.xmas.data.XMasResponse;

public interface NetworkRequestListener<T extends XMasResponse> {

	public void onNetworkResponseSucceed(T resultData);
	
	public void onNetworkRequestError(int errorCode, String message);
	
	public void beforeNetworkRequestStart();
	
	public void onNetworkRequestCancelled();
}
