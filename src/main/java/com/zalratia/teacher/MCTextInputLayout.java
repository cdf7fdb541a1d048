package com.zalratia.teacher;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The app's text input layout, used in XML around an AutoCompleteTextView; callers set its error.
 */
public class MCTextInputLayout extends TextInputLayout {

    /**
     * These mirror TextInputLayout's constructors, so the class can be built in code and inflated
     * from XML, with or without a style attribute.
     */
    public MCTextInputLayout(Context context) {
        super(context);
    }

    public MCTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
