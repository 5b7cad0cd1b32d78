/*
 * Fragment version of the network base activity. Requests and error alerts use the host activity
 * as their context. Pausing cancels the latest started task and fires the cancel callback. Nothing
 * is cancelled on destroy.
 */
package com.velnevik.xmas;

import android.support.v4.app.Fragment;

import com.velnevik.R;
import com.velnevik.util.JQUtils;
import com.velnevik.xmas.data.XMasRequest;
import com.velnevik.xmas.data.XMasResponse;

public abstract class NetworkBaseFragment<REQ extends XMasRequest, RSP extends XMasResponse> 
	extends Fragment implements NetworkRequestListener<RSP>{

	private NetworkRequestTask<REQ, RSP> mRequestTask;
	
	public void doRequest(REQ request, Class<RSP> responseClass){
		if(JQUtils.isNetworkAvailable(getActivity())){
			mRequestTask = new NetworkRequestTask<REQ,RSP>(getActivity(), request, responseClass);
			mRequestTask.setNetworkRequestListener(this);
			mRequestTask.execute(request);
		}else{
			onNetworkRequestError(NetworkRequestTask.NO_NETWORK, getString(R.string.network_unavailable));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mRequestTask != null){
			mRequestTask.cancel(true);
			onNetworkRequestCancelled();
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
		ErrorMessageBox.showErrorMessageByCode(getActivity(), errorCode, msg);
	}
}
