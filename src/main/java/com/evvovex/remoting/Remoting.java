/*
 * Remoting wraps one named action. doRequest checks the network and may show the shared Wait
 * dialog, then runs a BusinessTask. The task calls back onSuccess or onError, and both stop the
 * dialog when progress is on. Each then passes the result and actionName to the listener. Because
 * start and stop are both gated by one flag, Wait's counter stays balanced.
 */
package com.evvovex.remoting;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evvovex.comm.MResource;
import com.evvovex.comm.Wait;
import com.evvovex.util.ActivityUtil;

public class Remoting {

    private SOAClient client = null;
    private String actionName = null;
    private OnActionListener listener = null;
    private BusinessTask task = null;
    /**
     * Defaults to true. Change it only before doRequest, never while a request is running, or
     * start and stop no longer pair up.
     */
    private boolean isShowProgress = true;
    private Context context;

    public Remoting(Context context, String actionName, SOAClient client) {
        this.client = client;
        this.actionName = actionName;
        this.context = context;
    }

    public void setOnActionListener(OnActionListener l) {
        listener = l;
    }

    public void setShowProgress(boolean isShowProgress) {
        this.isShowProgress = isShowProgress;
    }

    public void doRequest(String service, JSONObject param) {
    	//如果没有网络，就不进行网络请求
    	if(!ActivityUtil.isNetworkAvailable(context)){
    		Toast.makeText(context, context.getString(MResource.getIdByName(context, "string", "isNetworkAvailable")), Toast.LENGTH_SHORT).show();
            // With progress on, stop runs here and again inside onError. The listener receives a
            // null param.
            Wait.sharedInstance().stop();
            onError(null);
    		return;
    	}
        if (isShowProgress) {
        	Wait.sharedInstance().start( context );
        }
        try {
            JSONObject json = new JSONObject();
            json.put("client", client);
            json.put("service", service);
            json.put("args", param);
            task = new BusinessTask(this);
            // execute returns at once; the result arrives later through onSuccess or onError.
            task.execute(json);
        }catch (Exception e) {
            // If packing or launching fails, the dialog is stopped but the listener is not called.
            if (isShowProgress) {
            	Wait.sharedInstance().stop();
            }
        }
    }

    public void onSuccess(JSONObject param) {
        if (isShowProgress) {
        	Wait.sharedInstance().stop();
        }
        if (listener != null) {
            listener.onActionCompleted(param, actionName);
        }
    }

    public void onError(JSONObject param) {
        if (isShowProgress) {
        	Wait.sharedInstance().stop();
        }
        if (listener != null) {
            listener.onActionFailed(param, actionName);
        }
    }

    public interface OnActionListener {

        public void onActionCompleted(JSONObject param, String actionName);

        public void onActionFailed(JSONObject param, String actionName);
    }
}
