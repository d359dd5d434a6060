/*
 * Binds the static_player layout: a root ConstraintLayout and eleven views found by id, among them
 * a waveform, text views, image buttons and a seek bar, each exposed as a public field. No other
 * layouts are included and no fields are observed, so onFieldChange always returns false.
 * executeBindings only clears the dirty bits and touches no view. The bits live in one long
 * guarded by synchronized(this), which invalidateAll sets and hasPendingBindings reads. The static
 * factories inflate or bind the layout and reject a root whose tag does not name this layout.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvelix.vvm.FpVoicemailSystem.Effects.SimpleWaveform;
import com.telvelix.vvm.R;

public class StaticPlayerBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Null because nothing is included, so every slot after the root comes from the id map
        // below.
        sIncludes = null;
        // Each id maps to one slot from 1 to 11, and slot 0 is the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.telvelix.vvm.R.id.messageAutoText, 1);
        sViewsWithIds.put(com.telvelix.vvm.R.id.reflection, 2);
        sViewsWithIds.put(com.telvelix.vvm.R.id.currentTimeText, 3);
        sViewsWithIds.put(com.telvelix.vvm.R.id.maxTimeText, 4);
        sViewsWithIds.put(com.telvelix.vvm.R.id.buttonsLinear, 5);
        sViewsWithIds.put(com.telvelix.vvm.R.id.speakerImageButton, 6);
        sViewsWithIds.put(com.telvelix.vvm.R.id.playImageButton, 7);
        sViewsWithIds.put(com.telvelix.vvm.R.id.deleteImage, 8);
        sViewsWithIds.put(com.telvelix.vvm.R.id.messageSeekBar, 9);
        sViewsWithIds.put(com.telvelix.vvm.R.id.Waveform, 10);
        sViewsWithIds.put(com.telvelix.vvm.R.id.audioMessageText, 11);
    }
    @NonNull
    public final SimpleWaveform Waveform;
    @NonNull
    public final TextView audioMessageText;
    @NonNull
    public final LinearLayout buttonsLinear;
    @NonNull
    public final TextView currentTimeText;
    @NonNull
    public final ImageView deleteImage;
    @NonNull
    public final TextView maxTimeText;
    @NonNull
    public final TextView messageAutoText;
    @NonNull
    public final SeekBar messageSeekBar;
    @NonNull
    public final ImageButton playImageButton;
    @NonNull
    public final ImageView reflection;
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final ImageButton speakerImageButton;
    @Nullable
    private Void mNoUse;

    public StaticPlayerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // A count of 0 reserves no local field ids, which is why onFieldChange has no cases.
        super(bindingComponent, root, 0);
        // Twelve slots hold the root plus the eleven id views. Each cast below throws
        // ClassCastException if the view with that id has another type in the layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.Waveform = (SimpleWaveform) bindings[10];
        this.audioMessageText = (TextView) bindings[11];
        this.buttonsLinear = (LinearLayout) bindings[5];
        this.currentTimeText = (TextView) bindings[3];
        this.deleteImage = (ImageView) bindings[8];
        this.maxTimeText = (TextView) bindings[4];
        this.messageAutoText = (TextView) bindings[1];
        this.messageSeekBar = (SeekBar) bindings[9];
        this.playImageButton = (ImageButton) bindings[7];
        this.reflection = (ImageView) bindings[2];
        this.root = (ConstraintLayout) bindings[0];
        // Uses the field rather than the parameter, and clears the tag that bind checked.
        this.root.setTag(null);
        this.speakerImageButton = (ImageButton) bindings[6];
        // Here root is the constructor parameter, which shadows the field of the same name; it is
        // the view whose tag bind checked.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only 0x2, which keeps hasPendingBindings true until executeBindings clears
                // it.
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
        // Returns true only for BR.NoUse. Any other id changes nothing, and the false result tells
        // the caller this binding has no such variable.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and zeroes the bits in one locked step; nothing else follows, so a pass changes no
        // view.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * All bits stay set until the constructor's invalidateAll replaces them with 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @NonNull
    public static StaticPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static StaticPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<StaticPlayerBinding>inflate(inflater, R.layout.static_player, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static StaticPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static StaticPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.static_player, null, false), bindingComponent);
    }
    @NonNull
    public static StaticPlayerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static StaticPlayerBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view that was not inflated from this layout, or whose tag was cleared or replaced,
        // fails here with RuntimeException.
        if (!"layout/static_player_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new StaticPlayerBinding(bindingComponent, view);
    }
}
