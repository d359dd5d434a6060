/*
 * Maps the views of the fragment_voicemail layout into fields: the permission banner, its OK
 * button and the list blur image. inflate builds the layout through DataBindingUtil with the
 * default component, and bind wraps a view that is already inflated; both paths end in the
 * constructor. The constructor gets the views from mapBindings and casts them. Because the layout
 * declares no variables, executeBindings only clears the dirty flags that invalidateAll set.
 */
package com.telvelix.vvm.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvelix.vvm.R;

/**
 * Binds the fragment_voicemail layout: the permission banner with its OK button and the blur image over the list.
 */
public class FragmentVoicemailBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The numbers are indexes into the bindings array; index 0 is the root FrameLayout.
        sViewsWithIds.put(com.telvelix.vvm.R.id.permissionIssueLayout, 1);
        sViewsWithIds.put(com.telvelix.vvm.R.id.bannerOkButton, 2);
        sViewsWithIds.put(com.telvelix.vvm.R.id.blurListImage, 3);
    }
    @NonNull
    public final LinearLayout permissionIssueLayout;
    @NonNull
    public final Button bannerOkButton;
    @NonNull
    public final ImageView blurListImage;
    @NonNull
    private final FrameLayout mboundView0;

    public FragmentVoicemailBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 4 is the size of the bindings array: the root plus the three views with ids.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.permissionIssueLayout = (LinearLayout) bindings[1];
        this.bannerOkButton = (Button) bindings[2];
        this.blurListImage = (ImageView) bindings[3];
        setRootTag(root);
        // Schedules the first binding pass once all the fields are set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so no change is handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * Guarded by this object's lock in every method that reads or writes it.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @NonNull
    public static FragmentVoicemailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot works as in LayoutInflater: true adds the inflated layout to root.
        return DataBindingUtil.<FragmentVoicemailBinding>inflate(inflater, R.layout.fragment_voicemail, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentVoicemailBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view without this layout's tag throws instead of being bound.
        if (!"layout/fragment_voicemail_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentVoicemailBinding(bindingComponent, view);
    }
}
