/*
 * Passes every binding lookup to one DataBinderMapperImpl: binding a view or view array, turning a
 * layout tag into a layout id, and turning a BR id into its name. The mapper itself only holds
 * that single delegate.
 */
package android.databinding;

import android.view.View;

/**
 * The mapper that DataBindingUtil creates. It hands every call on to this app's
 * DataBinderMapperImpl, which knows the layouts and BR ids.
 */
public class DataBinderMapper {
    /**
     * The manifest's minSdkVersion, read by ViewDataBinding.
     */
    static final int TARGET_MIN_SDK = 18;

    private DataBinderMapper mImpl;

    /**
     * The delegate is built on the first lookup and reused after that, so constructing a mapper
     * costs nothing until it is used.
     */
    private DataBinderMapper impl() {
        if (mImpl == null) {
            mImpl = new DataBinderMapperImpl();
        }
        return mImpl;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return impl().getDataBinder(bindingComponent, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return impl().getDataBinder(bindingComponent, views, layoutId);
    }

    public int getLayoutId(String tag) {
        return impl().getLayoutId(tag);
    }

    public String convertBrIdToString(int id) {
        return impl().convertBrIdToString(id);
    }
}
