package savedstate;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * A lifecycle owner that also exposes its SavedStateRegistry, as StateRegistryController and
 * ViewTreeOwners expect.
 */
public interface StateOwner extends LifecycleOwner {
    public SavedStateRegistry getSavedStateRegistry();
}
