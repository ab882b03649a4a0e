/*
 * The password popup rises from the bottom of the activity and holds a GridPasswordView wired to
 * the caller's OnPayListener. While it shows, the whole window is dimmed to half alpha. A dismiss
 * listener restores full alpha, whether the popup is hidden in code or by a touch outside it. A
 * single static field is shared by show and hide, so a second show replaces the field's reference.
 */
package com.evvovex.password;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evvovex.comm.MResource;

public class TPasswordPopupUtil {

  private static PopupWindow mPopupWindow = null;

  /**
   * Alpha runs from 0 to 1 and applies to the whole window: 0.5 dims it, 1 restores it.
   */
  public static void backgroundAlpha(Activity context, float bgAlpha) {
    WindowManager.LayoutParams lp = context.getWindow().getAttributes();
    lp.alpha = bgAlpha;
    context.getWindow().setAttributes(lp);
  }

  public static void show(final Activity context, GridPasswordView.OnPayListener listener) {
    // 一个自定义的布局，作为显示的内容
    LinearLayout popView = (LinearLayout) LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "com_evvovex_pay_password"), null);
    GridPasswordView view = (GridPasswordView) popView.findViewById(MResource.getIdByName(context, "id", "com_evvovex_password_GridPasswordView"));
    view.setListener(listener);
    // Alpha 0 makes this drawable fully transparent, so only the inflated layout is visible.
    ColorDrawable dw = new ColorDrawable(0x00000000);
    // 宽度遵循父容器 高度因为智能动态增长
    mPopupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    mPopupWindow.setBackgroundDrawable(dw);
    // 设置点击弹窗外隐藏自身
    mPopupWindow.setOutsideTouchable(true);
    mPopupWindow.setAnimationStyle(MResource.getIdByName(context, "style", "com_evvovex_animBottom"));
    // Focusable lets the password views take input focus.
    mPopupWindow.setFocusable(true);
    mPopupWindow.update();

    // The window is dimmed just before showing; the dismiss listener below undoes it.
    backgroundAlpha(context, 0.5f);
    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
    	  backgroundAlpha(context, 1f);
      }
    });
    mPopupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
  }
  
	/**
	 * A popup that exists but is not showing is left in place. Dismissing fires the listener,
	 * which restores alpha.
	 */
	public static void hide() {
		try {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
		} catch (Exception e) {
			mPopupWindow = null;
		}
	}
	
}
