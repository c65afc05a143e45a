/*
 * Shows an adapter's objects as rows inflated one by one into a container, at most ten per batch,
 * with a button that appends the next batch. The screen is a DRView with a toolbar, title, header,
 * footer and progress bar. Rows enter through setObjects or addObjects, which call the adapter's
 * addObject to record each object and inflate its row, and a data-set change on the adapter
 * rebuilds all rows from its list plus the pending objects. viewWillLoad wires the toolbar and
 * back navigation, and viewDidLoad runs the optional load task only the first time.
 */
package com.renneren.ui.view;

import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renneren.R;
import com.renneren.ui.DRActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DRListView extends DRView implements View.OnClickListener {

    private ViewGroup headerContainer, footerContainer, container;
    private TextView titleTextView;
    private ProgressBar progressBar;
    private Button moreButton;

    /**
     * Color resource id for the navigation icon and title text; 0 leaves them untinted. It is read
     * in viewWillLoad, so set it before the view is shown.
     */
    public int navigationIconColorId;
    public int toolbarBackgroundId;

    private DRAdapter drAdapter;
    /**
     * Objects passed to addObjects but not yet displayed; each press of the more button shows the
     * next batch from here.
     */
    private List<Object> moreObjects;
    private DRView drViewToBack;
    private boolean loaded;
    /**
     * When true, setObjects reverses the list it is given, in place, before showing it.
     */
    private boolean reverse;
    public Runnable onLoadTask;

    public <T> DRListView(final DRActivity drActivity, ViewGroup parentView, final DRAdapter<T> drAdapter, DRView drViewToBack) {
        super(drActivity, parentView, R.layout.view_list);
        this.drAdapter = drAdapter;
        this.drViewToBack = drViewToBack;
        headerContainer = (ViewGroup) view.findViewById(R.id.header);
        footerContainer = (ViewGroup) view.findViewById(R.id.footer);
        container = (ViewGroup) view.findViewById(R.id.container);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        moreButton = (Button) view.findViewById(R.id.more_button);
        moreButton.setOnClickListener(this);
        titleTextView = (TextView) view.findViewById(R.id.header_title_text_view);
        // Without an adapter, a fallback that inflates the platform's simple list item and fills
        // nothing in is used, so the row methods still work.
        if (this.drAdapter == null)
            this.drAdapter = new DRAdapter<Object>(drActivity, android.R.layout.simple_list_item_1) {
                @Override
                public void setView(View view, Object object) {
                }
            };

        // Any data-set change on the adapter rebuilds every displayed row through setObjects. It
        // gets a copy of the adapter's list, with the objects not shown yet, in the order a caller
        // gives, since setObjects clears that list and reverses the one it gets.
        this.drAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                List<Object> objects = new ArrayList<Object>(drAdapter.objects);
                if (moreObjects != null)
                    objects.addAll(moreObjects);
                if (reverse)
                    Collections.reverse(objects);
                setObjects(objects);
            }
        });
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();

        // Each load makes this toolbar the activity's support action bar with an up arrow that
        // routes to onBackPressed. The toolbar's own title is blanked; setTitle writes to the
        // header text view instead.
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);

        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");

            if (navigationIconColorId != 0) {
                toolbar.getNavigationIcon().setColorFilter(drActivity.getResources().getColor(navigationIconColorId), PorterDuff.Mode.SRC_ATOP);
                ((TextView) findViewById(R.id.header_title_text_view)).setTextColor(drActivity.getResources().getColor(navigationIconColorId));
            }

            if (toolbarBackgroundId != 0)
                toolbar.setBackgroundResource(toolbarBackgroundId);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // onLoadTask runs only on the first viewDidLoad; later shows of the same view skip it.
        if (!loaded && onLoadTask != null)
            onLoadTask.run();

        loaded = true;
        drActivity.setPortraitMode();
        // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing or panning when the keyboard
        // opens.
        drActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    public void setOnLoadTask(Runnable onLoadTask) {
        this.onLoadTask = onLoadTask;
    }

    //region Adding data
    public <T> void addObject(T object) {
        container.addView(drAdapter.addObject(object));
    }

    /**
     * Appends up to ten objects after the rows already shown and keeps the rest for the more
     * button. Example with 25 objects: indices 0 to 9 are added, and at i = 10 the button is shown
     * and the loop stops. removeAll strips those ten from the given list, which is then copied
     * into moreObjects, leaving 15. Two more clicks show 10, then 5, after which moreObjects is
     * empty and the button is GONE. With exactly ten, the loop never breaks and the button ends
     * GONE.
     */
    public <T> void addObjects(List<T> objects) {
        moreObjects = new ArrayList<Object>();
        for (int i = 0; i < objects.size(); i++) {
            if (i > 9) {
                moreButton.setVisibility(View.VISIBLE);
                break;
            }
            addObject(objects.get(i));
            moreObjects.add(objects.get(i));
        }
        objects.removeAll(moreObjects);
        moreObjects.clear();
        moreObjects.addAll(objects);
        if (moreObjects.size() == 0)
            moreButton.setVisibility(View.GONE);
    }

    /**
     * Replaces every row. Both the reversal here and the removal in addObjects change the list the
     * caller passes.
     */
    public <T> void setObjects(List<T> objects) {
        if (reverse)
            Collections.reverse(objects);
        // Only the rows, and the adapter's list of them, are cleared. Header and footer views stay.
        container.removeAllViews();
        drAdapter.objects.clear();
        addObjects(objects);
    }
    //endregion

    public void loading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.more_button) {
            // addObjects takes a copy of the pending objects and shows the button again only if
            // more than ten of them remain.
            moreButton.setVisibility(View.INVISIBLE);
            addObjects(new ArrayList<Object>(moreObjects));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        // Hides every item; the loop ends when getItem runs past the last one
        try {
            int i = 0;
            while (true) {
                menu.getItem(i++).setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard and, if a back target was given, asks the activity to show it; returns
     * false in both cases.
     */
    @Override
    public boolean onBackPressed() {
        drActivity.dismissKeyBoard();
        if (drViewToBack != null)
            drActivity.showView(drViewToBack, false, true, null);
        return false;
    }

    public void addToHeader(View view) {
        if (view != null)
            headerContainer.addView(view);
    }

    public void addToFooter(View view) {
        if (view != null)
            footerContainer.addView(view);
    }

    public void setTitle(String string) {
        if (string != null)
            titleTextView.setText(string);
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Base adapter whose rows are filled in by subclasses through setView. getView inflates a
     * fresh row on every call and ignores convertView, and getItemId is 0 for all positions.
     * addObject records the object and returns its inflated row but sends no data-set change, so
     * it does not trigger the rebuild observer of DRListView.
     */
    public static abstract class DRAdapter<T> extends BaseAdapter {
        private DRActivity drActivity;

        private List<T> objects = new ArrayList<T>();

        private int viewResourceId;

        public DRAdapter(DRActivity drActivity, int viewResourceId) {
            this.drActivity = drActivity;
            this.viewResourceId = viewResourceId;
        }

        //region BaseAdapter implmented methods
        @Override
        public int getCount() {
            return objects != null ? objects.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return objects != null ? objects.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(objects.get(position));
        }
        //endregion

        public View getView(T object) {
            View view = drActivity.getLayoutInflater().inflate(viewResourceId, null);
            setView(view, object);
            return view;
        }

        public abstract void setView(View view, T object);

        public View addObject(T object) {
            objects.add(object);
            return getView(object);
        }
    }
}
