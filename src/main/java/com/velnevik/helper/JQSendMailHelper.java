/*
 * Collects the recipients, subject, body and options of a mail and posts them as form fields to a
 * server URL through JQNetworkHelper. Address lists are filled through the constructor and the add
 * methods. submit joins each list with ';' and sends everything in one request with a progress
 * indicator. The shared callback shows the server's reply in a dialog and finishes the hosting
 * Activity when the user confirms. The setters only store values, so they must be called before
 * submit, and the submit URL has no default.
 */
package com.velnevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.velnevik.common.ResultData;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.ui.JQUICallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class JQSendMailHelper {
	private Context context;

	private List<String> mSendtoList;
	private List<String> mCctoList;
	private List<String> mBcctoList;
	private int mImport = MailImport.NORMAL;
	private String mSubject;
	private String mContent;
	private String mSubmitUrl;
	private String mProgressMessage;
	private String mFromAddress;
	
	public JQSendMailHelper(Context context, String sendto, String subject, String content) {
		this.context = context;
		
		mSendtoList = new ArrayList<String>();
		mCctoList = new ArrayList<String>();
		mBcctoList = new ArrayList<String>();
		String[] sendtolist = sendto.split("[;,]");
		for(String item:sendtolist) {
			this.addSendtoAddress(item);
		}
		this.setSubject(subject);
		this.setContent(content);
	}
	
	public JQSendMailHelper(Context context) {
		// The empty sendto splits into a single empty piece, which is dropped. This starts with no
		// recipients and an empty subject and body.
		this(context, "", "", "");
	}
	
	/**
	 * Null and empty addresses are ignored, while duplicates are kept; the cc and bcc adders
	 * follow the same rule.
	 */
	public void addSendtoAddress(String address) {
		if (address == null || address.equals(""))
			return;
		this.mSendtoList.add(address);
	}
	
	public void addCctoAddress(String address) {
		if (address == null || address.equals(""))
			return;
		this.mCctoList.add(address);
	}
	
	public void addBcctoAddress(String address) {
		if (address == null || address.equals(""))
			return;
		this.mBcctoList.add(address);
	}
	
	public void clearSendtoAddress() {
		this.mSendtoList.clear();
	}
	
	public void clearCctoAddress() {
		this.mCctoList.clear();
	}
	
	public void clearBcctoAddress() {
		this.mBcctoList.clear();
	}
	
	/**
	 * Takes one of the MailImport values. Any int is stored without a check and sent as its
	 * decimal text.
	 */
	public void setImport(int value) {
		this.mImport = value;
	}
	
	public void setSubject(String subject) {
		this.mSubject = subject;
	}
	
	public void setContent(String content) {
		this.mContent = content;
	}
	
	public void setProgressMessage(String value) {
		this.mProgressMessage = value;
	}
	
	public void setSubmitUrl(String url) {
		this.mSubmitUrl = url;
	}
	
	public void setFromAddress(String address) {
		this.mFromAddress = address;
	}

	public void submit() {
		String sendtoValue = "";
		String cctoValue = "";
		String bcctoValue = "";
		// Each list is joined by putting ';' after every address and then cutting at the last one.
		// So [a, b] becomes "a;b;" and then "a;b", and an empty list stays "".
		for(String item:mSendtoList) {
			sendtoValue += item + ";";
		}
		for(String item:mCctoList) {
			cctoValue += item + ";";
		}
		for(String item:mBcctoList) {
			bcctoValue += item + ";";
		}
		if (sendtoValue.length() > 0) {
			sendtoValue = sendtoValue.substring(0, sendtoValue.lastIndexOf(";"));
		}
		if (cctoValue.length() > 0) {
			cctoValue = cctoValue.substring(0, cctoValue.lastIndexOf(";"));
		}
		if (bcctoValue.length() > 0) {
			bcctoValue = bcctoValue.substring(0, bcctoValue.lastIndexOf(";"));
		}

		JQNetworkHelper network = new JQNetworkHelper(context);
		network.progress = true;
		network.setProgressMessage(mProgressMessage);
		network.open("post", mSubmitUrl);
		network.addParam("sendto", sendtoValue);
		network.addParam("ccto", cctoValue);
		network.addParam("bccto", bcctoValue);
		// A missing from address is sent as an empty field rather than null.
		network.addParam("from", mFromAddress == null ? "" : mFromAddress);
		network.addParam("importance", mImport + "");
		network.addParam("subject", mSubject);
		network.addParam("body", mContent);
		network.setCallBack(sendMailCallBack);
		network.send();
	}
	
	/**
	 * Runs when the request finishes. On success the reply is read as JSON with a "message"
	 * string. That text is shown, and tapping the button finishes the Context, which therefore has
	 * to be an Activity. A reply without that key shows a failure alert instead.
	 */
	public JQUICallBack sendMailCallBack = new JQUICallBack() {
		public void callBack(ResultData result) {
			if (result.hasError()) {
				JQCustomDialog.getInst().showAlertDialog(context, "警告", "网络错误", "确定", 0, null);
			} else {
				Log.d("SendMail", result.getStringData());
				try {
					String resultMessage = result.getJsonData().getString("message");
					JQCustomDialog.getInst().showAlertDialog(context, "提示", resultMessage, "确定", 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity)context).finish();
						}
					});
				} catch (JSONException ex) {
					JQCustomDialog.getInst().showAlertDialog(context, "提示", "邮件发送失败", "确定", 0, null);
				}
			}
		}
	};

	/**
	 * Importance levels for setImport, sent as 0, 1 or 2. NORMAL is the field's default.
	 */
	static class MailImport {
		static final int LOWER = 0;
		static final int NORMAL = 1;
		static final int HIGH = 2;
	}
}
