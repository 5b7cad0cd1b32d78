/*
 * Base for network-backed activities. It registers each instance with JQApplication for its
 * lifetime and special-cases one server error code. onCreate adds the activity after
 * super.onCreate, and onDestroy removes it before super.onDestroy. Error code 4003 opens a confirm
 * dialog in place of the default handling, and every other code goes to NetworkBaseActivity.
 */
package com.velnevik.lightapp.common;

import android.content.DialogInterface;
import android.os.Bundle;

import com.velnevik.common.JQApplication;
import com.velnevik.lightapp.R;
import com.velnevik.log.JQLogger;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.xmas.NetworkBaseActivity;
import com.velnevik.xmas.data.XMasRequest;
import com.velnevik.xmas.data.XMasResponse;

public abstract class AppStoreBaseActivity<REQ extends XMasRequest, RSP extends XMasResponse>
		extends NetworkBaseActivity<REQ, RSP> {
	JQLogger log = JQLogger.getLogger(AppStoreBaseActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JQApplication.getInst().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		JQApplication.getInst().remove(this);
		super.onDestroy();
	}

	@Override
	public void onNetworkRequestError(int errCode, String msg) {
		// 会话不存在
		if (errCode == 4003) {
			JQCustomDialog.getInst().showConfirmDialog(this,
					this.getString(R.string.prompt),
					this.getString(R.string.session_notfound_name),
					this.getString(R.string.login),
					this.getString(R.string.cancel),
					android.R.drawable.ic_dialog_alert,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// Only the negative button acts, calling JQApplication exit; a click
							// on any other button does nothing in this handler.
							case DialogInterface.BUTTON_NEGATIVE:// 反面按钮
								JQApplication.getInst().exit();
								break;
							default:
								break;
							}
						}
					});
		} else {
			super.onNetworkRequestError(errCode, msg);
		}
	}
}
