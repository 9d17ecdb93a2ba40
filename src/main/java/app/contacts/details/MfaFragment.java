package app.contacts.details;

import androidx.fragment.app.Fragment;

/**
 * The second-factor screen that a subscriber login can lead to.
 */
public class MfaFragment extends Fragment {
}
