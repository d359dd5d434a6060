/*
 * Binds the interaction_area layout: a root ConstraintLayout, four image views found by id, and
 * four child bindings for included layouts. The children are two title-detail areas, a
 * transcription area and a player. Construction maps the inflated tree into a nine-slot array,
 * casts each slot into a public field and registers every child so that its changes reach this
 * binding. One long of dirty bits, guarded by synchronized(this), records which child reported a
 * change, and executeBindings clears those bits and then runs each child in a fixed order.
 * Invalidation, pending-binding checks and the lifecycle owner are passed on to all four children.
 */
package com.telvelix.vvm.databinding;

import android.arch.lifecycle.LifecycleOwner;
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
import android.widget.ImageView;

import com.telvelix.vvm.R;

public class InteractionAreaBinding extends ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized to the nine binding slots. setIncludes with index 0 places the four included
        // layouts directly under the root, in slots 1 to 4, and slots 1 and 2 both inflate the
        // same title-details layout.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(0, 
            new String[] {"voicemail_title_details", "voicemail_title_details", "transcription_layout", "static_player"},
            new int[] {1, 2, 3, 4},
            new int[] {com.telvelix.vvm.R.layout.voicemail_title_details, com.telvelix.vvm.R.layout.voicemail_title_details, com.telvelix.vvm.R.layout.transcription_layout, com.telvelix.vvm.R.layout.static_player});
        sViewsWithIds = new SparseIntArray();
        // Views found by id take slots 5 to 8, after the four included layouts.
        sViewsWithIds.put(com.telvelix.vvm.R.id.interactionBackgroundImage, 5);
        sViewsWithIds.put(com.telvelix.vvm.R.id.height_shadow, 6);
        sViewsWithIds.put(com.telvelix.vvm.R.id.top_lip, 7);
        sViewsWithIds.put(com.telvelix.vvm.R.id.title_area_bottom_shadow, 8);
    }
    @NonNull
    public final android.widget.ImageView heightShadow;
    @NonNull
    public final android.widget.ImageView interactionBackgroundImage;
    @Nullable
    public final StaticPlayerBinding playController;
    @Nullable
    public final VoicemailTitleDetailsBinding titleArea;
    @Nullable
    public final VoicemailTitleDetailsBinding titleArea2;
    @NonNull
    public final android.widget.ImageView titleAreaBottomShadow;
    @NonNull
    public final android.widget.ImageView topLip;
    @Nullable
    public final TranscriptionLayoutBinding transcriptionArea;
    @NonNull
    public final ConstraintLayout voicemailInteractionArea;
    /**
     * Void has no instances, so in normal use this holds only null; setVariable reaches it through
     * setNoUse.
     */
    @Nullable
    private Void mNoUse;

    public InteractionAreaBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The count of 4 reserves local field ids 0 to 3, which are the ids handled in
        // onFieldChange.
        super(bindingComponent, root, 4);
        // Returns the root at slot 0, the child bindings at 1 to 4 and the id views at 5 to 8;
        // each cast below depends on this slot layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.heightShadow = (android.widget.ImageView) bindings[6];
        this.interactionBackgroundImage = (android.widget.ImageView) bindings[5];
        this.playController = (StaticPlayerBinding) bindings[4];
        // Registering the child sends its change notifications to onFieldChange under a local
        // field id.
        setContainedBinding(this.playController);
        this.titleArea = (VoicemailTitleDetailsBinding) bindings[1];
        setContainedBinding(this.titleArea);
        this.titleArea2 = (VoicemailTitleDetailsBinding) bindings[2];
        setContainedBinding(this.titleArea2);
        this.titleAreaBottomShadow = (android.widget.ImageView) bindings[8];
        this.topLip = (android.widget.ImageView) bindings[7];
        this.transcriptionArea = (TranscriptionLayoutBinding) bindings[3];
        setContainedBinding(this.transcriptionArea);
        this.voicemailInteractionArea = (ConstraintLayout) bindings[0];
        // Clears the tag that bind checked, before setRootTag records this binding on the same
        // view.
        this.voicemailInteractionArea.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        titleArea.invalidateAll();
        titleArea2.invalidateAll();
        transcriptionArea.invalidateAll();
        playController.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (titleArea.hasPendingBindings()) {
            return true;
        }
        if (titleArea2.hasPendingBindings()) {
            return true;
        }
        if (transcriptionArea.hasPendingBindings()) {
            return true;
        }
        if (playController.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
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
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        titleArea.setLifecycleOwner(lifecycleOwner);
        titleArea2.setLifecycleOwner(lifecycleOwner);
        transcriptionArea.setLifecycleOwner(lifecycleOwner);
        playController.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePlayController((StaticPlayerBinding) object, fieldId);
            case 1 :
                return onChangeTitleArea((VoicemailTitleDetailsBinding) object, fieldId);
            case 2 :
                return onChangeTitleArea2((VoicemailTitleDetailsBinding) object, fieldId);
            case 3 :
                return onChangeTranscriptionArea((TranscriptionLayoutBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0 sets a bit and returns true, and the three methods below follow the same rule
     * with bits 0x2, 0x4 and 0x8. Any other fieldId leaves the bits unchanged.
     */
    private boolean onChangePlayController(StaticPlayerBinding PlayController, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTitleArea(VoicemailTitleDetailsBinding TitleArea, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTitleArea2(VoicemailTitleDetailsBinding TitleArea2, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTranscriptionArea(TranscriptionLayoutBinding TranscriptionArea, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing under the lock means a change reported while the children run sets
        // fresh bits for the next pass rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(titleArea);
        executeBindingsOn(titleArea2);
        executeBindingsOn(transcriptionArea);
        executeBindingsOn(playController);
    }
    /**
     * Starts with every bit set, though the constructor's invalidateAll overwrites it with 0x20;
     * it is only touched inside synchronized(this).
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): playController
        flag 1 (0x2L): titleArea
        flag 2 (0x4L): titleArea2
        flag 3 (0x8L): transcriptionArea
    flag mapping end*/

    @NonNull
    public static InteractionAreaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static InteractionAreaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and builds the binding; when attachToRoot is false,
        // root only supplies layout parameters.
        return DataBindingUtil.<InteractionAreaBinding>inflate(inflater, R.layout.interaction_area, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static InteractionAreaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static InteractionAreaBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then goes through bind so the root's tag is
        // still checked.
        return bind(inflater.inflate(R.layout.interaction_area, null, false), bindingComponent);
    }
    @NonNull
    public static InteractionAreaBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static InteractionAreaBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged for this layout is accepted. Any other view, including one with a
        // null tag, throws RuntimeException with the tag in the message.
        if (!"layout/interaction_area_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new InteractionAreaBinding(bindingComponent, view);
    }
}
