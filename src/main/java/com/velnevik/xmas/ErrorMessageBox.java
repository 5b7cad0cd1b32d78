/*
 * Shows failures as a modal alert with a fixed error title and icon, and one confirm button that
 * only closes it. Callers pass a ready message, a string resource id, or a request error code with
 * log text. All three paths end in the same alert builder.
 */
package com.velnevik.xmas;

import android.app.AlertDialog;
import android.content.Context;

import com.velnevik.R;

public class ErrorMessageBox {

	public static void showErrorAlert(Context context, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.err);
		builder.setIcon(R.drawable.jq_alert_error);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	
	public static void showErrorMessage(Context context, int messageId){
		showErrorAlert(context, context.getString(messageId));
	}
	
	/**
	 * Stream and JSON parse failures share one message. Server, host and response failures put the
	 * error log into their message, and the not-found case does the same. Any code not listed,
	 * such as a code taken from a server status reply, shows the raw error log as the message.
	 */
	public static void showErrorMessageByCode(Context context, int errorCode, String errorLog){
		String message;
		switch(errorCode){
			case NetworkRequestTask.PARAMETER_ERROR:
				message = context.getString(R.string.req_param_invalid);
				break;
			case NetworkRequestTask.PARSE_STREAM_ERROR:
			case NetworkRequestTask.PARSE_JSON_ERROR:
				message = context.getString(R.string.resp_data_format_invalid);
				break;
			case NetworkRequestTask.NO_NETWORK:
				message = context.getString(R.string.network_unavailable);
				break;
			case NetworkRequestTask.RESPONSE_ERROR:
			case NetworkRequestTask.HOST_ERROR:
			case NetworkRequestTask.CONNECTION_SERVER_ERROR:
				message = context.getString(R.string.request_server_exception,errorLog);
				break;
			case NetworkRequestTask.URL_NOT_FOUND:
				message = context.getString(R.string.server_not_found, errorLog);
				break;
			case NetworkRequestTask.REQ_TIME_OUT:
				message = context.getString(R.string.req_time_out);
				break;
			case NetworkRequestTask.UNKNOWN_ERROR:
				message = context.getString(R.string.unknow_error);
				break;
			default:
				message = errorLog;
				break;
		}
		showErrorAlert(context, message);
	}
}
