/*
 * BaseActivity gives subclass activities shared helpers. customStyle builds a BaseStyle, which
 * sets the content view and the title bar. The toActivity variants post navigation to the UI
 * thread and can finish the current activity. It also offers a short toast and the window size in
 * pixels.
 */
package com.evvovex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Same as the four-argument form, with the OK button hidden.
	 */
	protected BaseStyle customStyle(int viewId, String titleName, boolean hasBack) {
		return new BaseStyle(this, viewId, titleName, hasBack, false);
	}

	protected BaseStyle customStyle(int viewId, String titleName, boolean hasBack, boolean hasOk) {
		return new BaseStyle(this, viewId, titleName, hasBack, hasOk);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void toActivity(final Class<?> cls) {
		toActivity(cls, false);
	}

	/**
	 * Posting through runOnUiThread lets this be called from a background thread. finish runs
	 * after startActivity, so this activity closes only once the next one is requested.
	 */
	protected void toActivity(final Class<?> cls, final boolean closeFlag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(BaseActivity.this, cls);
				startActivity(intent);
				if (closeFlag) {
					finish();
				}
			}
		});
	}

	/**
	 * Unlike toActivity, this starts on the calling thread. A null bundle adds no extras.
	 */
	protected void toActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, requestCode);
	}

	protected void toActivity(final Class<?> cls, final Bundle bundle, final boolean closeFlag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(BaseActivity.this, cls);
				if (bundle != null) {
					intent.putExtras(bundle);
				}
				startActivity(intent);
				if (closeFlag) {
					finish();
				}
			}
		});
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the default display's metrics, so the value is in pixels and changes with orientation.
	 */
	public int getWinWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public int getWinHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
}
