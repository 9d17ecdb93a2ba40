/*
 * Shows the subscriber logins from a JSON string argument in a plain list. It hands the chosen
 * subscriber's full JSON to the login fragment of the hosting LoginActivity. Positions in the list
 * match positions in the parsed subscriber list, because both lists are filled in the same loop.
 */
package subscribers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.netsapiens.snapmobileandroid.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the subscribers of the "Subscribers" argument; the one picked is logged in.
 */
public class SubscriberListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        final List<JSONObject> subscribers = new ArrayList<>();
        List<String> logins = new ArrayList<>();
        try {
            // A parse failure is only logged and keeps the entries read so far, so the list may be
            // partial or empty.
            JSONArray array = (JSONArray) new JSONObject(requireArguments().getString("Subscribers")).get("subscribers");
            for (int i = 0; i < array.length(); i++) {
                subscribers.add(array.getJSONObject(i));
                logins.add(array.getJSONObject(i).getString("login"));
            }
        }
        catch (Exception e) {
            AppLogger.error("SubscriberListFragment", "Unreadable subscribers", e);
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, logins));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The activity is taken before the back stack is popped, since popping can remove this
            // fragment.
            LoginActivity activity = (LoginActivity) requireActivity();
            getParentFragmentManager().popBackStack();
            activity.loginFragment.handleSubscriberSelection(subscribers.get(position), activity);
        });
        return list;
    }
}
