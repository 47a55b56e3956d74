/*
 * Stand-in for the store's billing service (Play billing; not rebuilt): answers as the store would for a
 * user who has bought nothing. Only a test's own call to setOwned marks an item owned.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<>();

    public BillingService(Context context) {
        this.context = context;
    }

    /** For a test's own call only. */
    public void setOwned(String sku) {
        owned.add(sku);
    }

    private static String token(String packageName, String sku) {
        return "inapp:" + packageName + ":" + sku;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Every requested sku gets a fixed price of $1.99 and a title built from the sku
                // and package, unlike the store, which returns each item's listed details;
                // apiVersion is ignored.
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("title", sku + " (" + packageName + ")").put("price", "$1.99").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        try {
            for (String sku : owned) {
                data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseState", 0).put("purchaseToken", token(packageName, sku)).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        // Unlike the store, this stub returns no INAPP_DATA_SIGNATURE_LIST and ignores type and
        // continuationToken; each purchase token is built by token(), for example "inapp:pkg:sku".
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String sku : owned) {
            if (token(packageName, sku).equals(purchaseToken)) {
                owned.remove(sku);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
