/*
 * Application subclass holding one MainActivity reference so services can reach it through
 * getApplication(). VersionService reads it on creation, so setMain must run before that service
 * starts.
 */
package cn.cytero.xf8.util;

import android.app.Application;

import cn.cytero.xf8.MainActivity;

public class SaveActivity extends Application {
	private MainActivity main;

	public MainActivity getMain() {
		return main;
	}

	public void setMain(MainActivity mainClass) {
		this.main = mainClass;
	}
}
