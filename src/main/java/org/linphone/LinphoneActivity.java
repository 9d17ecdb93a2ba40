package org.linphone;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main activity that a login reaches.
 */
public class LinphoneActivity extends AppCompatActivity {
}
