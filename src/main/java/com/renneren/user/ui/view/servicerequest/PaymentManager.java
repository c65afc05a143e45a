/*
 * Holds and displays the payment method chosen for a service request. The constructor loads the
 * saved method, drops it or creates a cash one depending on whether cash is allowed, and runs the
 * result through onExitListener. That same listener receives the choice made in PaymentView when
 * the payment button is tapped. Each choice is stored under the "defaultBasicPaymentItem"
 * preference, shown as an icon and label, and passed to the PaymentListener when one is set.
 */
package com.renneren.user.ui.view.servicerequest;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneren.entity.PaymentItem;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.user.ui.view.payment.PaymentView;
import com.renneren.util.CreditCards;

public class PaymentManager implements View.OnClickListener {

	/**
	 * Whether cash payment is offered; it decides the constructor's fallback and is passed on to
	 * PaymentView.
	 */
	private final boolean cash;
	private DRActivity drActivity;
	private DRView requestView;
	private View paymentContainerView;
	private View paymentButton;
	private ImageView paymentImageView;
	private TextView paymentTextView;

	private PaymentManager.PaymentListener paymentListener;

	private PaymentItem paymentItem;

	public PaymentManager(DRActivity drActivity, DRView requestView, View paymentContainerView, boolean cash) {
		this.drActivity = drActivity;
		this.requestView = requestView;
		this.cash = cash;

		paymentButton = paymentContainerView.findViewById(R.id.payment_button);
		paymentImageView = (ImageView) paymentContainerView.findViewById(R.id.payment_type_image_view);
		paymentTextView = (TextView) paymentContainerView.findViewById(R.id.payment_type_text_view);
		paymentButton.setOnClickListener(this);

		this.paymentItem = Preferences.getObject(drActivity, PaymentItem.class, "defaultBasicPaymentItem");
		// Without cash, a saved item with id 0 is discarded so no method is preselected.
		if (!cash && paymentItem!=null && paymentItem.getId()==0) {
			paymentItem = null;
		}
		else if (cash && paymentItem==null) {
			// With cash allowed and nothing saved, cash becomes the default and is saved at once.
			paymentItem = new PaymentItem();
			paymentItem.setType(PaymentItem.Type.CASH);
			Preferences.saveObject(drActivity, "defaultBasicPaymentItem", paymentItem);
		}
		// Field initializers run before this body, so onExitListener is already set;
		// paymentListener is still null here, so this first call only updates the views and
		// preferences, and callers read the starting value through getPaymentItem.
		onExitListener.onExit(paymentItem);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.payment_button:
				// The current item and onExitListener go to PaymentView, which reports the new
				// choice back through onExit.
				drActivity.showViewOver(new PaymentView(drActivity, DRActivity.view, requestView, cash, onExitListener, paymentItem, true), true, false, null);
				break;
		}
	}

	private PaymentView.OnExitListener onExitListener = new PaymentView.OnExitListener() {
		@Override
		public void onExit(PaymentItem paymentItem) {
			PaymentManager.this.paymentItem = paymentItem;

			if (paymentListener != null)
				paymentListener.onPaymentChanged(paymentItem);

			// A null item is saved as well, replacing the stored default.
			Preferences.saveObject(drActivity, "defaultBasicPaymentItem", paymentItem);

			if (paymentItem != null) {
				paymentImageView.setVisibility(View.VISIBLE);

				if (PaymentItem.Type.CASH.equals(paymentItem.getType())) {
					paymentImageView.setImageResource(R.drawable.costo);
					paymentTextView.setText("Pago en efectivo");
				}
				else {
					try {
						// A franchise other than the four listed leaves type null for
						// getResourceIcon; any exception there is caught and the card text below
						// is still set.
						CreditCards.CreditCardType type = null;
						if ("VISA".equals(paymentItem.getFranchise())) {
							type = CreditCards.CreditCardType.VISA;
						}
						else if ("MASTERCARD".equals(paymentItem.getFranchise())) {
							type = CreditCards.CreditCardType.MASTER_CARD;
						}
						else if ("AMEX".equals(paymentItem.getFranchise())) {
							type = CreditCards.CreditCardType.AMEX;
						}
						else if ("DINERS".equals(paymentItem.getFranchise())) {
							type = CreditCards.CreditCardType.DINERS;
						}
						paymentImageView.setImageResource(CreditCards.getResourceIcon(type));
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					paymentTextView.setText("**** "+paymentItem.getCardNumber());
				}
			}
			else {
				paymentImageView.setVisibility(View.GONE);
				paymentTextView.setText("Selecciona método de pago");
			}
		}
	};

	/**
	 * Display labels for the two payment kinds, read through getName.
	 */
	public enum PaymentType {

		CASH("Pago en efectivo"),
		CREDIT_CARD("Tarjeta de crédito");

		private String name;
		PaymentType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Told of every payment change that arrives through onExit once setPaymentListener has been
	 * called.
	 */
	public interface PaymentListener {

		void onPaymentChanged(PaymentItem paymentItem);
	}


	public PaymentItem getPaymentItem() {
		return paymentItem;
	}

	public PaymentListener getPaymentListener() {
		return paymentListener;
	}

	public void setPaymentListener(PaymentListener paymentListener) {
		this.paymentListener = paymentListener;
	}

}
