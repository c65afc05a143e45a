/*
 * Lets the user type or pick an address, backed by a Places nearby search around the current
 * coordinate plus favourite and recent places stored in Preferences. Typing runs the adapter's
 * Filter: performFiltering calls autocomplete() off the UI thread, which turns the JSON results
 * into Place objects, and publishResults swaps the adapter's list on the UI thread. Favourite and
 * recent rows are rebuilt from Preferences, shown newest first and tagged with their Place. The
 * star button adds or removes the typed address as a favourite, and favourites can also be edited
 * or deleted. selectedSite tracks the last chosen place, and close() hands it with the field text
 * to the delegate.
 */
package com.renneren.user.ui.view.map;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneren.location.Coordinate;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressEditingView extends DRView implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String LOG_TAG = "AddressEditingView";
	/**
	 * autocomplete appends TYPE_NEARBY and OUT_JSON to this base, so requests go to its
	 * "place/nearbysearch/json" path.
	 */
	private static final String PLACES_API_BASE = com.renneren.settings.AppDefines.GOOGLE_API_URL + "place";
	private static final String TYPE_NEARBY = "/nearbysearch";
	private static final String TYPE_TEXT = "/textsearch";
	private static final String OUT_JSON = "/json";
	/**
	 * Sent as the key query parameter and replaced by "***" before the request URL is logged.
	 */
	private static final String API_KEY = "YOUR_PLACES_API_KEY";

	private View recentSitesContainer;
	private ViewGroup recentSitesScrollContainer;
	private List<Place> recentSites;
	/**
	 * True while the field text exactly matches a stored favourite address; it decides whether a
	 * star tap adds or removes.
	 */
	private boolean isFavorite;
	private View favoriteSitesContainer;
	private ViewGroup favoriteSitesScrollContainer;
	private List<Place> favoriteSites;
	private AutoCompleteTextView addressTextView;
	/**
	 * Reported to the delegate on close. Only the constructor, list-row taps and dropdown picks
	 * replace it; typing alone does not.
	 */
	private Place selectedSite;
	/**
	 * Non-null while the favourite edit form is open, which onBackPressed uses to close the form
	 * instead of the whole view.
	 */
	private DRView favoriteSiteEditingView;
	private ImageView favoriteImageView;
	/**
	 * Centre of the nearby search and location of the initial selectedSite.
	 */
	private final Coordinate currentCoordinate;
	private AddressEditingViewDelegate addressEditingViewDelegate;
	private GooglePlacesAutocompleteAdapter adapter;

	/**
	 * One listener serves every favourite and recent row, because each row carries its Place under
	 * the R.string.site_key tag.
	 */
	private View.OnClickListener OnPlaceSelectedListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			selectedSite = (Place) view.getTag(R.string.site_key);
			setAddressText(selectedSite.getAddress());
		}
	};

	/**
	 * Order matters: the text is set before the adapter is attached, so the initial address does
	 * not start a Places request. showFavorites must load favoriteSites before checkForFavorite
	 * reads it. selectedSite is built last from the text actually in the field.
	 */
	public AddressEditingView(DRActivity drActivity, ViewGroup container, Coordinate currentCoordinate, final String currentAddress)
	{
		super(drActivity, container, R.layout.view_map_address_editing);
		this.currentCoordinate = currentCoordinate;
		view.setOnClickListener(this);

		favoriteImageView = (ImageView) view.findViewById(R.id.favorite);
		favoriteImageView.setOnClickListener(this);

		favoriteSitesContainer = view.findViewById(R.id.favorite_sites_container);
		favoriteSitesScrollContainer = (ViewGroup) view.findViewById(R.id.favorite_sites_scroll_container);

		recentSitesContainer = view.findViewById(R.id.recent_sites_container);
		recentSitesScrollContainer = (ViewGroup) view.findViewById(R.id.recent_sites_scroll_container);

		addressTextView = (AutoCompleteTextView) view.findViewById(R.id.address_edit_text);
		setAddressText(currentAddress);
		adapter = new GooglePlacesAutocompleteAdapter();
		addressTextView.setAdapter(adapter);
		addressTextView.setOnItemClickListener(this);

		view.findViewById(R.id.close_button).setOnClickListener(this);

		showFavorites();
		showRecent();
		checkForFavorite();

		selectedSite = new Place();
		selectedSite.setAddress(addressTextView.getText().toString());
		selectedSite.setLocation(currentCoordinate);
	}

	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();
		// Focus goes to the address field once the layout is loaded.
		addressTextView.requestFocus();
	}

	/**
	 * Rebuilds the favourite rows from scratch and reloads favoriteSites from Preferences, so the
	 * field always holds the freshly loaded list. The reversed copy shows the last-added place
	 * first without changing the stored order. An empty list hides the whole section.
	 */
	private void showFavorites()
	{
		favoriteSitesScrollContainer.removeAllViews();

		favoriteSites = Preferences.getObject(drActivity, ArrayList.class, "favoriteSites");
		if (favoriteSites == null)
			favoriteSites = new ArrayList<>();

		if (favoriteSites.size() > 0)
		{
			List<Place> sortedPlaces = new ArrayList<>();
			sortedPlaces.addAll(favoriteSites);
			Collections.reverse(sortedPlaces);
			favoriteSitesContainer.setVisibility(View.VISIBLE);
			// The copy holds the same Place references as favoriteSites. Edits made through this
			// captured place therefore change the stored list, and saving favoriteSites persists
			// them.
			for (final Place place : sortedPlaces)
			{
				View placeView = getPlaceView(place);
				placeView.setOnClickListener(OnPlaceSelectedListener);
				placeView.setTag(R.string.site_key, place);

				View deleteFavoriteButton = placeView.findViewById(R.id.delete_favorite);
				deleteFavoriteButton.setVisibility(View.VISIBLE);
				deleteFavoriteButton.setTag(R.string.site_key, place);
				deleteFavoriteButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						removeFromFavorite((Place) view.getTag(R.string.site_key), false);
					}
				});

				View editButton = placeView.findViewById(R.id.edit);
				editButton.setVisibility(View.VISIBLE);
				editButton.setTag(R.string.site_key, place);
				editButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						// A new form is created on each edit tap, inside this view's
						// site_form_container.
						favoriteSiteEditingView = new DRView(drActivity, (ViewGroup) AddressEditingView.this.view.findViewById(R.id.site_form_container), R.layout.view_place_form);
						favoriteSiteEditingView.show(200, false, null);

						final EditText nameEditText = (EditText) favoriteSiteEditingView.view.findViewById(R.id.site_name_edit_text);
						final EditText addressEditText = (EditText) favoriteSiteEditingView.view.findViewById(R.id.site_address_edit_text);
						nameEditText.setText(place.getName() != null ? place.getName() : "");
						addressEditText.setText(place.getAddress() != null ? place.getAddress() : "");

						View.OnClickListener onClickListener = new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								switch (v.getId())
								{
									case R.id.save_button:
										// Only the address is required. An empty name is saved,
										// and getPlaceView then hides the name line.
										if (addressEditText.getText().toString().isEmpty())
											drActivity.uiManager.showAlert("Error", "El campo de dirección no puede estar vacío.");
										else
										{
											place.setName(nameEditText.getText().toString());
											place.setAddress(addressEditText.getText().toString());
											// Save first, because showFavorites reloads the list
											// from Preferences and would otherwise drop the edit.
											Preferences.saveObject(drActivity, "favoriteSites", favoriteSites);
											showFavorites();

											hideFavoriteSiteEditingView();
										}
										break;
									case R.id.cancel_button:
										hideFavoriteSiteEditingView();
										break;
								}
							}
						};

						favoriteSiteEditingView.view.findViewById(R.id.save_button).setOnClickListener(onClickListener);
						favoriteSiteEditingView.view.findViewById(R.id.cancel_button).setOnClickListener(onClickListener);
					}
				});

				favoriteSitesScrollContainer.addView(placeView);
			}
		}
		else
			favoriteSitesContainer.setVisibility(View.GONE);
	}

	/**
	 * Same flow as showFavorites, but the rows get no edit or delete buttons and only fill the
	 * field when tapped.
	 */
	private void showRecent()
	{
		recentSitesScrollContainer.removeAllViews();

		recentSites = Preferences.getObject(drActivity, ArrayList.class, "recentSites");
		if (recentSites == null)
			recentSites = new ArrayList<>();

		if (recentSites.size() > 0)
		{
			List<Place> sortedPlaces = new ArrayList<>();
			sortedPlaces.addAll(recentSites);
			Collections.reverse(sortedPlaces);
			recentSitesContainer.setVisibility(View.VISIBLE);
			for (Place place : sortedPlaces)
			{
				View placeView = getPlaceView(place);
				placeView.setOnClickListener(OnPlaceSelectedListener);
				placeView.setTag(R.string.site_key, place);
				recentSitesScrollContainer.addView(placeView);
			}
		}
		else
			recentSitesContainer.setVisibility(View.GONE);
	}

	/**
	 * Inflated without a parent so the container supplies layout params when the row is added. A
	 * null or empty name hides the name line, and a null address shows as empty text.
	 */
	private View getPlaceView(Place place)
	{
		View view = drActivity.getLayoutInflater().inflate(R.layout.view_place, null, false);
		TextView name = (TextView) view.findViewById(R.id.name);
		if (place.getName() != null && !place.getName().isEmpty())
			name.setText(place.getName());
		else
			name.setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.address)).setText(place.getAddress() != null ? place.getAddress() : "");
		return view;
	}

	/**
	 * A tap on the root view only dismisses the keyboard. On the star, a non-favourite non-empty
	 * text is added. Otherwise the first favourite whose address equals the text is offered for
	 * removal, and if none matches nothing happens.
	 */
	@Override
	public void onClick(View view)
	{
		if (this.view.equals(view))
			drActivity.dismissKeyBoard();
		else
			switch (view.getId())
			{
				case R.id.close_button:
					close();
					break;
				case R.id.favorite:
					if (!this.isFavorite && !addressTextView.getText().toString().isEmpty())
						setFavorite();
					else
						for (Place site : favoriteSites)
							if (site.getAddress().equals(addressTextView.getText().toString()))
							{
								removeFromFavorite(site, true);
								break;
							}
					break;
			}
	}

	/**
	 * Matching is exact string equality, so "Calle 1" and "Calle 1 " count as different addresses.
	 * The star image always follows the resulting flag.
	 */
	private void checkForFavorite()
	{
		if (favoriteSites == null || favoriteSites.size() < 1 || addressTextView.getText().toString().isEmpty())
		{
			this.isFavorite = false;
			favoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);
		}
		else
		{
			for (Place place : favoriteSites)
				if (place.getAddress().equals(addressTextView.getText().toString()))
				{
					favoriteImageView.setImageResource(android.R.drawable.btn_star_big_on);
					this.isFavorite = true;
					return;
				}

			this.isFavorite = false;
			favoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);
		}
	}

	/**
	 * Nothing changes until the user confirms in the dialog. The place comes from favoriteSites
	 * itself, through a row tag or the star loop, so remove finds it. favorite is true when called
	 * from the star and resets it at once, and checkForFavorite then recomputes the flag, since
	 * another favourite may share the address.
	 */
	private void removeFromFavorite(final Place place, final boolean favorite)
	{
		drActivity.uiManager.showAlert("Eliminar", "¿Estás seguro de que deseas eliminar el sitio:\n" + (place.getName() != null ? "\n" + place.getName() : "") + "\n" + place.getAddress() + "\n\nde la lista de favoritos?", "Eliminar", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (favorite)
				{
					isFavorite = false;
					favoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);
				}
				favoriteSites.remove(place);
				Preferences.saveObject(drActivity, "favoriteSites", favoriteSites);
				showFavorites();
				checkForFavorite();
			}
		}, "Cancelar", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
	}

	/**
	 * The new favourite has no name, takes the typed text and selectedSite's location, and is
	 * appended last, so it appears first after the reversal in showFavorites.
	 */
	private void setFavorite()
	{
		this.isFavorite = true;
		favoriteImageView.setImageResource(android.R.drawable.btn_star_big_on);

		Place place = new Place();
		place.setAddress(addressTextView.getText().toString());
		place.setLocation(selectedSite.getLocation());

		favoriteSites.add(place);
		Preferences.saveObject(drActivity, "favoriteSites", favoriteSites);
		showFavorites();
	}

	/**
	 * favoriteSiteEditingView is cleared only in the animation callback, so it stays non-null
	 * until the quit animation finishes.
	 */
	private void hideFavoriteSiteEditingView()
	{
		favoriteSiteEditingView.quit(false, new UIManager.UIManagerAnimationDelegate()
		{
			@Override
			public void onAnimationFinished(boolean succeeded)
			{
				favoriteSiteEditingView = null;
			}
		});
		drActivity.dismissKeyBoard();
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id)
	{
		Log.e(LOG_TAG, "onItemClick");
		// The item comes from the adapter's getItem, i.e. a Place parsed by autocomplete.
		selectedSite = (Place) adapterView.getItemAtPosition(position);
		setAddressText(selectedSite.getAddress());
	}

	/**
	 * A null address leaves the field untouched. The cursor is moved to the end of the new text.
	 */
	private void setAddressText(String address)
	{
		if (address != null)
		{
			addressTextView.setText(address);
			addressTextView.setSelection(addressTextView.getText().length());
		}
	}

	/**
	 * Blocks on the network, so it is only called from performFiltering's worker thread. It
	 * returns null on a URL or connection error, and an empty list when there are no results. On a
	 * JSON error it returns the places parsed so far, or null if "results" itself could not be
	 * read.
	 */
	public List<Place> autocomplete(String input)
	{
		List<Place> suggestedSites = null;

		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try
		{
			StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_NEARBY + OUT_JSON);
			sb.append("?key=" + API_KEY);
			// Search circle centred on the current coordinate with a 50000 m radius. The keyword
			// is URL-encoded, so "Av Sol" is sent as "Av+Sol".
			sb.append("&location=" + currentCoordinate.getLatitude() + "," + currentCoordinate.getLongitude());
			sb.append("&radius=50000");
			sb.append("&keyword=" + URLEncoder.encode(input, "utf8"));

			// The API key is masked so it does not end up in the log
			Log.e(LOG_TAG, "url : " + sb.toString().replace(API_KEY, "***"));

			URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1)
				jsonResults.append(buff, 0, read);
		}
		catch (MalformedURLException e)
		{
			Log.e(LOG_TAG, "Error processing Places API URL", e);
			return suggestedSites;
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Error connecting to Places API", e);
			return suggestedSites;
		}
		finally
		{
			// Runs on both success and failure, after the body has been read or the error logged.
			if (conn != null)
				conn.disconnect();
		}

		try
		{
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			JSONArray predsJsonArray = jsonObj.getJSONArray("results");

			// Extract the Place descriptions from the results
			suggestedSites = new ArrayList<>(predsJsonArray.length());
			for (int i = 0; i < predsJsonArray.length(); i++)
			{
				// org.json throws when geometry, location, lat, lng, vicinity or name is missing.
				// For example, if the third result lacks "vicinity", the catch below ends parsing
				// and the first two places are returned.
				JSONObject geometry = predsJsonArray.getJSONObject(i).getJSONObject("geometry");
				if (geometry != null)
				{
					JSONObject loc = geometry.getJSONObject("location");
					if (loc != null)
					{
						Coordinate location = new Coordinate(loc.getDouble("lat"), loc.getDouble("lng"));
						String address = predsJsonArray.getJSONObject(i).getString("vicinity");
						String name = predsJsonArray.getJSONObject(i).getString("name");

						Place suggestedSite = new Place(address, name, location);
						suggestedSites.add(suggestedSite);
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "Cannot process JSON results", e);
		}

		return suggestedSites;
	}

	/**
	 * Holds the current suggestion list for the dropdown. Only publishResults replaces it, and it
	 * never mutates the list in place.
	 */
	class GooglePlacesAutocompleteAdapter extends BaseAdapter implements Filterable
	{

		private List<Place> suggestedSites = new ArrayList<>();

		@Override
		public int getCount()
		{
			// The list is replaced only in publishResults, on the UI thread like this read.
			synchronized (suggestedSites)
			{
				return suggestedSites.size();
			}
		}

		@Override
		public Place getItem(int index)
		{
			return suggestedSites.get(index);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so the dropdown gets no stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on every call and convertView is not reused.
			View view = drActivity.getLayoutInflater().inflate(R.layout.view_place, null, false);

			try
			{
				synchronized (suggestedSites)
				{
					TextView name = (TextView) view.findViewById(R.id.name);
					if (suggestedSites.get(position).getName() != null)
						name.setText(suggestedSites.get(position).getName());
					else
						name.setVisibility(View.GONE);
					((TextView) view.findViewById(R.id.address)).setText(suggestedSites.get(position).getAddress() != null ? suggestedSites.get(position).getAddress() : "");
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// If a row is missing, invalidating makes the dropdown requery the count rather than
				// keep a stale row.
				notifyDataSetInvalidated();
			}

			return view;
		}

		@Override
		public Filter getFilter()
		{
			// The lock is held only while the Filter object is created, not while it filters.
			synchronized (suggestedSites)
			{
				return new Filter()
				{
					@Override
					protected FilterResults performFiltering(CharSequence constraint)
					{
						// The star is refreshed on each filtering pass. performFiltering runs on a
						// worker thread, so the view update is posted to the UI thread.
						drActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								checkForFavorite();
							}
						});

						FilterResults filterResults = new FilterResults();
						// A null constraint gives empty results with count 0, and no request is
						// made.
						if (constraint != null)
						{
							// Kept in the results only: publishResults swaps the list on the UI thread.
							List<Place> results = autocomplete(constraint.toString());
							filterResults.values = results;
							filterResults.count = results != null ? results.size() : 0;
						}
						return filterResults;
					}

					@SuppressWarnings("unchecked")
					@Override
					protected void publishResults(CharSequence constraint, FilterResults results)
					{
						// autocomplete returns null when the request fails
						if (constraint != null)
							suggestedSites = results != null && results.values != null ? (List<Place>) results.values : new ArrayList<Place>();
						// With zero results the data is invalidated, so the dropdown closes
						// instead of keeping old rows.
						if (results != null && results.count > 0)
							notifyDataSetChanged();
						else
							notifyDataSetInvalidated();
					}
				};
			}
		}
	}

	public AddressEditingViewDelegate getAddressEditingViewDelegate()
	{
		return addressEditingViewDelegate;
	}

	public void setAddressEditingViewDelegate(AddressEditingViewDelegate addressEditingViewDelegate)
	{
		this.addressEditingViewDelegate = addressEditingViewDelegate;
	}

	/**
	 * Receives the final field text and selectedSite when the view closes.
	 */
	public interface AddressEditingViewDelegate
	{
		public void onClose(String address, Place site);
	}

	/**
	 * Only notifies the delegate and does not hide this view itself. With no delegate set, nothing
	 * happens.
	 */
	public void close()
	{
		if (addressEditingViewDelegate != null)
			addressEditingViewDelegate.onClose(addressTextView.getText().toString(), selectedSite);
	}

	/**
	 * Back closes the edit form first if it is open, otherwise the whole view. False is returned
	 * in both cases.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (favoriteSiteEditingView != null)
			hideFavoriteSiteEditingView();
		else
			close();
		return false;
	}
}
