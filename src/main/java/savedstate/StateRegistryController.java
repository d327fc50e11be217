/*
 * Owns one SavedStateRegistry for one StateOwner. performAttach requires the owner's lifecycle to
 * still be INITIALIZED, then adds a Recreator observer and attaches the registry to that
 * lifecycle. performRestore attaches first if needed and rejects owners at STARTED or later.
 * performSave writes the registry into the given bundle.
 */
package savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

public final class StateRegistryController {
    public static final Companion companion = new Companion();
    private final StateOwner owner;
    private final SavedStateRegistry registry;
    private boolean attached;

    private StateRegistryController(StateOwner owner) {
        this.owner = owner;
        this.registry = new SavedStateRegistry();
    }

    public static final StateRegistryController create(StateOwner owner) {
        return companion.create(owner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return this.registry;
    }

    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(this.owner));
        this.registry.performAttach$savedstate_release(lifecycle);
        this.attached = true;
    }

    public final void performRestore(Bundle savedState) {
        // The attached flag makes a restore without an earlier attach run performAttach itself,
        // which still needs the INITIALIZED state.
        if (!this.attached) {
            performAttach();
        }
        Lifecycle lifecycle = this.owner.getLifecycle();
        // An owner at CREATED passes this check; an owner at STARTED or RESUMED throws.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        }
        this.registry.performRestore$savedstate_release(savedState);
    }

    public final void performSave(Bundle outBundle) {
        this.registry.performSave(outBundle);
    }

    public static final class Companion {
        private Companion() {
        }

        public final StateRegistryController create(StateOwner owner) {
            return new StateRegistryController(owner);
        }
    }
}
