/*
 * Drives MainActivity, as its user does, through the screens the drawer opens over the request
 * view, using the in-process server and helpers of AppTest. Each test stores a client under its
 * own email, launches, and opens a drawer entry with openFromDrawer. It then checks screen texts,
 * the server's records and the client kept in Preferences. The photo tests answer the picker with
 * JPEG bytes made by jpeg and judge what is shown by bitmap size through shows. Login results are
 * read straight from the server through logIn, bypassing the app's screens.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Inquiry;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.view.DRListView;
import com.renneren.user.ui.view.login.LegalView;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.user.ui.view.profile.ChangePasswordView;
import com.renneren.user.ui.view.profile.ProfileView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The drawer's screens over the request view: profile and photo, password, account, histories and help. */
public class DrawerTest extends AppTest {

	@Test
	public void profileShowsTheClient() {
		storeClient("drawer.profile@example.com");
		launch();
		openFromDrawer(R.id.user_profile_view);
		assertTrue(current() instanceof ProfileView);
		assertEquals("Ana Pérez", text(R.id.user_name_text_view));
		assertEquals("drawer.profile@example.com", text(R.id.email_text_view));
		assertEquals("3001234567", text(R.id.phone_text_view));
		// storeClient gives a name, email and phone but no document or address, so both of those
		// fields show the placeholder text.
		assertEquals("No definido", text(R.id.document_text_view));
		assertEquals("No definido", text(R.id.address_text_view));
	}

	@Test
	public void newPhotoIsUploadedAndShownInProfileAndDrawer() throws Exception {
		Client client = storeClient("drawer.photo@example.com");
		launch();
		openFromDrawer(R.id.user_profile_view);
		// The device's gallery answers the chooser with a 120x90 picture.
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		// The pick intent needs a matching activity on the package manager so that the profile's
		// chooser has a gallery to start.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
		Uri picture = Uri.parse("content://media/external/images/media/7");
		byte[] jpeg = jpeg(120, 90);
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg));

		// takePhoto hands back the picture's URI, and the app reads its bytes from the content
		// resolver supplier registered above.
		takePhoto(new Intent().setData(picture));
		// Leaving the profile with an unsaved photo raises a confirmation alert, and only its
		// positive button uploads the photo.
		activity.onBackPressed();
		answerAlert("nueva foto de perfil", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current() instanceof SimpleRequestView);

		// The server stores the uploaded photo under its photos/ path, and the stored client must
		// carry the same URL afterwards.
		String url = (String) server.client(client.getId()).get("photo");
		assertTrue(url.startsWith(server.getUrl() + "photos/"));
		assertEquals(url, Preferences.getObject(activity, Client.class, "client").getPhoto());
		click(R.id.menu_button);
		ImageView drawerPhoto = (ImageView) activity.findViewById(R.id.user_photo_image_view);
		// The drawer loads the photo on its own, so its view is polled until the bitmap has the
		// 120x90 size of the uploaded picture.
		waitFor(() -> shows(drawerPhoto, 120, 90));
		activity.findViewById(R.id.user_profile_view).performClick();
		waitFor(() -> current() instanceof ProfileView && shows((ImageView) view(R.id.user_profile_photo), 120, 90));
	}

	@Test
	public void photoTheServerCouldNotGiveYetIsFetchedAgain() throws Exception {
		Client client = storeClient("drawer.later@example.com");
		// The file name includes the client id, so each run's client points at its own photo on
		// the server.
		String name = "later-" + client.getId() + ".jpg", url = server.getUrl() + "photos/" + name;
		server.client(client.getId()).put("photo", url);
		client.setPhoto(url);
		// The URL is set on both the server record and the stored client, but no bytes exist yet
		// under that name in the server's photo map.
		Preferences.saveObject(RuntimeEnvironment.getApplication(), "client", client);
		// The drawer asks for the photo at launch, before the server has it (404).
		launch();
		// A progress bar alpha of 0 is taken to mean the drawer has finished its fetch attempt,
		// before the bytes are put in place.
		waitFor(() -> activity.findViewById(R.id.user_photo_progress_bar).getAlpha() == 0);
		// The bytes go straight into the server's private photo map through reflection, since no
		// request path uploads them under this exact name.
		ReflectionHelpers.<Map<String, byte[]>>getField(server, "photos").put(name, jpeg(120, 90));
		openFromDrawer(R.id.user_profile_view);
		// The test passes only if the profile asks for the photo again rather than keeping the
		// earlier failed result.
		waitFor(() -> shows((ImageView) view(R.id.user_profile_photo), 120, 90));
	}

	@Test
	public void cameraPhotoAfterAnUnreadablePictureAndADroppedConnection() throws Exception {
		Client client = storeClient("drawer.camera@example.com");
		launch();
		// The device's camera answers the chooser: it writes its picture to the file it was given and returns no URI.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		// A file that is no picture (BitmapFactory gives null for it, as on a device) changes nothing: back leaves at once.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Uri notAPicture = Uri.parse("content://media/external/images/media/8");
		// Three bytes that are no image, with invalid-data decoding turned off, make the app's
		// decode return nothing.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(notAPicture, () -> new ByteArrayInputStream(new byte[] {1, 2, 3}));
		openFromDrawer(R.id.user_profile_view);
		takePhoto(new Intent().setData(notAPicture));
		// No confirmation alert is answered here: with no usable picture, back goes straight to
		// the request view.
		activity.onBackPressed();
		waitFor(() -> current() instanceof SimpleRequestView);

		openFromDrawer(R.id.user_profile_view);
		// With no URI in the result, the app reads the camera's picture from tempImage in the
		// external cache directory, so the test writes a JPEG there first.
		File taken = new File(activity.getExternalCacheDir(), "tempImage");
		taken.getParentFile().mkdirs();
		Files.write(taken.toPath(), jpeg(120, 90));
		takePhoto(new Intent());
		// Checked without waiting: the picture must already be on screen once the result has been
		// delivered.
		assertTrue(shows(view(R.id.user_profile_photo), 120, 90));

		// The photo goes up, then the connection drops before its address is saved: the screen says so and is free again.
		activity.onBackPressed();
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is held in a list instead of run, so the test decides which requests
		// reach the server before it is stopped.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			answerAlert("nueva foto de perfil", AlertDialog.BUTTON_POSITIVE);
			while (!held.isEmpty()) held.remove(0).run();
			server.stop();
			waitFor(() -> {
				while (!held.isEmpty()) held.remove(0).run();
				return alertText() != null && alertText().contains("No hemos podido conectarnos");
			});
		} finally {
			// Restored in finally so that later tests get normal AsyncTask execution and a running
			// server even if this one fails.
			ShadowPausedAsyncTask.overrideExecutor(null);
			server.restart();
		}
		// After the failure the loading view is hidden and the profile stays current, so the user
		// can try again.
		assertFalse(activity.findViewById(R.id.loading_view).isShown());
		assertTrue(current() instanceof ProfileView);
		dismissAlert();
		activity.onBackPressed();
		answerAlert("nueva foto de perfil", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current() instanceof SimpleRequestView);
		// The retry succeeds, and the stored client and the server end with the same photo URL.
		assertEquals(Preferences.getObject(activity, Client.class, "client").getPhoto(), server.client(client.getId()).get("photo"));
	}

	@Test
	public void passwordChangeNeedsTheNewPasswordToLogIn() {
		storeClient("drawer.password@example.com");
		launch();
		openFromDrawer(R.id.user_profile_view);
		click(R.id.change_password_button);
		waitFor(() -> current() instanceof ChangePasswordView);
		changePassword("secreta", "nueva123", "nueva123");
		answerAlert("cambiada satisfactoriamente", AlertDialog.BUTTON_NEUTRAL);
		assertTrue(current() instanceof ProfileView);
		// A login with the old password gets the plain reply "2", while a login that works returns
		// the client as JSON starting with "{".
		assertEquals("2", logIn("drawer.password@example.com", "secreta"));
		assertTrue(logIn("drawer.password@example.com", "nueva123").startsWith("{"));
	}

	@Test
	public void deletedAccountCannotLogIn() {
		storeClient("drawer.delete@example.com");
		launch();
		openFromDrawer(R.id.user_profile_view);
		click(R.id.delete_account_button);
		answerAlert("eliminar tu cuenta", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current() instanceof LoginView && alertText() != null);
		assertTrue(alertText().contains("Tu cuenta ha sido eliminada"));
		assertNull(Preferences.getObject(activity, Client.class, "client"));
		// The deleted account's login gets the plain reply "1" instead of a client object.
		assertEquals("1", logIn("drawer.delete@example.com", "secreta"));
	}

	@Test
	public void rideHistoryListsNewestFirstTenAtATime() {
		Client client = storeClient("drawer.history@example.com");
		for (int i = 1; i <= 11; i++) {
			String origin = "Calle " + i;
			// Each ride takes the first free taxi and is cancelled at once, freeing that taxi, so
			// eleven rides fit in the fleet one after another.
			int id = request(client, freeTaxi(), service -> service.setOriginAddress(origin));
			call(c -> ServiceApiManager.getInstance().cancel(id, Service.CancellationReason.DONT_NEED_ONE, c, null));
		}
		launch();
		openFromDrawer(R.id.service_history_item_view);
		ViewGroup rows = view(R.id.container);
		waitFor(() -> rows.getChildCount() > 0);
		// The first page holds ten rows with the newest first, so row 0 is the eleventh ride,
		// "Calle 11".
		assertEquals(10, rows.getChildCount());
		assertEquals("Calle 11", rowText(rows, 0, R.id.origin_text_view));
		assertEquals("Cancelado por el cliente", rowText(rows, 0, R.id.service_status_text_view));
		click(R.id.more_button);
		// The more button adds the one remaining ride, "Calle 1", at index 10, and then hides
		// because no more rides are left.
		assertEquals(11, rows.getChildCount());
		assertEquals("Calle 1", rowText(rows, 10, R.id.origin_text_view));
		assertFalse(view(R.id.more_button).isShown());
	}

	@Test
	public void pqrHistoryShowsTheInquiryAndItsResponse() {
		Client client = storeClient("drawer.pqr@example.com");
		int taxi = freeTaxi(), serviceId = request(client, taxi, service -> service.setOriginAddress("Calle 93"));
		// The ride must reach its end, confirmed, started and finished at 15000, before the survey
		// about it is saved.
		completeRide(serviceId, taxi, 15000);
		// The client's survey after the ride, as InquiryManager sends it.
		Inquiry inquiry = new Inquiry();
		inquiry.setType(Inquiry.Type.DRIVER);
		inquiry.setServiceId(serviceId);
		inquiry.setComments("El taxi olía a cigarrillo");
		inquiry.setBadState(true);
		inquiry.setNotCleanTaxi(true);
		inquiry.setServiceRating(2);
		inquiry.setStatus(Inquiry.Status.OPEN);
		assertEquals("1", Communicator.sendSyncPostRequest(Strings.INQUIRY_SAVE, true, inquiry.toString()));
		// The inquiry id is read back from the server's record, since the save reply only returns
		// "1".
		int inquiryId = ((Number) server.inquiries(client.getId()).get(0).get("id")).intValue();
		// The company answers (no user path: its back office).
		server.answerInquiry(inquiryId, "Hemos hablado con el conductor.");
		launch();
		openFromDrawer(R.id.pqr_item_view);
		ViewGroup rows = view(R.id.container);
		waitFor(() -> rows.getChildCount() > 0);
		assertEquals(1, rows.getChildCount());
		// The id is shown zero-padded to six digits; for example, 42 would appear as "000042".
		assertEquals(String.format("%06d", inquiryId), rowText(rows, 0, R.id.id_text_view));
		// After the back-office answer the inquiry shows as closed, along with its response text.
		assertEquals("Cerrada", rowText(rows, 0, R.id.status_text_view));
		assertEquals("El taxi olía a cigarrillo", rowText(rows, 0, R.id.comments_text_view));
		assertEquals("Hemos hablado con el conductor.", rowText(rows, 0, R.id.response_text_view));
		View row = rows.getChildAt(0);
		assertTrue(((CheckBox) row.findViewById(R.id.inquiry_bad_state)).isChecked());
		assertTrue(((CheckBox) row.findViewById(R.id.inquiry_not_clean)).isChecked());
		// Each check box mirrors a flag of the inquiry; bad conduct was never set, so its box
		// stays clear.
		assertFalse(((CheckBox) row.findViewById(R.id.inquiry_bad_conduct)).isChecked());
	}

	@Test
	public void helpOpensTheTermsAndBackReturnsToIt() {
		storeClient("drawer.help@example.com");
		launch();
		openFromDrawer(R.id.help_item_view);
		DRListView help = (DRListView) current();
		assertEquals("Ayuda", text(R.id.header_title_text_view));
		// The terms entry is the first row inside the help list's header.
		TextView terms = (TextView) ((ViewGroup) view(R.id.header)).getChildAt(0).findViewById(R.id.title_text_view);
		assertEquals("Términos y condiciones", terms.getText().toString());
		((View) terms.getParent()).performClick();
		waitFor(() -> current() instanceof LegalView);
		activity.onBackPressed();
		// Compared by identity: back must bring back the same help screen, not a new one.
		waitFor(() -> current() == help);
	}

	@Test
	public void errorsOfPasswordAndEmptyHistories() {
		storeClient("drawer.errors@example.com");
		launch();
		openFromDrawer(R.id.service_history_item_view);
		// headerText returns null until the header has a row, so this waits for the empty-history
		// message to appear.
		waitFor(() -> "No tienes servicios".equals(headerText()));
		activity.onBackPressed();
		waitFor(() -> current() instanceof SimpleRequestView);
		openFromDrawer(R.id.pqr_item_view);
		waitFor(() -> "No tienes PQR's".equals(headerText()));
		activity.onBackPressed();
		waitFor(() -> current() instanceof SimpleRequestView);

		openFromDrawer(R.id.user_profile_view);
		click(R.id.change_password_button);
		waitFor(() -> current() instanceof ChangePasswordView);
		changePassword("secreta", "nueva123", "nueva124");
		// A confirmation that differs from the new password is refused before the current password
		// counts.
		answerAlert("Las contraseñas no coinciden.", AlertDialog.BUTTON_NEUTRAL);
		changePassword("otra", "nueva123", "nueva123");
		answerAlert("Tu contraseña actual es incorrecta.", AlertDialog.BUTTON_NEUTRAL);
		assertTrue(current() instanceof ChangePasswordView);
		// After both refused attempts, the original password still logs in.
		assertTrue(logIn("drawer.errors@example.com", "secreta").startsWith("{"));
	}

	// ---- helpers

	private String headerText() {
		ViewGroup header = view(R.id.header);
		// Returns null while the header is empty, so waitFor keeps polling until the message row
		// has been added.
		return header.getChildCount() == 0 ? null : ((TextView) header.getChildAt(0)).getText().toString();
	}

	private void changePassword(String current, String next, String confirmation) {
		editText(R.id.old_password_dr_elevated_edit_text).setText(current);
		editText(R.id.new_password_dr_elevated_edit_text).setText(next);
		editText(R.id.confirm_password_dr_elevated_edit_text).setText(confirmation);
		click(R.id.change_password_button);
	}

	private EditText editText(int field) {
		// Each password field is a wrapper view, and the editable text sits in its child with the
		// id edit_text.
		return (EditText) view(field).findViewById(R.id.edit_text);
	}

	/** Taps the photo and answers the chooser with the app's result. */
	private void takePhoto(Intent result) {
		click(R.id.user_profile_photo);
		// The click is expected to start an activity for result, and the test answers that request
		// with RESULT_OK and the given data intent.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
	}

	private static String logIn(String email, String password) {
		return Communicator.sendSyncPostRequest(Strings.SESSION_IN, false, "email=" + email + "&pass=" + password + "&appType=ANDROID");
	}

	private static boolean shows(ImageView image, int width, int height) {
		// Only the decoded bitmap's width and height are compared; its pixels are never looked at.
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == height;
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		// A new TYPE_INT_RGB image has all-zero, black pixels, which is enough because tests tell
		// pictures apart only by size.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
