/*
 * Hosts the login screen in one container, and swaps in the subscriber and second-factor screens
 * on the back stack. A default-network callback, registered in onCreate and removed in onDestroy,
 * passes online and offline changes to the login fragment on the UI thread. The login button reads
 * the typed user name and the stored password, records a password login, and starts an ApiSession,
 * whose request either moves on or reports failure by itself. Other code can reach the application
 * context statically and can read an active flag.
 */
package com.netsapiens.snapmobileandroid.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.login.LoginFragment;

import com.google.android.gms.auth.api.credentials.Credential;

import fournet.agileuc3.R;

import model.ApiSession;

import util.PreferenceReader;

/**
 * The launcher: shows the login screen and the screens that a sign-in leads to, and tells the
 * login screen when the network comes and goes.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set in every onCreate; it is null until the first one runs.
     */
    private static Context appContext;

    public LoginFragment loginFragment;
    /**
     * True between onResume and onPause.
     */
    private boolean active = false;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // Network callbacks arrive off the main thread, so the change is posted to the UI
            // thread before it touches the fragment.
            runOnUiThread(() -> onConnectivityChanged(true));
        }

        @Override
        public void onLost(Network network) {
            runOnUiThread(() -> onConnectivityChanged(false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_login);
        // Only a fresh start adds the fragment. After a recreation the fragment manager restores
        // it and this field stays null, hence the null checks below.
        if (savedInstanceState == null) {
            loginFragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.login_container, loginFragment).commit();
        }
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onDestroy() {
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    private void onConnectivityChanged(boolean isOnline) {
        if (loginFragment != null) {
            loginFragment.handleConnectivity(isOnline);
        }
    }

    /**
     * Logs in with the typed user name and the password that the login screen keeps.
     */
    public void onLoginClicked(View view) {
        String username = loginFragment.getTypedUsername().trim();
        // The password comes from the secure preferences, not from the screen, and is "" when none
        // is stored.
        String password = PreferenceReader.getString(PreferenceReader.getSecurePreferences(this),
                getString(R.string.user_preferences_password), "");
        // A user name that is empty after trimming, or no stored password, stops here with a
        // snackbar.
        if (username.isEmpty() || password.isEmpty()) {
            loginFragment.showErrorSnackbar(getString(R.string.missing_credentials));
            return;
        }
        // Recorded as a password login, so isSsoLogin is false afterwards.
        getSharedPreferences(getString(R.string.user_preferences_file_key), MODE_PRIVATE).edit()
                .putString("login_type", "password").apply();
        loginFragment.showSplashScreen();
        loginFragment.saveCredentials();
        // The constructor sends the login request and makes itself the current session, so no
        // reference to the object is needed here.
        new ApiSession(username, password, loginFragment.useDefaultHostname(), null, null, this, false, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result, or a result for another request, leaves the fields as they
        // are.
        if (requestCode == 34 && resultCode == RESULT_OK && data != null && loginFragment != null) {
            loginFragment.fillCredential(data.getParcelableExtra(Credential.EXTRA_KEY));
        }
    }

    public void onNoSubscriber(boolean isRefresh, String token, boolean isGoogle) {
        loginFragment.hideSplashScreen();
        loginFragment.showErrorSnackbar(getString(R.string.no_subscriber_for_account));
    }

    public void showSubscriberFragment(Fragment fragment) {
        showFragment(fragment);
    }

    public void showMfaFragment(Fragment fragment) {
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
        // Replaces what the container shows and adds the change to the back stack, so Back returns
        // to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.login_container, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Auto-login is off when the activity is started with the extra disable_auto_login.
     */
    public boolean isAutoLoginDisabled() {
        return getIntent().getBooleanExtra("disable_auto_login", false);
    }

    /**
     * True when the last login was a Google or Office sign-in.
     */
    public boolean isSsoLogin() {
        String loginType = getSharedPreferences(getString(R.string.user_preferences_file_key), MODE_PRIVATE)
                .getString("login_type", null);
        // A missing login type counts as not SSO.
        return "google".equals(loginType) || "office".equals(loginType);
    }

    public void hideSplash() {
        getWindow().setBackgroundDrawableResource(R.color.login_primary);
    }

    public boolean isActive() {
        return active;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
