/*
 * Restates getSavedStateRegistry, and StateRegistryController and ViewTreeOwners take this type.
 */
package savedstate;

import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.SavedStateRegistry;

public interface StateOwner extends SavedStateRegistryOwner {
    public SavedStateRegistry getSavedStateRegistry();
}
