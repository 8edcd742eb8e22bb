/*
 * Inflates activity_group_detail and keeps typed references to its views, with the title bar as a
 * nested LayoutTitleBarBinding. ShyBaseActivity finds and calls inflate by reflection.
 */
package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import io.openim.android.ouigroup.R;

/** View binding of activity_group_detail, written by hand as the build has no view binding generator. */
public final class ActivityGroupDetailBinding implements ViewBinding {
    @NonNull private final View rootView;
    @NonNull public final LayoutTitleBarBinding immersiveTitle;
    @NonNull public final ImageView avatarView;
    @NonNull public final TextView tvName;
    @NonNull public final TextView tvTip;
    @NonNull public final EditText etContent;
    @NonNull public final Button joinGroup;

    /**
     * Each view is looked up once here, so later access is a plain field read.
     */
    private ActivityGroupDetailBinding(@NonNull View rootView) {
        this.rootView = rootView;
        // The include is found by its id, and its own children are then looked up inside it.
        this.immersiveTitle = LayoutTitleBarBinding.bind(rootView.findViewById(R.id.immersiveTitle));
        this.avatarView = rootView.findViewById(R.id.avatarView);
        this.tvName = rootView.findViewById(R.id.tvName);
        this.tvTip = rootView.findViewById(R.id.tvTip);
        this.etContent = rootView.findViewById(R.id.etContent);
        this.joinGroup = rootView.findViewById(R.id.joinGroup);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent and not attached; the caller adds the root, as ShyBaseActivity
        // does with setContentView.
        return new ActivityGroupDetailBinding(inflater.inflate(R.layout.activity_group_detail, null, false));
    }
}
