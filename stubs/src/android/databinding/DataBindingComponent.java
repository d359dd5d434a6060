// Stand-in for the data-binding runtime's DataBindingComponent (not served): the layouts use no binding adapters.
package android.databinding;

public interface DataBindingComponent {
}
