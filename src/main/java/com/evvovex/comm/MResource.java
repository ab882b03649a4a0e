/*
 * Finds resource ids by type and name at runtime through Resources.getIdentifier, which answers 0
 * when no such resource exists.
 */
package com.evvovex.comm;

import android.content.Context;

/**
 * 按名称查找资源ID, 资源随宿主应用一起打包, 因此在当前运行应用的包名下查找
 */
public class MResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getDrawableByName(Context context, String name) {
		return getIdByName(context, "drawable", name);
	}
}
