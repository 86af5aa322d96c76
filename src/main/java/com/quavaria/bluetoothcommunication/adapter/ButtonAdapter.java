/*
 * Shows ButtonInfo entries as buttons whose touches send messages to a device through
 * GattAttributes.sendMessage. getView sets each button's color and text and attaches touch and
 * long-click listeners, all of which go through onBtnClickListener. Rocker buttons toggle on each
 * press, alternating press and up messages. Other buttons send press on touch-down and up on
 * release, and after a long press repeat the press message every 200 ms until release. One Timer
 * field is shared by all buttons.
 */
package com.quavaria.bluetoothcommunication.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.quavaria.bluetoothcommunication.R;
import com.quavaria.bluetoothcommunication.object.ButtonInfo;
import com.quavaria.bluetoothcommunication.ui.DeviceKeySetActivity;
import com.quavaria.bluetoothcommunication.util.GattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ButtonAdapter extends BaseAdapter {
	private LayoutInflater infater = null;
	/**
	 * The caller's list itself; setDown and updateDataSet change its entries in place.
	 */
	private List<ButtonInfo> mButtonInfoList = new ArrayList<ButtonInfo>();
	private String mDeviceAddress;
	private Context mContext;
	/**
	 * At most one repeat timer for the whole adapter. A long press creates it and the release of a
	 * non-rocker button cancels it.
	 */
	private Timer mSendMessageTimer = null;

	public Timer getmSendMessageTimer() {
		return mSendMessageTimer;
	}

	public void setmSendMessageTimer(Timer mSendMessageTimer) {
		this.mSendMessageTimer = mSendMessageTimer;
	}

	public ButtonAdapter(Context mContext, List<ButtonInfo> mButtonInfoList,
			String mDeviceAddress) {
		this.infater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mButtonInfoList = mButtonInfoList;
		this.mContext = mContext;
		this.mDeviceAddress = mDeviceAddress;
	}

	@Override
	public int getCount() {
		return mButtonInfoList == null ? 0 : mButtonInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mButtonInfoList.get(position);
	}

	@Override
	public long getItemId(int id) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		View view = null;
		final int interPosition = position;
		// A recycled view is reused only if it carries a Holder tag; otherwise a new one is
		// inflated.
		if (convertView == null || (holder = (Holder) convertView.getTag()) == null) {
			view = infater.inflate(R.layout.activity_currency_btn, null);
			holder = new Holder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) convertView.getTag();
		}
		// 如果设置了按钮，则设置为绿色的
		final ButtonInfo buttonInfo = mButtonInfoList.get(position);
		final boolean isSet = buttonInfo.ismIsSet();
		final boolean isRocker = buttonInfo.isRocker();
		final Button button = holder.mButton;
		
		// A set non-rocker button uses the device_btn drawable, a set rocker is red when down and
		// green when up, and an unset button is grey.
		if (isSet) {
			boolean isDown = buttonInfo.isDown();
			if (!isRocker) {
				holder.mButton.setBackgroundResource(R.drawable.device_btn);
			}else {
				if (isDown) {
					button.setBackgroundColor(Color.parseColor("#e60a0a"));//红
				}else {
					button.setBackgroundColor(Color.parseColor("#2f8a47"));//绿
				}
			}
		} else {
			// 没设置则设置为灰色
			holder.mButton.setBackgroundColor(Color.GRAY);
		}
		holder.mButton.setText(mButtonInfoList.get(position).getTextContent());
		holder.mButton.setTextColor(mContext.getResources().getColor(
				mButtonInfoList.get(position).getmColor()));
		holder.mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		holder.mButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				// Read at event time rather than bind time, so the state from an earlier toggle is
				// seen.
				boolean isDown = buttonInfo.isDown();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					Log.e("qh", "isRocker:" + isRocker);
					Log.e("qh", "isDown:" + isDown);
					if (!isRocker) {
						// 单击时
						if (isSet) {
							button.setBackgroundColor(Color.parseColor("#e60a0a"));
						}
						onBtnClickListener(interPosition,
								buttonInfo.getmPressMessage(), true);

					} else {
						if (isSet) {
							// Each down press flips the rocker. When up, the first press sends the
							// press message and turns red; the next sends the up message and turns
							// green. Rockers ignore release.
							if (isDown) {
								button.setBackgroundColor(Color.parseColor("#2f8a47"));
								buttonInfo.setDown(false);
								onBtnClickListener(interPosition, buttonInfo.getmUpMessage(),true);
							}else {
								button.setBackgroundColor(Color.parseColor("#e60a0a"));
								buttonInfo.setDown(true);
								onBtnClickListener(interPosition, buttonInfo.getmPressMessage(),true);
							}
						}else {
							onBtnClickListener(interPosition,
									buttonInfo.getmPressMessage(), true);
						}
						
						
					}

					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					Log.e("qh", "buttonInfo.getmUp():"+buttonInfo.getmUpMessage());
					// Cancel is handled like release: a non-rocker sends its up message and stops
					// any repeat timer.
					if (!isRocker) {
						if (isSet) {
							button.setBackgroundColor(Color.parseColor("#2f8a47"));
						}
						onBtnClickListener(interPosition,
								buttonInfo.getmUpMessage(), false);
						if (mSendMessageTimer!=null) {
							mSendMessageTimer.cancel();
							mSendMessageTimer = null;
						}
						
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed so the view's own long-click
				// detection still fires.
				return false;
			}
		});
		holder.mButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.v("qh", "qq");
				// 如果不是摇杆，长按的时候一直对获持续发送数据
				if (!isRocker) {
					// 单击时
					if (isSet) {
						button.setBackgroundColor(Color.parseColor("#1310ad"));
					}
					onBtnClickListener(interPosition,
							buttonInfo.getmPressMessage(), false);
					// Repeats only if no timer is running and the button is not San. It fires at
					// once, then every 200 ms on the timer's thread, resending the same press
					// message.
					if (mSendMessageTimer == null && !buttonInfo.ismIsSan()) {
						mSendMessageTimer = new Timer();
						mSendMessageTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								onBtnClickListener(interPosition,
										buttonInfo.getmPressMessage(), false);

							}
						}, 0, 200);
					}

				}
				return false;
			}
		});

		return view;

	}

	/**
	 * 对点击的按钮相应的监听
	 * 
	 * @param mBtnId
	 *            点击按钮的下标
	 */
	private void onBtnClickListener(int mBtnId, String message,boolean isTouchDown) {

		final ButtonInfo buttonInfo = mButtonInfoList.get(mBtnId);
		boolean isSet = buttonInfo.ismIsSet();
		boolean isSan = buttonInfo.ismIsSan();

		Log.e("zhangsan", "################isSet: " + isSet);
		Log.v("zhangsan", "################isSan: " + isSan);

		// Checked in order: set and not San sends the message. Otherwise a label starting with
		// "OFF" shows a dialog, only on touch-down. Otherwise a San button opens the key-setting
		// screen. An unset, non-San, non-OFF button does nothing.
		if (isSet && !isSan) {
			GattAttributes.sendMessage(message);
		} else if(buttonInfo.getTextContent().startsWith("OFF")){
			if (isTouchDown) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
				mBuilder.setMessage(mContext.getString(R.string.permentCmd));
				mBuilder.setTitle("提示");
				mBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				mBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = mBuilder.create();
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				// 显示为系统级弹窗
				mBuilder.show();
				
			}
		} else if (isSan) {
			Intent intentSan = new Intent(mContext,
					DeviceKeySetActivity.class);
			// DeviceKeySetActivity receives the button index and device address under these keys.
			intentSan.putExtra("position", mBtnId);
			intentSan.putExtra("address", mDeviceAddress);
			mContext.startActivity(intentSan);
		}
	}

	class Holder {

		Button mButton;

		public Holder(View view) {
			mButton = (Button) view.findViewById(R.id.mBtn);
		}
	}

	/**
	 * 更行设备
	 * 
	 * @param changeContext
	 *            要把按钮设置成的文字
	 * @param mColor
	 *            颜色
	 */
	public void updateDataSet(String changeContext, int mColor) {
		// Relabels every button as the prefix plus its 1-based index, e.g. "OFF" gives OFF1, OFF2,
		// and so on, which also drives the OFF check in onBtnClickListener.
		for (int i = 0; i < mButtonInfoList.size(); i++) {
			int j = i + 1;
			ButtonInfo mInfo = mButtonInfoList.get(i);
			mInfo.setTextContent(changeContext + String.valueOf(j));
			mInfo.setmColor(mColor);
		}
		ButtonAdapter.this.notifyDataSetChanged();
	}

}
