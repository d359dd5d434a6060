/*
 * Binds the voicemail_list_item layout: a root ConstraintLayout and seventeen views found by id,
 * each exposed as a public field. These include text views, images, a circular caller image, two
 * guidelines, a check box, a ConstraintLayout and a progress bar. Nothing is included and no
 * fields are observed, so the binding only gives typed access to views, and executeBindings clears
 * dirty bits without touching any view. The bits are one long guarded by synchronized(this), which
 * invalidateAll sets and hasPendingBindings reads. The factories inflate or bind the layout and
 * refuse a root whose tag names any other layout.
 */
package com.telvelix.vvm.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvelix.vvm.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class VoicemailListItemBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Null because nothing is included, so every slot after the root comes from the id map.
        sIncludes = null;
        // Slots 1 to 17 are assigned by id. These numbers decide where mapBindings stores each
        // view and must match the indices the constructor reads.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.telvelix.vvm.R.id.isReadImage, 1);
        sViewsWithIds.put(com.telvelix.vvm.R.id.isNewImage, 2);
        sViewsWithIds.put(com.telvelix.vvm.R.id.reloadContainer, 3);
        sViewsWithIds.put(com.telvelix.vvm.R.id.ReloadBg, 4);
        sViewsWithIds.put(com.telvelix.vvm.R.id.Reload, 5);
        sViewsWithIds.put(com.telvelix.vvm.R.id.callerImage, 6);
        sViewsWithIds.put(com.telvelix.vvm.R.id.callerIdText, 7);
        sViewsWithIds.put(com.telvelix.vvm.R.id.dayDateText, 8);
        sViewsWithIds.put(com.telvelix.vvm.R.id.durationText, 9);
        sViewsWithIds.put(com.telvelix.vvm.R.id.imageView4, 10);
        sViewsWithIds.put(com.telvelix.vvm.R.id.transcriptionPreview, 11);
        sViewsWithIds.put(com.telvelix.vvm.R.id.guideline, 12);
        sViewsWithIds.put(com.telvelix.vvm.R.id.imageView2, 13);
        sViewsWithIds.put(com.telvelix.vvm.R.id.selectedBox, 14);
        sViewsWithIds.put(com.telvelix.vvm.R.id.guideline4, 15);
        sViewsWithIds.put(com.telvelix.vvm.R.id.loadingInterface, 16);
        sViewsWithIds.put(com.telvelix.vvm.R.id.loadingProgress, 17);
    }
    @NonNull
    public final android.widget.ImageView Reload;
    @NonNull
    public final android.widget.ImageView ReloadBg;
    @NonNull
    public final TextView callerIdText;
    @NonNull
    public final de.hdodenhof.circleimageview.CircleImageView callerImage;
    @NonNull
    public final TextView dayDateText;
    @NonNull
    public final TextView durationText;
    @NonNull
    public final Guideline guideline;
    @NonNull
    public final Guideline guideline4;
    @NonNull
    public final android.widget.ImageView imageView2;
    @NonNull
    public final android.widget.ImageView imageView4;
    @NonNull
    public final android.widget.ImageView isNewImage;
    @NonNull
    public final android.widget.ImageView isReadImage;
    @NonNull
    public final ConstraintLayout loadingInterface;
    @NonNull
    public final ProgressBar loadingProgress;
    @NonNull
    public final ConstraintLayout mainLayout;
    @NonNull
    public final FrameLayout reloadContainer;
    @NonNull
    public final CheckBox selectedBox;
    @NonNull
    public final TextView transcriptionPreview;
    @Nullable
    private Void mNoUse;

    public VoicemailListItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Reserves zero local field ids, which matches the onFieldChange that has no cases.
        super(bindingComponent, root, 0);
        // Eighteen slots with the root at 0. The casts below throw ClassCastException if a view
        // with that id has a different type in the layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds);
        this.Reload = (ImageView) bindings[5];
        this.ReloadBg = (ImageView) bindings[4];
        this.callerIdText = (TextView) bindings[7];
        // Slot 6 is cast to the circleimageview library's CircleImageView, so the view with that
        // id must be that class or a subclass.
        this.callerImage = (CircleImageView) bindings[6];
        this.dayDateText = (TextView) bindings[8];
        this.durationText = (TextView) bindings[9];
        this.guideline = (Guideline) bindings[12];
        this.guideline4 = (Guideline) bindings[15];
        this.imageView2 = (ImageView) bindings[13];
        this.imageView4 = (ImageView) bindings[10];
        this.isNewImage = (ImageView) bindings[2];
        this.isReadImage = (ImageView) bindings[1];
        this.loadingInterface = (ConstraintLayout) bindings[16];
        this.loadingProgress = (ProgressBar) bindings[17];
        this.mainLayout = (ConstraintLayout) bindings[0];
        // Clears the tag that bind checked, before setRootTag records this binding on the root.
        this.mainLayout.setTag(null);
        this.reloadContainer = (FrameLayout) bindings[3];
        this.selectedBox = (CheckBox) bindings[14];
        this.transcriptionPreview = (TextView) bindings[11];
        setRootTag(root);
        // Leaves 0x2 pending and schedules a pass, so hasPendingBindings returns true right after
        // construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites all bits with 0x2. Because executeBindings does no view work, this
                // only marks the binding pending until the next pass.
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
        boolean variableSet = true;
        // Only BR.NoUse is recognized. Other ids return false and leave the field as it was.
        if (com.telvelix.vvm.BR.NoUse == variableId) {
            setNoUse((Void) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    public void setNoUse(@Nullable Void NoUse) {
        this.mNoUse = NoUse;
    }

    @Nullable
    public Void getNoUse() {
        return mNoUse;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No local field ids were reserved, so nothing can report a change here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and zeroes the bits in one locked step, so hasPendingBindings turns false after
        // the pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with all bits set until the constructor's invalidateAll sets it to 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @NonNull
    public static VoicemailListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VoicemailListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<VoicemailListItemBinding>inflate(inflater, R.layout.voicemail_list_item, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static VoicemailListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VoicemailListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then routes through bind so the tag check
        // also guards this path.
        return bind(inflater.inflate(R.layout.voicemail_list_item, null, false), bindingComponent);
    }
    @NonNull
    public static VoicemailListItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VoicemailListItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Any root not tagged with this layout's name, including one inflated from another layout,
        // throws RuntimeException.
        if (!"layout/voicemail_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new VoicemailListItemBinding(bindingComponent, view);
    }
}
