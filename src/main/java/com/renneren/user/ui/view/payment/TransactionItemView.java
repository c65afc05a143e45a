/*
 * Renders one payment transaction as a receipt-like row with retry and resend actions. Each
 * constructor inflates the same layout into this LinearLayout. setupTransaction must then be
 * called to bind a Transaction and attach the click handlers, because onClick uses the stored
 * activity and transaction. A retry passes the transaction returned by ServiceManager back into
 * setupTransaction, which redraws the row in place.
 */
package com.renneren.user.ui.view.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneren.entity.Transaction;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.map.ServiceManager;
import com.renneren.util.CreditCards;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionItemView extends LinearLayout implements View.OnClickListener {

    private DRActivity drActivity;
    private Transaction transaction;

    public TransactionItemView(Context context) {
        super(context);
        init();
    }

    public TransactionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransactionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Inflating with this view as the root attaches the layout's children directly, which is why
     * findViewById in setupTransaction finds them.
     */
    private void init(){
        inflate(getContext(), R.layout.view_transaction_item, this);
    }

    /**
     * Can be called repeatedly; each call replaces both fields and rewrites every text and
     * listener. Null text fields are shown as empty, and a creation time or id of 0 is treated as
     * absent. The reason line is built as code, then " - ", then text, so it reads " - " when both
     * are null. Amount and tax are prefixed with the currency code and a space.
     */
    public void setupTransaction(DRActivity drActivity, Transaction transaction){
        this.drActivity = drActivity;
        this.transaction = transaction;

        // The franchise code is matched by exact string. An unmatched or null code leaves the type
        // null, and that null is passed on to getResourceIcon. Any exception from the icon lookup
        // is caught and printed, so the remaining fields are still filled.
        try {
            CreditCards.CreditCardType creditCardType = null;
            if("CR_VS".equals(transaction.getFranchise())) {
                creditCardType = CreditCards.CreditCardType.VISA;
            } else if("CR_MC".equals(transaction.getFranchise())) {
                creditCardType = CreditCards.CreditCardType.MASTER_CARD;
            } else if("CR_AM".equals(transaction.getFranchise())) {
                creditCardType = CreditCards.CreditCardType.AMEX;
            } else if("CR_DN".equals(transaction.getFranchise())) {
                creditCardType = CreditCards.CreditCardType.DINERS;
            } else if("CR_CR".equals(transaction.getFranchise())) {
                creditCardType = CreditCards.CreditCardType.CREDENTIAL;
            }

            ((ImageView)findViewById(R.id.franchice_icon_image_view)).setImageResource(CreditCards.getResourceIcon(creditCardType));

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.card_number_text_view)).setText(transaction.getTruncatedPan() != null ? transaction.getTruncatedPan() : "");
        ((TextView)findViewById(R.id.nit_text_view)).setText("900000000-0");
        ((TextView)findViewById(R.id.company_name_text_view)).setText("Empresa Ejemplo S.A.S.");

        ((TextView)findViewById(R.id.date_text_view)).setText(transaction.getCreationTime() != 0 ? new SimpleDateFormat("EEE dd MMM yyyy - hh:mm aa").format(new Date(transaction.getCreationTime())) : "");

        ((TextView)findViewById(R.id.status_text_view)).setText("Transacción " + getStatus(transaction.getResponseCode()));
        ((TextView)findViewById(R.id.reason_text_view)).setText((transaction.getResponseReasonCode() != null ? transaction.getResponseReasonCode() : "") + " - " + (transaction.getResponseReasonText() != null ? transaction.getResponseReasonText() : ""));
        ((TextView)findViewById(R.id.amount_text_view)).setText((transaction.getCurrencyCode() != null ? transaction.getCurrencyCode().toString() : "") + " " + transaction.getAmount());
        ((TextView)findViewById(R.id.tax_text_view)).setText((transaction.getCurrencyCode() != null ? transaction.getCurrencyCode().toString() : "") + " " + transaction.getTax());

        ((TextView)findViewById(R.id.bank_text_view)).setText(transaction.getBankName() != null ? transaction.getBankName() : "");
        ((TextView)findViewById(R.id.approval_id_text_view)).setText(transaction.getApprovalCode() != null ? transaction.getApprovalCode() : "");
        ((TextView)findViewById(R.id.receipt_text_view)).setText(transaction.getTransactionId() != null ? transaction.getTransactionId() : "" );
        ((TextView)findViewById(R.id.reference_text_view)).setText(transaction.getId() != 0 ? "" + transaction.getId() : "" );
        ((TextView)findViewById(R.id.description_text_view)).setText(transaction.getDescription() != null ? transaction.getDescription() : "" );

        ((TextView)findViewById(R.id.client_name_text_view)).setText(transaction.getClientName() != null ? transaction.getClientName() : "" );
        ((TextView)findViewById(R.id.client_email_text_view)).setText(transaction.getClientEmail() != null ? transaction.getClientEmail() : "" );

        // The retry button shows only for response code 0, labelled failed, or 2, rejected; for
        // example, pending code 3 hides it. INVISIBLE keeps the button's space, so the layout does
        // not shift.
        findViewById(R.id.try_again_button).setVisibility( transaction.getResponseCode() == 0 || transaction.getResponseCode() == 2 ? View.VISIBLE : View.INVISIBLE);

        // The listeners are attached here rather than in init, so a click can only occur after
        // drActivity and transaction are set.
        findViewById(R.id.try_again_button).setOnClickListener(this);
        findViewById(R.id.resend_receipt_button).setOnClickListener(this);
    }

    /**
     * Response codes 1 and 4 both map to "Aprobada", 2 to "Rechazada" and 3 to "Pendiente"; any
     * other code, including 0, maps to "Fallida". For example, code 4 yields the status text
     * "Transacción Aprobada".
     */
    private String getStatus(int status){
        String result;
        switch (status){
            case 1:
                result = "Aprobada";
                break;
            case 2:
                result = "Rechazada";
                break;
            case 3:
                result = "Pendiente";
                break;
            case 4:
                result = "Aprobada";
                break;
            default:
                result = "Fallida";
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.resend_receipt_button:
                // Resends using the transaction stored by the last setupTransaction call.
                ServiceManager.resendTransactionReceipt(drActivity, transaction);
                break;
            case R.id.try_again_button:
                ServiceManager.retryTransaction(drActivity, transaction, new ServiceManager.RetryingTransaction() {
                    @Override
                    public void transaction(Transaction transaction) {
                        // The callback parameter shadows the field, so setupTransaction stores the
                        // returned transaction and recomputes the status, the texts and the retry
                        // visibility from its new response code.
                        setupTransaction(drActivity, transaction);
                    }
                });
                break;
        }
    }
}
