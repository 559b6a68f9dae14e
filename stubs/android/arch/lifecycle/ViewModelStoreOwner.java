/*
 * Stand-in for android.arch.lifecycle.ViewModelStoreOwner of the support library's lifecycle
 * "viewmodel" artifact, which no registry serves. The support library's FragmentActivity names it
 * as a supertype, so javac needs the type; nothing in this app calls a member of it.
 */
package android.arch.lifecycle;

/**
 * The library interface declares getViewModelStore(); this declares nothing.
 */
public interface ViewModelStoreOwner {
}
