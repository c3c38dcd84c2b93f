/*
 * Confirmation screen for an in-app purchase that reports the outcome back to its caller as an
 * activity result. The caller passes a "billparameters" JSON string holding a product id, two
 * variable names and two amounts, plus an "action" extra. The Yes button starts the purchase
 * through BillingProcessor, and its callbacks then finish the activity. Every path sets RESULT_OK
 * and tells success from failure through the "status" extra. Two more extras, "productPerc" and
 * "productPeso", hold {method:'setvariable',...} strings that name a variable and the value to
 * give it.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.quadano.hubphysicalscience.R;

import org.json.JSONObject;

public class  BillingActivity extends Activity implements BillingProcessor.IBillingHandler {
    public MyUtils mutl = new MyUtils();
    private View view;
    BillingProcessor bp ;
    Button cancel,yes;
    /**
     * Product id, read from billparameters just before purchasing and again when the purchase
     * completes.
     */
    String pID=null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        cancel = (Button) findViewById(R.id.btnCancel);
        yes = (Button) findViewById(R.id.btnYes);

        // This activity is both the context and the IBillingHandler that receives the purchase,
        // error and init callbacks.
        bp = new BillingProcessor(this, "YOUR_LICENSE_KEY_BASE64", this);

        // Cancelling reports status "error" and sets both named variables to 0, the same result
        // onBillingError produces.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String productPerc="";
                String productPeso="";

                Intent i = new Intent();
                mutl.pLog("BUY: CANCEL");


                Bundle extras = getIntent().getExtras();
                String javascriptVar = extras.getString("billparameters");
                try {
                    JSONObject jso = new JSONObject(javascriptVar);
                    productPerc = jso.getString("productPerc");
                    productPeso = jso.getString("productPeso");

                } catch (Exception ex) {
                    mutl.pLog("Error runform:" + ex.getMessage());
                }
                 i.putExtra("status", "error");
                i.putExtra("productPerc", "{method:'setvariable',VariableName:" +productPerc + ", value:" + "0" + ",getVar:false}");
                i.putExtra("productPeso", "{method:'setvariable',VariableName:" + productPeso + ", value:" + "0" + ",getVar:false}");
                setResult(RESULT_OK, i);
                finish();

            }
        });


        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping does nothing when one-time purchases are not supported.
                if (bp.isOneTimePurchaseSupported()) {

                    try {
                        Bundle extras = getIntent().getExtras();
                        JSONObject jso = new JSONObject(extras.getString("billparameters"));
                        pID = jso.getString("pID");
                    } catch (Exception ex) {
                    }

                        // The outcome arrives later through onProductPurchased or onBillingError,
                        // not here.
                        bp.purchase(BillingActivity.this, pID);
                        mutl.pLog("BILLING : PROCESSING");

                }
            }
        });

    }



    /**
     * Releases the billing connection when the screen goes away.
     */
    @Override
    public void onDestroy() {
        if (bp != null) bp.release();
        super.onDestroy();
    }


    /**
     * Reached after a completed purchase. For the "consume" action it consumes the product so it
     * can be bought again, then returns status "ok" with the amounts from billparameters.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        String percVal="";
        String pesoVal="";
        String productPerc="";
        String productPeso="";

        Intent i = new Intent();
        mutl.pLog("BUY: SUCCESS");
        try {
            Bundle extras = getIntent().getExtras();
            JSONObject jso = new JSONObject(extras.getString("billparameters"));
            pID = jso.getString("pID");
        } catch (Exception ex) {
        }
        // Any action other than "consume" keeps the purchase as owned and only logs it.
        if (getIntent().getExtras().getString("action").equals("consume")) {
            bp.consumePurchase(pID);
            mutl.pLog("BILLING : CONSUMED " + pID);
        }
        else {
            mutl.pLog("BILLING : PURCHASED");
        }

        Bundle extras = getIntent().getExtras();
        String javascriptVar = extras.getString("billparameters");

        try {
            JSONObject jso = new JSONObject(javascriptVar);
            productPerc = jso.getString("productPerc");
            productPeso = jso.getString("productPeso");

            percVal = jso.getString("amtPerc");
            pesoVal = jso.getString("amtPeso");
        } catch (Exception ex) {
            mutl.pLog("Error runform:" + ex.getMessage());
        }

        mutl.pLog("NEED:" + productPerc);
        mutl.pLog("NEED:" + productPeso);
        i.putExtra("status", "ok");
        // With productPerc "coins" and amtPerc "50", this yields
        // {method:'setvariable',VariableName:coins, value:50,getVar:false}.
        i.putExtra("productPerc", "{method:'setvariable',VariableName:" + productPerc + ", value:" + percVal + ",getVar:false}");
        i.putExtra("productPeso", "{method:'setvariable',VariableName:" + productPeso + ", value:" + pesoVal + ",getVar:false}");

        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Any billing error reports status "error" with both variables set to 0.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        String productPerc="";
        String productPeso="";

        Intent i = new Intent();
        mutl.pLog("BUY: ERROR CODE " + errorCode + "THROWABLE " + error);

        Bundle extras = getIntent().getExtras();
        String javascriptVar = extras.getString("billparameters");
        try {
            JSONObject jso = new JSONObject(javascriptVar);
            productPerc = jso.getString("productPerc");
            productPeso = jso.getString("productPeso");

        } catch (Exception ex) {
            mutl.pLog("Error runform:" + ex.getMessage());
        }

        i.putExtra("status", "error");
        i.putExtra("productPerc", "{method:'setvariable',VariableName:" + productPerc + ", value:" + "0" + ",getVar:false}");
        i.putExtra("productPeso", "{method:'setvariable',VariableName:" + productPeso + ", value:" + "0" + ",getVar:false}");

        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * BillingProcessor gets the purchase flow's result first; only results it does not handle go
     * to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
