// Stand-in for the data-binding runtime's DataBindingUtil (not served): finds a layout's binding class from its root tag.
package android.databinding;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class DataBindingUtil {

    /**
     * Nothing in this stub sets this field, so getDefaultComponent always returns null here,
     * whereas the library also offers setDefaultComponent.
     */
    private static DataBindingComponent sDefaultComponent = null;

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bind(sDefaultComponent, content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent bindingComponent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return bind(bindingComponent, view, layoutId);
    }

    /**
     * A root tagged "layout/activity_main_0" in the package of layoutId gets
     * <package>.databinding.ActivityMainBinding; a root already bound keeps its binding.
     */
    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        WeakReference<ViewDataBinding> boundRef = ViewDataBinding.sBindings.get(root);
        ViewDataBinding bound = boundRef == null ? null : boundRef.get();
        if (bound != null) {
            return (T) bound;
        }
        String layoutName = ViewDataBinding.layoutName(root.getTag());
        if (layoutName == null) {
            throw new IllegalArgumentException("View is not a binding layout: " + root.getTag());
        }
        StringBuilder className = new StringBuilder();
        for (String part : layoutName.split("_")) {
            if (!part.isEmpty()) {
                className.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        Resources resources = root.getResources();
        // This stub names the binding class from the root's layout tag and loads it by reflection,
        // whereas the library looks the binding up by layout id through its generated mapper.
        String bindingClass = resources.getResourcePackageName(layoutId) + ".databinding." + className + "Binding";
        try {
            return (T) Class.forName(bindingClass)
                    .getMethod("bind", View.class, DataBindingComponent.class)
                    .invoke(null, root, bindingComponent);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding class for layout " + layoutName, e);
        }
    }
}
