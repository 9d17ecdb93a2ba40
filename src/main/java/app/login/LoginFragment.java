/*
 * Runs the login screen. It keeps the form hidden behind a splash image and progress bar, restores
 * the saved username, password and host from a plain and a secure preference store, and fetches a
 * host configuration through GetMlpTask. That configuration supplies the client id and secret and
 * the API host, then triggers a UI-config fetch that shows the Google and Microsoft SSO buttons
 * and may start a Smart Lock credential request. Login then goes one of several ways: saved access
 * and refresh tokens, a quick login with the saved password, a silent Google refresh, or an SSO
 * token exchanged at oauth2/token/. Each way ends by constructing an ApiSession, or by handing off
 * to LoginActivity for subscriber, MFA or no-subscriber screens. The license dialog must be
 * accepted before onResume fetches the host configuration or either SSO sign-in starts.
 */
package app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.contacts.details.MfaFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.netsapiens.snapmobileandroid.login.LoginActivity;

import api.ApiConfig;

import fournet.agileuc3.R;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLogger;

import model.ApiSession;

import subscribers.SubscriberListFragment;

import util.ApiRequest;
import util.PreferenceReader;

import viewmodel.LoginViewModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Implements the three ApiRequest listener interfaces itself so requestOAuthToken can pass this
 * fragment for the success, error and response-code callbacks; the other requests here use
 * anonymous listeners instead.
 */
public class LoginFragment extends Fragment implements ApiRequest.SuccessListener, ApiRequest.ErrorListener, ApiRequest.ResponseCodeListener {

    private EditText userNameEditText;
    private EditText passwordEditText;
    private EditText serverNameEditText;
    private ProgressBar progressBar;
    private LinearLayout loginLayout;
    private ImageView splashImage;
    private ScrollView scrollLayout;
    private RelativeLayout passwordResetLayout;
    private RelativeLayout mainLayout;
    /**
     * Package-private because MsalAuthCallback writes the "accessedSSO" timestamp through it; it
     * is created lazily in several places, so code that reads it runs after onCreateView or
     * onResume.
     */
    SharedPreferences prefs;
    /**
     * Secure store for the password, hostname, access token and refresh token; it stays null if
     * PreferenceReader.getSecurePreferences throws, which is why several methods retry creating it
     * before use.
     */
    private SharedPreferences credentialPrefs;
    private View rightSsoLine;
    private View leftSsoLine;
    private TextView orLoginText;
    private Button googleButton;
    private Button microsoftButton;
    private AlertDialog errorDialog;

    private LoginViewModel viewModel;

    private GoogleSignInClient googleSignInClient;
    private GoogleSignInAccount googleAccount;
    private Snackbar snackbar;
    private CredentialsClient credentialsClient;
    private CredentialRequest credentialRequest;
    /**
     * Set in onCreateView only when username, password and host were all saved and non-empty;
     * handleHostConfig reads it once the host configuration has loaded.
     */
    private boolean quickLoginPending = false;
    /**
     * Set once an SSO subscriber has been handled without MFA, so the non-automatic branch of
     * handleHostConfig keeps the splash up instead of revealing the form.
     */
    private boolean ssoSubscriberChosen = false;
    /**
     * Becomes true only when handleHostConfig reaches its end without an exception; its early
     * returns for automatic logins leave the previous value unchanged.
     */
    private boolean hostConfigLoaded = false;
    /**
     * Comes from the fragment arguments or is set when an SSO sign-in starts; while true,
     * handleHostConfig skips automatic login and applyRemoteConfig skips the Smart Lock request.
     */
    public boolean loginAlreadyAttempted = false;
    public boolean isGoogle;
    /**
     * Latest SSO token: the Google id token or the MSAL access token; it is forwarded to the
     * subscriber chooser, the no-subscriber screen and the MFA screen.
     */
    public String accessToken;
    /**
     * Read from the "login_type" preference in onResume; startGoogleSignIn and startOfficeSignIn
     * write "google" or "office" there.
     */
    private String loginType;
    /**
     * Static so the values survive fragment recreation; handleHostConfig fills them from the
     * server object and onResume restores them from prefs, defaulting to an empty string.
     */
    public static String clientId;
    public static String clientSecret;
    /**
     * Assigned "UC3" in onResume, applyMlpChoice, handleHostConfig and the retry button;
     * fetchLicense does nothing while it is null or empty.
     */
    public static String hostId;
    public boolean mfaRequired = false;
    private AlertDialog mlpDialog;
    static final String[] scopes = {"user.read"};
    /**
     * signOutOffice does nothing while this is null.
     */
    ISingleAccountPublicClientApplication msalClient;
    /**
     * Set when handleHostConfig starts a token or quick login so applyRemoteConfig does not also
     * start a Smart Lock request.
     */
    public boolean accessTokenLoginPending = false;
    public static boolean resumed = false;
    /**
     * Set before each Smart Lock request and cleared only when a saveCredentials attempt
     * completes; while set, applyRemoteConfig requests no further credentials.
     */
    public static boolean credentialRequestActive = false;
    /**
     * When true, onResume calls showSplashScreen, which hides the form.
     */
    public static boolean showFormOnResume = false;
    private final int defaultState = 0;


    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * The result of the resolution goes to the activity's onActivityResult, not this fragment's,
     * because the activity starts it; a detached fragment or null exception does nothing, and a
     * send failure is only logged.
     */
    private void showResolution(ResolvableApiException resolvable, int requestCode) {
        if (resolvable != null && getActivity() != null) {
            try {
                resolvable.startResolutionForResult(getActivity(), requestCode);
            }
            catch (IntentSender.SendIntentException se) {
                AppLogger.error("LoginFragment", "Failed to send resolution.", se);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.assistant_login, container, false);

        // The view model is used only in onPause, to save hostId.
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);

        // requestIdToken with the server client id is what makes GoogleSignInAccount.getIdToken
        // return a token that exchangeToken can send to the server.
        googleSignInClient = GoogleSignIn.getClient(getActivity(), new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.google_server_client_id)).build());

        // Construct a CredentialsClient
        credentialsClient = Credentials.getClient(getContext());

        // Construct a Credential Retrieval request
        credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        // A failure here leaves credentialPrefs null; the restore below then skips the saved
        // password and host.
        if (credentialPrefs == null) {
            try {
                credentialPrefs = PreferenceReader.getSecurePreferences(this.getContext());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        }

        // Lets the creator suppress automatic token, quick-login and Smart Lock attempts by
        // passing loginAlreadyAttempted in the arguments.
        if (getArguments() != null) {
            loginAlreadyAttempted = getArguments().getBoolean("loginAlreadyAttempted", false);
        }

        scrollLayout = view.findViewById(R.id.login_scroll_layout);

        googleButton = view.findViewById(R.id.googleSSOButton);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGoogleSignIn();
            }
        });

        microsoftButton = view.findViewById(R.id.microsoftSSOButton);
        microsoftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false means the first attempt; signOutOffice later restarts with true after a
                // failed authentication.
                startOfficeSignIn(false);
            }
        });

        mainLayout = view.findViewById(R.id.relative_layout);
        passwordResetLayout = view.findViewById(R.id.password_reset_layout);

        userNameEditText = view.findViewById(R.id.UserNameEditText);
        // Every keystroke saves the trimmed username to the plain prefs, so the value survives
        // recreation and is what requestOAuthToken and saveCredentials read.
        userNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher can fire while the fragment is detached, for example from setText
                // during restore, so a missing context skips the save.
                if (getContext() == null) {
                    return;
                }
                if (prefs == null) {
                    prefs = getContext().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                }
                if (prefs != null) {
                    prefs.edit().putString(getString(R.string.user_preferences_username), userNameEditText.getText().toString().trim()).apply();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText = view.findViewById(R.id.PasswordEditText);
        // Mirrors the username watcher but writes the trimmed password to the secure store,
        // creating it first if needed.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getContext() == null) {
                    return;
                }
                if (credentialPrefs == null) {
                    try {
                        credentialPrefs = PreferenceReader.getSecurePreferences(getContext());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (credentialPrefs != null) {
                    credentialPrefs.edit().putString(getString(R.string.user_preferences_password), passwordEditText.getText().toString().trim()).apply();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Password input types can switch the field to a monospace face; resetting it keeps this
        // field in the same typeface as the others.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action submits through LoginActivity and returns true to
                // consume the event; any other action returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_GO && getActivity() != null) {
                    ( (LoginActivity) getActivity()).onLoginClicked(passwordEditText);
                    return true;
                }
                return false;
            }
        });


        serverNameEditText = view.findViewById(R.id.ServerNameEditText);
        orLoginText = view.findViewById(R.id.or_login);
        leftSsoLine = view.findViewById(R.id.left_line_sso);
        rightSsoLine = view.findViewById(R.id.right_line_sso);
        loginLayout = view.findViewById(R.id.loginLayout);
        splashImage = view.findViewById(R.id.splash_image);
        progressBar = view.findViewById(R.id.progressBar);

        // The form stays hidden behind the splash and progress bar until hideSplashScreen is
        // called.
        showSplashScreen();

        // Retrieve saved preferences, and pre-populate user fields with the saved values
        SharedPreferences standardPrefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // The username lives in the plain prefs while the password and host come from the secure
        // store, so without the secure store only the username is found.
        String username = PreferenceReader.getString(standardPrefs, getString(R.string.user_preferences_username), null);
        String password = null;
        String savedHost = null;
        if (credentialPrefs != null) {
            password = PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_password), null);
            savedHost = PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_hostname), null);
        }

        // Quick login needs all three values non-empty; for example username "a", password "" and
        // host "UC3" fail this test, and since the password is not null the else branch prefills
        // nothing.
        if (username != null && password != null && savedHost != null
                && !"".equals(savedHost) && !"".equals(username) && !"".equals(password)) {

            // setText fires the text watchers above, which write the same trimmed values back into
            // the preference stores.
            serverNameEditText.setText(savedHost);
            userNameEditText.setText(username);
            passwordEditText.setText(password);

            showSplashScreen();
            // The login itself waits for handleHostConfig, which needs the client id and secret
            // from the host configuration first.
            quickLoginPending = true;
        }
        else {
            // Only when no password was ever stored are the username and host copied into the
            // form.
            if (password == null) {
                userNameEditText.setText(username);
                serverNameEditText.setText(savedHost);
            }
        }



        // This runs after the restore, so the server field always ends up holding "UC3" and
        // hidden, whatever host was saved.
        prefillServerName(view);

        applyLoginTheme(view);

        return view;
    }

    /**
     * getIdentifier returns 0 when the named color resource does not exist, so the background is
     * only replaced when "login_primary" is defined.
     */
    public void applyLoginTheme(View view) {

        // Set login background color
        int color = getResources().getIdentifier("login_primary", "color", getActivity().getPackageName());
        if (color != 0) {
            scrollLayout.setBackgroundResource(color);
        }

        // Login button background drawable
        int selectedColor = getResources().getIdentifier("login_secondary", "color", getActivity().getPackageName());

        if (selectedColor != 0) {
            // RoundRectShape takes an x and a y radius for each of the four corners, hence eight
            // equal entries.
            float radii[] = { getResources().getDimension(R.dimen.login_button_radii),
                    getResources().getDimension(R.dimen.login_button_radii),
                    getResources().getDimension(R.dimen.login_button_radii),
                    getResources().getDimension(R.dimen.login_button_radii),
                    getResources().getDimension(R.dimen.login_button_radii),
                    getResources().getDimension(R.dimen.login_button_radii),
                    getResources().getDimension(R.dimen.login_button_radii),
                    getResources().getDimension(R.dimen.login_button_radii)
            };

            RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);

            ShapeDrawable shapeDrawable = new ShapeDrawable();
            shapeDrawable.setShape(roundRectShape);
            shapeDrawable.getPaint().setColor(getResources().getColor(selectedColor));
        }

        // Set login text color (white for dark backgrounds, black for light backgrounds)
        int textColor;
        // When isDarkColor returns true the text is black; otherwise it is white and the three
        // hints use transparent_white.
        if(isDarkColor(ContextCompat.getColor(getActivity(), R.color.login_primary))) {
            textColor = ContextCompat.getColor(getActivity(), R.color.black);
        }
        else {
            textColor = ContextCompat.getColor(getActivity(), R.color.white);

            int hintColor = ContextCompat.getColor(getActivity(), R.color.transparent_white);
            serverNameEditText = view.findViewById(R.id.ServerNameEditText);
            serverNameEditText.setHintTextColor(hintColor);
            userNameEditText = view.findViewById(R.id.UserNameEditText);
            userNameEditText.setHintTextColor(hintColor);
            passwordEditText = view.findViewById(R.id.PasswordEditText);
            passwordEditText.setHintTextColor(hintColor);
        }

        ((TextView) view.findViewById(R.id.forgot_login_text)).setTextColor(textColor);
        ((TextView) view.findViewById(R.id.forgot_password_text)).setTextColor(textColor);

        serverNameEditText = view.findViewById(R.id.ServerNameEditText);
        serverNameEditText.setTextColor(textColor);
        // mutate() gives this field its own copy of the background drawable, so the tint does not
        // spread to other views sharing the same drawable state.
        serverNameEditText.getBackground().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

        userNameEditText = view.findViewById(R.id.UserNameEditText);
        userNameEditText.setTextColor(textColor);
        userNameEditText.getBackground().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

        passwordEditText = view.findViewById(R.id.PasswordEditText);
        passwordEditText.setTextColor(textColor);
        passwordEditText.getBackground().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);


        // The prompt is the localized log_in_to string followed by " UC3".
        String loginText = this.getResources().getString(R.string.log_in_to) + " UC3";
        TextView loginPromptText = view.findViewById(R.id.login_prompt_text);
        loginPromptText.setText(loginText);

    }

    /**
     * Computes 1 minus the weighted luma (0.299R + 0.587G + 0.114B) / 255 and returns true when
     * that is below 0.5; white (255,255,255) gives 0 and returns true, black gives 1 and returns
     * false.
     */
    public boolean isDarkColor(int color) {
        double lightness = (1 - ((0.299 * Color.red(color)) + (0.587 * Color.green(color)) + (0.114 * Color.blue(color))) / 255);
        return lightness < 0.5;
    }

    /**
     * The "accepted_mlp_dialog" flag is written only by the accept button, so this stays true
     * after a decline; it needs an attached activity to create prefs.
     */
    public boolean needsMlpAcceptance() {
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        }
        boolean mlpAccepted = PreferenceReader.getBoolean(prefs, "accepted_mlp_dialog", false);

        return !mlpAccepted;
    }

    /**
     * Returns early when detached or already showing, so the calls from onResume and both SSO
     * buttons never stack dialogs; setCancelable(false) forces a choice.
     */
    public void showMlpDialog() {
        if (getContext() == null) {
            return;
        }

        if (mlpDialog != null) {
            if (mlpDialog.isShowing()) {
                return;
            }
        }

        mlpDialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.mlp_dialog_title))
                .setMessage(getString(R.string.mlp_dialog_message))
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only accepting persists the flag; declining merely closes the
                                // dialog, so it appears again on the next resume or SSO tap.
                                prefs.edit().putBoolean("accepted_mlp_dialog", true).apply();
                                applyMlpChoice(true);
                            }
                        })
                        .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                applyMlpChoice(false);
                            }
                        })
                .setCancelable(false)
                .create();

        mlpDialog.show();
    }

    /**
     * On accept this reveals the password-reset layout and starts the host-configuration fetch; on
     * decline the screen stays without a configuration.
     */
    private void applyMlpChoice(boolean accepted) {
        if (credentialPrefs == null) {
            try {
                credentialPrefs = PreferenceReader.getSecurePreferences(getContext());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_hostname), null);

        if (!"UC3".equals("")) {
            hostId = "UC3";
        }

        if (accepted) {
            passwordResetLayout.setVisibility(View.VISIBLE);
            fetchLicense();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one startGoogleSignIn passes to startActivityForResult; the Smart
        // Lock codes 34 and 35 are started on the activity, so they never reach this method.
        if (requestCode == 0) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }

    }


    /**
     * Uses loginLayout and splashImage without null checks, so it must run only after onCreateView
     * has found the views; it also hides the keyboard so it does not cover the splash.
     */
    public void showSplashScreen() {
        loginLayout.setVisibility(LinearLayout.GONE);
        splashImage.setVisibility(ImageView.VISIBLE);

        if (progressBar != null) {
            progressBar.bringToFront();
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        hideKeyboard();
    }

    /**
     * Any failure, such as a detached activity or missing window token, is caught and printed so
     * hiding the keyboard never breaks the caller.
     */
    private void hideKeyboard() {
        try {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordEditText.getWindowToken(),0);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The license check comes first because the sign-in would have no client id or secret for the
     * token exchange before the host configuration loads.
     */
    private void startGoogleSignIn() {
        if (needsMlpAcceptance()) {
            showMlpDialog();
            return;
        }
        passwordResetLayout.setVisibility(View.VISIBLE);
        isGoogle = true;
        // Set before leaving for the sign-in screen so that the onResume and handleHostConfig run
        // on return does not also start an automatic login.
        loginAlreadyAttempted = true;
        prefs.edit().putString("login_type", "google").apply();
        if (googleSignInClient != null) {
            final Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 0);
        }
    }

    private void startOfficeSignIn(boolean useAccount) {

        if (getActivity() == null) {
            return;
        }

        if (needsMlpAcceptance()) {
            showMlpDialog();
            return;
        }

        passwordResetLayout.setVisibility(View.VISIBLE);
        isGoogle = false;
        loginAlreadyAttempted = true;
        prefs.edit().putString("login_type", "office").apply();
        // The MSAL single-account client is built asynchronously from the raw auth config;
        // OfficeSignInListener receives this fragment and the useAccount flag.
        PublicClientApplication.createSingleAccountPublicClientApplication(getActivity(), R.raw.auth_config_single_account, new OfficeSignInListener(this, useAccount));

    }

    /**
     * Used by MsalAuthCallback after a first failure: a successful sign-out restarts sign-in with
     * useAccount true, and a failed sign-out shows the error snackbar.
     */
    final void signOutOffice() {
        if (msalClient != null) {
            msalClient.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                @Override
                public void onError(MsalException exception) {
                    showErrorSnackbar(getString(R.string.office_sso_auth_failed));
                }
                @Override
                public void onSignOut() {
                    startOfficeSignIn(true);
                }
            });
        }
    }

    /**
     * Sends the SSO token with the client id and secret to the API's oauth2/token/ endpoint, using
     * grant_type "google" or "office" to name the provider.
     */
    final void exchangeToken(boolean isGoogle, String token){

        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", isGoogle ? "google" : "office");
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", token);

        String url = ApiSession.instance.getApiUrl() + "oauth2/token/";
        ApiRequest.send(this.getContext(), url, params, new ApiRequest.SuccessListener() {
            @Override
            public void onSuccess(String response, int requestCode, Object requestData) {
                // A body that is not JSON leaves responseObj null, which handleSsoSubscribers
                // treats like a network error and reports as no subscriber found.
                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                handleSsoSubscribers(responseObj);
            }
        }, new ApiRequest.ErrorListener() {
            @Override
            public void onError(VolleyError error, int requestCode, Object requestData) {
                handleSsoSubscribers(null);
            }
        }, new ApiRequest.ResponseCodeListener() {
            @Override
            public void onResponseCode(NetworkResponse networkResponse, int requestCode, Object requestData) {
            }
        });
    }

    /**
     * Chooses among three outcomes: a "subscribers" key opens the chooser, scope "no_subscriber"
     * opens the no-subscriber screen, and anything else is logged in as a single subscriber; a
     * missing "scope" throws and is only printed.
     */
    public void handleSsoSubscribers(JSONObject subscribers) {
        if (subscribers == null) {
            showErrorSnackbar(getString(R.string.no_sso_subscriber_found));
            return;
        }

        try {
            if (subscribers.has("subscribers")) {
                showSubscriberChooser(subscribers);
                return;
            }

            if (subscribers.get("scope").equals("no_subscriber")) {
                openNoSubscriberScreen();
            }
            else {
                loginSingleSubscriber(subscribers);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes false with the current token and provider flag to LoginActivity.
     */
    private void openNoSubscriberScreen() {
        ((LoginActivity) getActivity()).onNoSubscriber(false, accessToken, isGoogle);
    }

    private void loginSingleSubscriber(JSONObject subscriber) {
        // The subscriber object carries tokens, so it is not logged
        AppLogger.debug("Subscriber response", "one subscriber");
        handleSubscriberSelection(subscriber, (LoginActivity) getActivity());
    }

    /**
     * The chooser receives the whole response as text plus the provider flag and token, so it can
     * finish the login itself.
     */
    private void showSubscriberChooser(JSONObject subscribers) {
        AppLogger.debug("Subscriber response", "multiple subscribers: " + subscribers.toString());

        Bundle args = new Bundle();
        args.putString("Subscribers", subscribers.toString());
        args.putBoolean("isGoogle", isGoogle);
        args.putString("token", accessToken);
        SubscriberListFragment subscriberListFragment = new SubscriberListFragment();
        subscriberListFragment.setArguments(args);
        ((LoginActivity) getActivity()).showSubscriberFragment(subscriberListFragment);
    }

    /**
     * getResult(ApiException.class) throws when sign-in was cancelled or failed; that case is only
     * logged and the screen is left as it is.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleAccount = account;
            accessToken = account.getIdToken();

            // Records when SSO was last used before the exchange starts.
            prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
            exchangeToken(true, account.getIdToken());
        } catch (ApiException e) {
            AppLogger.info("TAG", "signInResult:failed code=" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Caches the last Google account, which may be null when nobody has signed in on this
        // device.
        googleAccount = GoogleSignIn.getLastSignedInAccount(getContext());
    }

    private void verifyRedirectUri() {

        if (this.getContext() == null) {
            return;
        }

        final String currentPackage = this.getContext().getPackageName();

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(currentPackage, PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                // NO_WRAP keeps the Base64 text on one line so it can be used as a single URI path
                // segment.
                String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                Uri uriFromPackageAndSignature = new Uri.Builder()
                        .scheme("msauth")
                        .authority(currentPackage)
                        .appendPath(currentSignature)
                        .build();

                // readRedirectUri returns "" on failure, which never matches the built URI, so the
                // mismatch warning is logged.
                String redirectUriFromConf = readRedirectUri();

                if (redirectUriFromConf.equalsIgnoreCase(uriFromPackageAndSignature.toString())) {
                    AppLogger.debug("LoginFragment", "The redirect uri in the auth_config_single_account.json file and the one generated from the package name and signature hash match!");
                    return;
                }
                else {
                    AppLogger.warn("LoginFragment", "The redirect uri in the configuration file doesn't match with the one generated with package name and signature hash. The redirect uri in the auth_config_single_account.json file is: " + redirectUriFromConf + ", and the expected redirect uri is: " + uriFromPackageAndSignature);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the raw auth config as UTF-8 in 1024-character chunks and returns its redirect_uri; a
     * read, parse or missing-key failure returns an empty string.
     */
    private String readRedirectUri() {
        String jsonString = "";

        try {
            InputStream in = getResources().openRawResource(R.raw.auth_config_single_account);
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            jsonString = writer.toString();

            JSONObject jo = new JSONObject(jsonString);
            return jo.getString("redirect_uri");
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Prefers the live base URL from ApiSession and otherwise falls back to the saved
     * "api_hostname"; the reply goes to this fragment's onSuccess, onError and onResponseCode.
     */
    private void requestOAuthToken(String type, String token) {

        String username = PreferenceReader.getString(prefs, getString(R.string.user_preferences_username), null);
        String url = null;

        if (ApiSession.getBaseUrl() != null
                && !ApiSession.getBaseUrl().equals("")) {
            url = ApiSession.getBaseUrl();
        }
        else {
            url = PreferenceReader.getString(prefs, "api_hostname", null);
        }

        url += "oauth2/token/";

        HashMap<String,String> params = buildTokenParams(type, username, token);
        ApiRequest.send(this.getContext(), url, params, this,
                this, this);
    }

    /**
     * Same fields as exchangeToken plus the saved username; here the grant type is passed in by
     * the caller.
     */
    private HashMap<String, String> buildTokenParams(String type, String username, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", type);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("idtoken", token);
        params.put("username", username);

        return params;
    }

    /**
     * Builds a dialog offering dismiss, retry, which resets hostId and fetches the host
     * configuration again, and send-logs; it is stored in errorDialog so onPause and
     * handleConnectivity can dismiss it.
     */
    private void showLoginError() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(this.getString(R.string.login_error));

        builder.setMessage(buildErrorMessage());

        builder.setCancelable(true);

        builder.setNegativeButton(getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(getString(R.string.retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hostId = "UC3";
                        fetchLicense();
                        dialog.cancel();
                    }
                });


        builder.setNeutralButton(getString(R.string.send_logs),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogger.sendLogs(getActivity(), "Logs sent from login process");
                        errorDialog.dismiss();
                    }
                });

        errorDialog = builder.create();

        errorDialog.show();
    }

    /**
     * Does nothing without a hostId; otherwise points ApiSession at that host and fetches its
     * configuration, which handleHostConfig then processes.
     */
    private void fetchLicense() {

        if (hostId == null || hostId.equals("")) {
            return;
        }

        ApiSession.instance.hostName = hostId;

        GetMlpTask.start(this.getContext(), new ApiRequest.SuccessListener() {
            @Override
            public void onSuccess(String response, int requestCode, Object requestData) {
                JSONObject jsonObject = null;
                try {
                    // A body that is not JSON becomes null and is reported as an invalid host.
                    jsonObject = new JSONObject(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handleHostConfig(jsonObject);
            }
        }, new ApiRequest.ErrorListener() {
            @Override
            public void onError(VolleyError error, int requestCode, Object requestData) {
                // No network response at all, such as an unreachable server, reveals the form and
                // shows the retry dialog.
                if (error == null || error.networkResponse == null) {
                    hideSplashScreen();
                    showLoginError();
                    return;
                }

                // Integer division picks the status class: 503 / 100 = 5 shows the retry dialog,
                // while 404 / 100 = 4 goes to handleHostConfig(null) and the invalid-host
                // snackbar.
                if (error.networkResponse.statusCode / 100 == 5) {
                    showLoginError();
                }
                else {
                    handleHostConfig(null);
                }

                if (error.networkResponse.headers != null) {
                    AppLogger.warn("Volley Error getLicenseTask", error.getMessage() + " " + error.networkResponse.headers.toString());
                }
                else if (error.getMessage() != null) {
                    AppLogger.warn("Volley error getLicenseTask", error.getMessage());
                }
            }
        }, new ApiRequest.ResponseCodeListener() {
            @Override
            public void onResponseCode(NetworkResponse networkResponse, int requestCode, Object requestData) {
            }
        });
    }

    /**
     * Central step after the host configuration loads: it stores the client credentials and server
     * settings, then decides the login path in order: saved tokens for non-SSO, silent Google
     * refresh for Google SSO, quick login, otherwise reveal the form.
     */
    public void handleHostConfig(JSONObject hostConfig) {

        if (hostConfig == null) {
            hostConfigLoaded = false;
            hideSplashScreen();
            showErrorSnackbar(getString(R.string.invalid_host));
        }
        else {
            try {
                // A missing or non-object "server" throws here; the catch below marks the
                // configuration as not loaded and leaves the splash showing.
                JSONObject serverConfig = (JSONObject) hostConfig.get("server");
                // Logs a copy made by a toString round trip, so removing the client keys for the
                // log does not touch hostConfig.
                AppLogger.debug("JSONReturn MLP", sanitizeResponseForLog(new JSONObject(hostConfig.toString())));
                clientId = serverConfig.getString("client_id");
                clientSecret = serverConfig.getString("client_secret");

                // Persist client credentials
                prefs.edit().putString(getString(R.string.user_preferences_client_id), clientId).apply();
                prefs.edit().putString(getString(R.string.user_preferences_client_secret), clientSecret).apply();

                // saveServerConfig also starts the UI-config fetch that decides which SSO buttons
                // appear.
                saveServerConfig(serverConfig);

                clearPendingState();

                PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_hostname), null);
                String savedUserName = PreferenceReader.getString(prefs, getString(R.string.user_preferences_username), null);
                String savedPassword = PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_password), null);

                hostId = "UC3";

                String accessToken = PreferenceReader.getString(credentialPrefs, "accesstoken", null);
                String refreshToken = PreferenceReader.getString(credentialPrefs, "refreshtoken", null);

                // Automatic login needs the secure store, no earlier attempt and LoginActivity not
                // disabling auto-login; the cast assumes the host activity is LoginActivity.
                if (credentialPrefs != null && !loginAlreadyAttempted && !((LoginActivity)getActivity()).isAutoLoginDisabled()) {
                    // Token login needs a saved username and both tokens and is skipped for SSO
                    // logins, which refresh through their provider instead.
                    if (savedUserName != null && accessToken != null && refreshToken != null && !loginAlreadyAttempted && !((LoginActivity)getActivity()).isSsoLogin()) {
                        AppLogger.debug("access token login", "true");
                        accessTokenLoginPending = true;
                        new ApiSession(savedUserName, savedPassword, hostId, accessToken, refreshToken, (LoginActivity)getActivity(), true, false);
                        showSplashScreen();
                        return;
                    }
                    // Google SSO users get a fresh id token silently, which requestOAuthToken
                    // exchanges through this fragment's listener callbacks.
                    if (((LoginActivity)getActivity()).isSsoLogin() && loginType != null && loginType.equals("google")) {
                        showSplashScreen();
                        refreshGoogleToken();
                        return;
                    }
                    // Quick login reuses the saved username and password, passing false where the
                    // token login passes true.
                    if (quickLoginPending && !loginAlreadyAttempted) {
                        AppLogger.debug("quicklogin", "true");
                        accessTokenLoginPending = true;
                        new ApiSession(savedUserName, savedPassword, hostId, accessToken, refreshToken, (LoginActivity) getActivity(), false, false);
                        showSplashScreen();
                        return;
                    }
                    hideSplashScreen();
                }
                else {
                    // With automatic login off, the form appears unless an SSO subscriber has
                    // already been chosen, so the splash stays while that session starts.
                    if (!ssoSubscriberChosen) {
                        hideSplashScreen();
                    }
                }
                hostConfigLoaded = true;

            }
            catch (Exception e) {
                e.printStackTrace();
                hostConfigLoaded = false;
            }
        }

    }

    /**
     * Strips client_id and client_secret from the "server" object of the copy it is given; a
     * missing "server" yields a fixed placeholder string instead.
     */
    private String sanitizeResponseForLog(JSONObject hostConfig) {
        String sanitizedString = null;
        try {
            JSONObject serverConfig = hostConfig.getJSONObject("server");
            serverConfig.remove("client_id");
            serverConfig.remove("client_secret");
            hostConfig.put("server", serverConfig);

            sanitizedString = hostConfig.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            sanitizedString = "Null MLP object, or parsing error";
        }

        return sanitizedString;
    }

    /**
     * Reverses showSplashScreen. The form is brought to the front so it sits above the splash views.
     */
    public void hideSplashScreen() {
        AppLogger.debug("LoginFragment", "hideSplashScreen");

        // LoginActivity also keeps a splash of its own, which it is asked to hide first.
        if (getActivity() != null) {
            ((LoginActivity) getActivity()).hideSplash();
        }

        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.GONE);
        }

        if (splashImage != null) {
            splashImage.setVisibility(ImageView.GONE);
        }

        loginLayout.bringToFront();
        loginLayout.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * With MFA required, the subscriber JSON is not used: the client credentials, token and
     * provider go to MfaFragment and the provider is saved as "mfa_vendor". Otherwise the
     * subscriber's login and tokens start a session.
     */
    public void handleSubscriberSelection(JSONObject subscriber, LoginActivity loginActivity) {

        if (mfaRequired) {
            Bundle args = new Bundle();
            args.putString("clientID", clientId);
            args.putString("clientSecret", clientSecret);
            args.putBoolean("isGoogle", isGoogle);
            args.putString("accessToken", accessToken);
            args.putBoolean("isRefresh", false);

            prefs.edit().putString("mfa_vendor", (isGoogle) ? "google" : "office").apply();

            MfaFragment mfaFragment = new MfaFragment();
            mfaFragment.setArguments(args);
            ((LoginActivity)getActivity()).showMfaFragment(mfaFragment);
        }

        else {
            AppLogger.debug("After SSO Subscriber chosen", "LoginFragment");
            ssoSubscriberChosen = true;
            try {

                // The fragment may be detached by now, so the hostname key is resolved through the
                // application context from LoginActivity.
                Context context = (getContext() != null) ? getContext() : LoginActivity.getAppContext();

                String savedUserName = subscriber.getString("login");
                String savedPassword = null;
                String savedHost = hostId;
                String accessToken = subscriber.getString("access_token");
                String refreshToken = subscriber.getString("refresh_token");

                try {
                    if (credentialPrefs == null) {
                        credentialPrefs = PreferenceReader.getSecurePreferences(getContext());
                    }

                    // Saving the host and tokens lets a later handleHostConfig take the
                    // token-login path without signing in again.
                    credentialPrefs.edit().putString(context.getString(R.string.user_preferences_hostname), savedHost).apply();
                    credentialPrefs.edit().putString("accesstoken", accessToken).apply();
                    credentialPrefs.edit().putString("refreshtoken", refreshToken).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Uses the activity passed in rather than getActivity(), so this still works when
                // called while the fragment is detached.
                new ApiSession(savedUserName, savedPassword, savedHost, accessToken, refreshToken, loginActivity, true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            showSplashScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Open dialogs are dismissed so they do not stay attached to a paused activity;
        // showMlpDialog recreates the license dialog on resume if it is still needed.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (mlpDialog != null && mlpDialog.isShowing()) {
            mlpDialog.dismiss();
        }

        if (viewModel != null) {
            // The view model keeps hostId across configuration changes.
            viewModel.saveHostId(hostId);
        }

        resumed = false;
    }

    /**
     * Restores the login type, API URL and client credentials from prefs, registers itself with
     * LoginActivity, then either shows the license dialog over a visible form or reveals the form
     * unless "logged_in" is set and refetches the host configuration.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        if(credentialPrefs ==  null) {
            try {
                credentialPrefs = PreferenceReader.getSecurePreferences(this.getContext());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        }
        PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_hostname), null);

        loginType = PreferenceReader.getString(prefs, "login_type", null);
        String prevApiHost = PreferenceReader.getString(prefs, "api_hostname", null);
        // The empty-string defaults keep the static fields non-null after a resume even before any
        // configuration has been saved.
        clientId = PreferenceReader.getString(prefs, getString(R.string.user_preferences_client_id), "");
        clientSecret = PreferenceReader.getString(prefs, getString(R.string.user_preferences_client_secret), "");

        // Only a saved, non-empty API URL replaces the session's current one.
        if (prevApiHost != null && !prevApiHost.equals("")) {
            ApiSession.instance.apiUrl = prevApiHost;
        }
        String companyId = "UC3";

        if (!companyId.equals("")) {
            hostId = companyId;
        }

        AppLogger.debug("onResume Host ID", " " + hostId);

        if (showFormOnResume) {
            showSplashScreen();
        }

        if (getActivity() != null) {
            ((LoginActivity) getActivity()).loginFragment = this;
        }

        verifyRedirectUri();

        if (needsMlpAcceptance()) {
            hideSplashScreen();
            showMlpDialog();
        }
        else {
            passwordResetLayout.setVisibility(View.VISIBLE);
            // When the default prefs say the user is logged in, the splash stays up while
            // fetchLicense and handleHostConfig resume the session.
            if (!PreferenceReader.getBoolean(PreferenceManager.getDefaultSharedPreferences(this.getContext()), "logged_in", false)) {
                hideSplashScreen();
            }
            fetchLicense();
        }

    }

    public void showErrorSnackbar(String errorText) {
        showSnackbar(errorText,null,null);
    }

    /**
     * Offline dismisses any error dialog and shows an indefinite snackbar whose action opens the
     * wireless settings; coming back online dismisses the stored snackbar.
     */
    public void handleConnectivity(boolean isOnline) {

        if (!isOnline) {
            if (errorDialog != null) {
                if (errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
            }
            if (getContext() != null) {
                showSnackbar(getString(R.string.no_internet_connection_error_message),getString(R.string.button_network_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                });
            }
        }
        else {
            if (!hostConfigLoaded && (errorDialog == null || !errorDialog.isShowing()) && getActivity() != null && ((LoginActivity)getActivity()).isActive()) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
            else {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }

        }

    }

    /**
     * Only action snackbars are indefinite and kept in the field, so handleConnectivity can
     * dismiss them later; short ones are not kept, and a null text shows nothing.
     */
    private void showSnackbar(String text, String actionText, View.OnClickListener clickListener) {

        if (text == null) {
            return;
        }

        if (actionText != null && clickListener != null) {
            snackbar = Snackbar.make(mainLayout, text, Snackbar.LENGTH_INDEFINITE)
                    .setAction(actionText, clickListener);
            snackbar.show();
        }
        else {
            Snackbar.make(mainLayout, text, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins the connectivity message, a blank line and the license message, then shrinks the
     * license part to 75%; with a 10-character connectivity text the span starts at 12.
     */
    private Spanned buildErrorMessage() {

        String mlpErrorMessage = getString(R.string.mlp_error_message);
        String connErrorMessage = getString(R.string.connectivity_error_message) + "\n\n" + mlpErrorMessage;

        // indexOf finds the first occurrence, which is the appended copy unless the license text
        // also appears inside the connectivity message.
        int mlpStartPosition = connErrorMessage.indexOf(mlpErrorMessage);
        int messageLength = mlpErrorMessage.length();

        SpannableString smallerErrorMessage = new SpannableString(connErrorMessage);
        smallerErrorMessage.setSpan(new RelativeSizeSpan(0.75f), mlpStartPosition, mlpStartPosition + messageLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return smallerErrorMessage;
    }

    @Override
    public void onSuccess(String response, int requestCode, Object requestData) {

        // Any non-null body goes to finishLogin, which parses it and handles failure itself; the
        // status code is not checked here.
        if (response != null) {

            AppLogger.log("Volley Response Tokens is not null, calling finishLogin");

            finishLogin(response);
        }
    }

    @Override
    public void onError(VolleyError error, int requestCode, Object requestData) {
        // Without a network response nothing is shown and the splash stays as it was.
        if (error == null || error.networkResponse == null) {
            return;
        }

        if (error.networkResponse.headers != null) {
            AppLogger.warn("Volley Error Tokens", error.getMessage() + " " + error.networkResponse.headers.toString());
        }
        else if (error.getMessage() != null) {
            AppLogger.warn("Volley error tokens", error.getMessage());
        }
        hideSplashScreen();
        showErrorSnackbar(getString(R.string.session_expired));
    }

    @Override
    public void onResponseCode(NetworkResponse networkResponse, int requestCode, Object requestData) {

        if (networkResponse != null) {
            AppLogger.debug("Volley response code token refresh", networkResponse.statusCode + networkResponse.headers.toString());
        }
    }

    /**
     * Expects uid, access_token and refresh_token in the body; the host falls back to the stored
     * hostname when hostId is empty, and the tokens are saved before the session is created.
     */
    private void finishLogin(String response) {
        JSONObject responseObj = null;
        try {
            responseObj = new JSONObject(response);
            String savedUserName = responseObj.getString("uid");
            String savedPassword = null;

            String savedHost= hostId;
            if (savedHost == null || savedHost.equals("")) {
                savedHost = PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_hostname), null);
            }

            String accessToken = responseObj.getString("access_token");
            String refreshToken = responseObj.getString("refresh_token");

            try {
                if (credentialPrefs == null) {
                    credentialPrefs = PreferenceReader.getSecurePreferences(getContext());
                }

                credentialPrefs.edit().putString(getString(R.string.user_preferences_hostname), savedHost).apply();
                credentialPrefs.edit().putString("accesstoken", accessToken).apply();
                credentialPrefs.edit().putString("refreshtoken", refreshToken).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            new ApiSession(savedUserName, savedPassword, savedHost, accessToken, refreshToken, (LoginActivity) getActivity(), true, false);
        } catch (Exception e) {
            // A missing field or a body that is not JSON lands here and brings back the form with
            // the session-expired message.
            e.printStackTrace();
            hideSplashScreen();
            showErrorSnackbar(getString(R.string.session_expired));
        }
    }

    public void fillCredential(Credential credential) {
        // Credential Manager was retrieved, so use it to set the user name and password fields.
        if (credential != null) {
            AppLogger.debug("onCredentialRetrieved", "Logging in with Smart Lock user");
            userNameEditText.setText(credential.getId().trim());

            if (credential.getPassword() != null) {
                // A Smart Lock credential can come without a password, in which case only the
                // username is filled.
                passwordEditText.setText(credential.getPassword().trim());
            }
        }
    }

    private void clearPendingState() {
    }

    /**
     * Moving focus to the scroll container means no text field starts focused once the server
     * field is hidden.
     */
    public void prefillServerName(View view) {
        serverNameEditText.setText("UC3");
        serverNameEditText.setVisibility(View.GONE);
        scrollLayout.requestFocus();
    }

    private void requestSmartLockCredential() {
        // The flag is set before the request so applyRemoteConfig cannot start a second one;
        // nothing in this method clears it.
        credentialRequestActive = true;
        credentialsClient.request(credentialRequest).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
            @Override
            public void onComplete(Task<CredentialRequestResponse> task) {

                if (task.isSuccessful()) {
                    // Credentials were read successfully
                    fillCredential(task.getResult().getCredential());
                    return;
                }

                Exception e = task.getException();
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    // Request code 34 starts the account-picker resolution on the activity.
                    showResolution(rae, 34);

                } else if (e instanceof ApiException) {
                    AppLogger.error("LoginFragment", "Unsuccessful credential request.", e);
                    ApiException api = (ApiException) e;

                    if (api.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                        AppLogger.debug("LoginFragment", "Sign in required for Smart Lock");
                    }
                }
            }
        });
    }

    /**
     * Each key is optional; any exception skips the rest, including the UI-config fetch at the
     * end.
     */
    private void saveServerConfig(JSONObject serverConfig) {
        try {
            if (serverConfig.has("client_secret")) {
                ApiSession.instance.clientSecret = serverConfig.getString("client_secret");
                prefs.edit().putString(this.getString(R.string.user_preferences_client_secret), ApiSession.instance.clientSecret).apply();
            }
            if (serverConfig.has("client_id")) {
                ApiSession.instance.clientId = serverConfig.getString("client_id");
                prefs.edit().putString(getString(R.string.user_preferences_client_id), ApiSession.instance.clientId).apply();
            }
            if (serverConfig.has("ns_api_hostname")) {
                ApiConfig.baseUrl = "https://" + serverConfig.getString("ns_api_hostname").replaceAll(" ", "");
                ApiSession.instance.apiHostname = serverConfig.getString("ns_api_hostname");
                ApiSession.instance.apiUrl = "https://" + serverConfig.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/";

                // onResume and requestOAuthToken read this saved API URL back when no live base
                // URL is set.
                prefs.edit().putString("api_hostname", ApiSession.instance.apiUrl).apply();
                credentialPrefs.edit().putString("Unformatted domain", serverConfig.getString("ns_api_hostname")).apply();
            }
            if (serverConfig.has("srv_record")) {
                String srvRecord = serverConfig.getString("srv_record");
                // "sip.host.test:5061" gives host "sip.host.test" and port "5061"; without a colon
                // only the host is set and the port keeps its earlier value.
                if (srvRecord.contains(":")) {
                    ApiSession.instance.srvHost = srvRecord.substring(0, srvRecord.indexOf(':'));
                    ApiSession.instance.srvPort = srvRecord.substring(srvRecord.indexOf(':') + 1);
                }
                else {
                    ApiSession.instance.srvHost = srvRecord;
                }
            }

            fetchUiConfig();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the config entries with case-insensitive names, so a later entry overrides an earlier
     * one; a null array throws, is printed, and leaves both SSO flags false.
     */
    public void applyRemoteConfig(JSONArray configs) {
        boolean googleSsoEnabled = false;
        boolean officeSsoEnabled = false;

        try {
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.getJSONObject(i);
                if (config.getString("config_name").equalsIgnoreCase("MOBILE_ANDROID_GOOGLE_SSO_ENABLED")) {
                    googleSsoEnabled = ApiSession.parseBoolean(config.getString("config_value"));
                }
                if (config.getString("config_name").equalsIgnoreCase("MOBILE_ANDROID_OFFICE_SSO_ENABLED")) {
                    officeSsoEnabled = ApiSession.parseBoolean(config.getString("config_value"));
                }
                if (config.getString("config_name").equalsIgnoreCase("PORTAL_SOCKET_HOSTNAME")) {
                    ApiSession.instance.socketUrl = "https://" + config.getString("config_value").replaceAll(" ", "");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Buttons are only ever made visible here, never hidden, so a disabled provider keeps the
        // layout's own visibility.
        if (googleSsoEnabled) {
            googleButton.setVisibility(View.VISIBLE);
        }
        if (officeSsoEnabled) {
            microsoftButton.setVisibility(View.VISIBLE);
        }
        if (googleSsoEnabled || officeSsoEnabled) {
            leftSsoLine.setVisibility(View.VISIBLE);
            rightSsoLine.setVisibility(View.VISIBLE);
            orLoginText.setVisibility(View.VISIBLE);
        }

        // Smart Lock is offered only when no automatic login is underway, no request is
        // outstanding and no login has been attempted.
        if (!accessTokenLoginPending && !credentialRequestActive && !loginAlreadyAttempted) {
            requestSmartLockCredential();
        }
    }

    /**
     * Asks the API for every uiconfig entry in JSON for all domains; the raw reply is saved
     * through PreferenceReader before parsing, and errors are ignored, so the SSO buttons stay
     * hidden.
     */
    private void fetchUiConfig() {

        HashMap<String,String> params = new HashMap<>();
        params.put("object", "uiconfig");
        params.put("action", "read");
        params.put("domain", "*");
        params.put("config_name", "*");
        params.put("format", "json");

        ApiRequest.send(getContext(), ApiSession.instance.getApiUrl(),
                params, new ApiRequest.SuccessListener() {
                    @Override
                    public void onSuccess(String response, int requestCode, Object requestData) {
                        PreferenceReader.saveUiConfig(response, getContext());
                        JSONArray responseObj = null;
                        try {
                            responseObj = new JSONArray(response);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        applyRemoteConfig(responseObj);
                    }
                }, new ApiRequest.ErrorListener() {
                    @Override
                    public void onError(VolleyError error, int requestCode, Object requestData) {

                    }
                }, new ApiRequest.ResponseCodeListener() {
                    @Override
                    public void onResponseCode(NetworkResponse networkResponse, int requestCode, Object requestData) {

                    }
                });
    }

    /**
     * Gets a fresh Google id token without UI and exchanges it through requestOAuthToken, whose
     * result lands in this fragment's onSuccess or onError; a failure is only logged.
     */
    private void refreshGoogleToken() {

        AppLogger.debug("LoginFragment", "refreshGoogleSSOToken");

        if (googleSignInClient == null) {
            clearPendingState();
        }

        if (googleSignInClient != null) {
            Task<GoogleSignInAccount> pendingResult = googleSignInClient.silentSignIn();

            // isSuccessful is false both while the task is pending and when it has failed, so both
            // go to the listener; a failed task makes getResult throw ApiException there.
            if (pendingResult.isSuccessful()) {
                GoogleSignInAccount account = pendingResult.getResult();
                googleAccount = account;
                accessToken = account.getIdToken();
                prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();
                requestOAuthToken("google", accessToken);

            } else {
                // No immediate result available; wait for completion.
                pendingResult.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        try {
                            googleAccount = task.getResult(ApiException.class);
                            accessToken = googleAccount.getIdToken();
                            prefs.edit().putLong("accessedSSO", System.currentTimeMillis()).apply();

                            requestOAuthToken("google", accessToken);

                        } catch (ApiException e) {
                            AppLogger.warn("Refresh Google SSO Token", "Code: " + e.getStatusCode() + ", Message: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Offers the saved username and password to Smart Lock, doing nothing when either is missing
     * or empty; request code 35 starts any needed confirmation, and every completion clears
     * credentialRequestActive.
     */
    public void saveCredentials() {
        String username = PreferenceReader.getString(prefs, getString(R.string.user_preferences_username), null);
        String password = PreferenceReader.getString(credentialPrefs, getString(R.string.user_preferences_password), null);

        if (username == null || username.equals("") || password == null || password.equals("")) {
            return;
        }

        Credential credential = new Credential.Builder(username)
                .setPassword(password)
                .build();

        credentialsClient.save(credential)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            AppLogger.debug("LoginFragment", "SAVE: OK");
                            credentialRequestActive = false;
                            return;
                        }
                        Exception e = task.getException();
                        if (e instanceof ResolvableApiException) {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            try {
                                if (getActivity() != null) {
                                    rae.startResolutionForResult(getActivity(), 35);
                                }
                            } catch (IntentSender.SendIntentException se) {
                                AppLogger.error("LoginFragment", "Failed to send resolution.", se);
                            }
                        } else {
                            AppLogger.warn("LoginFragment", "Failed to save credentials");
                        }
                        credentialRequestActive = false;
                    }
                });
    }

    /**
     * Saves the trimmed username but returns the untrimmed text; any failure, such as a detached
     * fragment, returns an empty string.
     */
    public String getTypedUsername() {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            prefs.edit().putString(getString(R.string.user_preferences_username), userNameEditText.getText().toString().trim()).apply();
            return userNameEditText.getText().toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Writes "UC3" as the saved hostname in the secure store, so credentialPrefs must already
     * exist.
     */
    public String useDefaultHostname() {
        // Put the default hostname into place
        credentialPrefs.edit().putString(getString(R.string.user_preferences_hostname), "UC3").apply();
        return "UC3";
    }


}
