/*
 * Base activity for screens that send network requests. doRequest checks connectivity first. When
 * connected, it starts a NetworkRequestTask with this activity as context and listener; when not,
 * it sends the no-network code straight to the error handler, which shows an alert. Pausing
 * cancels the latest task and fires the cancel callback, and destroying cancels it again.
 */
package com.velnevik.xmas;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velnevik.R;
import com.velnevik.util.JQUtils;
import com.velnevik.xmas.data.XMasRequest;
import com.velnevik.xmas.data.XMasResponse;

public abstract class NetworkBaseActivity<REQ extends XMasRequest, RSP extends XMasResponse> 
	extends FragmentActivity implements NetworkRequestListener<RSP>{

	/**
	 * Only the latest task is kept. A new doRequest replaces this reference without cancelling the
	 * earlier task.
	 */
	private NetworkRequestTask<REQ, RSP> mRequestTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void doRequest(REQ request, Class<RSP> responseClass){
		if(JQUtils.isNetworkAvailable(this)){
			mRequestTask = new NetworkRequestTask<REQ,RSP>(NetworkBaseActivity.this, request, responseClass);
			mRequestTask.setNetworkRequestListener(this);
			mRequestTask.execute(request);
		}else{
			onNetworkRequestError(NetworkRequestTask.NO_NETWORK, getString(R.string.network_unavailable));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The field is never cleared, so every pause after any request cancels the task and fires
		// onNetworkRequestCancelled, even when the task has already finished.
		if(mRequestTask != null){
			mRequestTask.cancel(true);
			onNetworkRequestCancelled();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mRequestTask != null){
			mRequestTask.cancel(true);
		}
	}
	
	@Override
	public void beforeNetworkRequestStart() {
		
	}
	
	@Override
	public void onNetworkRequestCancelled(){
		
	}

	@Override
	public void onNetworkRequestError(int errorCode, String msg) {
		ErrorMessageBox.showErrorMessageByCode(this, errorCode, msg);
	}
	
}
