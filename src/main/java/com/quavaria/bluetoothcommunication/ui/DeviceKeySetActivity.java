/*
 * Lets the user edit the label and the press and release messages of one key. The values are kept
 * in a SharedPreferences file whose name is the device address passed in the intent. onCreate
 * fills the three fields from the stored values, and the save button writes all three back
 * together and closes the screen.
 */
package com.quavaria.bluetoothcommunication.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quavaria.bluetoothcommunication.R;

/**
 * 按键设置：按键文字、按下指令、松开指令，按设备地址保存
 */
public class DeviceKeySetActivity extends Activity {
	private int position;
	private SharedPreferences preference;
	private EditText mText;
	private EditText mPressMessage;
	private EditText mUpMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_key_set);

		// Each preference key is suffixed with position, so key 2 is stored under text2, press2
		// and up2. A missing extra falls back to key 0.
		position = getIntent().getIntExtra("position", 0);
		preference = getSharedPreferences(getIntent().getStringExtra("address"),
				Context.MODE_PRIVATE);

		mText = (EditText) findViewById(R.id.keyText);
		mPressMessage = (EditText) findViewById(R.id.keyPressMessage);
		mUpMessage = (EditText) findViewById(R.id.keyUpMessage);
		mText.setText(preference.getString("text" + position, ""));
		mPressMessage.setText(preference.getString("press" + position, ""));
		mUpMessage.setText(preference.getString("up" + position, ""));

		findViewById(R.id.keySave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("text" + position, mText.getText().toString());
				editor.putString("press" + position, mPressMessage.getText().toString());
				editor.putString("up" + position, mUpMessage.getText().toString());
				// commit writes to storage synchronously and returns before finish() closes the
				// screen.
				editor.commit();
				finish();
			}
		});
	}
}
