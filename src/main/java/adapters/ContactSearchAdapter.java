/*
 * Shows contacts as rows of name and formatted number in a RecyclerView, and narrows them with a
 * text filter. The full list given to the constructor is kept in contacts and is never changed
 * here. The rows read from shown, which starts as that same list and is replaced by each filter
 * result. The filter builds its matches on a worker thread and swaps them in on the UI thread,
 * after which every row is rebound. A tap on a row passes that row's contact to the listener.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fournet.agileuc3.R;

import listeners.ContactClickListener;

import model.Contact;

import util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists contacts by name and number; the filter keeps those whose name or number holds the query,
 * and a tap hands the contact to the listener.
 */
public class ContactSearchAdapter extends RecyclerView.Adapter<ContactSearchAdapter.Holder> implements Filterable {

    private final List<Contact> contacts;
    /**
     * This is the same list object as contacts until the first filter result arrives. Row
     * positions, getContact and getContactCount all index into this list.
     */
    private List<Contact> shown;
    private final ContactClickListener listener;

    public ContactSearchAdapter(List<Contact> contacts, ContactClickListener listener, Context context) {
        this.contacts = contacts;
        this.shown = contacts;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.contact_search_name);
            number = view.findViewById(R.id.contact_search_number);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_search, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Contact contact = shown.get(position);
        holder.name.setText(contact.getDisplayName(holder.itemView.getContext()));
        holder.number.setText(PhoneNumberFormatter.format(contact.getContactNumber()));
        // The listener is set again at every bind because recycled holders move to other contacts.
        // The lambda captures the contact of this bind.
        holder.itemView.setOnClickListener(v -> listener.onContactPicked(contact));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    public int getContactCount() {
        return shown.size();
    }

    public Contact getContact(int position) {
        return shown.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // A null query becomes the empty string, and the empty string is contained in
                // every string, so it brings back all contacts.
                String text = query == null ? "" : query.toString().trim().toLowerCase();
                List<Contact> matches = new ArrayList<>();
                for (Contact contact : contacts) {
                    // Only the name side is lower-cased, so names match without regard to case.
                    // The extension and the three numbers are compared as stored. For example,
                    // query "12" keeps a contact whose extension is "1201".
                    if (contact.getDisplayName(null).toLowerCase().contains(text) || contact.getExtension().contains(text)
                            || contact.getWorkNumber().contains(text) || contact.getCellNumber().contains(text)
                            || contact.getHomeNumber().contains(text)) {
                        matches.add(contact);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                shown = (List<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
