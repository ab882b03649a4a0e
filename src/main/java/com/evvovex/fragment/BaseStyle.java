/*
 * BaseStyle makes the given layout the activity's content and sets up a shared title bar. It fills
 * in the title and shows or hides the back and OK buttons by flag. It listens to both buttons and
 * forwards clicks to an OnBtnActionListener. Back finishes the activity when no listener is set;
 * OK then does nothing.
 */
package com.evvovex.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvovex.comm.MResource;

/**
 * 统一的菜单样式
 */
public class BaseStyle implements View.OnClickListener {

	private Activity mActivity = null;
	protected OnBtnActionListener listener = null;

	public BaseStyle(Activity activity, int viewId, String titleName,
			boolean hasBack, boolean hasOk) {
		mActivity = activity;

		// This must run before the findViewById calls below, or the title and buttons would not
		// exist yet.
		activity.setContentView(viewId);
		// 菜单标题
		TextView tv_title = (TextView) activity.findViewById(MResource.getIdByName(activity, "id", "com_evvovex_tv_name"));
		tv_title.setText(titleName);
		// 返回按钮
		Button btn_back = (Button) activity.findViewById(MResource.getIdByName(activity, "id", "com_evvovex_btn_back"));
		if (hasBack) {
			btn_back.setVisibility(View.VISIBLE);
			btn_back.setOnClickListener(this);
		} else {
			btn_back.setVisibility(View.GONE);
		}
		Button btn_ok = (Button) activity.findViewById(MResource.getIdByName(activity, "id", "com_evvovex_btn_ok"));
		if (hasOk) {
			btn_ok.setVisibility(View.VISIBLE);
			btn_ok.setOnClickListener(this);
		} else {
			btn_ok.setVisibility(View.GONE);
		}
	}

	/**
	 * The listener is read at click time, so it may be set after construction.
	 */
	public void setOnBtnActionListener(OnBtnActionListener l) {
		listener = l;
	}

	@Override
	public void onClick(View v) {
		// Button ids are resolved by name through MResource on each click and compared with the
		// clicked view's id.
		if (v.getId() == MResource.getIdByName(mActivity, "id", "com_evvovex_btn_back")) {
			if (listener != null) {
				listener.onBackAction();
			} else {
				mActivity.finish();
			}
		} else if (v.getId() == MResource.getIdByName(mActivity, "id", "com_evvovex_btn_ok")) {
			if (listener != null) {
				listener.onOKAction();
			}
		}
	}

	/**
	 * OnBtnActionListener
	 */
	public interface OnBtnActionListener {

		/**
		 * 
		 * onOKAction
		 * 
		 * @Description 点击右边按钮后动作
		 */
		public void onOKAction();

		/**
		 * 
		 * onBackAction
		 * 
		 * @Description 点击左边按钮后动作
		 */
		public void onBackAction();
	}
}
