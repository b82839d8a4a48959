/*
 * A POST of the whole payments array, as one JSON text body, to the analytics server's payment
 * path.
 */
package unnamed;

import as.leap.LASConfig;

import com.android.volley.Request;

import org.json.JSONArray;

public class PaymentRequest extends RestRequest {

    public PaymentRequest(JSONArray payments) {
        super(Request.Method.POST, LASConfig.analyticsServerUrl + "/payment", payments.toString());
    }
}
