/*
 * Shows a login form and hands the credentials to JavaScript in a WebView; nothing is checked here
 * beyond emptiness. onStart refills the fields and the remember-password box from shared
 * preferences. The login button validates the input, then stores the username, the remember flag
 * and, only when remembered, the password, and calls loginClass.loginCallbackName with both values
 * escaped. The change-user label clears the stored values and resets the form. The host must set
 * webView and loginClass before login is pressed.
 */
package com.velnevik.lightapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevik.lightapp.R;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.model.LoginClass;
import com.velnevik.lightapp.util.SharePreferencesUtils;

public class LoginFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	/**
	 * Preference keys shared by onStart and both click branches; renaming one loses whatever was
	 * stored under the old name.
	 */
	private static final String SP_KEY_PASSWORD = "password";
	private static final String SP_KEY_REMEMBER_PASSWORD = "remember_password";
	private static final String SP_KEY_REMEMBER_USERNAME = "remember_username";
	private static final String SP_KEY_USERNAME = "username";
	private Context mcontext;
	private EditText mUserNameEdit;
	private EditText mPasswordEdit;
	private Button mLoginButton;
	private TextView changeUser;
	public WebView webView;
	private CheckBox mRememberPasswordChk;
	public LoginClass loginClass = null;

	public LoginFragment() {

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mcontext = getActivity();
		View view = inflater.inflate(R.layout.login, container, false);
		this.mLoginButton = (Button) view.findViewById(R.id.login_btn_login);
		mLoginButton.setOnClickListener(this);

		this.mUserNameEdit = (EditText) view.findViewById(R.id.login_et_user_name);
		this.mPasswordEdit = (EditText) view.findViewById(R.id.login_et_password);

        changeUser = (TextView) view.findViewById(R.id.login_tv_btn_changeuser);
        changeUser.setOnClickListener(this);

		this.mRememberPasswordChk = (CheckBox) view.findViewById(R.id.login_cb_remember_password);
		mRememberPasswordChk.setOnCheckedChangeListener(this);

		// Starts the weather service every time the view is created.
		LightApplication.startWeatherService(mcontext);
return view;
	}
	@Override
	public void onStart() {
		// Runs each time the fragment becomes visible, so stored values overwrite whatever is in
		// the fields at that point.
		super.onStart();
		boolean rememberPassword = false;//是否保存用户密码

		// Each value is read only when its key exists, so on first launch the fields and the box
		// stay as inflated.
		if (SharePreferencesUtils.contains(mcontext, SP_KEY_USERNAME)) {
			String userName = SharePreferencesUtils.getStringValue(mcontext, SP_KEY_USERNAME);
			mUserNameEdit.setText(userName);
		}
		if (SharePreferencesUtils.contains(mcontext, SP_KEY_PASSWORD)) {
			String pwd = SharePreferencesUtils.getStringValue(mcontext, SP_KEY_PASSWORD);
			mPasswordEdit.setText(pwd);
		}
		SharePreferencesUtils.contains(mcontext, SP_KEY_REMEMBER_USERNAME);
		if (SharePreferencesUtils.contains(mcontext, SP_KEY_REMEMBER_PASSWORD)) {
			rememberPassword = SharePreferencesUtils.getBooleanValue(mcontext, SP_KEY_REMEMBER_PASSWORD);
			mRememberPasswordChk.setChecked(rememberPassword);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_btn_login) {
			// The check uses trimmed text, so input of only spaces counts as empty and stops the
			// login with a toast.
			if (TextUtils.isEmpty(mUserNameEdit.getText().toString().trim())
					|| TextUtils.isEmpty(mPasswordEdit.getText().toString().trim())) {
				Toast.makeText(mcontext, "用户名密码不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			boolean rememberPassword = mRememberPasswordChk.isChecked();
			SharePreferencesUtils.save(mcontext, SP_KEY_REMEMBER_PASSWORD, rememberPassword);
			// The username is stored untrimmed, while the value sent to the callback below is
			// trimmed.
			SharePreferencesUtils.save(mcontext, SP_KEY_USERNAME, mUserNameEdit.getText().toString());
			// When the box is unchecked, the stored password is replaced with null, so onStart
			// will not restore it.
			if (rememberPassword) {
				SharePreferencesUtils.save(mcontext, SP_KEY_PASSWORD, mPasswordEdit.getText().toString());
			} else {
				SharePreferencesUtils.save(mcontext, SP_KEY_PASSWORD, null);
			}
			// Produces a call such as doLogin('user','pass'), where a name like o'k is sent as
			// 'o\'k' so it stays inside its quoted argument.
			webView.loadUrl("javascript:"+ loginClass.loginCallbackName+"('"+escapeJs(mUserNameEdit.getText().toString().trim())+"','"+escapeJs(mPasswordEdit.getText().toString().trim())+"')");
		} else if (v.getId() == R.id.login_tv_btn_changeuser) {
			// Clears the pin password as well as the four login keys, then empties the form and
			// re-enables its inputs.
			SharePreferencesUtils.save(mcontext, "pinPassword", null);
			SharePreferencesUtils.save(mcontext, SP_KEY_USERNAME, null);
			SharePreferencesUtils.save(mcontext, SP_KEY_PASSWORD, null);
			SharePreferencesUtils.save(mcontext, SP_KEY_REMEMBER_USERNAME, null);
			SharePreferencesUtils.save(mcontext, SP_KEY_REMEMBER_PASSWORD, null);
			mUserNameEdit.setText(null);
			mPasswordEdit.setText(null);
			mRememberPasswordChk.setChecked(false);

			mUserNameEdit.setEnabled(true);
			mPasswordEdit.setEnabled(true);
			mRememberPasswordChk.setEnabled(true);
		}

	}

	// 转义后可安全放入单引号包裹的JS字符串
	private static String escapeJs(String value) {
		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again: it's becomes it\'s, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	private Button findViewById(int id) {
		return null;
	}

	/**
	 * Toggling does nothing immediately; the box's state is read only when the login button is
	 * pressed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}


}
