package androidx.databinding;

/**
 * The app declares no binding adapters that need instances, so the generated component holds no
 * getters.
 */
public interface DataBindingComponent {
}
