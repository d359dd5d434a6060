/*
 * Holds typed references to the views of the voicemail_title_details layout and has no binding
 * expressions to evaluate. The constructor has mapBindings walk the view tree once, using
 * sViewsWithIds to place each view that has an id at a fixed array slot. It then casts each slot
 * into its field, tags the root and schedules a rebind. A rebind only clears the dirty flags, and
 * the single variable NoUse is stored but read by no view. The static inflate and bind methods are
 * the ways in, and bind accepts a view only if its tag names this layout.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.telvelix.vvm.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class VoicemailTitleDetailsBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // These numbers are indices into the array that mapBindings returns, with slot 0 left for
        // the root container; changing one here needs the matching cast in the constructor changed
        // too.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.contactImage, 1);
        sViewsWithIds.put(R.id.guideline2, 2);
        sViewsWithIds.put(R.id.contactText, 3);
        sViewsWithIds.put(R.id.timeText, 4);
        sViewsWithIds.put(R.id.searchContactImage, 5);
        sViewsWithIds.put(R.id.toDialerImage, 6);
        sViewsWithIds.put(R.id.toMessageImage, 7);
        sViewsWithIds.put(R.id.guideline3, 8);
        sViewsWithIds.put(R.id.guideline5, 9);
        sViewsWithIds.put(R.id.dateText, 10);
        sViewsWithIds.put(R.id.actionIcon, 11);
    }
    // views
    @NonNull
    public final ImageView actionIcon;
    @NonNull
    public final CircleImageView contactImage;
    @NonNull
    public final TextView contactText;
    @NonNull
    public final ConstraintLayout container;
    @NonNull
    public final TextView dateText;
    @NonNull
    public final Guideline guideline2;
    @NonNull
    public final Guideline guideline3;
    @NonNull
    public final Guideline guideline5;
    @NonNull
    public final ImageView searchContactImage;
    @NonNull
    public final TextView timeText;
    @NonNull
    public final ImageView toDialerImage;
    @NonNull
    public final ImageView toMessageImage;
    // variables
    @Nullable
    private Void mNoUse;

    // runtime
    private long mDirtyFlags = -1;

    public VoicemailTitleDetailsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The size 12 covers slot 0 plus the eleven ids mapped above, so the highest index, 11,
        // still fits.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.actionIcon = (ImageView) bindings[11];
        this.contactImage = (CircleImageView) bindings[1];
        this.contactText = (TextView) bindings[3];
        this.container = (ConstraintLayout) bindings[0];
        this.container.setTag(null);
        this.dateText = (TextView) bindings[10];
        this.guideline2 = (Guideline) bindings[2];
        this.guideline3 = (Guideline) bindings[8];
        this.guideline5 = (Guideline) bindings[9];
        this.searchContactImage = (ImageView) bindings[5];
        this.timeText = (TextView) bindings[4];
        this.toDialerImage = (ImageView) bindings[6];
        this.toMessageImage = (ImageView) bindings[7];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // With no field to observe, one bit is enough to mark everything dirty; any
                // nonzero value just means a rebind is pending.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, including the starting -1 before invalidateAll
            // runs; only executeBindings sets it back to zero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns true only for the NoUse id; any other id is left alone and reported as false.
        if (com.telvelix.vvm.BR.NoUse == variableId) {
            setNoUse((Void) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the value without touching the dirty flags or requesting a rebind, since no view
     * reads it.
     */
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
        synchronized(this) {
            // The flags are copied and zeroed under the lock, so an invalidateAll that comes after
            // this point still leaves a rebind pending; the copy is not used because there is
            // nothing to apply.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * The following are for the new Data Binding Inflation
     */

    @NonNull
    public static VoicemailTitleDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VoicemailTitleDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<VoicemailTitleDetailsBinding>inflate(inflater, R.layout.voicemail_title_details, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static VoicemailTitleDetailsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VoicemailTitleDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The layout is inflated with no parent and passed through bind, so the tag check there
        // applies to this view too.
        return bind(inflater.inflate(R.layout.voicemail_title_details, null, false), bindingComponent);
    }
    @NonNull
    public static VoicemailTitleDetailsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VoicemailTitleDetailsBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The layout's root view carries this tag; a view from any other layout fails here with a
        // RuntimeException.
        if (!"layout/voicemail_title_details_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new VoicemailTitleDetailsBinding(bindingComponent, view);
    }
}
