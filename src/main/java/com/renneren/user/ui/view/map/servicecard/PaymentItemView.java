/*
 * Renders one payment method as a card inside a FrameLayout, choosing among four layouts by
 * whether the item is cash and whether the card is selectable. For a credit card it fills in the
 * masked number, the expiry text and the brand icon. It also wires the delete icon to a confirm
 * dialog that calls the registration manager and, on success, detaches the card from its parent.
 * Selection is kept in a local flag and is mirrored to a radio button only for selectable cards.
 * Taps reach the registered item listener only when the card was built as selectable.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renneren.entity.PaymentItem;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.payment.CreditCardRegistrationManager;
import com.renneren.util.CreditCards;

public class PaymentItemView extends FrameLayout implements View.OnClickListener {

    private PaymentItem paymentItem;

    /**
     * Only the three-argument constructor sets this; the delete flow uses it for alerts and for
     * locking the screen.
     */
    private DRActivity drActivity;

    private OnItemClickListener onItemClickListener;

    private CardView cardView;

    /**
     * selectable picks the layout and enables taps; selected is the state reported by isSelected,
     * kept apart from View's own selected state.
     */
    private boolean selectable, selected;

    /**
     * The fields are assigned before init() because init() reads paymentItem and selectable to
     * pick the layout.
     */
    public PaymentItemView(DRActivity drActivity, PaymentItem paymentItem, boolean selectable) {
        super(drActivity);
        this.drActivity = drActivity;
        this.paymentItem = paymentItem;
        this.selectable = selectable;
        init();
    }

    public PaymentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaymentItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void init() {
        // Inflated from a layout, the view has no payment item and stays empty.
        if (paymentItem == null) return;
        // Any type other than CASH gets a credit-card layout; for example a non-selectable cash
        // item uses view_payment_cash_item and a selectable card item uses
        // view_payment_credit_card_selectable_item.
        int layoutId = PaymentItem.Type.CASH.equals(paymentItem.getType()) ? (selectable ? R.layout.view_payment_cash_selectable_item : R.layout.view_payment_cash_item) : (selectable ? R.layout.view_payment_credit_card_selectable_item : R.layout.view_payment_credit_card_item);
        inflate(getContext(), layoutId, this);

        cardView = (CardView) findViewById(R.id.card_view);
        setPayment();


        // Only selectable cards listen for taps, so onItemClicked never fires for cards built with
        // selectable set to false.
        if (selectable) {
            setOnClickListener(this);
        }
    }

    /**
     * Fills only credit-card layouts; a cash item keeps its inflated layout as it is.
     */
    private void setPayment() {
        if (PaymentItem.Type.CREDIT_CARD.equals(paymentItem.getType())) {
            ((TextView) findViewById(R.id.card_number_text_view)).setText("**** " + paymentItem.getCardNumber());

            // For a due date whose first part has four characters, the text becomes the second
            // part, a slash, then the last two characters of the first part. A null due date, one
            // without a '-', or a first part shorter than two characters throws here; the
            // exception is only logged and the expiry text keeps its layout value.
            try {

                // Shown as month / two-digit year
                String[] splits = paymentItem.getDueDate().split("-");
                ((TextView) findViewById(R.id.due_date_text_view)).setText(splits[1] + "/" + splits[0].substring(2));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Franchise strings are matched exactly and case-sensitively; any other value leaves
            // the type null when it is passed to getResourceIcon, and any exception from the
            // lookup or from setting the image is only logged.
            try {

                CreditCards.CreditCardType creditCardType = null;

                if ("VISA".equals(paymentItem.getFranchise())) {
                    creditCardType = CreditCards.CreditCardType.VISA;
                } else if ("MASTERCARD".equals(paymentItem.getFranchise())) {
                    creditCardType = CreditCards.CreditCardType.MASTER_CARD;
                } else if ("AMEX".equals(paymentItem.getFranchise())) {
                    creditCardType = CreditCards.CreditCardType.AMEX;
                } else if ("DINERS".equals(paymentItem.getFranchise())) {
                    creditCardType = CreditCards.CreditCardType.DINERS;
                }

                ((ImageView) findViewById(R.id.franchice_icon_image_view)).setImageResource(CreditCards.getResourceIcon(creditCardType));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (PaymentItem.Type.CREDIT_CARD.equals(paymentItem.getType())) {

                // Deleting takes two steps: the icon only opens a confirm alert, and nothing is
                // sent until the user picks Eliminar.
                findViewById(R.id.delete_payment_image_view).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        drActivity.uiManager.showAlert("Eliminar", "Se eliminará la tarjeta **** " + paymentItem.getCardNumber() + " de tus métodos de pago.", "Eliminar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The screen stays locked until one of the two delegate callbacks
                                // unlocks it.
                                drActivity.uiManager.lockScreen(true);

                                CreditCardRegistrationManager.delete(paymentItem.getId(), new CreditCardRegistrationManager.DeletingCreditCardDelegate() {
                                    @Override
                                    public void onDeletionSuccess() {

                                        // If the card has no parent, getParent() returns null and
                                        // this call throws; the catch makes sure unlockScreen
                                        // below still runs.
                                        try {
                                            ((ViewGroup) getParent()).removeView(PaymentItemView.this);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        drActivity.uiManager.unlockScreen();
                                    }

                                    @Override
                                    public void onDeletionConnectionError() {

                                        // On a connection error the card stays in place, so the
                                        // user can try again from the delete icon.
                                        drActivity.uiManager.unlockScreen();
                                        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
                                    }
                                });
                            }
                        }, "Cancelar", new DialogInterface.OnClickListener() {
                            // Cancel takes no action, so the card and its item stay as they are.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ignores clicks from any other view and does nothing until a listener is set.
        if (view == PaymentItemView.this && onItemClickListener != null)
            onItemClickListener.onItemClicked(PaymentItemView.this);
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so the platform's selected and drawable state stay
        // unchanged; only this flag and the radio button change.
        this.selected = selected;

        // Non-selectable cards skip the radio button lookup and only keep the flag.
        if (selectable) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.radio_button);
            radioButton.setChecked(selected);
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public PaymentItem getPaymentItem() {
        return paymentItem;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The owner implements this to learn which card was tapped; the argument is this view, so its
     * item is available through getPaymentItem().
     */
    public interface OnItemClickListener {

        void onItemClicked(PaymentItemView paymentItemView);
    }
}
