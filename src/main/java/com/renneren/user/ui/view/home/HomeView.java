/*
 * Builds the client's home screen, whose buttons open a basic service request, the deluxe map,
 * saved payment cards with their transactions, past services, past inquiries and a help list. The
 * constructor inflates the layout, wires its eight buttons to onClick and releases the screen
 * lock. viewDidLoad fetches environment fields for the current location and may jump straight to
 * the inquiries list when the launching intent carries a PQR_RESPONSE extra. onClick locks the
 * screen and reads the stored client. It then either shows another view or builds a DRListView
 * whose rows are bound by an adapter, mostly from an asynchronous server reply. Every list built
 * here gets a fresh HomeView as its return view, and that constructor unlocks the screen.
 */
package com.renneren.user.ui.view.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.entity.FAQItem;
import com.renneren.entity.Inquiry;
import com.renneren.entity.PaymentItem;
import com.renneren.entity.Service;
import com.renneren.entity.Transaction;
import com.renneren.location.Coordinate;
import com.renneren.location.Route;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRListView;
import com.renneren.ui.view.DRView;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.login.LegalView;
import com.renneren.user.ui.view.map.MapView;
import com.renneren.user.ui.view.map.ServiceManager;
import com.renneren.user.ui.view.payment.CreditCardRegistrationManager;
import com.renneren.user.ui.view.payment.CreditCardRegistrationView;
import com.renneren.user.ui.view.payment.TransactionItemView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;
import com.renneren.user.ui.view.tutorial.Tutorials;
import com.renneren.util.CreditCards;
import com.renneren.util.JSONSerializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener, so one switch on the clicked view's id in onClick handles the
 * home buttons.
 */
public class HomeView extends DRView implements View.OnClickListener {

    /**
     * Re-entry guard for onClick. It is set before the switch and cleared right after it in the
     * same call. So it only blocks a nested onClick during that call; server callbacks started
     * inside the switch run after it is already false again.
     */
    private boolean clicked;

    /**
     * Runs every time a HomeView is built, including the ones onClick creates as return views for
     * its lists. So each construction re-applies portrait mode and the input mode, and unlocks the
     * screen.
     */
    public HomeView(final DRActivity drActivity, final ViewGroup parentView) {
        super(drActivity, parentView, R.layout.view_home);

        drActivity.setPortraitMode();
        // Keeps the layout from resizing or panning when the soft keyboard opens.
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        ((ImageView) view.findViewById(R.id.basic_image_button)).setImageResource(MainActivity.appLogo);
        ((ImageView) view.findViewById(R.id.deluxe_image_button)).setImageResource(MainActivity.appLogo);

        // Both service buttons show the same app logo image set above; onClick tells them apart
        // only by their ids.
        view.findViewById(R.id.basic_image_button).setOnClickListener(this);
        view.findViewById(R.id.deluxe_image_button).setOnClickListener(this);

        view.findViewById(R.id.calculator_image_button).setOnClickListener(this);
        view.findViewById(R.id.payment_image_button).setOnClickListener(this);
        view.findViewById(R.id.service_history_image_button).setOnClickListener(this);
        view.findViewById(R.id.reserve_image_button).setOnClickListener(this);
        view.findViewById(R.id.pqr_image_button).setOnClickListener(this);
        view.findViewById(R.id.faq_image_button).setOnClickListener(this);

        // When payments are disabled, the whole container is set to GONE rather than just the
        // button, so it takes no space in the layout.
        if (!MainActivity.payment) {
            view.findViewById(R.id.payment_image_button_container).setVisibility(View.GONE);
        }

        // Releases the lock that onClick takes. Because onClick builds a new HomeView for each
        // list's return view, this call is what unlocks the screen in those branches.
        drActivity.uiManager.unlockScreen();

    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Asks ServiceManager for environment fields at the current position. Any exception,
        // including one from a null coordinate, is printed and ignored, so the redirect check
        // below still runs.
        try {
            Coordinate coordinate = DRActivity.location.getLocation();
            ServiceManager.getEnvironmentFields(coordinate.getLatitude(), coordinate.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // getExtras() returns null when the intent has no extras. The exception from this line
            // then lands in the catch below, so the redirect is skipped in that case.
            Log.e("PQR_RESPONSE", "" + drActivity.getIntent().getExtras().getInt("PQR_RESPONSE"));
            // A non-zero PQR_RESPONSE opens the inquiries list as if its button had been tapped.
            // The extra is reset to 0 first, so a later load of the home view with the same intent
            // does not open the list again.
            if (drActivity.getIntent().getIntExtra("PQR_RESPONSE", 0) != 0) {
                drActivity.getIntent().putExtra("PQR_RESPONSE", 0);
                onClick(view.findViewById(R.id.pqr_image_button));
            }
            Log.e("PQR_RESPONSE_2", "" + drActivity.getIntent().getExtras().getInt("PQR_RESPONSE"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        if (!clicked) {
            // The lock is taken before any work. Within this method, only the deluxe-unavailable
            // path and the reserve path unlock again. The list paths are unlocked by the HomeView
            // constructor they call, and the basic and available-deluxe paths do not unlock here.
            drActivity.uiManager.lockScreen(true);
            clicked = true;
            // The client saved under the key "client" supplies the id for every server request,
            // and the name and rating for a basic request.
            final Client client = Preferences.getObject(drActivity, Client.class, "client");

            Service service;

            switch (view.getId()) {
                case R.id.basic_image_button:

                    // A basic request is prefilled with the client's id, name and rating and
                    // handed to SimpleRequestView, with null as its last argument.
                    service = new Service();
                    service.setType(Service.Type.BASIC);
                    service.setClientId(client.getId());
                    service.setClientName(client.getName());
                    service.setClientRating(client.getRating());

                    drActivity.showView(new SimpleRequestView(drActivity, DRActivity.view, service, null), false, false, null);
                    break;

                case R.id.deluxe_image_button:

                    // Deluxe depends on the MainActivity.deluxe flag. When it is set, the map
                    // opens for a deluxe service. Otherwise a coming-soon alert is shown and the
                    // screen is unlocked here, since no new view is built on that path.
                    if (MainActivity.deluxe) {
                        drActivity.showView(new MapView(drActivity, DRActivity.view, Service.Type.DELUXE), false, false, null);
                    } else {
                        drActivity.uiManager.showAlert("¡Próximamente!", "Muy pronto podrás usar este nuevo servicio.");
                        drActivity.uiManager.unlockScreen();
                    }

                    break;

                case R.id.payment_image_button:

                    // Adapter for saved cards: each row shows the masked last digits, the expiry,
                    // the brand icon and a delete control.
                    final DRListView.DRAdapter adapter = new DRListView.DRAdapter<PaymentItem>(drActivity, R.layout.view_payment_credit_card_item) {
                        @Override
                        public void setView(final View view, final PaymentItem paymentItem) {

                            ((TextView) view.findViewById(R.id.card_number_text_view)).setText("**** " + paymentItem.getCardNumber());

                            // The due date is read as year-month-day with a four-digit year.
                            // Characters 2 to 6 are the last two year digits, the dash and the
                            // month, and the dash becomes a slash, so the row shows YY/MM. A null
                            // or shorter string throws, the exception is caught, and the layout
                            // text stays as it is.
                            try {
                                ((TextView) view.findViewById(R.id.due_date_text_view)).setText(paymentItem.getDueDate().substring(2, 7).replace("-", "/"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // The four franchise strings map to CreditCards types. Any other
                                // value, including null, leaves type null, and that null is passed
                                // to getResourceIcon; any exception is caught.
                                CreditCards.CreditCardType type = null;

                                if ("VISA".equals(paymentItem.getFranchise())) {
                                    type = CreditCards.CreditCardType.VISA;
                                } else if ("MASTERCARD".equals(paymentItem.getFranchise())) {
                                    type = CreditCards.CreditCardType.MASTER_CARD;
                                } else if ("AMEX".equals(paymentItem.getFranchise())) {
                                    type = CreditCards.CreditCardType.AMEX;
                                } else if ("DINERS".equals(paymentItem.getFranchise())) {
                                    type = CreditCards.CreditCardType.DINERS;
                                }

                                ((ImageView) view.findViewById(R.id.franchice_icon_image_view)).setImageResource(CreditCards.getResourceIcon(type));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Deleting a card asks for confirmation first. The Cancel handler is
                            // empty, so dismissing the dialog changes nothing.
                            view.findViewById(R.id.delete_payment_image_view).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    drActivity.uiManager.showAlert("Eliminar", "Se eliminará la tarjeta **** " + paymentItem.getCardNumber() + " de tus métodos de pago.", "Eliminar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The screen stays locked while the deletion request
                                            // runs, and each of the two delegate methods unlocks
                                            // it.
                                            drActivity.uiManager.lockScreen(true);

                                            CreditCardRegistrationManager.delete(paymentItem.getId(), new CreditCardRegistrationManager.DeletingCreditCardDelegate() {
                                                @Override
                                                public void onDeletionSuccess() {
                                                    // On success, only this row's view is detached from
                                                    // its parent; the adapter's list is not changed
                                                    // here. A row whose parent is already null throws,
                                                    // and the exception is caught before the unlock.
                                                    try {
                                                        ((ViewGroup) view.getParent()).removeView(view);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    drActivity.uiManager.unlockScreen();
                                                }

                                                @Override
                                                public void onDeletionConnectionError() {
                                                    // On a connection failure, the card stays listed,
                                                    // the lock is released, and the user is asked to
                                                    // check connectivity and try again.
                                                    drActivity.uiManager.unlockScreen();
                                                    drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
                                                }
                                            });

                                        }
                                    }, "Cancelar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                                }
                            });
                        }
                    };

                    // The list's return view is a fresh HomeView, and building it runs the
                    // constructor that unlocks the screen. The list is shown at once in a loading
                    // state while the cards are fetched.
                    final DRListView paymentListView = new DRListView(drActivity, DRActivity.view, adapter, new HomeView(drActivity, DRActivity.view));
                    paymentListView.setTitle("Métodos de pago");
                    paymentListView.toolbarBackgroundId = R.color.background_5;
                    paymentListView.navigationIconColorId = R.color.background_4;
                    drActivity.showView(paymentListView, true, false, null);
                    paymentListView.loading(true);

                    // Cards arrive asynchronously. Inside the callback, the header, the card rows
                    // and then the transaction footer are built, in that order.
                    CreditCardRegistrationManager.getPayment(client.getId(), new CreditCardRegistrationManager.GettingPaymentDelegate() {
                        @Override
                        public void paymentItems(List<PaymentItem> paymentItems) {

                            View addViewContainer = drActivity.getLayoutInflater().inflate(R.layout.view_payment_header, null, false);

                            // One listener serves both header controls and branches on view id.
                            // The logo opens the payment provider's site through ACTION_VIEW, and
                            // the add button opens card registration.
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent i;

                                    switch (view.getId()) {
                                        case R.id.place_to_pay_logo_image_view:

                                            i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse("http://www.placetopay.com"));
                                            drActivity.startActivity(i);

                                            break;
                                        case R.id.add_button:
                                            CreditCardRegistrationView creditCardRegistrationView = new CreditCardRegistrationView(drActivity, DRActivity.view);
                                            // Going back from registration re-shows this same
                                            // payment list instead of building a new one. A newly
                                            // added card is appended with addObject, so the list
                                            // is not fetched again.
                                            creditCardRegistrationView.setCreditCardRegistrationViewDelegate(new CreditCardRegistrationView.CreditCardRegistrationViewDelegate() {
                                                @Override
                                                public void onBackPressed() {
                                                    drActivity.showView(paymentListView, false, true, null);
                                                }

                                                @Override
                                                public void onPaymentItemAdded(PaymentItem paymentItem) {
                                                    paymentListView.addObject(paymentItem);
                                                }
                                            });
                                            drActivity.showView(creditCardRegistrationView, true, false, null);

                                            break;
                                    }
                                }
                            };


                            addViewContainer.findViewById(R.id.add_button).setOnClickListener(listener);
                            addViewContainer.findViewById(R.id.place_to_pay_logo_image_view).setOnClickListener(listener);


                            // The header is attached before setObjects fills the rows.
                            paymentListView.addToHeader(addViewContainer);

                            paymentListView.setObjects(paymentItems);


                            // This footer title says transactions are loading, and the history
                            // callback rewrites it. The result is either a heading followed by one
                            // TransactionItemView per transaction, or a no-transactions message.
                            final TextView transactionsTitleTextView = (TextView) drActivity.getLayoutInflater().inflate(R.layout.title_text_view, null);
                            transactionsTitleTextView.setText("Cargando transacciones...");
                            paymentListView.addToFooter(transactionsTitleTextView);

                            ServiceManager.getTransactionHistory(client.getId(), new ServiceManager.GettingTransactionHistory() {
                                @Override
                                public void transactions(List<Transaction> transactions) {

                                    if (!transactions.isEmpty()) {
                                        // The server list is reversed in place before display, so
                                        // for example [a, b, c] is added to the footer as c, b, a.
                                        Collections.reverse(transactions);

                                        transactionsTitleTextView.setText("Historial de transacciones");


                                        for (Transaction transaction : transactions) {
                                            TransactionItemView transactionItemView = new TransactionItemView(drActivity);
                                            transactionItemView.setupTransaction(drActivity, transaction);
                                            paymentListView.addToFooter(transactionItemView);
                                        }

                                    } else {
                                        transactionsTitleTextView.setText("No tienes transacciones");
                                    }


                                }
                            });

                            // Loading ends once the cards are set and the transaction request has
                            // been sent; the transaction footer fills in later, when its own
                            // callback runs.
                            paymentListView.loading(false);
                        }
                    });


                    break;

                case R.id.service_history_image_button:

                    // Rows for past services. Each missing field shows "No definido": a zero time,
                    // cost, duration or distance, a null address, name or status, and also an
                    // empty destination. Dates use the device's default locale and a 12-hour clock
                    // with a marker. Distance is printed with one decimal in US locale, so 3.46
                    // becomes "3.5 Km.".
                    final DRListView.DRAdapter historyAdapter = new DRListView.DRAdapter<Service>(drActivity, R.layout.view_history_service_item) {
                        @Override
                        public void setView(final View view, final Service service) {

                            ((TextView) view.findViewById(R.id.date_text_view)).setText(service.getCreationTime() != 0 ? new SimpleDateFormat("EEE dd MMM yyyy - hh:mm aa").format(new Date(service.getCreationTime())) : "No definido");
                            ((TextView) view.findViewById(R.id.origin_text_view)).setText(service.getOriginAddress() != null ? service.getOriginAddress() : "No definido");
                            ((TextView) view.findViewById(R.id.destination_text_view)).setText(service.getDestinationAddress() != null && !service.getDestinationAddress().isEmpty() ? service.getDestinationAddress() : "No definido");
                            ((TextView) view.findViewById(R.id.cost_text_view)).setText(service.getCost() != 0 ? "$" + service.getCost() : "No definido");
                            ((TextView) view.findViewById(R.id.client_name_text_view)).setText(service.getClientName() != null ? service.getClientName() : "No definido");
                            ((TextView) view.findViewById(R.id.service_status_text_view)).setText(service.getStatus() != null ? service.getStatus().getName() : "No definido");
                            ((TextView) view.findViewById(R.id.cost_text_view)).setText(service.getCost() != 0 ? "$" + service.getCost() : "No definido");
                            ((TextView) view.findViewById(R.id.time_text_view)).setText(service.getDuration() != 0 ? Route.getDurationString(service.getDuration()) : "No definido");
                            ((TextView) view.findViewById(R.id.distance_text_view)).setText(service.getDistance() != 0 ? String.format(Locale.US, "%.1f", service.getDistance()) + " Km." : "No definido");

                        }
                    };
                    // Follows the payment list's pattern: the return view is a fresh HomeView, the
                    // list is shown, the reverse flag is set to true, and the list waits in a
                    // loading state for the server.
                    final DRListView historyListView = new DRListView(drActivity, DRActivity.view, historyAdapter, new HomeView(drActivity, DRActivity.view));
                    historyListView.setTitle("Historial de servicios");
                    historyListView.toolbarBackgroundId = R.color.background_5;
                    historyListView.navigationIconColorId = R.color.background_4;
                    drActivity.showView(historyListView, true, false, null);
                    historyListView.setReverse(true);
                    historyListView.loading(true);

                    // The client id is read from preferences again and sent as the id query
                    // parameter. When result is null, loading is never turned off. A body that
                    // fails to parse is printed and the rows are not set, but loading still ends.
                    Communicator.sendGetRequest(Strings.SERVICE_GET_CLIENT_HISTORY + "?id=" + Preferences.getObject(drActivity, Client.class, "client").getId(), new Communicator.CommunicatorDelegate() {
                        @Override
                        public void handle(boolean status, String result) {
                            if (result != null) {
                                try {
                                    historyListView.setObjects(JSONSerializer.toObject(result, ArrayList.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                historyListView.loading(false);
                            }
                        }
                    });
                    break;

                case R.id.reserve_image_button:

                    // Reserve opens nothing; it only releases the lock taken above.
                    drActivity.uiManager.unlockScreen();
                    break;

                case R.id.pqr_image_button:

                    // Rows for the client's inquiries. A creation time of 0 shows an empty date,
                    // and a null status shows the name of Inquiry.Status.CLOSE. The rating bar and
                    // the five check boxes mirror the inquiry's fields directly.
                    final DRListView.DRAdapter pqrAdapter = new DRListView.DRAdapter<Inquiry>(drActivity, R.layout.view_inquiry_item) {
                        @Override
                        public void setView(final View view, final Inquiry inquiry) {

                            String id = "000000";
                            // Left-pads the id with zeros to six characters, keeping as many
                            // leading zeros as six minus the id's digit count. For example, id 42
                            // keeps "0000" and gives "000042". An id longer than six digits gives
                            // a negative end index, and substring then throws.
                            id = id.substring(0, id.length() - ("" + inquiry.getId()).length()) + inquiry.getId();

                            ((TextView) view.findViewById(R.id.date_text_view)).setText(inquiry.getCreationTime() != 0 ? new SimpleDateFormat("EEE dd MMM yyyy - hh:mm aa").format(new Date(inquiry.getCreationTime())) : "");
                            ((TextView) view.findViewById(R.id.id_text_view)).setText(id);
                            ((TextView) view.findViewById(R.id.status_text_view)).setText(inquiry.getStatus() != null ? inquiry.getStatus().getName() : Inquiry.Status.CLOSE.getName());

                            ((RatingBar) view.findViewById(R.id.service_rating_bar)).setRating(inquiry.getServiceRating());

                            ((CheckBox) view.findViewById(R.id.inquiry_bad_conduct)).setChecked(inquiry.isBadService());
                            ((CheckBox) view.findViewById(R.id.inquiry_phone)).setChecked(inquiry.isPhone());
                            ((CheckBox) view.findViewById(R.id.inquiry_bad_rate)).setChecked(inquiry.isBadRate());
                            ((CheckBox) view.findViewById(R.id.inquiry_bad_state)).setChecked(inquiry.isBadState());
                            ((CheckBox) view.findViewById(R.id.inquiry_not_clean)).setChecked(inquiry.isNotCleanTaxi());

                            // Comments and response are written only when they are non-null and
                            // non-empty; otherwise those text views are left as they are.
                            if (inquiry.getComments() != null && !inquiry.getComments().isEmpty()) {
                                ((TextView) view.findViewById(R.id.comments_text_view)).setText(inquiry.getComments());
                            }

                            if (inquiry.getResponse() != null && !inquiry.getResponse().isEmpty()) {
                                ((TextView) view.findViewById(R.id.response_text_view)).setText(inquiry.getResponse());
                            }

                        }
                    };
                    // Same setup as the other lists: a fresh HomeView as the return view, then the
                    // list is shown in a loading state before the request.
                    final DRListView pqrListView = new DRListView(drActivity, DRActivity.view, pqrAdapter, new HomeView(drActivity, DRActivity.view));
                    pqrListView.setTitle("PQR's");
                    pqrListView.toolbarBackgroundId = R.color.background_5;
                    pqrListView.navigationIconColorId = R.color.background_4;
                    drActivity.showView(pqrListView, true, false, null);
                    pqrListView.loading(true);

                    // Same reply handling as the service history: a null result leaves loading on,
                    // and a parse failure is printed before loading ends.
                    Communicator.sendGetRequest(Strings.SERVICE_GET_INQUIRY_CLIENT_HISTORY + "?id=" + Preferences.getObject(drActivity, Client.class, "client").getId(), new Communicator.CommunicatorDelegate() {
                        @Override
                        public void handle(boolean status, String result) {
                            if (result != null) {
                                try {
                                    pqrListView.setObjects(JSONSerializer.toObject(result, ArrayList.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                pqrListView.loading(false);
                            }
                        }
                    });
                    break;

                case R.id.faq_image_button:

                    // FAQ rows show only a title and a description; the FAQ items themselves are
                    // built locally below, not fetched.
                    DRListView.DRAdapter faqAdapter = new DRListView.DRAdapter<FAQItem>(drActivity, R.layout.view_faq_item) {
                        @Override
                        public void setView(final View view, final FAQItem faqItem) {
                            ((TextView) view.findViewById(R.id.title_text_view)).setText(faqItem.getTitle());
                            ((TextView) view.findViewById(R.id.description_text_view)).setText(faqItem.getDescription());
                        }
                    };

                    // This list is filled synchronously and shown only at the end, after all
                    // header rows and items exist.
                    final DRListView faqListView = new DRListView(drActivity, DRActivity.view, faqAdapter, new HomeView(drActivity, DRActivity.view));
                    faqListView.toolbarBackgroundId = R.color.background_5;
                    faqListView.navigationIconColorId = R.color.background_4;
                    faqListView.setReverse(false);
                    faqListView.setTitle("Ayuda");

                    /** Terms & Conditions item **/

                    View termsView = drActivity.getLayoutInflater().inflate(R.layout.view_tutorial_item, null, false);
                    ((TextView) termsView.findViewById(R.id.title_text_view)).setText("Términos y condiciones");
                    ((TextView) termsView.findViewById(R.id.description_text_view)).setText("Conozca los términos y condiciones de uso de la plataforma.");
                    // The terms row hides the keyboard and opens LegalView, passing this list as
                    // the view to return to.
                    termsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drActivity.dismissKeyBoard();
                            drActivity.showView(new LegalView(drActivity, DRActivity.view, faqListView), true, false, null);
                        }
                    });
                    faqListView.addToHeader(termsView);

                    TextView tutorialsTitleTextView = (TextView) drActivity.getLayoutInflater().inflate(R.layout.title_text_view, null);
                    tutorialsTitleTextView.setText("Tutoriales");
                    // Header order is fixed by the order of the addToHeader calls: terms row,
                    // "Tutoriales" heading, introduction tutorial, basic-service tutorial, then
                    // the optional FAQ heading.
                    faqListView.addToHeader(tutorialsTitleTextView);

                    /** App introduction tutorial item **/

                    View appIntroductionTutorialView = drActivity.getLayoutInflater().inflate(R.layout.view_tutorial_item, null, false);
                    ((TextView) appIntroductionTutorialView.findViewById(R.id.title_text_view)).setText("Introducción a Digi+");
                    ((TextView) appIntroductionTutorialView.findViewById(R.id.description_text_view)).setText("Conoce el funcionamiento de la plataforma");
                    appIntroductionTutorialView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tutorial gets this list as its return view, plus the label for
                            // its closing button.
                            Tutorials.showWelcomeTutorial(drActivity, faqListView, "Entendido");
                        }
                    });
                    faqListView.addToHeader(appIntroductionTutorialView);

                    /** Basic service tutorial item **/

                    View basicServiceTutorialView = drActivity.getLayoutInflater().inflate(R.layout.view_tutorial_item, null, false);
                    ((TextView) basicServiceTutorialView.findViewById(R.id.title_text_view)).setText("Solicitar RenneRen básico");
                    ((TextView) basicServiceTutorialView.findViewById(R.id.description_text_view)).setText("Aprende a solicitar tu RenneRen básico");
                    basicServiceTutorialView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the basic-service walkthrough, again with this list as the
                            // view it returns to.
                            Tutorials.showBasicPresentation(drActivity, faqListView);
                        }
                    });
                    faqListView.addToHeader(basicServiceTutorialView);


                    // The FAQ heading and its fixed questions about electronic payment are added
                    // only when payments are enabled. Without them, the list holds only the header
                    // rows.
                    if (MainActivity.payment) {

                        TextView faqTitleTextView = (TextView) drActivity.getLayoutInflater().inflate(R.layout.title_text_view, null);
                        faqTitleTextView.setText("Preguntas frecuentes");
                        faqListView.addToHeader(faqTitleTextView);

                        List<FAQItem> faqItems = new ArrayList<>();

                        faqItems.add(new FAQItem("¿Qué es Place to Pay?", "Place to Pay es la plataforma de pagos electrónicos que usa Digi+ para procesar en línea las transacciones generadas en la aplicación con las formas de pago habilitadas para tal fin."));
                        faqItems.add(new FAQItem("¿Cómo puedo pagar?", "En Digi+ usted podrá realizar su pago con los medios habilitados para tal fin. Usted, de acuerdo a las opciones de pago escogidas, podrá pagar a través de tarjetas de crédito Visa, MasterCard, American Express, Credencial y Diners."));
                        faqItems.add(new FAQItem("¿Es seguro ingresar mis datos bancarios en esta aplicación?", "Para proteger tus datos, Digi+ delega en Place to Pay la captura de la información sensible. Nuestra plataforma de pagos cumple con los más altos estándares exigidos por la norma internacional PCI DSS de seguridad en transacciones con tarjeta de crédito. Además tiene certificado de seguridad SSL expedido por GeoTrust una compañía Verisign, el cual garantiza comunicaciones seguras mediante la encriptación de todos los datos hacia y desde el sitio; de esta manera te podrás sentir seguro a la hora de ingresar la información de tu tarjeta.\n\nPlace to Pay también cuenta con el monitoreo constante de McAfee Secure y la firma de mensajes electrónicos con Certicámara."));
                        faqItems.add(new FAQItem("¿Pagar electrónicamente tiene algún valor para mí como comprador?", "No, los pagos electrónicos realizados a través de Place to Pay no generan costos adicionales para el comprador."));
                        faqItems.add(new FAQItem("¿Qué debo hacer si mi transacción no concluyó?", "En primera instancia, revisar si llegó un email de confirmación de la transacción a la cuenta de correo electrónico inscrita en el momento de agregar el método de pago, en caso de no haberlo recibido, deberás ir a la sección de pagos para confirmar el estado de la transacción."));
                        faqItems.add(new FAQItem("¿Qué debo hacer si no recibí el comprobante de pago?", "Por cada transacción aprobada a través de Place to Pay, recibirás un comprobante del pago con la referencia de compra en la dirección de correo electrónico que indicaste al momento de agregar el método de pago.\n\nSi no lo recibes, podrás ir a la sección de pagos para solicitar el reenvío del comprobante a la misma dirección de correo electrónico registrada al momento de agregar el método de pago."));

                        faqListView.setObjects(faqItems);
                    }

                    // Loading is turned off before the list is shown, since no request is pending
                    // for this list.
                    faqListView.loading(false);
                    drActivity.showView(faqListView, true, false, null);
                    break;
            }
            // Reset on every path through the switch, including the asynchronous ones, because it
            // runs before any server callback fires.
            clicked = false;
        }
    }
}
