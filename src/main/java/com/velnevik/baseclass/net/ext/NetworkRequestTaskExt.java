/*
 * Runs one HTTP request on an AsyncTask and turns the reply into a typed response object,
 * reporting success or a negative error code to a NetworkRequestListener. onPreExecute notifies
 * the listener and may show a shared progress dialog whose cancel aborts both the HTTP call and
 * the task. doInBackground sends the request given to the constructor through JQBasicNetworkExt
 * and, for status 200 or 404, hands the reply to buildResultData, which decodes it by the
 * request's response format. The errorCode and mErrorLog fields carry the outcome from the
 * background thread to onPostExecute. The listener and isShowLoadingDialog must be set before
 * execute, since onPreExecute reads them.
 */
package com.velnevik.baseclass.net.ext;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnevik.baseclass.xmas.data.XMasRequestExt;
import com.velnevik.lightapp.R;
import com.velnevik.log.JQLogger;
import com.velnevik.ui.JQCustomDialog;
import com.velnevik.util.JQEncrypt;
import com.velnevik.xmas.NetworkRequestListener;
import com.velnevik.xmas.NetworkRequestTask;
import com.velnevik.xmas.data.ResponseDataFormat;
import com.velnevik.xmas.data.XMasResponse;
import com.velnevik.xmas.data.XmasStatusMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

/**
 * Network Request Task with JQCustomDialog to show loading status.
 * 
 * @param <R1>
 *            represents {@link XMasRequestExt} or its inherited class.
 * @param <R2>
 *            represents {@link XMasResponse} or its inherited class.
 */
public class NetworkRequestTaskExt<R1 extends XMasRequestExt, R2 extends XMasResponse> extends AsyncTask<R1, Void, R2> {
    private static final JQLogger LOG = JQLogger.getLogger(NetworkRequestTask.class);
    private static final int REQ_RESP_SUCCESS = 200;
    public static final int UNKNOWN_ERROR = -16777215;
    public static final int NO_NETWORK = -1;
    public static final int CONNECTION_SERVER_ERROR = -2;
    public static final int PARAMETER_ERROR = -3;
    public static final int PARSE_JSON_ERROR = -4;
    public static final int RESPONSE_ERROR = -5;
    public static final int HOST_ERROR = -6;
    public static final int PARSE_STREAM_ERROR = -7;
    public static final int URL_NOT_FOUND = -8;
    public static final int REQ_TIME_OUT = -9;

    /** show progress dialog.true:show */
    public boolean isShowLoadingDialog = true;

    /**
     * Accumulates error text for the listener; onExceptionThrown adds lines ending in \r\n, while
     * the 404 status message and the no_data text are appended without a separator.
     */
    private StringBuffer mErrorLog = new StringBuffer();

    private R1 mRequest;
    private NetworkRequestListener<R2> mRequestListener;
    private Class<R2> mResponseClazz;
    private Context mContext;
    private JQBasicNetworkExt mBasicNetwork;
    
    /**
     * Starts at 200 and stays there until a step records a failure, so 200 means success when
     * onPostExecute reads it; failures overwrite it with a negative code above or, for a 404 Json
     * body, with the code the server sent.
     */
    private int errorCode = REQ_RESP_SUCCESS;

    /**
     * The request passed here, not the execute() arguments, is what gets sent; clazz needs a
     * public no-argument constructor for the formats built with newInstance.
     */
    public NetworkRequestTaskExt(Context context, R1 request, Class<R2> clazz) {
        this.mRequest = request;
        this.mResponseClazz = clazz;
        mContext = context;
        mBasicNetwork = new JQBasicNetworkExt(context);
    }

    public void setNetworkRequestListener(NetworkRequestListener<R2> requestListener) {
        this.mRequestListener = requestListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mRequestListener != null) {
            mRequestListener.beforeNetworkRequestStart();
        }
        // The dialog is a shared singleton, so this task replaces any cancel listener set on it
        // before.
        if (isShowLoadingDialog) {
            // Aborting the HTTP call lets a background thread blocked in getResponse return;
            // cancel(true) then makes AsyncTask call onCancelled instead of onPostExecute.
            JQCustomDialog.getInst().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel the current request.
                    mBasicNetwork.cancelRequest();
                    // dismiss the dialog.
                    dialog.dismiss();
                    // cancel this http task.
                    cancel(true);
                }
            });
            JQCustomDialog.getInst().showProgressDialog(mContext, mRequest.waitingPromptMessage);
        }
    }

    /**
     * Performs the request. If status code = 200: the result string is parsed
     * to the response object (Json) or stored as raw result (Html); if status
     * code = 404: the result string is parsed to XmasStatusMsg. Any other
     * status code is reported as HOST_ERROR. Binary: the response holds an
     * InputStream.
     */
    @Override
    protected R2 doInBackground(R1... params) {
        // Session ID
        if (!TextUtils.isEmpty(mRequest.sessionId)) {
            mBasicNetwork.setXMasSessionId(mRequest.sessionId);
        }
        HttpResponse response = null;
        R2 responseData = null;
        try {
            // The execute() params are ignored; URL and parameters come from mRequest.
            response = mBasicNetwork.getResponse(mRequest.mRequestUrl, mRequest.getRequestParams());
        } catch (UnsupportedEncodingException e) {
            errorCode = RESPONSE_ERROR;
            onExceptionThrown(e, "Encoding Unsupported when requesting: " + mRequest.mRequestUrl);
        } catch (ClientProtocolException e) {
            errorCode = RESPONSE_ERROR;
            onExceptionThrown(e, "ClientProtocolException thrown when requesting: " + mRequest.mRequestUrl);
        } catch (ConnectTimeoutException ex) {
            // Timeouts append nothing to mErrorLog, so the listener gets REQ_TIME_OUT with an
            // empty message.
            errorCode = REQ_TIME_OUT;
        } catch (SocketTimeoutException ex) {
            errorCode = REQ_TIME_OUT;
        } catch (IOException e) {
            errorCode = RESPONSE_ERROR;
            onExceptionThrown(e, "IOException thrown when requesting: " + mRequest.mRequestUrl);
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = RESPONSE_ERROR;
            onExceptionThrown(e, "Exception thrown when getResultString from the response.");
        }

        if (errorCode == REQ_RESP_SUCCESS) {
            if (response == null || response.getStatusLine() == null) {
                errorCode = RESPONSE_ERROR;
                // RESPONSE_ERROR here also leaves mErrorLog empty.
                return null;
            } else if (response.getStatusLine().getStatusCode() != REQ_RESP_SUCCESS
                    && (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND)) {
                errorCode = HOST_ERROR;
                // The body is left unread, so the aborted request frees the shared client's connection.
                mBasicNetwork.cancelRequest();
                return null;
            } else {
                // Both 200 and 404 reach buildResultData, which branches on the status, e.g. a 404
                // in Json format is parsed as a status message rather than as the response class.
                return buildResultData(response, response.getStatusLine().getStatusCode());
            }
        } else {
            // responseData is always null here; the code set by the catch block is what
            // onPostExecute reports.
            return responseData;
        }
    }


    /**
     * errorCode takes the code carried in the body, or PARSE_JSON_ERROR when the body is no
     * status message. If that code is 200, onPostExecute sees success with a null response and
     * reports RESPONSE_ERROR with the no_data text.
     */
    private XmasStatusMsg buildStatusMessage(String strResult) {
        XmasStatusMsg statusMessage = null;
        Gson gson = new Gson();
        try {
            statusMessage = gson.fromJson(strResult, XmasStatusMsg.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        errorCode = statusMessage == null ? PARSE_JSON_ERROR : statusMessage.code;
        return statusMessage;
    }

    /**
     * Returns the typed response or null and changes errorCode only on a failure it detects, so a
     * null return with errorCode still 200 becomes RESPONSE_ERROR plus no_data in onPostExecute.
     */
    private R2 buildResultData(HttpResponse response, int statusCode) {
        R2 responseData = null;
        String strResultData = null;

        if (mRequest.responseDataFormat != ResponseDataFormat.Binary) {
            try {
                // On a read or decrypt failure strResultData stays null and errorCode becomes
                // PARSE_JSON_ERROR, whatever the format.
                strResultData = getResultString(response);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = PARSE_JSON_ERROR;
            }

            // An empty body skips parsing: a 200 reply with no content returns null with errorCode
            // still 200, which is reported as RESPONSE_ERROR with the no_data text.
            if (!TextUtils.isEmpty(strResultData)) {
                switch (mRequest.responseDataFormat) {
                    case Json: {
                        Gson gson = new Gson();
                        if (statusCode == HttpStatus.SC_NOT_FOUND) {
                            // For a 404 the response object stays null; the outcome travels only
                            // in errorCode and mErrorLog.
                            XmasStatusMsg statusMessage = buildStatusMessage(strResultData);
                            if (statusMessage == null) {
                                mErrorLog.append("Failed to convert json to objet: " + mResponseClazz + "\r\n");
                            } else {
                                mErrorLog.append(statusMessage.message);
                            }
                        } else {
                            try {
                                responseData = gson.fromJson(strResultData, mResponseClazz);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                errorCode = PARSE_JSON_ERROR;
                            }
                            if (responseData != null) {
                                responseData.rawResult = strResultData;
                            }
                        }
                        break;
                    }
                    // These formats are not parsed; the response class is instantiated and only
                    // rawResult is filled, for a 404 body as well as a 200.
                    case Xml:
                    case PlainText:
                    case Html: {
                        try {
                            responseData = mResponseClazz.newInstance();
                            responseData.rawResult = strResultData;
                        } catch (Exception e) {
                            e.printStackTrace();
                            onExceptionThrown(e, "Failed to newInstance()");
                            // errorCode stays 200, so this surfaces as RESPONSE_ERROR with this
                            // message followed by no_data.
                            return null;
                        }

                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            try {
                // The entity stream is handed over unread and is not closed here.
                responseData = mResponseClazz.newInstance();
                // The stream is only set for status 200; for a 404 the URL is reported as not found.
                responseData.binaryStream = getInputStream(response);
                if (responseData.binaryStream == null) {
                    errorCode = URL_NOT_FOUND;
                    mErrorLog.append(mRequest.mRequestUrl);
                }
            } catch (Exception e) {
                // Also reached when newInstance fails, which leaves responseData null.
                errorCode = PARSE_STREAM_ERROR;
                e.printStackTrace();
            }
        }

        return responseData;
    }

    @Override
    protected void onPostExecute(R2 response) {
        super.onPostExecute(response);
        if (isShowLoadingDialog) {
            JQCustomDialog.getInst().cancelProgressDialog();
        }
        if (mRequestListener != null) {
            if (errorCode == REQ_RESP_SUCCESS) {
                if (response != null) {
                    mRequestListener.onNetworkResponseSucceed(response);
                } else {
                    mErrorLog.append(mContext.getString(R.string.no_data));
                    mRequestListener.onNetworkRequestError(RESPONSE_ERROR, mErrorLog.toString());
                }
            } else {
                // Any non-200 code is passed on unchanged, including a code taken from a 404
                // status body.
                mRequestListener.onNetworkRequestError(errorCode, mErrorLog.toString());
            }
        }
    }

    /**
     * Does not touch errorCode; each caller sets it itself.
     */
    private void onExceptionThrown(Exception e, String message) {
        e.printStackTrace();
        LOG.e(message, e);
        mErrorLog.append(message + "\r\n");
    }

    /**
     * get the result string from server with response, using the request's
     * response encoding if set, and decrypting it if the response is encrypted.
     * 
     * @param response
     * @return result string.
     * @throws Exception
     */
    private String getResultString(HttpResponse response) throws Exception {
        // An empty string comes back when response or its entity is null.
        String result = "";
        if (response != null) {
            StringBuffer msg = new StringBuffer();
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                if (!TextUtils.isEmpty(mRequest.responseEncoding)) {
                    // responseEncoding names the charset to decode with; without it EntityUtils
                    // takes the charset from the entity's content type or uses its own default.
                    msg.append(EntityUtils.toString(entity, mRequest.responseEncoding));
                } else {
                    msg.append(EntityUtils.toString(entity));
                }
                entity.consumeContent();
            }
            result = msg.toString();

            // Only non-empty text is decrypted, so an empty body stays empty and is later treated
            // as no data.
            if (mRequest.isResponseEncrypted() && !TextUtils.isEmpty(result)) {
                result = JQEncrypt.decrypt(result);
            }
        }
        return result;
    }

    /**
     * get the server data stream (binary format).
     * 
     * @param response
     * @return InputStrem
     * @throws Exception
     */
    private InputStream getInputStream(HttpResponse response) throws Exception {
        InputStream is = null;
        if (response != null) {
            // The status line is not null here because doInBackground checked it before calling
            // buildResultData.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == REQ_RESP_SUCCESS) {
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
            }
        }
        return is;
    }

    /**
     * Handle the cancelation issue.
     */
    @Override
    protected void onCancelled() {
        // Reached instead of onPostExecute after cancel(true), so the listener gets only
        // onNetworkRequestCancelled, with no success or error call.
        super.onCancelled();
        LOG.d("NetworkRequestTask is cancelled, dismissing the JQCustomDialog.....");
        if (mRequestListener != null) {
            mRequestListener.onNetworkRequestCancelled();
        }
        if (isShowLoadingDialog) {
            JQCustomDialog.getInst().cancelProgressDialog();
        }
    }

}
