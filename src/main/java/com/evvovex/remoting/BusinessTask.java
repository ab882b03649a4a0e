/*
 * BusinessTask runs one SOAClient request on a background thread and reports to Remoting on the UI
 * thread. Its input holds a client, a service name and args, as packed by Remoting.doRequest. The
 * result is either the client's response or an error object with status "error" and a message.
 */
package com.evvovex.remoting;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;

public class BusinessTask extends AsyncTask<JSONObject, Integer, JSONObject> {

    private Remoting callBack = null;

    public BusinessTask(Remoting handler) {
        callBack = handler;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... param) {
        // There are three outcomes: the client's response, an error carrying the exception
        // message, or, with no client, an error saying the service is not yet supported.
        JSONObject out = null;
        try {
            JSONObject in = param[0];
            SOAClient client = (SOAClient) in.get("client");
            if (in != null && client != null) {
                out = client.request(in.getString("service"), in.getJSONObject("args"));
                return out;
            }
        } catch (Exception e) {
            try {
                out = new JSONObject();
                out.put("status", "error");
                out.put("message", e.getMessage());
                return out;
            } catch (Exception e2) {
            }
        }
        out = new JSONObject();
        try {
            out.put("status", "error");
            out.put("message", "尚不支持该服务");
        } catch (Exception e2) {
        }
        return out;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // The check is case-sensitive, so only "OK" counts as success; "ok", "error" or anything
        // else goes to onError.
        if ("OK".equals(result.getString("status"))) {
            if (callBack != null) {
                callBack.onSuccess(result);
            }
        } else {
            if (callBack != null) {
                callBack.onError(result);
            }
        }
    }
}
