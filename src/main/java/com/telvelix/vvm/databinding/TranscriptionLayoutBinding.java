/*
 * Binds the transcription_layout: a root ConstraintLayout holding two text views that are found by
 * id and exposed as fields. Nothing is included and no fields are observed, so onFieldChange
 * always returns false and executeBindings only clears the dirty bits. invalidateAll and
 * hasPendingBindings share one long of bits under synchronized(this). InteractionAreaBinding
 * drives this binding as its transcriptionArea child and forwards invalidation, pending checks and
 * the lifecycle owner to it.
 */
package com.telvelix.vvm.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvelix.vvm.R;

public class TranscriptionLayoutBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Null because nothing is included; the two ids fill slots 1 and 2 after the root at slot
        // 0.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.telvelix.vvm.R.id.transcriptionTitleText, 1);
        sViewsWithIds.put(com.telvelix.vvm.R.id.transcriptionEdit, 2);
    }
    @NonNull
    public final ConstraintLayout mainLayout;
    @NonNull
    public final TextView transcriptionEdit;
    @NonNull
    public final TextView transcriptionTitleText;
    @Nullable
    private Void mNoUse;

    public TranscriptionLayoutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Three slots hold the root and the two text views. The invalidateAll at the end then
        // leaves 0x2 pending until the first executeBindings.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.mainLayout = (ConstraintLayout) bindings[0];
        // Clears the tag that bind checked, before setRootTag records this binding on the same
        // view.
        this.mainLayout.setTag(null);
        this.transcriptionEdit = (TextView) bindings[2];
        this.transcriptionTitleText = (TextView) bindings[1];
        setRootTag(root);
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
        // Only BR.NoUse is accepted, and other ids return false. Since Void has no instances, the
        // stored value is null in normal use.
        boolean variableSet = true;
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
        // The constructor reserved no local field ids, so no change notification can mark this
        // binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The snapshot and reset use the same lock as invalidateAll, so a concurrent invalidation
        // is either cleared here or kept for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @NonNull
    public static TranscriptionLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static TranscriptionLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<TranscriptionLayoutBinding>inflate(inflater, R.layout.transcription_layout, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static TranscriptionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static TranscriptionLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflated without a parent, so the root gets no parent layout parameters before bind
        // checks its tag.
        return bind(inflater.inflate(R.layout.transcription_layout, null, false), bindingComponent);
    }
    @NonNull
    public static TranscriptionLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static TranscriptionLayoutBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Rejects with RuntimeException any root whose tag is not this layout's tag, including a
        // null tag.
        if (!"layout/transcription_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new TranscriptionLayoutBinding(bindingComponent, view);
    }
}
