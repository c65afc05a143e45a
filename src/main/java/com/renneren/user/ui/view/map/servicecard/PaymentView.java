/*
 * Builds the payment-method step of the service card. It loads the client's saved payment items,
 * can put a cash entry first, and lays the items out as PaymentItemView cards, two per row. The
 * first card is selected on each rebuild and taps move the selection; every selection after the
 * very first tells the card status delegate that this step changed. The add button opens the card
 * registration screen, whose callback appends the new item, rebuilds the grid and selects the new
 * card. Appear and disappear events go to an optional delegate, which also receives the step
 * title.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.view.View;
import android.view.ViewGroup;

import com.renneren.client.entity.Client;
import com.renneren.entity.PaymentItem;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.user.ui.view.payment.CreditCardRegistrationManager;
import com.renneren.user.ui.view.payment.CreditCardRegistrationView;

import java.util.ArrayList;
import java.util.List;

public class PaymentView extends ServiceCardItemView implements View.OnClickListener {

    private DRView drView;

    private PaymentViewDelegate paymentViewDelegate;

    /**
     * Item of the currently selected card; it stays null until the first card is built.
     */
    private PaymentItem selectedPaymentItem = null;

    /**
     * paymentItems is the source list in display order; paymentItemViews holds the cards from the
     * last rebuild in the same order, so index i in one matches index i in the other.
     */
    private List<PaymentItem> paymentItems = new ArrayList<PaymentItem>();
    private List<PaymentItemView> paymentItemViews = new ArrayList<PaymentItemView>();

    private ViewGroup paymentContainer;

    /**
     * Stays true until the first selectPayment call, which consumes it so that the automatic first
     * selection does not notify the status delegate.
     */
    private boolean firstShowing = true;

    /**
     * cash decides whether a cash entry is shown ahead of the fetched cards; the grid stays empty
     * until the fetch callback runs.
     */
    public PaymentView(DRActivity drActivity, final ViewGroup parent, DRView drView, final boolean cash, View billIcon) {

        super(drActivity, parent, R.layout.view_map_service_card_payment, billIcon);

        this.drView = drView;

        paymentContainer = (ViewGroup) view.findViewById(R.id.payment_container_view);

        view.findViewById(R.id.add_button).setOnClickListener(this);

        // The client id comes from the object stored under "client" in Preferences, and the list
        // is first filled only inside this callback.
        CreditCardRegistrationManager.getPayment(Preferences.getObject(drActivity, Client.class, "client").getId(), new CreditCardRegistrationManager.GettingPaymentDelegate() {
            @Override
            public void paymentItems(List<PaymentItem> paymentItems) {

                // The cash entry is added first, so it sits at index 0 and becomes the default
                // selection.
                if (cash) {
                    PaymentItem paymentItem = new PaymentItem();
                    paymentItem.setType(PaymentItem.Type.CASH);
                    PaymentView.this.paymentItems.add(paymentItem);
                }

                PaymentView.this.paymentItems.addAll(paymentItems);
                updatePayments();
            }
        });
    }

    @Override
    public void didAppear(int lastIndex) {

        super.didAppear(lastIndex);

        if (paymentViewDelegate != null) {
            paymentViewDelegate.setTitle("Elige método de pago");
            paymentViewDelegate.didAppear();
        }
    }

    @Override
    public void didDisappear() {

        super.didDisappear();

        if (paymentViewDelegate != null) {
            paymentViewDelegate.didDisappear();
        }
    }

    private void updatePayments() {

        // Rebuilds from scratch: the old cards are dropped, so the previous selection is replaced
        // by the new first card.
        paymentContainer.removeAllViews();
        paymentItemViews.clear();

        ViewGroup rowContainerView = (ViewGroup) drActivity.getLayoutInflater().inflate(R.layout.view_map_service_card_payment_item_container, null, false);

        // Two payment items per row
        for (int i = 0; i < paymentItems.size(); i++) {

            PaymentItemView paymentItemView = new PaymentItemView(drActivity, paymentItems.get(i), false);

            // At this point paymentItemViews is still empty, so the deselect loop in selectPayment
            // has nothing to clear; each rebuild starts with the first item chosen.
            if (i == 0)
                selectPayment(paymentItemView);

            paymentItemView.setOnItemClickListener(new PaymentItemView.OnItemClickListener() {
                @Override
                public void onItemClicked(PaymentItemView paymentItemView) {
                    selectPayment(paymentItemView);
                }
            });

            ((ViewGroup) rowContainerView.findViewById(i % 2 == 0 ? R.id.container_1 : R.id.container_2)).addView(paymentItemView);

            paymentItemViews.add(paymentItemView);

            // A row is added after its second slot fills or after the last item. With three items,
            // row one holds items 0 and 1, and row two holds item 2 alone and is added when i is
            // 2. A fresh spare row is then inflated but never attached.
            if (i % 2 == 1 || i == paymentItems.size() - 1) {
                paymentContainer.addView(rowContainerView);
                rowContainerView = (ViewGroup) drActivity.getLayoutInflater().inflate(R.layout.view_map_service_card_payment_item_container, null, false);
            }
        }

        // The placeholder text shows only when there are no cards; INVISIBLE keeps its space in
        // the layout while it is hidden.
        view.findViewById(R.id.payment_text_view).setVisibility(paymentItemViews.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void selectPayment(PaymentItemView paymentItemView) {

        // Compares with equals, which View inherits from Object, so only the same instance is
        // skipped.
        for (PaymentItemView pii : paymentItemViews) {
            if (pii.equals(paymentItemView))
                continue;
            pii.setSelected(false);
        }

        paymentItemView.setSelected(true);

        selectedPaymentItem = paymentItemView.getPaymentItem();

        // From the second call on, this step's index is reported to the status delegate.
        if (!firstShowing)
            cardItemViewStatusDelegate.viewStatusDidChange(index);
        else
            firstShowing = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.add_button:
                // The registration screen replaces the current view; back shows drView, the view
                // passed in at construction.
                CreditCardRegistrationView creditCardRegistrationView = new CreditCardRegistrationView(drActivity, DRActivity.view);
                creditCardRegistrationView.setCreditCardRegistrationViewDelegate(new CreditCardRegistrationView.CreditCardRegistrationViewDelegate() {

                    @Override
                    public void onBackPressed() {
                        drActivity.showView(drView, false, true, null);
                    }

                    @Override
                    public void onPaymentItemAdded(PaymentItem paymentItem) {
                        // updatePayments first auto-selects item 0 and reports a change. Then the
                        // last card, which holds the new item, is selected and reported again, so
                        // the new item ends up as the choice.
                        selectedPaymentItem = null;
                        paymentItems.add(paymentItem);
                        updatePayments();
                        selectPayment(paymentItemViews.get(paymentItemViews.size() - 1));
                    }
                });
                drActivity.showView(creditCardRegistrationView, true, false, null);
                break;
        }
    }

    public PaymentItem getSelectedPaymentItem() {
        return selectedPaymentItem;
    }

    public PaymentViewDelegate getPaymentViewDelegate() {
        return paymentViewDelegate;
    }

    public void setPaymentViewDelegate(PaymentViewDelegate paymentViewDelegate) {
        this.paymentViewDelegate = paymentViewDelegate;
    }

    /**
     * Lets a listener receive the step title along with appear and disappear events.
     */
    public interface PaymentViewDelegate {

        void setTitle(String title);

        void didAppear();

        void didDisappear();

    }
}
