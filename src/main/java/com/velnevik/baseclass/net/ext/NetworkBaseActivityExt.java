/*
 * Base activity that runs typed requests through NetworkRequestTaskExt and receives their outcomes
 * as NetworkRequestListener callbacks. Subclasses call doRequest and override the empty start,
 * success and cancel hooks. The default error hook shows an alert. The task held in mRequestTask
 * is cancelled when the activity pauses or is destroyed.
 */
package com.velnevik.baseclass.net.ext;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.velnevik.baseclass.xmas.data.XMasRequestExt;
import com.velnevik.lightapp.R;
import com.velnevik.util.JQUtils;
import com.velnevik.xmas.NetworkRequestListener;
import com.velnevik.xmas.data.XMasResponse;

/**
 * 基础activity
 * 
 * @param <REQ> XMasRequestExt
 * @param <RSP> XMasResponse
 */
public class NetworkBaseActivityExt<REQ extends XMasRequestExt, RSP extends XMasResponse> extends FragmentActivity implements
                NetworkRequestListener<RSP> {
	
	/**
	 * 控制是否显示加载框，默认显示
	 */
	public boolean isShowLoadingDialog = true;
	
	private NetworkRequestTaskExt<REQ, RSP> mRequestTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 网络请求
	 * @param req
	 * @param rspClass
	 */
	public void doRequest(REQ req, Class<RSP> rspClass) {
		// When offline, no task is created and the error hook receives NO_NETWORK.
		if (JQUtils.isNetworkAvailable(this)) {// 网络连接可用
			// Replaces any previous task reference, so only the latest task is cancelled in
			// onPause and onDestroy.
			mRequestTask = new NetworkRequestTaskExt<REQ, RSP>(this, req, rspClass);
			mRequestTask.setNetworkRequestListener(this);
			// Copied when the request starts; later changes to the field do not reach a running
			// task.
			mRequestTask.isShowLoadingDialog = isShowLoadingDialog;
			mRequestTask.execute();
		} else {// 网络不可用
			onNetworkRequestError(JQNetworkHelperExt.NO_NETWORK, getString(R.string.network_unavailable));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mRequestTask != null) {
			// Runs on every pause once any task has been created, even if it has already finished.
			mRequestTask.cancel(true);
			onNetworkRequestCancelled();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRequestTask != null) {
			mRequestTask.cancel(true);
		}

	}

	@Override
	public void beforeNetworkRequestStart() {
	}

	@Override
	public void onNetworkRequestCancelled() {
	}

	@Override
	public void onNetworkResponseSucceed(RSP result) {
	}

	/**
	 * errorMessage is passed as the server argument, so it fills the server placeholder in
	 * messages that have one. An empty message is replaced by fixed fallback text.
	 */
	@Override
	public void onNetworkRequestError(int errorCode, String errorMessage) {
		// 解析错误代码，给出提示
		ErrorMessageBoxExt.showErrorMessageByCode(this, errorCode,
		                TextUtils.isEmpty(errorMessage) ? "请求网络发生错误，没有返回数据！" : errorMessage);
	}
	
}
