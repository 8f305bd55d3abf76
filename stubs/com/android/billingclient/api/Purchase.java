package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.android.billingclient.api.Purchase (Play Billing is not rebuilt): a purchase's
 * JSON. The billing stand-in reports none unless a test hands one in (e1.b_2.setTestPurchases).
 */
public class Purchase {

    /** The parsed purchase JSON. */
    public final JSONObject c;

    /**
     * The signature is ignored here, whereas the library keeps it for getSignature.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        c = new JSONObject(originalJson);
    }

    /** getProducts */
    public List<String> a() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = c.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (c.has("productId")) {
            products.add(c.optString("productId"));
        }
        return products;
    }
}
