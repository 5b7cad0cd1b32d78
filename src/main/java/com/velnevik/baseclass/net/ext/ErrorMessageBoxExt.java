/*
 * Maps network error codes to user-facing text and shows it in a modal error alert.
 * showErrorMessageByCode picks a string resource per code and showErrorMessage resolves a resource
 * id; both end in showErrorAlert, so the given Context must be one that can show a dialog.
 */
package com.velnevik.baseclass.net.ext;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.velnevik.lightapp.R;

/**
 * 网络请求错误解析Dialog
 */
public class ErrorMessageBoxExt {
	
	/**
	 * The confirm button has a null listener, so tapping it only dismisses the dialog.
	 */
	public static void showErrorAlert(Context context, String msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.err);
		alert.setIcon(R.drawable.jq_alert_error);
		alert.setMessage(msg);
		alert.setPositiveButton(R.string.confirm, null);
		AlertDialog dialog = alert.create();
		dialog.show();
	}
	
	public static void showErrorMessage(Context context, int resId){
		showErrorAlert(context, context.getString(resId));
	}
	
	/**
	 * currServer is used only as the format argument of the server-not-found and server-exception
	 * resources.
	 */
	public static void showErrorMessageByCode(Context context, int errorCode, String currServer){
		String msg = "请求服务器错误";
		
		switch(errorCode){
			case JQNetworkHelperExt.NO_NETWORK:
				msg = context.getString(R.string.network_unavailable);
				break;
			case JQNetworkHelperExt.PARAMETER_ERROR:
				msg = context.getString(R.string.req_param_invalid);
				break;
			case JQNetworkHelperExt.REQ_TIME_OUT:
				msg = context.getString(R.string.req_time_out);
				break;
			case NetworkRequestTaskExt.URL_NOT_FOUND:
				msg = context.getString(R.string.server_not_found, currServer);
				break;
			case JQNetworkHelperExt.PARSE_JSON_ERROR:
			case NetworkRequestTaskExt.PARSE_STREAM_ERROR:
				msg = context.getString(R.string.resp_data_format_invalid);
				break;
			case JQNetworkHelperExt.CONNECTION_SERVER_ERROR:
			case JQNetworkHelperExt.RESPONSE_ERROR:
			case JQNetworkHelperExt.HOST_ERROR:
				msg = context.getString(R.string.request_server_exception, currServer);
				break;
			// This code returns before any alert is built, so it produces no dialog at all.
			case 4007:
				return;
			case NetworkRequestTaskExt.UNKNOWN_ERROR:
				msg = context.getString(R.string.unknow_error);
				break;
			// An unmapped code, e.g. 500, shows the generic text followed by a colon and "500".
			default:
				msg = "请求服务器错误：" + errorCode;
		}
		
		// If a resolved resource string is empty, the generic text is shown instead.
		showErrorAlert(context, TextUtils.isEmpty(msg) ? "请求服务器错误" : msg);
		
	}

}
