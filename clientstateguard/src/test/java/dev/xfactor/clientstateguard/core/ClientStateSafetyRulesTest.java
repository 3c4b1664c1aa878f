/*
 * Tests ClientStateSafety's rules by calling them directly. These are the match on entity-update
 * packet class names, the search back through parent screens for a PauseScreen, how a listener
 * whose level cannot be resolved is treated and warned about, and how a connection without a
 * channel counts. The last test goes through a Session from GuardTestBase; the others call the
 * static methods with hand-built screens or a bare object.
 */
package dev.xfactor.clientstateguard.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import org.junit.jupiter.api.Test;

/**
 * The rules the guards rest on, where the guard tests don't already take their paths.
 */
class ClientStateSafetyRulesTest extends GuardTestBase {
    @Test
    void entityUpdateClassNames() {
        String game = "net.minecraft.network.protocol.game.";
        assertTrue(ClientStateSafety.isClientboundEntityUpdateClassName(game + "ClientboundSetEntityMotionPacket"));
        assertTrue(ClientStateSafety.isClientboundEntityUpdateClassName(game + "ClientboundRemoveEntitiesPacket"));
        assertTrue(ClientStateSafety.isClientboundEntityUpdateClassName(game + "ClientboundAnimatePacket"));
        assertFalse(ClientStateSafety.isClientboundEntityUpdateClassName(game + "ClientboundSetTimePacket"));
        // The simple name alone is not enough: the same class name in the common protocol package
        // is rejected, and null gives false instead of throwing.
        assertFalse(ClientStateSafety.isClientboundEntityUpdateClassName(
                "net.minecraft.network.protocol.common.ClientboundSetEntityMotionPacket"));
        assertFalse(ClientStateSafety.isClientboundEntityUpdateClassName(null));
    }

    @Test
    void pauseScreenIsFoundUpToSixReferencesAway() {
        PauseScreen pause = new PauseScreen();
        // A screen six Options parents away from the pause menu is found, one seven away is not,
        // and the pause menu itself does not count as its own descendant.
        assertTrue(ClientStateSafety.isSettingsDescendantOfPause(chain(pause, 6)));
        assertFalse(ClientStateSafety.isSettingsDescendantOfPause(chain(pause, 7)));
        assertFalse(ClientStateSafety.isSettingsDescendantOfPause(pause));
    }

    @Test
    void screenCycleEndsTheSearch() {
        // Two screens that point at each other must make the search end with false instead of
        // looping.
        CyclicScreen first = new CyclicScreen();
        CyclicScreen second = new CyclicScreen();
        first.next = second;
        second.next = first;
        assertFalse(ClientStateSafety.isSettingsDescendantOfPause(first));
    }

    @Test
    void listenerWithoutResolvableLevelIsLeftAloneAndWarnedOnce() {
        // A plain Object has no level to resolve, so both calls leave the packet alone. Splitting
        // err() on the warning with limit -1 gives one more piece than there are occurrences, for
        // example 2 pieces for 1 warning, so this checks that the warning was printed exactly
        // once.
        Object listener = new Object();
        assertFalse(ClientStateSafety.shouldDropSetEntityMotion(listener));
        assertFalse(ClientStateSafety.shouldDropSetEntityMotion(listener));
        String warning = "Could not resolve ClientPacketListener.level; packet guard is inactive.";
        assertEquals(1, err().split(java.util.regex.Pattern.quote(warning), -1).length - 1, err());
    }

    @Test
    void connectionWithoutChannelYetCountsAsLive() {
        // The Connection is built with a null channel. As a detached listener its packet is still
        // applied, where a closed channel would have isolated it.
        Session session = new Session(false, null);
        session.minecraft.connection = null;
        session.queue(new ClientboundSetEntityMotionPacket());
        assertEquals(1, session.level.applied.size());

        session.minecraft.connection = session.listener;
        // As the current listener without a level, it gets the plain suppression message and not
        // the late-packet one, so a missing channel counts as open.
        session.listener.level = null;
        session.queue(new ClientboundSetEntityMotionPacket());
        assertFalse(out().contains("Prevented a crash"), out());
        assertTrue(out().contains("Suppressed ClientboundSetEntityMotionPacket"), out());
    }

    /**
     * Options screens opened one from another, the last from the pause screen: the first is the given
     * number of references away from it.
     */
    private static Screen chain(PauseScreen pause, int references) {
        Screen screen = pause;
        for (int i = 0; i < references; i++) {
            screen = new OptionsScreen(screen);
        }
        return screen;
    }

    /**
     * next exists only to build the two-screen cycle in screenCycleEndsTheSearch.
     */
    private static final class CyclicScreen extends Screen {
        Screen next;
    }
}
