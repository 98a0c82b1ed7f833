/*
 * Holds a payment's outcome: success flag, server response and error details.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import app.model.ApiResponse;

import errors.ErrorUtils;

public class PaymentResult {
    boolean success;

    ApiResponse purchaseResponse;
    ErrorUtils.ErrorInfo error;
}
