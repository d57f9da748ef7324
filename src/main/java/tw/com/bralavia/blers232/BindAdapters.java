/*
 * Binding adapter that refreshes a RecyclerView each time the bound list expression is
 * re-evaluated.
 */
package tw.com.bralavia.blers232;

import android.databinding.BindingAdapter;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import tw.com.bralavia.blers232.utils.LogUtil;

public class BindAdapters {

    @BindingAdapter("notifyDataChanged")
    public static void notifyDataChanged(RecyclerView view, List<? extends Object> items) {
        RecyclerView.Adapter adapter = view.getAdapter();
        // Also false when no adapter is set; the items are never read and only serve to trigger
        // the call.
        if (adapter instanceof RecyclerView.Adapter) {
            LogUtil.d(adapter.getClass().getSimpleName() + " notifyDataChanged");
            adapter.notifyDataSetChanged();
        }
    }
}
