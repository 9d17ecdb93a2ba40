/*
 * Registers the app's own binding mapper with the merged mapper, so that bindings for the app's
 * layouts are found through it.
 */
package androidx.databinding;

/**
 * Written by hand in place of the code that the data binding compiler generates: DataBindingUtil
 * finds the app's bindings through it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new bindings.DataBinderMapperImpl());
    }
}
