/*
 * Wraps an EditText and a clear button, inflated from a layout into this FrameLayout, behind a
 * small text API with its own text-change listeners. Each constructor runs init, which reads the
 * optional hint attribute, attaches the internal TextWatcher and makes the clear button empty the
 * field. After every edit the watcher shows the clear button only while there is text, then passes
 * the new text as a String to each registered listener in the order they were added.
 */
package com.renneren.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renneren.R;

import java.util.ArrayList;
import java.util.List;

public class DRElevatedEditText extends FrameLayout {
    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    private EditText editText;
    private View clearButton;

    /**
     * Listeners in registration order; adding one already present by equals is skipped, so each is
     * called at most once per change.
     */
    private List<OnTextChangedListener> onTextChangedListeners = new ArrayList<OnTextChangedListener>();

    public DRElevatedEditText(Context context) {
        super(context);
        init(null);
    }

    public DRElevatedEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DRElevatedEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DRElevatedEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Called after the superclass constructor returns, so the field initializer for textWatcher
     * has already run and the watcher is non-null when attached here. A null attrs skips the hint;
     * if the hint attribute is absent, getString returns null and the hint is set to null.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.elevated_edit_text, this);

        editText = (EditText) findViewById(R.id.edit_text);
        clearButton = findViewById(R.id.clear_image_view);

        if (attrs != null) {
            try {
                TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DRElevatedEditText);
                editText.setHint(ta.getString(R.styleable.DRElevatedEditText_hint));
                ta.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        editText.addTextChangedListener(textWatcher);

        // Emptying the text also goes through the watcher, so the button hides itself and
        // listeners receive an empty string.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    //region EditText custom methods
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * setInputType can replace the typeface, for example with password input types, so the current
     * one is saved and put back.
     */
    public void setInputType(int inputType) {
        Typeface typeface = editText.getTypeface(); //Store typeface
        editText.setInputType(inputType);
        editText.setTypeface(typeface); //Restore typeface
    }

    public void setTransformationMethod(TransformationMethod transformationMethod) {
        editText.setTransformationMethod(transformationMethod);
    }
    //endregion

    //region Text changed events
    public List<OnTextChangedListener> getOnTextChangedListeners() {
        // Returns the live list, not a copy, so changes to it alter who is notified.
        return onTextChangedListeners;
    }

    public void addOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        if (!onTextChangedListeners.contains(onTextChangedListener))
            onTextChangedListeners.add(onTextChangedListener);
    }

    public void removeOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        onTextChangedListeners.remove(onTextChangedListener);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Until the first edit, the clear button keeps whatever visibility the layout gives
            // it.
            clearButton.setVisibility(s.toString().isEmpty() ? View.INVISIBLE : View.VISIBLE);
            for (OnTextChangedListener onTextChangedListener : onTextChangedListeners)
                onTextChangedListener.onTextChanged(s.toString());
        }
    };
    //endregion
}
