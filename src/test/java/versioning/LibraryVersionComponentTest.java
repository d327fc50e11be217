/*
 * Tests that the user agent from a Firebase component container lists each Library component as
 * name/version, separated by spaces. Versions registered in the global registrar are appended
 * after those. A second test checks that the app version provider reports the Kotlin runtime
 * version.
 */
package versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import kotlin.KotlinVersion;

import org.junit.Test;

public class LibraryVersionComponentTest {

    @Test
    public void userAgentListsContainerLibrariesThenRegisteredOnes() {
        // Runnable::run as the executor runs container work on the calling thread.
        UserAgentPublisher publisher = ComponentRuntime.builder(Runnable::run)
                .addComponent(LibraryVersionComponent.component())
                .addComponent(Component.intoSet(new Library("a", "1"), Library.class))
                .addComponent(Component.intoSet(new Library("b", "2"), Library.class))
                .build()
                .get(UserAgentPublisher.class);
        // the container's set has no fixed order
        String userAgent = publisher.getUserAgent();
        assertTrue(userAgent, userAgent.equals("a/1 b/2") || userAgent.equals("b/2 a/1"));
        // A version registered after the publisher exists still appears at the end of the next
        // getUserAgent call.
        GlobalLibraryVersionRegistrar.getInstance().register("c", "3");
        assertEquals(userAgent + " c/3", publisher.getUserAgent());
    }

    @Test
    public void appVersionIsKotlinRuntimeVersion() {
        assertEquals(KotlinVersion.CURRENT.toString(), AppVersionProvider.getKotlinVersion());
    }
}
