/*
 * Maps the contact detail row's layout to ContactItemBinding, so rows inflated through data
 * binding get tap handling. Every other layout gets no binding.
 */
package bindings;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fournet.agileuc3.R;

/** Written by hand in place of the generated mapper: the contact detail row's layout to its binding. */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.item_contact_details_bottom_sheet ? new ContactItemBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No multi-root layouts are bound, so this always returns null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The tag is the one the layout's root carries,
        // "layout/item_contact_details_bottom_sheet_0". Any other tag gives 0.
        return "layout/item_contact_details_bottom_sheet_0".equals(tag) ? R.layout.item_contact_details_bottom_sheet : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == BR.item ? "item" : id == BR.actions ? "actions" : id == BR._all ? "_all" : null;
    }
}
