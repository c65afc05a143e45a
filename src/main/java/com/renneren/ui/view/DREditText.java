/*
 * An EditText that listens to its own text changes and forwards each finished change, with itself
 * as the source, to an optional DRTextWatcher. validateInfo shows a warning icon on the right when
 * the field is blank, and any later edit clears the icon again.
 */
package com.renneren.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class DREditText extends EditText implements TextWatcher{

    private DRTextWatcher drTextWatcher;

    private Drawable warningIcon;

    public DREditText(Context context) {
        super(context);
        init();
    }
    
    public DREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public DREditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        addTextChangedListener(this);
        
        warningIcon = getResources().getDrawable(android.R.drawable.ic_dialog_alert);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here to 60 by 60
        // px; without bounds the icon would have no size.
        warningIcon.setBounds(0, 0, 60, 60);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The watcher runs before the icon is hidden, so any edit, including clearing the field,
     * removes the warning.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (drTextWatcher != null) {
            drTextWatcher.afterTextChanged(s, this);
        }
        hideWarningIcon();
    }

    public DRTextWatcher getDrTextWatcher() {
        return drTextWatcher;
    }

    public void setDrTextWatcher(DRTextWatcher drTextWatcher) {
        this.drTextWatcher = drTextWatcher;
    }
    
    /**
     * Whitespace-only text counts as empty, so "  " returns false and shows the icon. A valid
     * result does not hide an icon already shown; afterTextChanged does that.
     */
    public boolean validateInfo() {
        boolean valid = true;
        
        if (getText().toString().trim().isEmpty()) {
            valid = false;
            showWarningIcon();
        }
        
        return valid;
    }

    public void showWarningIcon(){
        setCompoundDrawables(null, null, warningIcon, null);
    }
    
    public void hideWarningIcon(){
        setCompoundDrawables(null, null, null, null);
    }

    /**
     * Receives the edited field along with its text, so one watcher can serve several fields.
     */
    public static interface DRTextWatcher {
        public void afterTextChanged(Editable editable, EditText editText);
    }
}
