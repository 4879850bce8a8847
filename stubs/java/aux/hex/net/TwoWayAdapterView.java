// Stand-in for the aux.hex.net helper library's TwoWayAdapterView, which no registry serves:
// written from its callers in scratch.hex.net, not from its maker's code.
package aux.hex.net;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/** A view group whose children come from an Adapter, and which reports taps on them. */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener onItemClickListener;

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    protected void performItemClick(View view, int position, long id) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, position, id);
        }
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);
}
