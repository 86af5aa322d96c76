/*
 * Holds the settings and current state of one on-screen control: four flags, a label, a colour,
 * and one message for press and one for release. Only the down flag, the label and the colour can
 * change after construction; everything else is fixed by the constructor.
 */
package com.quavaria.bluetoothcommunication.object;

public class ButtonInfo {
	private boolean mIsSet;
	private boolean mIsSan;
	private boolean isRocker;
	private boolean isDown;
	private String textContent;
	private int mColor;
	/**
	 * The press and release messages have getters only, so changing either of them means building
	 * a new ButtonInfo with all eight values.
	 */
	private String mPressMessage;
	private String mUpMessage;

	public ButtonInfo(boolean mIsSet, boolean mIsSan, boolean isRocker, boolean isDown,
			String textContent, int mColor, String mPressMessage, String mUpMessage) {
		this.mIsSet = mIsSet;
		this.mIsSan = mIsSan;
		this.isRocker = isRocker;
		this.isDown = isDown;
		this.textContent = textContent;
		this.mColor = mColor;
		this.mPressMessage = mPressMessage;
		this.mUpMessage = mUpMessage;
	}

	public boolean ismIsSet() {
		return mIsSet;
	}

	public boolean ismIsSan() {
		return mIsSan;
	}

	public boolean isRocker() {
		return isRocker;
	}

	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean isDown) {
		this.isDown = isDown;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public int getmColor() {
		return mColor;
	}

	public void setmColor(int mColor) {
		this.mColor = mColor;
	}

	public String getmPressMessage() {
		return mPressMessage;
	}

	public String getmUpMessage() {
		return mUpMessage;
	}
}
