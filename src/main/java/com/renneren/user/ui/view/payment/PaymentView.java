/*
 * Shows the user's payment methods split into a cash group and a card group, lets the user pick
 * one, and reports that pick when the view is left. The constructor wires the buttons and then
 * starts an asynchronous fetch that fills paymentItems. updatePayments rebuilds both containers
 * and the matching paymentItemViews list from paymentItems. selectPayment leaves only one of the
 * current views selected and records its item in selectedPaymentItem, which onBackPressed passes
 * to the exit listener before returning to viewToBack. Adding a card goes through a registration
 * view whose delegate appends the new item, rebuilds the list and selects the new entry.
 */
package com.renneren.user.ui.view.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.renneren.client.entity.Client;
import com.renneren.entity.PaymentItem;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.user.ui.view.map.servicecard.PaymentItemView;

import java.util.ArrayList;
import java.util.List;

public class PaymentView extends DRView implements View.OnClickListener {

    private ViewGroup cashContainer;
    private ViewGroup creditCardContainer;

    /**
     * paymentItems is the source list, and paymentItemViews is rebuilt from it in the same order,
     * so view n always shows item n.
     */
    private List<PaymentItem> paymentItems = new ArrayList<>();
    private List<PaymentItemView> paymentItemViews = new ArrayList<>();
    private boolean selectable;
    /**
     * Starts as the item passed in and changes on every selection; it may be null, and it is what
     * the exit listener receives.
     */
    private PaymentItem selectedPaymentItem;
    private DRView viewToBack;
    private OnExitListener onExitListener;

    public PaymentView(DRActivity drActivity,
                       ViewGroup parentView,
                       DRView viewToBack,
                       boolean cash,
                       OnExitListener onExitListener,
                       PaymentItem selectedPaymentItem,
                       boolean selectable){
        super(drActivity, parentView, R.layout.view_payment);
        this.viewToBack = viewToBack;
        this.onExitListener = onExitListener;
        this.selectedPaymentItem = selectedPaymentItem;
        this.selectable = selectable;
        cashContainer = (ViewGroup) view.findViewById(R.id.cash_container);
        creditCardContainer = (ViewGroup) view.findViewById(R.id.credit_card_container);
        findViewById(R.id.add_payment_method_button).setOnClickListener(this);
        findViewById(R.id.place_to_pay_logo_image_view).setOnClickListener(this);
        // Loading runs last, after the containers and fields above are set, because the fetch
        // callback uses them.
        loadPaymentItems(cash);
    }

    private void loadPaymentItems(final boolean cash){
        // The lock is released at the end of updatePayments on success, or before the alert on
        // failure, so each path unlocks.
        drActivity.uiManager.lockScreen(true);
        // The client id comes from the object stored in preferences under "client". A null list
        // from the delegate means the fetch failed, while an empty list still counts as success
        // and is rendered.
        CreditCardRegistrationManager.getPayment(Preferences.getObject(drActivity, Client.class, "client").getId(), new CreditCardRegistrationManager.GettingPaymentDelegate() {
            @Override
            public void paymentItems(List<PaymentItem> paymentItems) {
                if (paymentItems != null) {
                    // When cash is allowed, a cash item with only its type set goes first in the
                    // list, ahead of the fetched items.
                    if (cash){
                        PaymentItem cashPaymentItem = new PaymentItem();
                        cashPaymentItem.setType(PaymentItem.Type.CASH);
                        PaymentView.this.paymentItems.add(cashPaymentItem);
                    }
                    PaymentView.this.paymentItems.addAll(paymentItems);
                    updatePayments();
                }else{
                    // The screen is unlocked before the alert so its buttons can be tapped. Retry
                    // calls loadPaymentItems again, which locks again. Nothing was added to the
                    // list on failure, so a retry does not duplicate items.
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error", "No ha sido posible obtener tus métodos de pago registrados.\n\nAsegúrate de que cuentas con una conexión estable a internet e inténtalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            loadPaymentItems(cash);
                        }
                    }, "Volver", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Leaving through onBackPressed means the exit listener still receives
                            // the current selection.
                            onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        // Only the toolbar setup depends on the action bar existing: the navigation icon is
        // tinted, and the back arrow is routed to onBackPressed.
        if(drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar.getNavigationIcon().setColorFilter(drActivity.getResources().getColor(R.color.background_4), PorterDuff.Mode.SRC_ATOP);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private void updatePayments(){
        // Both containers and the view list are cleared before rebuilding, so repeated calls never
        // show duplicates and the indices stay aligned.
        cashContainer.removeAllViews();
        creditCardContainer.removeAllViews();
        paymentItemViews.clear();
        for (int i = 0; i < paymentItems.size(); i++) {
            ViewGroup container = null;
            PaymentItem.Type type = paymentItems.get(i).getType();
            // Every type other than CASH goes into the card container. The card heading is made
            // visible only for CREDIT_CARD and is never hidden again here.
            if(PaymentItem.Type.CASH.equals(type)){
                container = cashContainer;
            }else{
                container = creditCardContainer;
            }
            if(PaymentItem.Type.CREDIT_CARD.equals(type))
                findViewById(R.id.credit_cards_text_view).setVisibility(View.VISIBLE);

            final PaymentItemView paymentItemView = new PaymentItemView(drActivity, paymentItems.get(i), selectable);
            // The previous choice is restored by id. selectPayment runs before this view is added
            // to paymentItemViews, so it deselects only the views already built.
            if(selectedPaymentItem != null && selectedPaymentItem.getId() == paymentItems.get(i).getId()){
                selectPayment(paymentItemView);
            }
            paymentItemView.setOnItemClickListener(new PaymentItemView.OnItemClickListener() {
                @Override
                public void onItemClicked(PaymentItemView paymentItemView) {
                    selectPayment(paymentItemView);
                }
            });
            container.addView(paymentItemView);
            paymentItemViews.add(paymentItemView);
        }
        drActivity.uiManager.unlockScreen();
    }

    /**
     * Deselects every other view in the list, selects the given one and stores its item, so the
     * selection tracks the last click.
     */
    private void selectPayment(PaymentItemView paymentItemView){
        for (PaymentItemView paymentItemViewInList : paymentItemViews) {
            if(!paymentItemViewInList.equals(paymentItemView))
                paymentItemViewInList.setSelected(false);
        }
        paymentItemView.setSelected(true);
        selectedPaymentItem = paymentItemView.getPaymentItem();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_payment_method_button:
                CreditCardRegistrationView creditCardRegistrationView = new CreditCardRegistrationView(drActivity, DRActivity.view);
                creditCardRegistrationView.setCreditCardRegistrationViewDelegate(new CreditCardRegistrationView.CreditCardRegistrationViewDelegate() {
                    @Override
                    public void onBackPressed() {
                        // Coming back from registration without adding a card shows this view
                        // again without rebuilding it.
                        drActivity.showView(PaymentView.this, false, true, null);
                    }

                    @Override
                    public void onPaymentItemAdded(PaymentItem paymentItem) {
                        // The old selection is cleared so the rebuild does not preselect it. The
                        // new item is appended last, so with 3 items already listed its view is at
                        // index 3, the last one.
                        selectedPaymentItem = null;
                        paymentItems.add(paymentItem);
                        updatePayments();
                        selectPayment(paymentItemViews.get(paymentItemViews.size()-1));
                    }
                });
                drActivity.showView(creditCardRegistrationView, true, false, null);
                break;
            case R.id.place_to_pay_logo_image_view:
                // Opens an external web page in whatever app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.placetopay.com"));
                drActivity.startActivity(i);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The listener is notified before the view switch, possibly with a null item.
        if(onExitListener != null)
            onExitListener.onExit(selectedPaymentItem);
        drActivity.showView(viewToBack, false, true, null);
        return false;
    }

    public interface OnExitListener{
        public void onExit(PaymentItem paymentItem);
    }
}
