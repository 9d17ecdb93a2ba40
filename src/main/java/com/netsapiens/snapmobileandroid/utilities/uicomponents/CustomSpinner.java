/*
 * An AppCompatSpinner with only the constructor that layout inflation uses, which takes the XML
 * attributes.
 */
package com.netsapiens.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The main activity's navigation spinner.
 */
public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
