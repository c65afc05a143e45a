/*
 * Shows the signed-in client's profile and handles three actions from it: opening the password
 * change view, deleting the account and replacing the profile photo. A photo tap opens a chooser
 * of gallery and camera apps; the result comes back through onActivityResult, which decodes it
 * into bitmap, shows it and clears shouldGoBack. With that flag cleared, going back asks whether
 * to save: saveImageUrl uploads the Base64 JPEG on a background thread, then updateImage stores
 * the returned URL through SessionApiManager and, on success, saves the client to Preferences and
 * goes back. Deleting the account clears the stored client data and shows the login view.
 */
package com.renneren.user.ui.view.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.session.SessionApiManager;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.util.ImageViews;
import com.renneren.util.Interfaces;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * The view is its own click listener for the password, delete and photo controls, which onClick
 * tells apart by id.
 */
public class ProfileView extends DRView implements View.OnClickListener {

    /**
     * Client shown here; its photo URL is updated in place and the client re-saved to Preferences
     * after a successful upload.
     */
    private final Client client;

    /**
     * Photo decoded in onActivityResult and waiting to be uploaded; saveImageUrl is reached only
     * from the save prompt, which appears only after this has been set.
     */
    private Bitmap bitmap;

    private DRView viewToBack;
    /**
     * True while there is no unsaved photo. onActivityResult clears it after showing a new photo;
     * the cancel choice of the save prompt and a successful image update set it back, each then
     * calling onBackPressed again.
     */
    private boolean shouldGoBack = true;

    // UI
    private ImageView clientImageView;

    /**
     * Instantiates the profile view of the given client, inflating its layout into the given
     * parent view, filling in the client data and taking the UI control references.
     *
     * @param drActivity {@link DRActivity} to which the parent view pertains.
     * @param parentView {@link ViewGroup} corresponding to FrameLayout of the activity.
     * @param client     client whose profile is shown.
     * @param viewToBack {@link DRView} shown when going back.
     */
    public ProfileView(DRActivity drActivity, ViewGroup parentView, final Client client, DRView viewToBack) {
        super(drActivity, parentView, R.layout.view_profile);

        this.client = client;
        this.viewToBack = viewToBack;

        // Email, document, phone and address are looked up inside the info card, and any null
        // value shows "No definido" instead.
        View userInfoCardView = view.findViewById(R.id.profile_user_info_card_view);

        ((TextView) view.findViewById(R.id.user_name_text_view)).setText(client.getName());
        ((RatingBar) view.findViewById(R.id.user_rating_bar)).setRating(client.getRating());
        ((TextView) userInfoCardView.findViewById(R.id.email_text_view))
                .setText(client.getEmail() != null ? client.getEmail() : "No definido");
        ((TextView) userInfoCardView.findViewById(R.id.document_text_view))
                .setText(client.getDocument() != null ? client.getDocument() : "No definido");
        ((TextView) userInfoCardView.findViewById(R.id.phone_text_view))
                .setText(client.getPhone() != null ? client.getPhone() : "No definido");
        ((TextView) userInfoCardView.findViewById(R.id.address_text_view))
                .setText(client.getAddress() != null ? client.getAddress() : "No definido");

        view.findViewById(R.id.change_password_button).setOnClickListener(this);
        view.findViewById(R.id.delete_account_button).setOnClickListener(this);

        clientImageView = (ImageView) view.findViewById(R.id.user_profile_photo);
        clientImageView.setOnClickListener(this);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The photo is loaded from the client's URL with perfil as the fallback drawable; the
        // delegate fades the progress bar and the image out over 300 ms before loading and fades
        // the image back in once loaded.
        ImageViews.loadDrawable(clientImageView, client.getPhoto(), R.drawable.perfil, new ImageViews.LoadingImageDelegate() {
            @Override
            public void onPreLoad(final ImageView imageView, final Interfaces.TaskNoParamNoReturn task) {
                drActivity.uiManager.alpha(progressBar, 300, 0.0f, null);
                drActivity.uiManager.alpha(imageView, 300, 0.0f, new UIManager.UIManagerAnimationDelegate() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        // The given task starts only after the fade-out animation reports it has
                        // finished, and only when a task was passed.
                        if (null != task) task.run();
                    }
                });
            }

            @Override
            public void onPostLoad(ImageView imageView) {
                drActivity.uiManager.alpha(imageView, 300, 1.0f, null);
            }
        });
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar
                    .getNavigationIcon().setColorFilter(
                    drActivity.getResources().getColor(R.color.background_4), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_button:
                // This view is passed as viewToBack, so leaving the password view returns here.
                drActivity.showViewOver(new ChangePasswordView(drActivity, DRActivity.view, client, this),
                        true, false, null);
                break;
            case R.id.user_profile_photo:
                // Request code 101 is the one onActivityResult checks for.
                drActivity.startActivityForResult(getPickImageIntent(drActivity), 101);
                break;
            case R.id.delete_account_button:
                // The account is deleted only after the user confirms with "Eliminar"; "Cancelar"
                // just closes the alert.
                drActivity.uiManager.showAlert("¡Atención!", "Toda la información asociada a tu cuenta" +
                        " será eliminada definitivamente.\nEsta acción no podrá deshacerse.\n\n¿Confirmas que deseas " +
                        "eliminar tu cuenta?", "Eliminar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                }, "Cancelar", null);
                break;
            default:
                break;
        }
    }

    /**
     * Locks the screen while the request runs; the completion unlocks it after any status, and the
     * network-error path unlocks it before its alert.
     */
    private void deleteAccount() {
        drActivity.uiManager.lockScreen(true);

        SessionApiManager.getInstance().deleteClientAccount(
                client.getId(),
                new ApiCompletion.ServiceManagerSimpleCompletion() {
                    @Override
                    public void completion(int status) {
                        switch (status) {
                            case SessionApiManager.DELETE_ACCOUNT_SUCCESS:
                                // The previous view is unloaded and the reference dropped so it
                                // cannot be shown again once the account is gone.
                                viewToBack.unload();
                                viewToBack = null;
                                // Clearing the stored client and service objects removes the saved
                                // session before the login view is shown.
                                Preferences.saveObject(drActivity, "client", null);
                                Preferences.saveObject(drActivity, "service", null);
                                drActivity.showView(new LoginView(drActivity, DRActivity.view), false, true, null);
                                drActivity.uiManager.showAlert("Eliminada",
                                        "Tu cuenta ha sido eliminada satisfactoriamente.\n\n¡Vuelve pronto!");
                                break;
                            case SessionApiManager.DELETE_ACCOUNT_FAILED:
                                // A failed deletion offers a retry that runs this method again and
                                // takes a fresh lock.
                                drActivity.uiManager.showAlert("Error",
                                        "No ha sido posible procesar tu solicitud.", "Reintentar",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteAccount();
                                            }
                                        }, "Cancelar", null);
                                break;
                            default:
                                break;
                        }
                        drActivity.uiManager.unlockScreen();
                    }
                }, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
            @Override
            public boolean handle(JSONObject error) {
                return false;
            }

            @Override
            public void handleNetworkError() {
                drActivity.uiManager.unlockScreen();
                drActivity.uiManager.showAlert("Error",
                        "No ha sido posible procesar tu solicitud.\n\n" +
                                "Asegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");
            }
        }));
    }

    @Override
    public boolean onBackPressed() {
        // With no unsaved photo the previous view is shown; otherwise the user first chooses
        // between saving the new photo and dropping it.
        if (shouldGoBack) {
            drActivity.showView(viewToBack, false, true, null);
        } else {
            drActivity.uiManager.showAlert("Guardar", "¿Deseas guardar tu nueva foto de perfil?",
                    "Guardar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveImageUrl();
                        }
                    }, "Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dropping the photo sets the flag and reruns this method, which then
                            // takes the plain back path without uploading anything.
                            shouldGoBack = true;
                            onBackPressed();
                        }
                    });
        }
        return false;
    }

    /**
     * Create a chooser intent to select the source to get image from.<br/>
     * The source can be camera's (ACTION_IMAGE_CAPTURE) or gallery's (ACTION_PICK).<br/>
     * All possible sources are added to the intent chooser.<br/>
     * If the intent returned in {@link android.app.Activity#onActivityResult} is null, the
     * response is an image taken from camera, otherwise it's an image picked from gallery.<br/>
     * The result can be obtained calling
     * {@link com.renneren.user.ui.view.profile.ProfileView#getBitmap(android.content.Intent) GetBitmap(Intent)}
     * with the intent to process.
     *
     * @param context current {@link android.app.Activity}.
     * @return {@link android.content.Intent} to start activity for result, or null if no source was found.
     */
    public static Intent getPickImageIntent(Context context) {
        // Builds one targeted copy of each intent per app that can handle it. Example: with one
        // gallery app and one camera app the list is [gallery pick, camera capture]; the camera
        // copy, as the last item, becomes the chooser's main target and the gallery copy goes in
        // as an extra initial intent. With no app found, null is returned.
        Intent chooserIntent = null;
        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);
        // The camera writes its picture to the temp file, which getBitmap reads back when the
        // result carries no URI.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));

        intentList = addIntentsToList(context, intentList, pickIntent);
        intentList = addIntentsToList(context, intentList, takePhotoIntent);

        if (intentList.size() > 0) {
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                    "Elegir imagen con:");
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }

        return chooserIntent;
    }

    /**
     * Mutates and returns the given list; each copy is pinned to one package with setPackage so
     * the chooser lists one entry per app.
     */
    private static List<Intent> addIntentsToList(Context context,
                                                 List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }
        return list;
    }

    private static File getTempFile(Context context) {
        // A fixed file name in the external cache dir, so each capture overwrites the previous
        // one; mkdirs makes sure the directory exists before the camera writes into it.
        File imageFile = new File(context.getExternalCacheDir(), "tempImage");
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", "camera");
        // Only request 101 from the photo tap with a RESULT_OK outcome is handled; a cancelled
        // pick leaves the view unchanged.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // A picture that cannot be decoded leaves the current photo and the flag unchanged.
                Bitmap picked = getBitmap(data);
                if (picked == null) return;
                bitmap = picked;
                clientImageView.setImageBitmap(bitmap);
                // Clearing the flag makes the next back action ask whether to save the new photo.
                shouldGoBack = false;
            }
        }
    }

    /**
     * Obtain a bitmap from the intent returned using a specific
     * {@link BitmapFactory.Options#inSampleSize}.
     *
     * @param data          obtained after {@link Activity#startActivityForResult(Intent, int)}
     *                      has finished and {@link Activity#onActivityResult(int, int, Intent)} function has
     *                      returned.
     * @param inSampleParam from {@link android.graphics.BitmapFactory.Options#inSampleSize}.
     * @return {@link Bitmap} scaled down using the inSampleParam.
     */
    private Bitmap getBitmap(Intent data, int inSampleParam) {
        Bitmap bitmap = null;

        File imageFile = getTempFile(drActivity);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize makes the decoder keep only every n-th pixel in each direction, so larger
        // values give smaller bitmaps.
        options.inSampleSize = inSampleParam;

        // A null result intent, or one without a URI, is taken as a camera capture and read from
        // the temp file. Otherwise the content URI is decoded, falling back to the temp file if
        // the URI cannot be opened.
        boolean isCamera = (data == null || data.getData() == null);

        if (isCamera) {
            Uri selectedImage = Uri.fromFile(imageFile);
            bitmap = BitmapFactory.decodeFile(selectedImage.getPath(), options);
        } else {
            Uri selectedImage = data.getData();
            try {
                InputStream inputStream = drActivity.getContentResolver().openInputStream(selectedImage);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                try {
                    // When the content URI cannot be opened, the temp file written by the camera
                    // is decoded instead.
                    bitmap = BitmapFactory.decodeFile(Uri.fromFile(imageFile).getPath(), options);
                } catch (Exception e2) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Obtain a bitmap from the intent returned with a predefined scale of
     * {@link android.graphics.BitmapFactory.Options#inSampleSize}.
     * This method scales down the image, meaning the result will have less pixels
     * that the original; smaller sample sizes are tried while the result is narrower than 400 pixels.
     *
     * @param data obtained after {@link Activity#startActivityForResult(Intent, int)}
     *             has finished and {@link Activity#onActivityResult(int, int, Intent)} function has returned.
     * @return {@link Bitmap} with lower scale than the original.
     */
    private Bitmap getBitmap(Intent data) {
        Bitmap bm = null;
        // Sample sizes are tried from coarsest to finest, stopping at the first decode at least
        // 400 pixels wide. Example: if the decode at size 5 is 300 pixels wide, size 3 is tried
        // next, and the loop stops there if that result is 400 or wider.
        final int[] sampleSizes = {5, 3, 2, 1};
        int sizesIndex = -1;
        do {
            sizesIndex++;
            try {
                bm = getBitmap(data, sampleSizes[sizesIndex]);
                // If the decode returned null, getWidth throws here; the catch ends the loop and
                // null is returned, which onActivityResult treats as no picture.
                Log.d("resizer", "resizer: new currentDriverBitmap width = " + bm.getWidth());
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while ((bm.getWidth() < 400) && (sizesIndex < sampleSizes.length));
        return bm;
    }

    private String getEncodedImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compressed at full JPEG quality; the bytes are then Base64 encoded to form the upload
        // body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public void saveImageUrl() {
        drActivity.uiManager.lockScreen(true);
        // The bitmap is encoded on the calling thread before the task starts; only the upload
        // itself runs in the background.
        final String encodedImage = getEncodedImage(bitmap);
        new AsyncTask<Void, Void, URL>() {
            @Override
            protected URL doInBackground(Void... params) {
                URL url;
                try {
                    // The response body is taken as the photo URL; a value that does not parse as
                    // a URL gives null.
                    String result = Communicator.sendSyncPostRequest(Strings.SESSION_REG_UPLOAD_IMAGE, true, encodedImage);
                    url = new URL(result);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    url = null;
                }
                return url;
            }

            @Override
            protected void onPostExecute(URL url) {
                // A null URL makes toString throw, so that case lands in the catch, unlocks the
                // screen and offers a retry of the whole upload; otherwise the screen stays locked
                // until updateImage completes.
                try {
                    updateImage(url.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error",
                            "No ha sido posible procesar tu solicitud.", "Reintentar",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveImageUrl();
                                }
                            }, "Cancelar", null);
                }
            }
        }.execute();
    }

    /**
     * Stores the uploaded URL as the client photo; the lock taken in saveImageUrl is released here
     * on completion or on a thrown exception.
     */
    private void updateImage(final String url) {
        try {
            SessionApiManager.getInstance().updateClientImage(client.getId(), url,
                    new ApiCompletion.ServiceManagerSimpleCompletion() {
                @Override
                public void completion(int status) {
                    drActivity.uiManager.unlockScreen();
                    if (status == SessionApiManager.UPDATE_IMAGE_SUCCESS) {
                        // Both the in-memory client and the saved Preferences object take the new
                        // URL, then the flag is set so the back call below leaves the view.
                        client.setPhoto(url);
                        Preferences.saveObject(drActivity, "client", client);
                        shouldGoBack = true;
                        onBackPressed();
                    } else {
                        drActivity.uiManager.showAlert("Error",
                                "No ha sido posible procesar tu solicitud.", "Reintentar",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry reuses the already uploaded URL instead of
                                        // uploading the image again.
                                        updateImage(url);
                                    }
                                }, "Cancelar", null);
                    }
                }
            }, new ErrorHandler(drActivity, null));
        } catch (Exception e) {
            e.printStackTrace();
            drActivity.uiManager.unlockScreen();
            drActivity.uiManager.showAlert("Error",
                    "No ha sido posible procesar tu solicitud.", "Reintentar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateImage(url);
                        }
                    }, "Cancelar", null);
        }
    }
}
