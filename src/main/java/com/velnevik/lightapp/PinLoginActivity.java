/*
 * Acts as a gate screen. When the launching intent lacks the userName or passWord extra, it checks
 * a typed four-character PIN against the MD5 hash stored under "pinPassword"; when both extras are
 * present, it skips the PIN and hands them to MainActivity. The four single-character boxes pass
 * focus along as they fill, and filling the last box hashes the joined text and compares it with
 * the stored hash. On a match the screen either just closes, when LightApplication.isToBackStage
 * is set, or starts MainActivity carrying any notification extras. On a mismatch it clears the
 * boxes, and the reset button wipes the stored PIN and credentials.
 */
package com.velnevik.lightapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velnevik.baseclass.util.MD5Util;
import com.velnevik.common.JQObjectStores;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.util.JQUtils;

/**
 * 登录界面
 */
public class PinLoginActivity extends Activity{
	
	private EditText mEditTextG1T1;
	private EditText mEditTextG1T2;
	private EditText mEditTextG1T3;
	private EditText mEditTextG1T4;
	
	/**
	 * Stored MD5 hash, not the plain PIN; it is read once in onCreate and compared in the last
	 * box's watcher.
	 */
	private String mPINCode = null;
	
	private Button mPINResetBtn;
	
	private boolean isFirstLogin =false;
	
	/**
	 * Counts back presses and returns to 0 after the second one sends the user to the home screen.
	 */
	private int backPressCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pin_code_login);
		String userName = getIntent().getStringExtra("userName");
		String passWord = getIntent().getStringExtra("passWord");
		// If either extra is missing, PIN entry is shown; only when both are present is the PIN
		// step skipped.
		if(userName==null || passWord==null){
			mPINCode = SharePreferencesUtils.getStringValue(this, "pinPassword");//获取存储的PIN码
			// No stored hash means no PIN has been set, so MainActivity is started and this screen
			// is finished.
			if(mPINCode == null){
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			
			mEditTextG1T1 = (EditText)findViewById(R.id.setting_pin_et_group1_item1);
			mEditTextG1T2 = (EditText)findViewById(R.id.setting_pin_et_group1_item2);
			mEditTextG1T3 = (EditText)findViewById(R.id.setting_pin_et_group1_item3);
			mEditTextG1T4 = (EditText)findViewById(R.id.setting_pin_et_group1_item4);
			
			mEditTextG1T1.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T1.getId()));
			mEditTextG1T2.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T2.getId()));
			mEditTextG1T3.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T3.getId()));
			mEditTextG1T4.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T4.getId()));
			
			mPINResetBtn = (Button) findViewById(R.id.pin_btn_reset);
			mPINResetBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clearing all three keys means the next launch finds no PIN and no saved
					// credentials. isToBackStage is cleared so that a later PIN match starts
					// MainActivity rather than only closing.
					SharePreferencesUtils.save(PinLoginActivity.this, "pinPassword", null);
					SharePreferencesUtils.save(PinLoginActivity.this, "username", null);
					SharePreferencesUtils.save(PinLoginActivity.this, "password", null);
					LightApplication.isToBackStage = false;
					
					Intent intent = new Intent(PinLoginActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}else {
			// With credentials supplied, a non-empty application activity stack makes this screen
			// simply close; otherwise MainActivity starts with both credentials.
			if(LightApplication.getInst().activityStacks.size()>0){
				this.finish();
			}else {
				Intent intent = new Intent(this,MainActivity.class);
				intent.putExtra("userName", userName);
				intent.putExtra("passWord", passWord);
				startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * Joins the four boxes in order, giving the text that gets hashed for comparison.
	 */
	public String getEditTextGroup1Value() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(mEditTextG1T1.getText().toString());
		sb.append(mEditTextG1T2.getText().toString());
		sb.append(mEditTextG1T3.getText().toString());
		sb.append(mEditTextG1T4.getText().toString());
		
		return sb.toString();
	}
	
	@Override
	public void onBackPressed() {
		// The first press shows a toast. The second press launches the home screen through
		// ACTION_MAIN with CATEGORY_HOME, which backgrounds the app without finishing this
		// activity, and then resets the count, so presses alternate between toast and home.
		backPressCount ++;
		if(backPressCount == 2){
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			backPressCount = 0;
		}else {
			Toast.makeText(this, "再按一次程序进入后台！", Toast.LENGTH_SHORT).show();
		}
	}
	
	class OnPINCodeEditListener implements TextWatcher{
		int editId;
		public OnPINCodeEditListener(int editId) {
			super();
			this.editId = editId;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each box passes focus to the next once it holds one character; the fourth box
			// triggers verification instead.
			if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item1){
				Log.d("enter", "----------");
				mEditTextG1T1.clearFocus();
				mEditTextG1T2.requestFocus();
			}else if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item2){
				Log.d("enter", "----------");
				mEditTextG1T2.clearFocus();
				mEditTextG1T3.requestFocus();
			}else if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item3){
				Log.d("enter", "----------");
				mEditTextG1T3.clearFocus();
				mEditTextG1T4.requestFocus();
			}else if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item4){
				Log.d("login", "----------");
				JQUtils.hideInputMethod(mEditTextG1T4, PinLoginActivity.this);
				// Both sides are MD5 values of joined text. For example, boxes 1, 2, 3, 4 hash
				// "1234" and are matched against what PinCodeSetActivity saved. The check runs
				// only when the last box reaches exactly one character.
				if(TextUtils.equals(MD5Util.getMD5String(getEditTextGroup1Value()), mPINCode)){
					// This branch is taken whenever isToBackStage is set, which WeatherActivity
					// does in onStop once the app leaves the foreground. The screen then only
					// closes and clears the flag, instead of starting MainActivity again.
					if((LightApplication.isToBackStage && LightApplication.getInst().activityStacks.size()>0)
							|| LightApplication.isToBackStage){
						LightApplication.isToBackStage = false;
						finish();
					}else {
						//进入主面
						System.out.println("启动登陆也页面------------pinLogin------182----");
						Intent intent = new Intent(PinLoginActivity.this, MainActivity.class);
						String titSys = getIntent().getStringExtra("titSys");
						// Notification extras are forwarded only when titSys is non-empty;
						// getExtras() cannot be null here, because titSys was read from those
						// extras.
						if(!TextUtils.isEmpty(titSys)){
							String notSys = getIntent().getStringExtra("notSys");
							String data = getIntent().getStringExtra("data");
							Integer notifyID = (Integer)getIntent().getExtras().get("notificationId");
							intent.putExtra("notSys", notSys);
							intent.putExtra("titSys", titSys);
							intent.putExtra("data", data);
							intent.putExtra("notificationId", notifyID);
						}
						startActivity(intent);
						finish();
					}
				}else {
					//PIN码错误
					Toast.makeText(PinLoginActivity.this, "PIN码错误！", Toast.LENGTH_LONG).show();
					// Focus returns to the first box, and clearing gives each box length 0, which
					// matches no watcher branch, so a fresh attempt starts from the first box.
					mEditTextG1T1.requestFocus();
					InputMethodManager imm = (InputMethodManager) mEditTextG1T1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mEditTextG1T1.setText(null);
					mEditTextG1T2.setText(null);
					mEditTextG1T3.setText(null);
					mEditTextG1T4.setText(null);
					imm.showSoftInputFromInputMethod(mEditTextG1T1.getWindowToken(), InputMethodManager.SHOW_FORCED);
				}
			}
		}
	}
	
	/**
	 * Reads the saved background file name and publishes it in JQObjectStores under the same key.
	 * It applies the image to the root layout only when a name is stored and the file decodes;
	 * setBackground needs API 16, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
    public void initBackGround(){
        String filePath = SharePreferencesUtils.getStringValue(this,"backgroudImage");
        JQObjectStores.getInst().putObject("backgroudImage", filePath);
        if (filePath != null) {
            String realFilePath = FilePath.path + "/" + filePath;
            Drawable drawable = BitmapDrawable.createFromPath(realFilePath);
            if (drawable != null) {
            	this.findViewById(R.id.pin_code_login_layout).setBackground(drawable);
            }
        }     
    }
	
}
