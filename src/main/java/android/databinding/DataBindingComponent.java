package android.databinding;

/**
 * Holds instance binding adapters. This app's adapters are all static, so it has none.
 */
public interface DataBindingComponent {
}
