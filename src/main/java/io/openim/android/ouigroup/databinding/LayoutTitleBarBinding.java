/*
 * Wraps an already inflated title bar; the private constructor leaves bind as the only way to
 * create one.
 */
package io.openim.android.ouigroup.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import io.openim.android.ouigroup.R;

/** View binding of layout_title_bar, written by hand as the build has no view binding generator. */
public final class LayoutTitleBarBinding implements ViewBinding {
    @NonNull private final View rootView;
    @NonNull public final TextView ivTitleBarLeft;
    @NonNull public final TextView tvTitleBarTitle;

    private LayoutTitleBarBinding(@NonNull View rootView, @NonNull TextView ivTitleBarLeft,
                                  @NonNull TextView tvTitleBarTitle) {
        this.rootView = rootView;
        this.ivTitleBarLeft = ivTitleBarLeft;
        this.tvTitleBarTitle = tvTitleBarTitle;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutTitleBarBinding bind(@NonNull View rootView) {
        // The children are searched below the given root, so each title bar on a screen binds to
        // its own views.
        return new LayoutTitleBarBinding(rootView, rootView.findViewById(R.id.ivTitleBarLeft),
                rootView.findViewById(R.id.tvTitleBarTitle));
    }
}
