/*
 * Lets the user choose a four-character PIN by typing it twice, into two rows of four
 * single-character boxes, and stores an MD5 hash of it in shared preferences under "pinPassword".
 * Each box has a text watcher that moves focus to the next box once the box holds one character.
 * Entry therefore runs left to right through row one and then row two, and the keyboard is hidden
 * after the last box. The confirm button checks that all eight boxes are filled and that both rows
 * match. On success it saves and finishes; otherwise it clears every box and puts focus back on
 * the first one.
 */
package com.velnevik.lightapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velnevik.baseclass.util.MD5Util;
import com.velnevik.lightapp.util.SharePreferencesUtils;
import com.velnevik.util.JQUtils;

public class PinCodeSetActivity extends Activity{
	
	/**
	 * First row of boxes, one character each; their texts joined in order form the PIN.
	 */
	private EditText mEditTextG1T1;
	private EditText mEditTextG1T2;
	private EditText mEditTextG1T3;
	private EditText mEditTextG1T4;
	
	/**
	 * Second row, used only for confirmation; it is joined and compared as one string against the
	 * first row.
	 */
	private EditText mEditTextG2T1;
	private EditText mEditTextG2T2;
	private EditText mEditTextG2T3;
	private EditText mEditTextG2T4;
	
	/**
	 * Holds the joined first-row text once both rows match; savePIN hashes this field.
	 */
	private String mPINCode;
	
	private Button mPINConfirmBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pin_code_set);
		// Must run after setContentView, because findViewById looks views up in the inflated
		// pin_code_set layout and finds nothing before it.
		initView();
	}
	
	private void initView(){
		mEditTextG1T1 = (EditText)findViewById(R.id.setting_pin_et_group1_item1);
		mEditTextG1T2 = (EditText)findViewById(R.id.setting_pin_et_group1_item2);
		mEditTextG1T3 = (EditText)findViewById(R.id.setting_pin_et_group1_item3);
		mEditTextG1T4 = (EditText)findViewById(R.id.setting_pin_et_group1_item4);
		
		mEditTextG2T1 = (EditText)findViewById(R.id.setting_pin_et_group2_item1);
		mEditTextG2T2 = (EditText)findViewById(R.id.setting_pin_et_group2_item2);
		mEditTextG2T3 = (EditText)findViewById(R.id.setting_pin_et_group2_item3);
		mEditTextG2T4 = (EditText)findViewById(R.id.setting_pin_et_group2_item4);
		
		// Each watcher keeps its box's resource id, so afterTextChanged can tell which box fired
		// and which box gets focus next.
		mEditTextG1T1.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T1.getId()));
		mEditTextG1T2.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T2.getId()));
		mEditTextG1T3.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T3.getId()));
		mEditTextG1T4.addTextChangedListener(new OnPINCodeEditListener(mEditTextG1T4.getId()));
		
		mEditTextG2T1.addTextChangedListener(new OnPINCodeEditListener(mEditTextG2T1.getId()));
		mEditTextG2T2.addTextChangedListener(new OnPINCodeEditListener(mEditTextG2T2.getId()));
		mEditTextG2T3.addTextChangedListener(new OnPINCodeEditListener(mEditTextG2T3.getId()));
		mEditTextG2T4.addTextChangedListener(new OnPINCodeEditListener(mEditTextG2T4.getId()));
		
		mPINConfirmBtn = (Button) findViewById(R.id.pin_btn_confirm);
		mPINConfirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//pin码为空
				if(isPINEmpty()){
					toastMsg("PIN码不能空", Toast.LENGTH_SHORT);
				}else if(isEditTextValueEqual()){
					//两次输入相等
					mPINCode = getEditTextGroup1Value();
					savePIN(mPINCode);
					toastMsg("设置成功", Toast.LENGTH_LONG);
					finish();
				}else {
					//两次输入不正确
					toastMsg("两次输入不正确", Toast.LENGTH_LONG);
					// Focus moves to the first box before clearing. Each setText(null) leaves a
					// box at length 0, which matches no watcher branch, so focus stays on the
					// first box.
					mEditTextG1T1.requestFocus();
					mEditTextG1T1.setText(null);
					mEditTextG1T2.setText(null);
					mEditTextG1T3.setText(null);
					mEditTextG1T4.setText(null);
					
					mEditTextG2T1.setText(null);
					mEditTextG2T2.setText(null);
					mEditTextG2T3.setText(null);
					mEditTextG2T4.setText(null);
				}
			}
		});
		
	}
	/**
	 * 保存设置的PIN码，以MD5形式
	 * @param pinCode
	 */
	public void savePIN(String pinCode){
		// Only the hash is stored; PinLoginActivity hashes the typed text with the same MD5Util
		// and compares the result with this value, so both sides must hash the same way.
		SharePreferencesUtils.save(PinCodeSetActivity.this, "pinPassword", MD5Util.getMD5String(mPINCode));
	}
	
	/**
	 * Joins the four first-row boxes in order; for example, boxes "1", "2", "3", "4" give "1234".
	 */
	public String getEditTextGroup1Value() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(mEditTextG1T1.getText().toString());
		sb.append(mEditTextG1T2.getText().toString());
		sb.append(mEditTextG1T3.getText().toString());
		sb.append(mEditTextG1T4.getText().toString());
		
		return sb.toString();
	}
	
	public String getEditTextGroup2Value() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(mEditTextG2T1.getText().toString());
		sb.append(mEditTextG2T2.getText().toString());
		sb.append(mEditTextG2T3.getText().toString());
		sb.append(mEditTextG2T4.getText().toString());
		
		return sb.toString();
	}
	
	/**
	 * Compares the joined rows as whole strings, so "1234" against "1243" fails even though the
	 * rows contain the same characters.
	 */
	public boolean isEditTextValueEqual(){
		return TextUtils.equals(getEditTextGroup1Value(), getEditTextGroup2Value());
	}
	
	/**
	 * True if any of the eight boxes has no text; TextUtils.isEmpty treats null and zero length
	 * alike.
	 */
	private boolean isPINEmpty(){
		boolean isEmpty = TextUtils.isEmpty(mEditTextG1T1.getText())
				|| TextUtils.isEmpty(mEditTextG1T2.getText())
				|| TextUtils.isEmpty(mEditTextG1T3.getText())
				|| TextUtils.isEmpty(mEditTextG1T4.getText())
				|| TextUtils.isEmpty(mEditTextG2T1.getText())
				|| TextUtils.isEmpty(mEditTextG2T2.getText())
				|| TextUtils.isEmpty(mEditTextG2T3.getText())
				|| TextUtils.isEmpty(mEditTextG2T4.getText());
		return isEmpty;
	}
	
	public void toastMsg(String msg, int duration){
		Toast.makeText(this, msg, duration).show();
	}
	
	@Override
	public void onBackPressed() {
		// The back press is consumed without calling super, so this screen closes only through
		// finish() after a successful save.
		return;
	}
	
	/**
	 * Per-box watcher that advances focus; only afterTextChanged does anything.
	 */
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
			// Focus advances only when the box holds exactly one character, so a deletion (length
			// 0) never moves it. The chain runs G1T1 to G1T4, then G2T1 to G2T4, and the last box
			// hides the keyboard instead of moving on.
			if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item1){
				Log.d("enter", "----------");
				mEditTextG1T1.clearFocus();
				mEditTextG1T2.requestFocus();
			}
			else if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item2){
				Log.d("enter", "----------");
				mEditTextG1T2.clearFocus();
				mEditTextG1T3.requestFocus();
			}
			else if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item3){
				Log.d("enter", "----------");
				mEditTextG1T3.clearFocus();
				mEditTextG1T4.requestFocus();
			}
			else if(s.length() == 1 && editId == R.id.setting_pin_et_group1_item4){
				Log.d("enter", "----------");
				mEditTextG1T4.clearFocus();
				mEditTextG2T1.requestFocus();
			}
			else if(s.length() == 1 && editId == R.id.setting_pin_et_group2_item1){
				Log.d("enter", "----------");
				mEditTextG2T1.clearFocus();
				mEditTextG2T2.requestFocus();
			}
			else if(s.length() == 1 && editId == R.id.setting_pin_et_group2_item2){
				Log.d("enter", "----------");
				mEditTextG2T2.clearFocus();
				mEditTextG2T3.requestFocus();
			}
			else if(s.length() == 1 && editId == R.id.setting_pin_et_group2_item3){
				Log.d("enter", "----------");
				mEditTextG2T3.clearFocus();
				mEditTextG2T4.requestFocus();
			}
			else if(s.length() == 1 && editId == R.id.setting_pin_et_group2_item4){
				Log.d("enter", "----------");
				JQUtils.hideInputMethod(mEditTextG2T4, PinCodeSetActivity.this);
			}
		}
	}
	
}
