// Stand-in for the data-binding runtime's ViewDataBinding (not served): maps a layout's views by tag, id and include.
package android.databinding;

import android.arch.lifecycle.LifecycleOwner;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {

    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final String LAYOUT_TAG_PREFIX = "layout/";

    /** Each bound root's binding; weak both ways, as the binding holds its root. */
    static final Map<View, WeakReference<ViewDataBinding>> sBindings = new WeakHashMap<>();

    private final View mRoot;
    private ViewDataBinding mContainingBinding;
    private boolean mPendingRebind;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            mPendingRebind = false;
            // The library waits until the root is attached to a window; this runs on a detached
            // root too.
            if (hasPendingBindings()) {
                executeBindings();
            }
        }
    };

    /**
     * The library keeps the component and a listener slot per local field; this stub drops both,
     * so no observable field triggers a rebind.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    public View getRoot() {
        return mRoot;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // No layout here observes live data, so nothing follows the owner's lifecycle.
    }

    protected void setRootTag(View view) {
        sBindings.put(view, new WeakReference<>(this));
    }

    protected void setContainedBinding(ViewDataBinding binding) {
        if (binding != null) {
            binding.mContainingBinding = this;
        }
    }

    /**
     * An included binding rebinds with the binding that contains it; the outermost one runs its
     * bindings on the root view's next turn of the main loop.
     */
    protected void requestRebind() {
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
            return;
        }
        if (mPendingRebind) {
            return;
        }
        mPendingRebind = true;
        mRoot.post(mRebindRunnable);
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        if (other.hasPendingBindings()) {
            other.executeBindings();
        }
    }

    /**
     * Collects the views of a layout into slots: the root at 0, views tagged binding_N at N, views
     * whose id is in viewsWithIds at its index, and each include's root bound to its own binding.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(bindingComponent, root, bindings, includes, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(DataBindingComponent bindingComponent, View view, Object[] bindings,
                                    IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        // The library skips a view that already has a binding; this stub maps into it regardless.
        Object tag = view.getTag();
        int indexInIncludes = -1;
        if (isRoot) {
            indexInIncludes = 0;
            bindings[0] = view;
        } else if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            int index = Integer.parseInt(((String) tag).substring(BINDING_TAG_PREFIX.length()));
            indexInIncludes = index;
            if (bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (indexInIncludes < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0) {
                indexInIncludes = index;
                if (bindings[index] == null) {
                    bindings[index] = view;
                }
            }
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        String[] layouts = null;
        int[] indexes = null;
        int[] layoutIds = null;
        if (includes != null && indexInIncludes >= 0 && includes.layouts[indexInIncludes] != null) {
            layouts = includes.layouts[indexInIncludes];
            indexes = includes.indexes[indexInIncludes];
            layoutIds = includes.layoutIds[indexInIncludes];
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String layoutName = layouts == null ? null : layoutName(child.getTag());
            if (layoutName != null) {
                boolean included = false;
                // Two includes of one layout take their slots in the order they appear.
                for (int j = 0; j < layouts.length; j++) {
                    if (layouts[j].equals(layoutName) && bindings[indexes[j]] == null) {
                        bindings[indexes[j]] = DataBindingUtil.bind(bindingComponent, child, layoutIds[j]);
                        included = true;
                        break;
                    }
                }
                if (included) {
                    continue;
                }
            }
            mapBindings(bindingComponent, child, bindings, includes, viewsWithIds, false);
        }
    }

    /** The layout of a root tagged "layout/<name>_<n>", or null for any other tag. */
    static String layoutName(Object tag) {
        if (!(tag instanceof String) || !((String) tag).startsWith(LAYOUT_TAG_PREFIX)) {
            return null;
        }
        return ((String) tag).substring(LAYOUT_TAG_PREFIX.length(), ((String) tag).lastIndexOf('_'));
    }

    protected static class IncludedLayouts {
        public final String[][] layouts;
        public final int[][] indexes;
        public final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }
}
