/*
 * Shows one route option as a tappable card with its summary, distance and duration, and reports
 * taps to a listener. Selection is kept in a flag and shown by switching the card's background
 * between two colors.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renneren.location.Route;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;

import java.util.Locale;

public class RouteItemView extends FrameLayout implements View.OnClickListener {

    private Route route;

    /**
     * Used to look up the selection colors; only the Route constructor sets it.
     */
    private DRActivity drActivity;

    private OnItemClickListener onItemClickListener;

    private CardView cardView;

    private boolean selected = false;

    public RouteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RouteItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The fields are assigned before init() because setRoute() reads route.
     */
    public RouteItemView(DRActivity drActivity, Route route) {
        super(drActivity);
        this.drActivity = drActivity;
        this.route = route;
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The layout is always inflated and the card always listens for taps; only filling in the
     * texts depends on route.
     */
    private void init() {
        inflate(getContext(), R.layout.view_map_service_card_route_item, this);

        cardView = (CardView) findViewById(R.id.card_view);
        // Inflated from a layout, the card has no route to show.
        if (route != null)
            setRoute();

        setOnClickListener(this);
    }

    /**
     * A null summary becomes empty text. Distance always uses Locale.US, so 12.36 km shows as
     * "12.4 Km" with a dot, whatever the device locale.
     */
    private void setRoute() {
        ((TextView) findViewById(R.id.address_text_view)).setText(route.getSummary() != null ? route.getSummary() : "");
        ((TextView) findViewById(R.id.distance_text_view)).setText(String.format(Locale.US, "%.1f", route.getTotalDistanceInKilometers()) + " Km");
        ((TextView) findViewById(R.id.duration_text_view)).setText(route.getDurationString());
    }

    @Override
    public void onClick(View view) {
        // Only taps on the card itself are forwarded, and only once a listener is set.
        if (view == RouteItemView.this && onItemClickListener != null)
            onItemClickListener.onItemClicked(RouteItemView.this);
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not call super.setSelected, so only the flag and the card color change: selected
        // uses background_3 and unselected uses card_background, the same pair
        // RenneRenServicesView uses for its tier cards.
        this.selected = selected;

        if (selected) {
            cardView.setBackgroundColor(drActivity.getResources().getColor(R.color.background_3));
        } else {
            cardView.setBackgroundColor(drActivity.getResources().getColor(R.color.card_background));
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public Route getRoute() {
        return route;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The owner implements this to learn which route card was tapped; getRoute() on the argument
     * gives its route.
     */
    public interface OnItemClickListener {

        void onItemClicked(RouteItemView routeItemView);
    }
}
