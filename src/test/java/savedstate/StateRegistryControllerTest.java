/*
 * Tests StateRegistryController through Owner, a minimal state owner that pairs a
 * LifecycleRegistry with a controller created for it. State from a registered provider is saved
 * and then restored into a fresh owner. Attaching throws once the lifecycle has left its initial
 * state. ViewTreeOwners.set lets the library's lookup find the owner from a view.
 */
package savedstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateRegistryControllerTest {

    /**
     * Field initialisers run in order, so the lifecycle exists before the controller is created
     * for this owner; the owner's registry is always the controller's.
     */
    static class Owner implements StateOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final StateRegistryController controller = StateRegistryController.create(this);

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        public SavedStateRegistry getSavedStateRegistry() {
            return controller.getSavedStateRegistry();
        }
    }

    @Test
    public void savedProviderStateComesBackInNextOwner() {
        Owner first = new Owner();
        // The first owner starts with no saved state.
        first.controller.performRestore(null);
        Bundle state = new Bundle();
        state.putString("page", "map");
        first.getSavedStateRegistry().registerSavedStateProvider("tab", () -> state);
        first.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        Bundle saved = new Bundle();
        // Saving asks each registered provider, so the bundle from "tab" ends up in saved.
        first.controller.performSave(saved);

        Owner second = new Owner();
        // The second owner attaches while its lifecycle is still in its initial state, then
        // restores from the first owner's bundle.
        second.controller.performAttach();
        second.controller.performRestore(saved);
        // The restored bundle is handed out under the same key the provider used.
        assertEquals("map", second.getSavedStateRegistry().consumeRestoredStateForKey("tab").getString("page"));
    }

    @Test
    public void attachingAfterInitializationThrows() {
        Owner owner = new Owner();
        // CREATED is past the initial state, so attaching is refused with IllegalStateException.
        owner.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        assertThrows(IllegalStateException.class, owner.controller::performAttach);
    }

    @Test
    public void setTagsViewWithOwner() {
        Owner owner = new Owner();
        View view = new View(RuntimeEnvironment.getApplication());
        ViewTreeOwners.set(view, owner);
        // assertSame demands this very owner instance back from the view.
        assertSame(owner, ViewTreeSavedStateRegistryOwner.get(view));
    }
}
