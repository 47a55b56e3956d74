/*
 * Lets the user crop a picked photo and run either a makeup or an unmakeup image model on it, then
 * opens ResultActivity with the saved input and output paths. onCreate binds the Play in-app
 * billing service, shows the image in a CropperView and wires two buttons. Each button checks
 * purchase status and a trial counter, then builds its classifier on a single-thread executor from
 * encrypted assets the first time it is needed. sendBitmapToClassifer crops and scales the image,
 * runs inference on a fresh thread and saves both images. The UI and worker threads share
 * processingActive, which stops a second run from starting while one is in progress.
 */
package com.talnevio.pickphotoview;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.security.KeyPairGeneratorSpec;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdView;
import com.talnevio.pickphotoview.cropper.CropperView;
import com.talnevio.pickphotoview.model.PickData;
import com.talnevio.pickphotoview.tensor.Caffe2ImageClassifier;
import com.talnevio.pickphotoview.tensor.Classifier;
import com.talnevio.pickphotoview.tensor.TensorFlowImageClassifier;
import com.talnevio.pickphotoview.util.CryptoUtils;
import com.talnevio.pickphotoview.util.PickPreferences;
import com.talnevio.pickphotoview.widget.MyToolbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends AppCompatActivity {

    /**
     * Supplies the toolbar and status bar colours. It comes from the launching intent or, failing
     * that, from the copy saved in PickPreferences.
     */
    private PickData pickData;
    /**
     * Static and written by the inference thread. It holds the path of the saved square input
     * image, which is passed to ResultActivity as "originalImage". onCreate declares a local
     * variable of the same name, which shadows this field.
     */
    private static String originalImagePath;

    /**
     * Created in onCreate. Inference threads use it to write both the input and the result image.
     */
    private StorageManager storageManager;

    /**
     * Stays null until onServiceConnected runs and becomes null again on disconnect. Every billing
     * method checks it first and does nothing when it is null.
     */
    IInAppBillingService billingService;
    /**
     * Used both to pick the matching entry from the SKU details and to test the owned-items list.
     */
    private final String proVersionID = "com.talnevio.makeapp.pro";
    private  String tag = "PURCHASE_TEST_F";

    static {
        // The static initializer runs once, when the class is first initialized and before any
        // instance exists. If "native-lib" cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and the activity cannot start.
        Log.e("native", "load native-lib ...");
        System.loadLibrary("native-lib");
        Log.e("native", "loaded native-lib");
    }

    /**
     * Side length in pixels of the square bitmap given to the classifiers. The same value is also
     * passed to their create methods. For example, a 1200x900 crop becomes 600x600.
     */
    public static int INPUT_SIZE = 600;

    /**
     * Updated only by proVersion(), and only when the purchases query returns code 0.
     */
    public static boolean PRO_VERSION = false;

    /**
     * Compared with == against the literal "tensorflow". With the value as set, both buttons build
     * Caffe2 classifiers from separate init and predict assets.
     */
    public static String CLASSIFIER = "not tensorflow";

    /**
     * Parsed with the pattern "dd-MMM-yy". Files in the MakeApp folder modified strictly after
     * this date count toward the trial. SimpleDateFormat reads the month name in the default
     * locale.
     */
    private static String END_TRIAL_DATE = "1-December-17";
    /**
     * One of the pieces concatenated into the decryption password in unpackModelName.
     */
    private static String keyPart = "<KEY_PART>";

    /**
     * Runs classifier creation and the crop-and-scale step one task at a time, in submission
     * order. onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private MyToolbar myToolbar;

    /**
     * Written on the UI thread by the button handlers. The inference thread reads it to choose the
     * classifier, and it is forwarded to ResultActivity as "isMakeup".
     */
    private boolean runIsMakeup;

    /**
     * Taken once in onCreate and passed unchanged to every recognizeImage call, so it does not
     * reflect memory use at inference time.
     */
    private ActivityManager.MemoryInfo memoryInfo;

    private AdView mAdView;
    private CropperView cropperView;
    private ProgressBar loadingActivityIndicator;
    private View backgroundViewForSpinner;


    /**
     * The full-resolution decode shown in the cropper. BitmapFactory returns null if the file is
     * missing or cannot be decoded.
     */
    private Bitmap originalBitmap;

    /**
     * Created lazily by showLoading. Between runs it is only hidden, so the same instance is
     * reused; onDestroy dismisses it.
     */
    private ProgressDialog dialog;



    /**
     * Fills a fresh MemoryInfo from the system ActivityManager. The values are a snapshot from the
     * moment of the call.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Receives the binder from bindService in onCreate and turns it into an IInAppBillingService
     * proxy that the other billing methods call.
     */
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Resetting to null makes every billing call a no-op until the service reconnects.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Asks billing API version 3 for the details of the pro product. If the product is listed, it
     * requests a buy intent and launches the store's purchase screen with request code 1001. Each
     * failure is only logged, and the method returns without telling the user.
     */
    public void makePurchase() {
        if (billingService != null) {

            ArrayList<String> skuList = new ArrayList<String> ();  // Make an array list
            skuList.add(proVersionID);                             // Add our full version product id

            Bundle query = new Bundle();                           // Create a bundle object
            query.putStringArrayList("ITEM_ID_LIST", skuList);     // Add the skuList array to the request bundle

            Bundle skuDetails = null;                              // Create a variable to retrieve product details
            try {
                skuDetails = billingService.getSkuDetails(
                        3,                                     // Set API Version
                        getPackageName(),         // Pass package name
                        "inapp",                   // Set product type 'inapp'
                        query);                                // Pass the request bundle to the request method
                Log.e(tag,"getSkuDetails() - success return Bundle");

            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(tag,"getSkuDetails() - fail!");
                // Without a details bundle there is nothing to read, so the method stops here.
                return;
            }

            int response = skuDetails.getInt("RESPONSE_CODE");     // Get the response code from the returned bundle
            Log.e(tag,"getSkuDetails() - \"RESPONSE_CODE\" return " + String.valueOf(response));

            // Response code 0 means the billing call succeeded; any other code ends the method
            // silently.
            if (response == 0) {  // Check request was successful
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");  // Get return product details list
                Log.e(tag,"getSkuDetails() - \"DETAILS_LIST\" return " + responseList.toString());

                if (responseList.size() != 0) {                            // If list is not empty...

                    // Each entry is a JSON string for one product. Only the entry whose productId
                    // equals proVersionID leads to a buy request. The exceptions are caught inside
                    // the loop, so a bad entry only skips that entry.
                    for (String thisResponse : responseList) {             // For each item in responseList,
                        JSONObject object;                                 // parse the product details
                        try {
                            object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String title = object.getString("title");
                            String price = object.getString("price");
                            Log.e(tag,"getSkuDetails() - \"DETAILS_LIST\":\"productId\" return " + sku);
                            Log.e(tag,"getSkuDetails() - \"DETAILS_LIST\":\"title\" return " + title);
                            Log.e(tag,"getSkuDetails() - \"DETAILS_LIST\":\"price\" return " + price);

                            if (sku.equals(proVersionID)) {            // Check the product id is our full
                                // version product
                                Bundle buyIntentBundle
                                        = billingService.getBuyIntent(
                                        3, getPackageName(),
                                        sku, "inapp", "mypayload");  // Create and initialize
                                // intent bundle
                                Log.e(tag,"getBuyIntent() - success return Bundle");

                                int buyBundleResponse
                                        = buyIntentBundle.getInt("RESPONSE_CODE");
                                Log.e(tag,"getBuyIntent() - \"RESPONSE_CODE\" return " + String.valueOf(buyBundleResponse));

                                // The PendingIntent in "BUY_INTENT" is turned into an IntentSender
                                // and launched. The purchase result comes back with request code
                                // 1001.
                                if (buyBundleResponse == 0) {              // If the buy
                                    // intent
                                    // was
                                    // returned
                                    startIntentSenderForResult(
                                            ((PendingIntent)               // Get the returned
                                                    // PendingIntent from the bundle
                                                    buyIntentBundle
                                                            .getParcelable("BUY_INTENT")
                                            )                              // Extract the PendingIntent
                                                    .getIntentSender(),        // and convert to IntentSender
                                            1001,                   // requestCode
                                            new Intent(),                  // fillInIntent
                                            0,                             // flagsMask
                                            0,                             // flagsValues
                                            0);                            // extraFlags
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Log.e(tag,"getBuyIntent() - fail!");
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls consumePurchase with a fixed token string built from the static test product id. The
     * response code it returns is only logged.
     */
    public void consumePurchase() {
        String inAppTestPurchase = "inapp:com.talnevio.makeapp:android.test.purchased";
        if (billingService != null) {
            try {
                int consume_response = billingService.consumePurchase(
                        3,
                        getPackageName(),
                        inAppTestPurchase
                );

                Log.e(tag, "consumePurchase() - success : return " + String.valueOf(consume_response));

            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(tag, "consumePurchase() - fail!");
            }
        }
    }

    /**
     * Queries owned in-app items and logs the item, data and signature lists. The continuation
     * token is logged but not followed, so only the first page of results is seen.
     */
    public void checkOwnedItems() {
        if (billingService != null) {
            Bundle ownedItems;
            try {
                ownedItems = billingService.getPurchases(3, this.getPackageName(), "inapp", null);
                Log.e(tag, "getPurchases() - success return Bundle");
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(tag, "getPurchases() - fail!");
                return;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.e(tag, "getPurchases() - \"RESPONSE_CODE\" return " + String.valueOf(response));

            if (response == 0) {
                // The lists are read from the bundle without null checks, so the toString calls
                // below expect the service to include these keys when the response is 0.
                ArrayList<String> owneditems = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                Log.e(tag, "getPurchases() - \"INAPP_PURCHASE_ITEM_LIST\" return " + owneditems.toString());
                Log.e(tag, "contains pid? " + owneditems.contains(proVersionID));

                Log.e(tag, "getPurchases() - \"INAPP_PURCHASE_DATA_LIST\" return " + purchaseDataList.toString());
                Log.e(tag, "getPurchases() - \"INAPP_DATA_SIGNATURE\" return " + (signatureList != null ? signatureList.toString() : "null"));
                Log.e(tag, "getPurchases() - \"INAPP_CONTINUATION_TOKEN\" return " + (continuationToken != null ? continuationToken : "null"));
            }
        }
    }

    /**
     * Persists a counter as the alias of an RSA key pair in AndroidKeyStore; the key itself is not
     * used for any crypto here. An alias that already exists is left as is. Any exception is
     * logged and swallowed, so on failure the counter is simply not stored.
     */
    public void createNewKey(KeyStore ks, int counter)  {
        String ALIAS = String.valueOf(counter);
        try {
            if (!ks.containsAlias(ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now until ten years from now. For example, a key
                // made mid-2020 expires mid-2030.
                end.add(Calendar.YEAR, 10);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(ALIAS)
                        .setSubject(new X500Principal("CN=Counter, O=Magic"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
            }
        } catch (Exception e) {
            Log.e("CreateNewKeys", Log.getStackTraceString(e));
        }


    }

    /**
     * Returns the trial usage count, which is the larger of the stored keystore counter and the
     * number of recent files in MakeApp. For example, with alias "3" stored and five files after
     * the date, it deletes "3", creates "5" and returns 5. With only two such files it keeps "3"
     * and returns 3, so deleting files never lowers the count.
     */
    private long checkTrialCounter() {

        // GET FILES NUM
        String extState = Environment.getExternalStorageDirectory().toString();
        // The loop below expects this folder to exist and be readable, because listFiles returns
        // null for a missing directory.
        File mFolder = new File(extState, "MakeApp");

        DateFormat format = new SimpleDateFormat("dd-MMM-yy");
        Date lastAppDate = null;
        try {
            lastAppDate = format.parse(END_TRIAL_DATE);
        } catch (ParseException e) {
            e.printStackTrace();
            // A date that cannot be parsed makes the method return 0, which the button handlers
            // treat as an unused trial.
            return 0;
        }

        Log.e(tag, lastAppDate.toString());

        File[] allFiles = mFolder.listFiles();
        int filesCounter = 0;
        for (File f: allFiles) {
            long lastModified = f.lastModified();
            Date data = new Date(lastModified);
            String fName = f.getPath();
            Log.e(tag, fName + " last modified at: " + data);
            // The comparison is strictly after. The parsed date is midnight at the start of that
            // day, so a file changed later on the same day still counts.
            if (data.after(lastAppDate)) filesCounter ++;
        }
        Log.e(tag, "filesCounter = " + String.valueOf(filesCounter));

        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        try {
            // AndroidKeyStore must be loaded with a null parameter before aliases or entries can
            // be read.
            ks.load(null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        // Collects every alias of this app's AndroidKeyStore. Only the first one is used, and it
        // is parsed as a decimal counter, which relies on createNewKey being the only code that
        // adds aliases.
        ArrayList<Object> aliases = new ArrayList<Object>();
        try {
            Enumeration e = ks.aliases();
            while (e.hasMoreElements()) {
                Object ae = e.nextElement();
                aliases.add(ae);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Log.e("Filter: Alias num", String.valueOf(aliases.size()));
        long aliasCounter;
        // On first use no alias exists, so the current file count is stored and returned as the
        // counter.
        if (aliases.size() == 0) {
            Log.e("Res", ".new trial counter: " + filesCounter);
            createNewKey(ks, filesCounter);
            aliasCounter = filesCounter;

        } else {
            Log.e("Filter: Alias name", String.valueOf(aliases.get(0)));
            aliasCounter = Integer.valueOf(aliases.get(0).toString());
            // The stored value is only replaced when the file count is higher. Deleting the old
            // alias first keeps exactly one alias in the store.
            if (filesCounter > aliasCounter) {
                try {
                    ks.deleteEntry(String.valueOf(aliases.get(0)));
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }
                Log.e("Res", "new trial counter: " + filesCounter);
                createNewKey(ks, filesCounter);
                aliasCounter = filesCounter;
            }
        }

        return aliasCounter;


    }

    /**
     * Returns true only when billing is bound, getPurchases returns code 0, and the owned list
     * contains proVersionID. In every other case it returns false and leaves PRO_VERSION
     * unchanged. It is a synchronous IPC call made on the UI thread from the button handlers.
     */
    private boolean proVersion() {
        boolean isProVersion = false;
        if (billingService != null) {
            Bundle ownedItems;
            try {
                ownedItems = billingService.getPurchases(3, this.getPackageName(), "inapp", null);
                Log.e(tag, "getPurchases() - success return Bundle");
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(tag, "getPurchases() - fail!");
                return isProVersion;
            }

            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.e(tag, "getPurchases() - \"RESPONSE_CODE\" return " + String.valueOf(response));

            if (response == 0) {
                ArrayList<String> owneditems = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                Log.e(tag, "getPurchases() - \"INAPP_PURCHASE_ITEM_LIST\" return " + owneditems.toString());
                Log.e(tag, "pro? " + owneditems.contains(proVersionID));
                Log.e(tag, "getPurchases() - \"INAPP_PURCHASE_DATA_LIST\" return " + purchaseDataList.toString());
                Log.e(tag, "getPurchases() - \"INAPP_DATA_SIGNATURE\" return " + (signatureList != null ? signatureList.toString() : "null"));
                Log.e(tag, "getPurchases() - \"INAPP_CONTINUATION_TOKEN\" return " + (continuationToken != null ? continuationToken : "null"));
                // Setting PRO_VERSION here makes the result visible as a static flag for later
                // reads.
                isProVersion = owneditems.contains(proVersionID);
                PRO_VERSION = isProVersion;
            }
        }

        return isProVersion;
    }

    /**
     * Shows the trial-expired message. Purchase starts makePurchase, and Cancel only logs how many
     * files are in MakeApp.
     */
    private void buyFullVersionDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setPositiveButton(R.string.purchase_full, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Log.e("dialog", "making purchase...");
                makePurchase();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String extState = Environment.getExternalStorageDirectory().toString();
                File mFolder = new File(extState, "MakeApp");
                // listFiles returns null if the folder is missing, so this line expects the folder
                // to exist.
                Log.e("dialog", "files n = " + String.valueOf(mFolder.listFiles().length));
            }
        });
        AlertDialog dialog = builder.create();
        String txt = getResources().getString(R.string.trial_expired);
        dialog.setMessage(txt);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The billing service is bound first so it has time to connect before a button click.
        // Until onServiceConnected runs, proVersion() returns false and the trial counter alone
        // decides. Setting an explicit package is required, because implicit service intents throw
        // IllegalArgumentException from API 21 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);


        setContentView(R.layout.filter_activity_layout);

        memoryInfo = getAvailableMemory();
        backgroundViewForSpinner = findViewById(R.id.backgroundViewForSpinner);
        loadingActivityIndicator = findViewById(R.id.loadingActivityIndicator);

        // The intent extra takes priority and is saved. Without it, the data saved earlier is
        // restored. initToolbar reads pickData, so one of these must give a non-null value.
        pickData = (PickData) getIntent().getSerializableExtra("intent_pick_Data");
        if (pickData != null) {
            PickPreferences.getInstance(this).savePickData(pickData);
        } else {
            pickData = PickPreferences.getInstance(this).getPickData();
        }

        initToolbar();

        int spinnerColor = Color.WHITE;
        // The spinner is tinted white, although showLoading always keeps it invisible.
        loadingActivityIndicator.getIndeterminateDrawable()
                .setColorFilter(spinnerColor, PorterDuff.Mode.SRC_IN);

        cropperView = findViewById(R.id.imageview);
        cropperView.fitToCenter();
        cropperView.isMakeSquare();


        // This local shadows the static field of the same name and holds the path of the image
        // picked by the user.
        String originalImagePath = getIntent().getStringExtra("originalImage");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 uses 4 bytes per pixel, so a 4000x3000 photo takes about 48 MB as a bitmap.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        originalBitmap = BitmapFactory.decodeFile(originalImagePath, options);
        cropperView.setImageBitmap(originalBitmap);

        storageManager = new StorageManager(getApplicationContext());
        storageManager.prepareFolder(originalImagePath);

        Button makeupButton = findViewById(R.id.makeupButton);
        makeupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Answers.getInstance().logCustom(new CustomEvent("Filter: Button Click")
                        .putCustomAttribute("Button Name", "Makeup"));
                // The check short-circuits: for a pro user the trial counter is never read.
                // Otherwise checkTrialCounter may rewrite the keystore alias on every click before
                // its value is compared with ResultActivity.MAX_TRIAL_COUNT.
                if (!proVersion() && checkTrialCounter() >= ResultActivity.MAX_TRIAL_COUNT) {
                    buyFullVersionDialog(view);
                    Answers.getInstance().logCustom(new CustomEvent("Filter: Show buy dialog")
                            .putCustomAttribute("From button", "Makeup"));
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Filter: Start filtering")
                            .putCustomAttribute("Filter type", "Makeup"));
                    // This is set before the task is queued, so the inference thread sees the mode
                    // chosen by this click.
                    runIsMakeup = true;
                    // The loading dialog is shown even when a run is already active. In that case
                    // nothing new is queued, and the dialog stays until the active run ends.
                    showLoading(true);
                    new AnalyticsManager().logMakeupRun();
                    // processingActive is set here on the UI thread and cleared by the inference
                    // thread or showErrorImageMessage. It stops a second run from starting while
                    // one is in progress.
                    if (!processingActive) {
                        processingActive = true;
                        // The classifier is built on the first click only. Because the executor
                        // has a single thread, creation finishes before sendBitmapToClassifer
                        // runs, and later clicks reuse the instance.
                        if (makeupClassifer == null) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The TensorFlow branch loads one decrypted model stream.
                                        // The Caffe2 branch loads separate init and predict
                                        // streams. Both get the same size, the numeric arguments
                                        // and the names "A_real" and "B_fake".
                                        if (CLASSIFIER == "tensorflow") {
                                            makeupClassifer = TensorFlowImageClassifier.create(
                                                    getAssets(),
                                                    unpackModelName("mk_lib2.a"),
                                                    INPUT_SIZE,
                                                    0,
                                                    1.0f,
                                                    "A_real",
                                                    "B_fake");
                                        } else {
                                            makeupClassifer = Caffe2ImageClassifier.create(
                                                    getAssets(),
                                                    unpackModelName("dmk_lib2_c2init_tst5.a"),
                                                    unpackModelName("dmk_lib2_c2predict_tst5.a"),
                                                    INPUT_SIZE,
                                                    0,
                                                    1.0f,
                                                    "A_real",
                                                    "B_fake");
                                        }
                                    } catch (Exception e) {
                                        // A failure to decrypt or build the model is wrapped and
                                        // rethrown, so this task ends without calling
                                        // sendBitmapToClassifer.
                                        throw new RuntimeException("Error initializing classifier!", e);
                                    }
                                    sendBitmapToClassifer();
                                }
                            });
                        } else {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    sendBitmapToClassifer();
                                }
                            });
                        }
                    }
                }
            }
        });


        // Mirrors the makeup button but sets runIsMakeup to false, loads different assets, and
        // passes the names in the opposite order, "B_real" and "A_fake".
        Button unmakeupButton = findViewById(R.id.unmakeupButton);
        unmakeupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Answers.getInstance().logCustom(new CustomEvent("Filter: Button Click")
                        .putCustomAttribute("Button Name", "Unmakeup"));
                if (!proVersion() && checkTrialCounter() >= ResultActivity.MAX_TRIAL_COUNT) {
                    Answers.getInstance().logCustom(new CustomEvent("Filter: Show buy dialog")
                            .putCustomAttribute("From button", "Unmakeup"));
                    buyFullVersionDialog(view);
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Filter: Start filtering")
                            .putCustomAttribute("Filter type", "Unmakeup"));
                    runIsMakeup = false;
                    showLoading(true);
                    new AnalyticsManager().logUnmakeupRun();
                    if (!processingActive) {
                        processingActive = true;
                        if (unmakeupClassifer == null) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (CLASSIFIER == "tensorflow") {
                                            unmakeupClassifer = TensorFlowImageClassifier.create(
                                                    getAssets(),
                                                    unpackModelName("dmk_lib2.a"),
                                                    INPUT_SIZE,
                                                    0,
                                                    1.0f,
                                                    "B_real",
                                                    "A_fake");
                                        } else {
                                            unmakeupClassifer = Caffe2ImageClassifier.create(
                                                    getAssets(),
                                                    unpackModelName("dmk_lib2_c2init_tst51.a"),
                                                    unpackModelName("dmk_lib2_c2predict_tst51.a"),
                                                    INPUT_SIZE,
                                                    0,
                                                    1.0f,
                                                    "B_real",
                                                    "A_fake");
                                        }
                                    } catch (Exception e) {
                                        throw new RuntimeException("Error initializing classifier!", e);
                                    }
                                    sendBitmapToClassifer();
                                }
                            });
                        } else {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    sendBitmapToClassifer();
                                }
                            });
                        }
                    }
                }

            }
        });
        // The first showLoading call finds dialog still null, so it only hides the background
        // view.
        showLoading(false);

        // These two calls only set the loaded flags to true. The classifiers themselves are
        // created on the first button click.
        initMakeupModel();
        initUnmakeupModel();
    }


    /**
     * Posts to the UI thread because it is called from worker threads. It clears processingActive
     * so the user can try again, hides the loading UI and shows a toast.
     */
    private void showErrorImageMessage () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processingActive = false;
                showLoading(false);
                Toast.makeText(
                        FilterActivity.this,
                        "ERROR: Cropping current bitmap. Can't perform this action right now.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }


    /**
     * Runs on the executor thread. It crops and scales synchronously, then starts a separate
     * thread for inference so the executor is free for the next task. Example: a 1500x1000 crop is
     * stretched to 600x600 without filtering, so any crop that is not square is distorted.
     */
    private void sendBitmapToClassifer () {
        Bitmap croppedBitmap = cropperView.getCroppedBitmap();
        if (croppedBitmap == null) {
            showErrorImageMessage ();
            return;
        }
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, INPUT_SIZE, INPUT_SIZE, false);
        if (scaledBitmap == null) {
            showErrorImageMessage();
            return;
        }

        // The inference thread saves the input, runs the classifier chosen by runIsMakeup, saves
        // the output and hands both paths to ResultActivity.
        Thread thread = new Thread(){
            @Override
            public void run() {
                ImageManager imageManager = new ImageManager(getApplicationContext());
                // The classifier gets a mutable copy, so scaledBitmap stays as it was for the save
                // below.
                Bitmap bitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);
                // ======= Save original image ========= //
                byte[] imageByteArray = imageManager.toByteArray(scaledBitmap);
                // The saved "originalImage" is the scaled 600x600 input, not the full-resolution
                // file the activity was started with.
                originalImagePath = storageManager.saveImage(imageByteArray, "originalImage");
                Bitmap outputBitmap;
                if (runIsMakeup) {
                    if (makeupClassifer == null) {
                        throw new RuntimeException("Classifier is not initialized");
                    }
                    outputBitmap = makeupClassifer.recognizeImage(bitmap, memoryInfo);
                } else {
                    if (unmakeupClassifer == null) {
                        throw new RuntimeException("Classifier is not initialized");
                    }
                    outputBitmap = unmakeupClassifer.recognizeImage(bitmap, memoryInfo);
                }
                // A null result from the classifier goes through the same error path as a failed
                // crop.
                if (outputBitmap != null) {
                    imageByteArray = imageManager.toByteArray(outputBitmap);
                    // ======= Save filtered image ========= //
                    final String resultImagePath = storageManager.saveImage(imageByteArray, "resultImage");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(FilterActivity.this, ResultActivity.class);
                            intent.putExtra("resultImage", resultImagePath);
                            intent.putExtra("originalImage", originalImagePath);
                            intent.putExtra("isMakeup", runIsMakeup);
                            // CLEAR_TOP and NEW_TASK are added, and this activity finishes right
                            // after startActivity, so back does not return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            finish();
                        }
                    });
                } else {
                    showErrorImageMessage();
                }
                // The flag is reset on both the success and the null-result paths once this
                // thread's work is done.
                processingActive = false;
            }
        };

        // If start throws, the executor thread sleeps 30 seconds before the task returns. Any task
        // queued behind it waits that long, and processingActive stays true.
        try {
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Toggles the dimming view and the non-cancelable progress dialog. The ProgressBar is always
     * set invisible, so the dialog is the only spinner the user sees.
     */
    private void showLoading(boolean isLoading) {
        int visible = (isLoading) ? View.VISIBLE : View.INVISIBLE;
        backgroundViewForSpinner.setVisibility(visible);
        loadingActivityIndicator.setVisibility(View.INVISIBLE);

        if (isLoading) {
            if(dialog == null){
                dialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setIndeterminate(true);
                dialog.setMessage(getApplicationContext().getString(R.string.PROCESSING___));
                dialog.setCancelable(false);
                dialog.setInverseBackgroundForced(false);

            }
            dialog.show();
        } else {
            if (dialog != null) {
                // hide keeps the dialog instance for the next run; dismiss happens only in
                // onDestroy.
                dialog.hide();
            }
        }
    }

    private boolean unmakeupModelIsLoaded;
    /**
     * Assigned on the executor thread and read on the inference thread. Once set, it is reused for
     * every later unmakeup run.
     */
    private Classifier unmakeupClassifer;
    private void initUnmakeupModel() {
        unmakeupModelIsLoaded = false;

        unmakeupModelIsLoaded = true;
    }


    private boolean makeupModelIsLoaded;
    private Classifier makeupClassifer;
    /**
     * Guards against queuing a second run while one is in progress; see the button handlers and
     * showErrorImageMessage for where it changes.
     */
    private boolean processingActive;
    private void initMakeupModel() {
        makeupModelIsLoaded = false;

        makeupModelIsLoaded = true;
    }



    /**
     * Opens the named asset and decrypts it with CryptoUtils, using a password concatenated from
     * several static strings. If the asset cannot be opened, the IOException is only logged and a
     * null stream goes on to decrypt. Any decryption exception is rethrown as a RuntimeException,
     * which ends the calling task in the button handler.
     */
    private InputStream unpackModelName(String name) {
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream is = null;
        InputStream decryptedInputStream = null;
        try {
            is = assetManager.open(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try
        {

            String passwrd = PickPhotoActivity.g  + keyPart + ResultActivity.v  + ResultActivity.n + PickPhotoActivity.o;

            decryptedInputStream = CryptoUtils.decrypt(passwrd, is);
        } catch (Exception e) {
            throw new RuntimeException("Error XXX", e);
        }

        return decryptedInputStream;
    }


    /**
     * Adds the fade transition to every finish. After a successful run, the override here and the
     * explicit call in the inference thread's UI runnable both set it.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Applies the same fade when back is pressed or the toolbar back icon is tapped.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * On API 21 and up, the status bar colour from pickData is set and then replaced at once by
     * white. On API 23 and up, the light status bar flag makes the icons dark so they stay visible
     * on white. The toolbar takes its background colour from pickData.
     */
    private void initToolbar() {
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(pickData.getStatusBarColor());
            window.setStatusBarColor(Color.WHITE);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        myToolbar = findViewById(R.id.myToolbar);
        myToolbar.setBackgroundColor(pickData.getToolbarColor());
        myToolbar.setIconColor(Color.parseColor("#454B55"));
        myToolbar.setLeftIcon(R.mipmap.icon_back);

        myToolbar.setPhotoDirName(getResources().getString(R.string.FILTER));
        myToolbar.setTitleColor(Color.parseColor("#EF8787"));

        myToolbar.setLeftLayoutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Shuts down the executor, which lets queued tasks run but accepts no new ones. It dismisses
     * the dialog so its window is not leaked, and unbinds billing only while billingService is
     * non-null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (billingService != null) {
            Log.e(tag, "Unbind Billing!");
            unbindService(billingConnection);
            billingConnection = null;
        }
    }
}
