/*
 * Sends payment-method requests to the server through Communicator and turns each raw string reply
 * into a call on a delegate supplied by the caller. Registration posts a payload that arrives
 * already encrypted as bytes and sorts the reply into four outcomes. Deletion and listing post
 * form-style parameters ("id=…", "clientId=…") and report through their own small delegate
 * interfaces. Results reach the caller only from inside the Communicator callback, never as a
 * return value.
 */
package com.renneren.user.ui.view.payment;

import android.util.Log;

import com.renneren.entity.PaymentItem;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

public class CreditCardRegistrationManager {

    /**
     * Package-private, so it is meant for callers in this package. The reply decides the outcome:
     * null goes to the connection-error callback, the exact text "0" to onRegistrationError, and
     * JSON that maps to a PaymentItem to onRegistrationSuccess. Anything else, or a parse
     * exception, goes to onRegistrationFault with the raw reply text.
     */
    static void register(byte[] cardOwnerInfo, final CardViewRegistrationDelegate delegate) {
        Communicator.sendPostRequest(Strings.SESSION_SAVE_PAYMENT, cardOwnerInfo, true, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                // The success flag is ignored; only the reply string is examined.
                if (result != null) {
                    if (result.equals("0")) {
                        delegate.onRegistrationError();
                    } else {
                        try {
                            PaymentItem paymentItem = JSONSerializer.toObject(result, PaymentItem.class);
                            if (paymentItem != null) delegate.onRegistrationSuccess(paymentItem);
                            else {
                                Log.e("register error: ", ""+result);
                                delegate.onRegistrationFault(result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("register error: ", ""+result);
                            delegate.onRegistrationFault(result);
                        }
                    }
                } else {
                    Log.e("register error result: ", ""+result);
                    delegate.onRegistrationConnectionError();
                }
            }
        });
    }

    public static void delete(int paymentItemId, final DeletingCreditCardDelegate delegate) {
        Communicator.sendPostRequest(Strings.SESSION_DELETE_PAYMENT, "id=" + paymentItemId, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                // Only the exact reply "1" counts as deleted. Any other text, and null, are all
                // reported through onDeletionConnectionError.
                if (result != null && result.equals("1")) delegate.onDeletionSuccess();
                else {
                    Log.e("delete error result: ", ""+result);
                    delegate.onDeletionConnectionError();
                }
            }
        });

    }

    public static void getPayment(int clientId, final GettingPaymentDelegate delegate) {
        Communicator.sendPostRequest(Strings.SESSION_GET_PAYMENT, "clientId=" + clientId, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                // Stays null when there is no reply or parsing throws, so the delegate receives
                // null rather than an empty list and must handle that case.
                List<PaymentItem> paymentItems = null;
                if (result != null) {
                    try {
                        paymentItems = JSONSerializer.toObject(result, ArrayList.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                delegate.paymentItems(paymentItems);
            }
        });
    }

    public interface DeletingCreditCardDelegate {
        void onDeletionSuccess();
        void onDeletionConnectionError();
    }

    public interface GettingPaymentDelegate {
        void paymentItems(List<PaymentItem> paymentItems);
    }

    public interface CardViewRegistrationDelegate {
        void onRegistrationSuccess(PaymentItem paymentItem);
        void onRegistrationError();
        void onRegistrationConnectionError();
        void onRegistrationFault(String fault);
    }
}
