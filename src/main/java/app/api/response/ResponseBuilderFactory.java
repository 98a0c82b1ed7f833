package app.api.response;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import api.form.RequestForm;
import api.form.ResponseBuilder;
import api.request.ApiRequest;
import app.exception.WrongHashException;
import app.model.ApiResponse;
import app.model.Credential2;
import app.model.PaymentConfig;
import app.model.PaymentDetails;
import app.model.PaymentOptions;
import app.model.PaymentRequest;
import app.model.ProductGroup;
import app.model.ProductList;
import app.model.UserProfile;

public class ResponseBuilderFactory {
    public static JsonResponseBuilder<UserProfile> consumerBuilder() {
        return new ConsumerResponseBuilder();
    }

    public static JsonResponseBuilder<ArrayList<Credential2>> fileListBuilder() {
        return new FileListResponseBuilder();
    }

    public static JsonResponseBuilder<PaymentDetails> paymentBuilder() {
        return new PaymentResponseBuilder();
    }

    public static JsonResponseBuilder<ProductList> shopProductBuilder() {
        return new ShopProductResponseBuilder();
    }

    public static JsonResponseBuilder<PaymentOptions> transactionBuilder() {
        return new TransactionResponseBuilder();
    }

    public static JsonResponseBuilder<JSONObject> rawBuilder() {
        return new RawJsonResponseBuilder();
    }

    public static RequestForm requestBuilder() {
        return new JsonRequestBuilder();
    }

    public static JsonResponseBuilder<PaymentConfig> serverInfoBuilder() {
        return new ServerInfoResponseBuilder();
    }

    public static JsonResponseBuilder<PaymentRequest> shopInfoBuilder() {
        return new ShopInfoResponseBuilder();
    }

    public static JsonResponseBuilder<ProductGroup> shopStampBuilder() {
        return new ShopStampResponseBuilder();
    }

    public static ResponseBuilder simpleRequestBuilder() {
        return new PasswordForm();
    }

    /**
     * Unknown names fall back to the raw builder, which returns the JSON object unchanged, so this
     * never returns null.
     */
    public static <T extends ResponseBuilder> T forName(String name) {
        JsonResponseBuilder<?> b = null;

        switch (name) {
            case "consumerget", "consumerset", "consumeroauth" -> b = ResponseBuilderFactory.consumerBuilder();
            case "serverinfo" -> b = ResponseBuilderFactory.serverInfoBuilder();
            case "shopinfo" -> b = ResponseBuilderFactory.shopInfoBuilder();
            case "shopstamp" -> b = ResponseBuilderFactory.shopStampBuilder();
            case "consumerpayment" -> b = ResponseBuilderFactory.paymentBuilder();
            case "consumertransaction" -> b = ResponseBuilderFactory.transactionBuilder();
            case "consumergetfile" -> b = ResponseBuilderFactory.fileListBuilder();
            case "consumershopproduct" -> b = ResponseBuilderFactory.shopProductBuilder();
        }

        if (b == null) {
            // Names that only start with "consumergetfile" also get the file-list builder.
            if (name.startsWith("consumergetfile"))
                b = ResponseBuilderFactory.fileListBuilder();
            else
                b = ResponseBuilderFactory.rawBuilder();
        }

        // Unchecked cast: if T differs from the builder's actual type, the ClassCastException
        // surfaces at the caller.
        return (T) b;
    }

    /**
     * Dispatches on getAltCommand, not getCommand. Returns null for commands without a builder
     * here, such as "consumerset" and "shopstamp", and when the hash check fails.
     */
    public static ApiResponse build(ApiRequest<?> request, String responseJson) {
        String command = request.getAltCommand();

        // A null body gives a response with code 1 instead of null.
        if (responseJson == null)
            return new ApiResponse(command, 1, "");

        ResponseBuilder b = null;

        switch (command) {
            case "consumeroauth", "consumerget" -> b = ResponseBuilderFactory.consumerBuilder();
            case "serverinfo" -> b = ResponseBuilderFactory.serverInfoBuilder();
            case "shopinfo" -> b = ResponseBuilderFactory.shopInfoBuilder();
            case "consumerpayment" -> b = ResponseBuilderFactory.paymentBuilder();
            case "consumertransaction" -> b = ResponseBuilderFactory.transactionBuilder();
            case "consumergetfile" -> b = ResponseBuilderFactory.fileListBuilder();
            case "consumershopproduct" -> b = ResponseBuilderFactory.shopProductBuilder();
        }

        if (b == null && command.startsWith("consumergetfile"))
            b = ResponseBuilderFactory.fileListBuilder();

        ApiResponse response = null;

        if (b != null) {
            try {
                // The shop password is the key used to check the response hash.
                response = b.build(request, responseJson, request.getShopPassword());
            } catch (WrongHashException e) {
                // A hash mismatch is only logged; the caller gets null, just as for an unmapped
                // command.
                Log.e("JSONBUILDER!", "Exception", e);
            }
        }

        return response;
    }
}
