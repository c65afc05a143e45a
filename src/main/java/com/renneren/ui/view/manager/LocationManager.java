/*
 * Turns coordinates into a street address, and typed text into place suggestions, using Android's
 * Geocoder and three Google web services. findAddress reverse-geocodes on an AsyncTask and tags
 * each call with a sequence number, so only the newest call's answer reaches its callback. The
 * nested adapter feeds an AutoCompleteTextView: each filter pass calls the Places autocomplete
 * service on the filter's worker thread and hands the list to publishResults on the UI thread. A
 * click then fetches the chosen place's coordinates from the details service. getLocation
 * forward-geocodes a free-text address on a plain thread.
 */
package com.renneren.ui.view.manager;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.renneren.R;
import com.renneren.settings.AppDefines;
import com.renneren.ui.DRActivity;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager {
    /**
     * Each endpoint is the shared base URL plus a service path; the key and query parameters are
     * added per request.
     */
    private static final String PLACES_AUTOCOMPLETE_API_URL = AppDefines.GOOGLE_API_URL + "place/autocomplete/json";
    private static final String PLACES_DETAILS_API_URL = AppDefines.GOOGLE_API_URL + "place/details/json";
    private static final String GEOCODING_API_URL = AppDefines.GOOGLE_API_URL + "geocode/json";

    /**
     * Context for the Geocoder in findAddress; nothing else in this class reads it.
     */
    private Activity drActivity;

    public LocationManager(Activity drActivity) {
        this.drActivity = drActivity;
    }

    /**
     * Sequence number of the latest findAddress call; each call compares its own copy with it to
     * tell whether a newer call has replaced it.
     */
    private volatile int addressRequestId;

    public void findAddress(final LatLng location, final AddressCallback addressCallback) {
        // Example: calls A and B made in quick succession take 1 and 2. When A's task runs, the
        // field already holds 2, so A skips the Geocoder and A's callback receives null.
        final int addressRequestId = ++this.addressRequestId;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays empty when there is no match or the Geocoder throws an IOException; if the
                // first match has no address line, null is returned instead.
                String address = "";
                if (addressRequestId == LocationManager.this.addressRequestId) {
                    Geocoder geocoder;
                    List<Address> addresses;
                    geocoder = new Geocoder(drActivity, Locale.getDefault());
                    try {
                        addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1); // Here 1 represent max location result to returned
                        if(addresses.size()>0){
                            address = addresses.get(0).getAddressLine(0);
                            Log.e("getting address",address+"");
                            if(address != null) {
                                // keep the text up to and including the first dash
                                address = address.split("\\sa\\s")[0];
                                // Example: "Calle 10 # 5-20 a 5-40" is first cut at " a " to
                                // "Calle 10 # 5-20", whose first dash is at index 12, giving
                                // "Calle 10 # 5-". A dash at index 0 leaves the text whole.
                                int i = address.indexOf('-');
                                if (i > 0) {
                                    try {
                                        address = address.substring(0, i + 1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return address;
            }

            @Override
            protected void onPostExecute(String address) {
                // Runs on the UI thread. The check is repeated because a newer call may have
                // started while the lookup ran, and in that case null is delivered instead of the
                // text.
                addressCallback.addressFound(addressRequestId != LocationManager.this.addressRequestId ? null : address);
            }
        }.execute();
    }

    public interface AddressCallback {
        void addressFound(String address);
    }

    /**
     * Adapter whose suggestions come from the Places autocomplete service. Lookups happen only
     * while enabled is true, and every filter pass clears it, so the owner must call
     * setEnabled(true) before each edit that should start a lookup.
     */
    public static class GooglePlacesAutocompleteAdapter extends BaseAdapter implements Filterable {
        /**
         * Callbacks to the owner: the chosen place, the progress indicator around each lookup, and
         * the point the search is centred on.
         */
        public interface GooglePlacesAdapterDelegate {
            void onItemSelected(AutoCompleteTextView textView, Place place);
            void onProgressChanged(final boolean show, AutoCompleteTextView editText);
            LatLng getLocation();
        }

        private DRActivity drActivity;
        /**
         * List the rows are drawn from; publishResults replaces it whole, and it is never changed
         * in place.
         */
        private List<Place> suggestedSites = new ArrayList<>();
        /**
         * Last non-empty lookup result, reused when the text repeats an earlier query.
         */
        private List<Place> currentSuggestedSites;
        private AutoCompleteTextView editText;
        private GooglePlacesAdapterDelegate googlePlacesAdapterDelegate;
        /**
         * Filtering gate; it starts false, so a new adapter suggests nothing until
         * setEnabled(true) is called.
         */
        private boolean enabled;

        /**
         * Building the adapter is enough to wire the text view, because it registers itself and
         * its click listener here.
         */
        public GooglePlacesAutocompleteAdapter(DRActivity drActivity, AutoCompleteTextView editText, GooglePlacesAdapterDelegate googlePlacesAdapterDelegate) {
            this.drActivity = drActivity;
            this.editText = editText;
            this.googlePlacesAdapterDelegate = googlePlacesAdapterDelegate;
            this.editText.setAdapter(this);
            this.editText.setOnItemClickListener(onItemClickListener);
        }

        @Override
        public int getCount() {
            synchronized (suggestedSites) {
                return suggestedSites.size();
            }
        }

        @Override
        public Place getItem(int index) {
            return suggestedSites.get(index);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position; convertView is not reused.
            View view = drActivity.getLayoutInflater().inflate(R.layout.view_place, null, false);

            try {
                synchronized (suggestedSites) {
                    // Bounds check, because the suggestion list can be replaced in
                    // publishResults after the list view last read the count.
                    if (position < suggestedSites.size()) {
                        TextView textViewName = (TextView) view.findViewById(R.id.name);
                        if (suggestedSites.get(position).getName() != null) {
                            textViewName.setText(suggestedSites.get(position).getName());
                        } else {
                            textViewName.setVisibility(View.GONE);
                        }

                        TextView textViewAddress = (TextView) view.findViewById(R.id.address);
                        textViewAddress.setText(suggestedSites.get(position).getAddress() != null ? suggestedSites.get(position).getAddress() : "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the list view is told its data is invalid, and the row, possibly
                // half filled, is still returned.
                notifyDataSetInvalidated();
            }


            return view;
        }

        private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Place place = getItem(position);
                // A place id of "-1" marks the placeholder row that autocomplete adds when there
                // are no predictions; the delegate then gets a null place and the text is cleared.
                if ("-1".equals(place.getPlaceId())) {
                    googlePlacesAdapterDelegate.onItemSelected(editText, null);
                    enabled = false;
                    editText.setText("");
                } else {
                    // The screen stays locked while the details request runs; onPostExecute
                    // unlocks it after the delegate has the place.
                    drActivity.uiManager.lockScreen(true);
                    editText.setText(place.getAddress());
                    editText.setSelection(editText.getText().length());
                    if (googlePlacesAdapterDelegate != null) {
                        // unlockWhenComplete
                        new AsyncTask<Void, Void, LatLng>() {
                            @Override
                            protected LatLng doInBackground(Void... params) {
                                return getPlaceLocation(place.getPlaceId());
                            }

                            @Override
                            protected void onPostExecute(LatLng latLng) {
                                // latLng is null when the details request or its parsing failed;
                                // the place still goes to the delegate, with that null location.
                                place.setLocation(latLng);
                                googlePlacesAdapterDelegate.onItemSelected(editText, place);
                                drActivity.uiManager.unlockScreen();
                            }
                        }.execute();
                    }
                    // Only setEnabled turns filtering back on, so no further lookup runs until the
                    // owner enables the adapter again.
                    enabled = false;
                }
            }
        };

        /**
         * Time of the last request in epoch milliseconds; it keeps requests more than 300 ms
         * apart.
         */
        private long lastTime;
        /**
         * Text of the last pass that was remembered; repeats of it are answered from
         * currentSuggestedSites.
         */
        private String lastAddress;

        @Override
        public Filter getFilter() {
            synchronized (suggestedSites) {
                // A new Filter is made on each call. performFiltering runs on the Filter's worker
                // thread, so delegate calls from it are posted with runOnUiThread.
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence charSequence) {
                        FilterResults filterResults = new FilterResults();
                        // When disabled, the pass returns empty results; publishResults then keeps
                        // the old list and marks the data invalid.
                        if (enabled) {
                            // A request is considered only for text that differs from lastAddress.
                            // The same text in any case, or a text ending in a space that contains
                            // lastAddress, is answered from the cache. After "calle 10", both
                            // "Calle 10" and "calle 10 " reuse the saved list, while "calle 10 n"
                            // goes to the service.
                            if (charSequence != null && !(lastAddress != null &&
                                    (lastAddress.equalsIgnoreCase(charSequence.toString()) || (charSequence.toString().endsWith(" ") && charSequence.toString().contains(GooglePlacesAutocompleteAdapter.this.lastAddress))))) {
                                long currentTime = new Date().getTime();

                                // Example: with lastTime at 1000 and now at 1250, the gap of 250
                                // is not over 300, so no request is sent. The values stay null and
                                // count stays 0, and publishResults keeps the current list.
                                if (currentTime - GooglePlacesAutocompleteAdapter.this.lastTime > 300) {
                                    if (googlePlacesAdapterDelegate != null) {
                                        drActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                googlePlacesAdapterDelegate.onProgressChanged(true, editText);
                                            }
                                        });
                                    }

                                    lastTime = currentTime;
                                    // Kept in the results alone: publishResults swaps the list on
                                    // the UI thread. A failed request (null) gives an empty list.
                                    List<Place> places = autocomplete(charSequence.toString());
                                    filterResults.values = places != null ? places : new ArrayList<Place>();
                                    filterResults.count = places != null ? places.size() : 0;
                                    if (filterResults.count > 0) {
                                        // Only a non-empty answer replaces the cache, so a failed
                                        // request keeps the earlier suggestions for repeated text.
                                        currentSuggestedSites = places;
                                    }
                                }

                                // A failed lookup (an empty list; an answer has at least the
                                // "-1" row) is not remembered, so the same text is looked up again.
                                if (filterResults.values == null || filterResults.count > 0)
                                    lastAddress = charSequence.toString();
                            } else if (currentSuggestedSites != null && currentSuggestedSites.size() > 0) {
                                // Cache path: the saved list and its size go to publishResults,
                                // which shows it again; with no cache, the pass returns nothing.
                                filterResults.values = currentSuggestedSites;
                                filterResults.count = currentSuggestedSites.size();
                            }
                        }
                        // Cleared on every pass, whether or not it looked anything up.
                        enabled = false;
                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                        // A pass that looked nothing up has no values and leaves the list.
                        if (filterResults != null && filterResults.values != null)
                            suggestedSites = (List<Place>) filterResults.values;
                        // Any positive count, including a reused cache, refreshes the rows; an
                        // empty or skipped pass marks the data invalid.
                        if (filterResults != null && filterResults.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }

                        // Progress is switched off after every pass, even one that never switched
                        // it on.
                        if (googlePlacesAdapterDelegate != null) {
                            drActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    googlePlacesAdapterDelegate.onProgressChanged(false, editText);
                                }
                            });
                        }
                    }
                };
            }
        }

        /**
         * Returns null when the request fails or its reply has no predictions array. When the
         * predictions are empty, the result is a single "-1" placeholder entry.
         */
        private List<Place> autocomplete(String input) {
            // The delegate's location centres the search; it is read here on the filter's worker
            // thread.
            LatLng location = googlePlacesAdapterDelegate.getLocation();
            List<Place> suggestedSites = null;
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(PLACES_AUTOCOMPLETE_API_URL);
                sb.append("?key=" + AppDefines.PLACES_API_KEY);
                sb.append("&input=" + URLEncoder.encode(input, "utf8"));
                // radius is in metres, and strictbounds keeps predictions inside that 50 km
                // circle.
                sb.append("&location=" + location.latitude + "," + location.longitude);
                sb.append("&radius=50000");
                sb.append("&strictbounds");

                // The key is masked in the log only; the request itself carries the real key.
                Log.e("places_autocomplete", "url : " + sb.toString().replace("?key=" + AppDefines.PLACES_API_KEY, "?key=***"));
                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                // The body is read 1024 chars at a time in the platform's default charset. Any
                // IOException, including the one getInputStream raises for an HTTP error status,
                // returns null.
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return suggestedSites;
            } catch (IOException e) {
                e.printStackTrace();
                return suggestedSites;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(jsonResults.toString());
                // A reply without predictions throws here, before the list exists, so the result
                // stays null. An entry missing place_id or description stops the loop, and the
                // entries read so far are returned.
                JSONArray jsonArray = jsonObj.getJSONArray("predictions");
                suggestedSites = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String placeId = jsonArray.getJSONObject(i).getString("place_id");
                    String address = jsonArray.getJSONObject(i).getString("description");
                    // Predictions carry only the id and the description; coordinates are fetched
                    // on click through getPlaceLocation.
                    Place suggestedSite = new Place(placeId, address, null, null);
                    suggestedSites.add(suggestedSite);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This also covers a reply whose first prediction lacks a field: the loop stops with
            // an empty list, which then gets the placeholder.
            if (suggestedSites != null && suggestedSites.isEmpty()) {
                Place suggestedSite = new Place("-1", "Fijar posici\u00f3n en el mapa", "Sin resultados", null);
                suggestedSites.add(suggestedSite);
            }

            return suggestedSites;
        }

        /**
         * Asks only for a place's geometry and returns its latitude and longitude. It returns null
         * when the request fails, or when result, geometry, location, lat or lng is missing, since
         * getJSONObject throws rather than returning null.
         */
        private LatLng getPlaceLocation(String placeId) {
            LatLng location = null;
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(PLACES_DETAILS_API_URL);
                sb.append("?key=" + AppDefines.PLACES_API_KEY);
                sb.append("&placeid=" + placeId);
                sb.append("&fields=geometry");

                Log.e("places_details", "url : " + sb.toString().replace("?key=" + AppDefines.PLACES_API_KEY, "?key=***"));
                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return location;
            } catch (IOException e) {
                e.printStackTrace();
                return location;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            JSONObject JSONObj = null;
            try {
                JSONObj = new JSONObject(jsonResults.toString());
                JSONObject resultJSONObject = JSONObj.getJSONObject("result");
                JSONObject geometry = resultJSONObject.getJSONObject("geometry");
                if (geometry != null) {
                    JSONObject loc = geometry.getJSONObject("location");
                    if (loc != null) {
                        location = new LatLng(loc.getDouble("lat"), loc.getDouble("lng"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return location;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * The only way to turn filtering on; the filter and the click handler only turn it off.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Forward-geocodes free text with the Geocoding service on a new thread and passes the first
     * result's coordinates, or null, to the completion. The completion runs on that worker thread,
     * not the UI thread, so any view changes it makes have to be posted.
     */
    public static void getLocation(final String locationAddress, final FindAddressCompletion findAddressCompletion) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                //take the address and get the location from google
                LatLng latLng = null;
                HttpURLConnection conn = null;
                StringBuilder jsonResults = new StringBuilder();
                try {
                    StringBuilder sb = new StringBuilder(GEOCODING_API_URL);
                    sb.append("?key=" + AppDefines.GEOCODING_API_KEY);
                    // The address is URL-encoded as UTF-8; the region parameter adds a country
                    // bias to the search.
                    sb.append("&address=" + URLEncoder.encode(locationAddress, "utf8"));
                    sb.append("&sensor=false");
                    sb.append("&region=co");

                    Log.e("location:", "url : " + sb.toString().replace("?key=" + AppDefines.GEOCODING_API_KEY, "?key=***"));
                    URL url = new URL(sb.toString());
                    conn = (HttpURLConnection) url.openConnection();
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());

                    int read;
                    char[] buff = new char[1024];
                    while ((read = in.read(buff)) != -1) {
                        jsonResults.append(buff, 0, read);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Network failures still call the completion, with null, so the caller is not
                    // left waiting.
                    findAddressCompletion.found(latLng);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    findAddressCompletion.found(latLng);
                    return;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                Log.e("location:", "result : " + jsonResults);
                JSONObject JSONObj = null;
                try {
                    JSONObj = new JSONObject(jsonResults.toString());
                    // Only the first result is used; an empty results array throws at get(0) and,
                    // like any other parse error, leaves latLng null.
                    JSONArray jsonArray = (JSONArray) JSONObj.get("results");
                    JSONObject geometry = (JSONObject) ((JSONObject) jsonArray.get(0)).get("geometry");
                    JSONObject location = (JSONObject) geometry.get("location");
                    latLng = new LatLng((Double) location.get("lat"), (Double) location.get("lng"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                findAddressCompletion.found(latLng);
            }

        };
        thread.start();
    }

    public interface FindAddressCompletion {
        void found(LatLng latLng);
    }
}
