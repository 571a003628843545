/*
 * Looks up one server-side configuration value by key through /General/getConfig.json and hands
 * the response's value string to an OnConfigRetrieved callback. The callback object also supplies
 * the Context used to build the request callback.
 */
package tv.beldavik.myninmedia.core;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class ConfigUtils {

    public static void getConfig(String key, final OnConfigRetrieved onConfigRetrieved) {
        final JsonCallback callback = new JsonCallback(onConfigRetrieved.getContext()) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // If the response has no value field, the exception is swallowed and
                    // onRetrieve is never called, just as on a failed request.
                    String value = jsonObject.getString("value");
                    onConfigRetrieved.onRetrieve(value);
                } catch (Exception ex) {}
            }

            @Override
            public void onFailure(Exception ex) {

            }
        };

        HashMap<String,String> params = new HashMap<>();
        params.put("key",key);

        Utils.jsonRequestPost2(params,"/General/getConfig.json",callback,null,false);
    }

    public static abstract class OnConfigRetrieved {
        private Context mContext;
        public OnConfigRetrieved(Context context) {
            mContext = context;
        }

        private Context getContext(){
            return mContext;
        }
        public abstract void onRetrieve(String value);
    }
}
