/*
 * Wait shows one shared, counted loading dialog. The first start builds and shows a dialog that
 * cannot be cancelled and starts its spinner animation. Later start calls only raise the counter.
 * Each stop lowers the counter, and the dialog is dismissed once the counter reaches zero. stopAll
 * dismisses it at once, whatever the count. Callers get the single instance from sharedInstance,
 * so nested requests share one dialog.
 */
package com.evvovex.comm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

/**
 * Wait 等待对话框，支持异步请求时的等待动画显示，支持一个显示点暂停就需要暂停多次，一直到最后一个暂停才能退出等待动画的显示。
 */
public class Wait {
	private Dialog dialog = null;
	/**
	 * Counts start calls not yet matched by stop. For example, start, start, stop leaves 1 and the
	 * dialog stays up; the next stop reaches 0 and dismisses it.
	 */
	private static int showCount = 0;
	private static Wait _sharedInstance = null;

	public static Wait sharedInstance() {
		if (_sharedInstance == null) {
			_sharedInstance = new Wait();
		}
		return _sharedInstance;
	}

	public void start(Context context) {
		// While a dialog is already showing, the context passed in is not used.
		if (dialog != null) {
			showCount++;
			return;
		}
		showCount++;
		dialog = new Dialog(context, MResource.getIdByName(context, "style", "com_evvovex_custom_progress_dialog"));
		View actionView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "com_evvovex_dialog_progress"), null);
		ImageView loadingImage=(ImageView) actionView.findViewById(MResource.getIdByName(context, "id", "com_evvovex_dialog_iv_loading"));
		if(loadingImage.getBackground() instanceof AnimationDrawable){
			AnimationDrawable animationDrawable=(AnimationDrawable) loadingImage.getBackground();
			animationDrawable.start();
		}
		dialog.setContentView(actionView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				stop();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	public void stop() {
		// A stop with no dialog resets the count to 0, so extra stops cannot push it below zero.
		if (dialog == null) {
			showCount = 0;
			return;
		} else {
			showCount--;
			if (showCount > 0) {
				return;
			}
		}
		showCount = 0;
		// The reference is cleared even if dismiss throws, so the next start builds a fresh
		// dialog.
		try {
			dialog.dismiss();
			dialog = null;
		} catch (Exception e) {
			dialog = null;
		}
	}
	
	/**
	 * 停止所有
	 */
	 public void stopAll(){
	   if (dialog == null) {
	     showCount = 0;
	     return;
	   }
	   showCount = 0;
	   try {
       dialog.dismiss();
       dialog = null;
     } catch (Exception e) {
       dialog = null;
     }
	 }
}
