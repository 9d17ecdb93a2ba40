/*
 * Holds one public host id, set through saveHostId or directly, for as long as the ViewModel
 * lives.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Keeps the login screen's host id across its recreation.
 */
public class LoginViewModel extends ViewModel {

    public String hostId;

    public void saveHostId(String hostId) {
        this.hostId = hostId;
    }
}
