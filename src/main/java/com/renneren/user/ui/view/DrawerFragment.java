/*
 * Builds the side drawer for a signed-in client. It reads the stored client record, fills the
 * header with name, email, rating and photo, and routes each menu row through one click handler.
 * Clicks open overlay screens through the host activity (profile, payment, service history,
 * transaction history, inquiries, help) or confirm and close the session. Most list screens follow
 * the same pattern: build a DRListView with a row adapter, style and show it, add a placeholder
 * text view, then fill the list when it runs its load task. The DRActivity captured in onAttach is
 * used by the other methods, so it stays null unless the host is a DRActivity.
 */
package com.renneren.user.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.session.SessionApiManager;
import com.renneren.entity.Device;
import com.renneren.entity.FAQItem;
import com.renneren.entity.Inquiry;
import com.renneren.entity.PaymentItem;
import com.renneren.entity.Service;
import com.renneren.entity.Transaction;
import com.renneren.location.Route;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.DRActivity;
import com.renneren.ui.RefreshableFragment;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRListView;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.login.LegalView;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.user.ui.view.map.ServiceManager;
import com.renneren.user.ui.view.payment.PaymentView;
import com.renneren.user.ui.view.payment.TransactionItemView;
import com.renneren.user.ui.view.profile.ProfileView;
import com.renneren.util.ImageViews;
import com.renneren.util.Interfaces;
import com.renneren.util.JSONSerializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class DrawerFragment extends RefreshableFragment implements View.OnClickListener{
    /**
     * Root view inflated in onCreateView; prepareView looks up every row and header widget under
     * it.
     */
    private View view;
    private View helpItemView;
    private View closeSessionItemView;
    private View historyItemView;
    private View paymentItemView;
    private View paymentHistoryItemView;
    private View pqrItemView;
    /**
     * Copy of the stored client taken by the last prepareView; onClick uses it for the profile and
     * transaction history. Close session, service history and inquiries read the client from
     * preferences again instead.
     */
    private Client client;

    private DRActivity drActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a DRActivity host is kept; any other activity leaves drActivity null.
        if (activity instanceof DRActivity) {
            this.drActivity = (DRActivity) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.view = inflater.inflate(R.layout.fragment_drawer, container, false);
        prepareView();
        return this.view;
    }

    private void prepareView() {
        // Reads the client stored under the "client" key. When none is stored, nothing below runs,
        // so the rows keep their layout defaults and have no click listeners.
        this.client = Preferences.getObject(drActivity,Client.class, "client");
        if (client != null){
            this.historyItemView = this.view.findViewById(R.id.service_history_item_view);
            this.paymentItemView = this.view.findViewById(R.id.payment_item_view);
            this.paymentHistoryItemView = this.view.findViewById(R.id.payment_history_item_view);
            this.pqrItemView = this.view.findViewById(R.id.pqr_item_view);
            this.helpItemView = this.view.findViewById(R.id.help_item_view);
            this.closeSessionItemView = this.view.findViewById(R.id.close_session_item_view);

            // The payment and payment history rows appear only while the static
            // MainActivity.payment flag is true. GONE also removes the space they would take.
            this.paymentItemView.setVisibility(MainActivity.payment ? View.VISIBLE : View.GONE);
            this.paymentHistoryItemView.setVisibility(MainActivity.payment ? View.VISIBLE : View.GONE);

            // Every clickable row shares this fragment as its listener, and onClick tells them
            // apart by view id.
            this.view.findViewById(R.id.user_profile_view).setOnClickListener(this);
            this.historyItemView.setOnClickListener(this);
            this.paymentItemView.setOnClickListener(this);
            this.paymentHistoryItemView.setOnClickListener(this);
            this.pqrItemView.setOnClickListener(this);
            this.helpItemView.setOnClickListener(this);
            this.closeSessionItemView.setOnClickListener(this);

            ((TextView)this.view.findViewById(R.id.user_name_text_view)).setText(this.client.getName());
            ((TextView)this.view.findViewById(R.id.user_email_text_view)).setText(this.client.getEmail());
            ((RatingBar) this.view.findViewById(R.id.user_rating_bar)).setRating(this.client.getRating());

            // Makes the spinner fully visible before the photo load starts; onPreLoad later fades
            // it out.
            this.view.findViewById(R.id.user_photo_progress_bar).setAlpha(1.0f);

            // Loads the client photo into the header image with R.drawable.perfil as the drawable
            // resource argument, and fades the image around the load through the delegate.
            ImageViews.loadDrawable((ImageView)this.view.findViewById(R.id.user_photo_image_view), this.client.getPhoto(), R.drawable.perfil, new ImageViews.LoadingImageDelegate() {
                @Override
                public void onPreLoad(ImageView imageView, final Interfaces.TaskNoParamNoReturn task) {
                    drActivity.uiManager.alpha(DrawerFragment.this.view.findViewById(R.id.user_photo_progress_bar), 300, 0f, null);
                    drActivity.uiManager.alpha(imageView, 300l, 0, new UIManager.UIManagerAnimationDelegate() {
                        @Override
                        public void onAnimationFinished(boolean finished) {
                            if (task != null) {
                                task.run();
                            }
                        }
                    });
                }

                @Override
                public void onPostLoad(ImageView imageView) {
                    // Brings the loaded image back to full opacity over 300 ms.
                    drActivity.uiManager.alpha(imageView, 300l, 1, null);
                }
            });
        }
    }

    @Override
    public void refresh() {
        // Rebinds the header from the stored client. setOnClickListener replaces any earlier
        // listener, so repeated refreshes do not stack handlers, but the photo load and fades run
        // again.
        prepareView();
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. Ids not listed fall to the default case and do nothing.
        switch (v.getId()) {
            case R.id.user_profile_view:
                // Opens the profile over the current view with the client cached by prepareView,
                // so it reflects the stored client as of the last refresh.
                drActivity.showViewOver(new ProfileView(drActivity, DRActivity.view, client, DRActivity.currentView), true, false, null);
                break;
            case R.id.service_history_item_view:
                openHistoryView();
                break;
            case R.id.payment_item_view:
                drActivity.showViewOver(new PaymentView(drActivity, DRActivity.view, DRActivity.currentView, false, null, null, false), true, false, null);
                break;
            case R.id.payment_history_item_view:
                openPaymentHistoryView();
                break;
            case R.id.pqr_item_view:
                openPqrView();
                break;
            case R.id.help_item_view:
                openHelpView();
                break;
            case R.id.close_session_item_view:
                // Asks for confirmation first. Only the positive button continues; the cancel
                // button has a null listener, so it just closes the dialog.
                drActivity.uiManager.showAlert("Salir", "¿Estás seguro de que quieres cerrar tu sesión en este dispositivo?", "Sí, cerrar sesión", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Locks the screen while the logout request is pending. The completion and
                        // the network-error path each unlock it.
                        drActivity.uiManager.lockScreen(true);
                        // Sends the stored client's id together with this device's id, so only the
                        // session on this device is closed.
                        SessionApiManager.getInstance().closeClientSession(Preferences.getObject(drActivity, Client.class, "client").getId(), Device.getDeviceId(drActivity), new ApiCompletion.ServiceManagerSimpleCompletion() {
                            @Override
                            public void completion(int requestStatus) {
                                // Only status 1 counts as success. The stored client is cleared by
                                // saving null under "client", then LoginView replaces the current
                                // screen. Any other status shows an error and keeps the session
                                // data.
                                if (requestStatus == 1) {
                                    Preferences.saveObject(drActivity, "client", null);
                                    drActivity.showView(new LoginView(drActivity, DRActivity.view), false, true, null);
                                }
                                else {
                                    drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, nténtalo nuevamente.");
                                }
                                // Runs after either branch, so the lock is released whether the
                                // logout succeeded or not.
                                drActivity.uiManager.unlockScreen();
                            }
                        }, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                            @Override
                            public boolean handle(JSONObject jsonObject) {
                                return false;
                            }

                            @Override
                            public void handleNetworkError() {
                                // Unlocks before showing the alert, so the user can dismiss it and
                                // try again.
                                drActivity.uiManager.unlockScreen();
                                drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud. Debes contar con una conexión estable a internet");
                            }
                        }));
                    }
                }, "Cancelar", null);
                break;
            default:                                                                             break;
        }
    }

    private void openHistoryView() {
        // Builds the service history list. Its adapter binds one Service per row, and each field
        // shows "No definido" when the value is null or zero (for the destination, also when
        // empty).
        DRListView historyListView = new DRListView(drActivity, DRActivity.view, new DRListView.DRAdapter<Service>(drActivity, R.layout.view_history_service_item) {
            // Row formatting examples: a creation time in milliseconds is formatted in the default
            // locale as weekday, day, month, year and 12-hour time with AM/PM. A cost of 12000
            // shows as "$12000". A distance of 3.456 shows as "3.5 Km." because Locale.US fixes
            // the decimal point. getDuration() is multiplied by 60 before Route.getDurationString,
            // so a duration of 15 is passed as 900.
            @SuppressLint("SetTextI18n")
            @Override
            public void setView(View view, Service object) {
                ((TextView)view.findViewById(R.id.date_text_view)).setText(object.getCreationTime() != 0 ? new SimpleDateFormat("EEE dd MMM yyyy - hh:mm aa").format(new Date(object.getCreationTime())) : "No definido");
                ((TextView)view.findViewById(R.id.origin_text_view)).setText(object.getOriginAddress() != null ? object.getOriginAddress() : "No definido");
                ((TextView)view.findViewById(R.id.destination_text_view)).setText(object.getDestinationAddress() != null && !object.getDestinationAddress().isEmpty() ? object.getDestinationAddress() : "No definido");
                ((TextView)view.findViewById(R.id.cost_text_view)).setText(object.getCost() != 0 ? "$" + object.getCost() : "No definido");
                ((TextView)view.findViewById(R.id.client_name_text_view)).setText(object.getClientName() != null ? object.getClientName(): "No definido");
                ((TextView)view.findViewById(R.id.service_status_text_view)).setText(object.getStatus() != null ? object.getStatus().getName(): "No definido");
                ((TextView)view.findViewById(R.id.cost_text_view)).setText(object.getCost() != 0 ? "$" + object.getCost(): "No definido");
                ((TextView)view.findViewById(R.id.time_text_view)).setText(object.getDuration() != 0 ? Route.getDurationString(object.getDuration() * 60): "No definido");
                ((TextView)view.findViewById(R.id.distance_text_view)).setText(object.getDistance() != 0 ? String.format(Locale.US, "%.1f", object.getDistance()) + " Km.": "No definido");
            }
        }, DRActivity.currentView);
        // The title and toolbar colours are set before showViewOver, which puts the list on
        // screen.
        historyListView.setTitle("Historial de servicios");
        historyListView.toolbarBackgroundId = R.color.background_5;
        historyListView.navigationIconColorId = R.color.background_4;
        drActivity.showViewOver(historyListView, true, false, null);
        historyListView.setReverse(true);
        // Shows the loading state until the response handler in the load task turns it off.
        historyListView.loading(true);

        // Inflated without a parent and added to the header. It shows the loading text and becomes
        // the empty-list message.
        final TextView serviceHistoryTitleTextView = (TextView) drActivity.getLayoutInflater().inflate(R.layout.title_text_view, null);
        serviceHistoryTitleTextView.setText("Cargando servicios...");
        historyListView.addToHeader(serviceHistoryTitleTextView);

        // The request is sent only when the list runs its load task, not when the screen opens.
        historyListView.setOnLoadTask(new Runnable() {
            @Override
            public void run() {
                // The client id goes in the query string and is read from preferences again rather
                // than from the cached field.
                Communicator.sendGetRequest(Strings.SERVICE_GET_CLIENT_HISTORY + "?id=" + Preferences.getObject(drActivity,Client.class, "client").getId(), new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String response) {
                        // Starts from an empty list, so a response that fails to parse ends in the
                        // "No tienes servicios" message. The success flag is not consulted; only
                        // the parsed result decides the branch.
                        List<Object> services = new ArrayList<>();
                        try {
                            services = JSONSerializer.toObject(response, ArrayList.class);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (services.isEmpty()) {
                            serviceHistoryTitleTextView.setText("No tienes servicios");
                        }
                        else {
                            // With results present, the placeholder is cleared and detached from
                            // its parent so that only the service rows show.
                            serviceHistoryTitleTextView.setText("");
                            ((ViewGroup)serviceHistoryTitleTextView.getParent()).removeView(serviceHistoryTitleTextView);
                            historyListView.setObjects(services);
                        }
                        // Loading ends in both branches.
                        historyListView.loading(false);
                    }
                });
            }
        });
    }

    /**
     * Transaction history does not fill the list through its adapter. Each transaction is added as
     * a footer view instead.
     */
    private void openPaymentHistoryView() {
        final DRListView paymentListView = new DRListView(drActivity, DRActivity.view, new DRListView.DRAdapter<PaymentItem>(drActivity, R.layout.view_payment_credit_card_item) {
            @Override
            public void setView(View view, PaymentItem object) {

            }
        }, DRActivity.currentView);
        paymentListView.setTitle("Historial de transacciones");
        paymentListView.toolbarBackgroundId = R.color.background_5;
        paymentListView.navigationIconColorId = R.color.background_4;
        drActivity.showViewOver(paymentListView, true, false, null);
        paymentListView.loading(true);

        paymentListView.setOnLoadTask(new Runnable() {
            @Override
            public void run() {
                // The placeholder is created inside the load task, so a new one is appended to the
                // footer each time the task runs.
                final TextView transactionsTitleTextView = (TextView) drActivity.getLayoutInflater().inflate(R.layout.title_text_view, null);
                transactionsTitleTextView.setText("Cargando transacciones...");
                paymentListView.addToFooter(transactionsTitleTextView);
                // Uses the client cached by prepareView, unlike the other history screens, which
                // read preferences again.
                ServiceManager.getTransactionHistory(client.getId(), new ServiceManager.GettingTransactionHistory() {
                    @Override
                    public void transactions(List<Transaction> transactions) {
                        // A non-empty result is reversed in place, the placeholder is hidden, and
                        // each transaction gets its own TransactionItemView appended to the
                        // footer. An empty result turns the placeholder into the empty message.
                        if (!transactions.isEmpty()) {
                            Collections.reverse(transactions);
                            transactionsTitleTextView.setVisibility(View.GONE);
                            for (Transaction transaction : transactions) {
                                TransactionItemView transactionItemView = new TransactionItemView(drActivity);
                                transactionItemView.setupTransaction(drActivity, transaction);
                                paymentListView.addToFooter(transactionItemView);
                            }
                        }
                        else {
                            transactionsTitleTextView.setText("No tienes transacciones");
                        }
                    }
                });
                // Turns loading off as soon as getTransactionHistory returns, independent of when
                // the transactions callback runs.
                paymentListView.loading(false);
            }
        });
    }

    private void openPqrView() {
        // Builds the inquiry (PQR) list; its adapter binds one Inquiry per row.
        final DRListView pqrListView = new DRListView(drActivity, DRActivity.view, new DRListView.DRAdapter<Inquiry>(drActivity, R.layout.view_inquiry_item) {
            // A missing creation time leaves the date blank. A null status is shown with the name
            // of Inquiry.Status.CLOSE. Each checkbox mirrors one boolean flag of the inquiry.
            @SuppressLint("SetTextI18n")
            @Override
            public void setView(View view, Inquiry object) {
                String id = "000000";
                // Left-pads the id with zeros to six characters by cutting that many digits off
                // "000000". For example, id 42 keeps "0000" and appends "42" to give "000042". An
                // id of more than six digits makes the end index negative, and substring throws
                // StringIndexOutOfBoundsException.
                id = id.substring(0, id.length() - ("" + object.getId()).length()) + object.getId();
                ((TextView)view.findViewById(R.id.date_text_view)).setText(object.getCreationTime() != 0 ? new SimpleDateFormat("EEE dd MMM yyyy - hh:mm aa").format(new Date(object.getCreationTime())) : "");
                ((TextView)view.findViewById(R.id.id_text_view)).setText(id);
                ((TextView)view.findViewById(R.id.status_text_view)).setText(object.getStatus() != null ? object.getStatus().getName() : Inquiry.Status.CLOSE.getName());
                ((RatingBar)view.findViewById(R.id.service_rating_bar)).setRating(object.getServiceRating());
                ((CheckBox)view.findViewById(R.id.inquiry_bad_conduct)).setChecked(object.isBadService());
                ((CheckBox)view.findViewById(R.id.inquiry_phone)).setChecked(object.isPhone());
                ((CheckBox)view.findViewById(R.id.inquiry_bad_rate)).setChecked(object.isBadRate());
                ((CheckBox)view.findViewById(R.id.inquiry_bad_state)).setChecked(object.isBadState());
                ((CheckBox)view.findViewById(R.id.inquiry_not_clean)).setChecked(object.isNotCleanTaxi());

                // Comments and response are written only when non-empty; otherwise those text
                // views keep whatever text they already held.
                if (object.getComments() != null && !object.getComments().isEmpty()) {
                    ((TextView)view.findViewById(R.id.comments_text_view)).setText(object.getComments());
                }

                if (object.getResponse() != null && !object.getResponse().isEmpty()) {
                    ((TextView)view.findViewById(R.id.response_text_view)).setText(object.getResponse());
                }
            }
        }, DRActivity.currentView);
        pqrListView.setTitle("PQR's");
        pqrListView.toolbarBackgroundId = R.color.background_5;
        pqrListView.navigationIconColorId = R.color.background_4;
        drActivity.showViewOver(pqrListView, true, false, null);
        // Loading stays on until the response handler below turns it off.
        pqrListView.loading(true);

        // Header placeholder that shows the loading text and then either the empty message or
        // nothing.
        final TextView pqrsTitleTextView = (TextView) drActivity.getLayoutInflater().inflate(R.layout.title_text_view, null);
        pqrsTitleTextView.setText("Cargando PQR's...");
        pqrListView.addToHeader(pqrsTitleTextView);

        pqrListView.setOnLoadTask(new Runnable() {
            @Override
            public void run() {
                // Fetches the client's inquiries using the id re-read from preferences.
                Communicator.sendGetRequest(Strings.SERVICE_GET_INQUIRY_CLIENT_HISTORY + "?id=" + Preferences.getObject(drActivity,Client.class, "client").getId(), new Communicator.CommunicatorDelegate() {
                    @Override
                    public void handle(boolean success, String response) {
                        // Defaults to an empty list, so an unparseable response shows "No tienes
                        // PQR's" instead of throwing.
                        List<Object> pqrs = new ArrayList<>();
                        try {
                            pqrs = JSONSerializer.toObject(response, ArrayList.class);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (pqrs.isEmpty()) {
                            pqrsTitleTextView.setText("No tienes PQR's");
                        }
                        else {
                            // The placeholder is cleared and removed from its parent before the
                            // inquiries are set as list objects.
                            pqrsTitleTextView.setText("");
                            ((ViewGroup)pqrsTitleTextView.getParent()).removeView(pqrsTitleTextView);
                            pqrListView.setObjects(pqrs);
                        }
                        pqrListView.loading(false);
                    }
                });
            }
        });
    }

    /**
     * The help screen is built entirely from local content: a terms row and, when payments are
     * enabled, a fixed FAQ list. Nothing is fetched.
     */
    private void openHelpView() {
        final DRListView faqListView = new DRListView(drActivity, DRActivity.view, new DRListView.DRAdapter<FAQItem>(drActivity, R.layout.view_faq_item) {
            @Override
            public void setView(View view, FAQItem object) {
                ((TextView)view.findViewById(R.id.title_text_view)).setText(object.getTitle());
                ((TextView)view.findViewById(R.id.description_text_view)).setText(object.getDescription());
            }
        }, DRActivity.currentView);
        faqListView.toolbarBackgroundId = R.color.background_5;
        faqListView.navigationIconColorId = R.color.background_4;
        faqListView.setReverse(false);
        faqListView.setTitle("Ayuda");

        // The terms row is always the first header entry, whatever the payment flag.
        View termsView = drActivity.getLayoutInflater().inflate(R.layout.view_tutorial_item, null, false);
        ((TextView)termsView.findViewById(R.id.title_text_view)).setText("Términos y condiciones");
        ((TextView)termsView.findViewById(R.id.description_text_view)).setText("Conozca los términos y condiciones de uso de la plataforma.");
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the keyboard before LegalView opens over the FAQ list, which is passed
                // in as the view underneath.
                drActivity.dismissKeyBoard();
                drActivity.showViewOver(new LegalView(drActivity, DRActivity.view, faqListView), true, false, null);
            }
        });
        faqListView.addToHeader(termsView);

        // The FAQ title and entries are added only when MainActivity.payment is true; otherwise
        // the screen holds only the terms row.
        if (MainActivity.payment) {
            TextView faqTitleTextView = (TextView) drActivity.getLayoutInflater().inflate(R.layout.title_text_view, null);
            faqTitleTextView.setText("Preguntas frecuentes");
            faqListView.addToHeader(faqTitleTextView);

            // Six fixed question and answer pairs are built here and handed to the adapter in
            // insertion order.
            List<FAQItem> faqItems = new ArrayList<>();
            faqItems.add(new FAQItem("¿Qué es Place to Pay?", "Place to Pay es la plataforma de pagos electrónicos que usa Vialia para procesar en línea las transacciones generadas en la aplicación con las formas de pago habilitadas para tal fin."));
            faqItems.add(new FAQItem("¿Cómo puedo pagar?", "En Vialia usted podrá realizar su pago con los medios habilitados para tal fin. Usted, de acuerdo a las opciones de pago escogidas, podrá pagar a través de tarjetas de crédito Visa, MasterCard, American Express, Credencial y Diners."));
            faqItems.add(new FAQItem("¿Es seguro ingresar mis datos bancarios en esta aplicación?",
                    "Para proteger tus datos, Vialia delega en Place to Pay la captura de la información sensible. Nuestra plataforma de pagos cumple con los más altos estándares exigidos por la norma internacional PCI DSS de seguridad en transacciones con tarjeta de crédito. Además tiene certificado de seguridad SSL expedido por GeoTrust una compañía Verisign, el cual garantiza comunicaciones seguras mediante la encriptación de todos los datos hacia y desde el sitio; de esta manera te podrás sentir seguro a la hora de ingresar la información de tu tarjeta.\n" +
                            "\n" +
                            "Place to Pay también cuenta con el monitoreo constante de McAfee Secure y la firma de mensajes electrónicos con Certicámara."));
            faqItems.add(new FAQItem("¿Pagar electrónicamente tiene algún valor para mí como comprador?", "No, los pagos electrónicos realizados a través de Place to Pay no generan costos adicionales para el comprador."));
            faqItems.add(new FAQItem("¿Qué debo hacer si mi transacción no concluyó?", "En primera instancia, revisar si llegó un email de confirmación de la transacción a la cuenta de correo electrónico inscrita en el momento de agregar el método de pago, en caso de no haberlo recibido, deberás ir a la sección de pagos para confirmar el estado de la transacción."));
            faqItems.add(new FAQItem("¿Qué debo hacer si no recibí el comprobante de pago?",
                    "Por cada transacción aprobada a través de Place to Pay, recibirás un comprobante del pago con la referencia de compra en la dirección de correo electrónico que indicaste al momento de agregar el método de pago.\n"+
                    "\n"+
                    "Si no lo recibes, podrás ir a la sección de pagos para solicitar el reenvío del comprobante a la misma dirección de correo electrónico registrada al momento de agregar el método de pago."));
            faqListView.setObjects(faqItems);
        }
        // Loading is switched off directly because the content is local.
        faqListView.loading(false);
        // Unlike the other screens, this list is shown last, after its header and items are in
        // place.
        drActivity.showViewOver(faqListView, true, false, null);
    }
}
