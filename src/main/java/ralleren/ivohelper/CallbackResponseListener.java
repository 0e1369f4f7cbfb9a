/*
 * Callback that delivers a request's code, activity, JSON result, address list and success flag.
 */
package ralleren.ivohelper;

import android.app.Activity;
import android.location.Address;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface CallbackResponseListener {
    void callbackResponseReceived(int requestCode, Activity activity, JSONObject jsonObject, List<Address> addressList, boolean success) throws JSONException;
}
