/*
 * Drives the game classes, which carry the mod's mixins, through sessions built by GuardTestBase
 * and judges each guard only by its effects. Those effects are which packets reach the session
 * level's applied list, whether the session's channel stays open, which screen, level and
 * connection Minecraft holds afterwards, and which log lines show up in out(). Before each test
 * GuardTestBase clears ClientStateSafety's caches and swaps in fresh System.out and System.err
 * buffers, so each test sees only its own log lines. Packets go in either through Session.queue,
 * the packet processor's path, or by calling a listener's handler directly, as playAllHandlers
 * does.
 */
package dev.xfactor.clientstateguard.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Optional;
import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundStartConfigurationPacket;
import org.junit.jupiter.api.Test;

/**
 * One test a guard of the mod, played from the game's side.
 */
class ClientStateSafetyGuardsTest extends GuardTestBase {
    @Test
    void lateEntityPacketOnCurrentSessionIsDroppedOnlyOnceItsChannelClosed() {
        // The listener stays Minecraft's current connection but has no level, while its channel is
        // still open.
        Session session = new Session(false);
        session.listener.level = null;

        session.queue(new ClientboundSetEntityMotionPacket());
        assertTrue(out().contains("Suppressed ClientboundSetEntityMotionPacket because session #1"), out());

        // Closing the channel turns the same entity packet from a plain suppression into the
        // late-packet message.
        session.channel.close();
        session.queue(new ClientboundSetEntityMotionPacket());
        assertTrue(out().contains("Prevented a crash from a late ClientboundSetEntityMotionPacket on current session #1"), out());

        // ClientboundSetTimePacket is not an entity update (see
        // ClientStateSafetyRulesTest.entityUpdateClassNames), so even on the closed channel it
        // still gets the plain suppression message.
        session.queue(new ClientboundSetTimePacket());
        assertTrue(out().contains("Suppressed ClientboundSetTimePacket because session #1"), out());
    }

    @Test
    void replacedSessionIsIsolatedAndItsChannelClosed() {
        // Minecraft now holds a new listener, so session.listener is the replaced one; the packet
        // queued on it must reach nothing, and its channel must end up closed.
        Session session = new Session(false);
        session.replaceListener();

        session.queue(new ClientboundSetTimePacket());

        assertTrue(session.level.applied.isEmpty());
        assertFalse(session.channel.isOpen());
        assertTrue(out().contains("Isolated stale session #1"), out());
        assertTrue(out().contains("Closed the network channel for replaced session #1"), out());
    }

    @Test
    void replacedSessionIsLetGoOnceMinecraftDropsIt() throws InterruptedException {
        // Requests garbage collection up to 20 times with 20 ms pauses, about 400 ms at most, and
        // stops as soon as the weak reference clears. A null at the end means nothing, including
        // the mod's isolation bookkeeping, still holds the replaced listener strongly.
        WeakReference<ClientPacketListener> listener = isolateReplacedSession();
        for (int i = 0; i < 20 && listener.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(listener.get());
    }

    @Test
    void detachedSessionDropsPacketsOnlyOnceItsChannelClosed() {
        Session session = new Session(false);
        // With no current connection but an open channel, the detached listener's packet is still
        // applied, so the applied count becomes 1.
        session.minecraft.connection = null;

        session.queue(new ClientboundSetEntityMotionPacket());
        assertEquals(1, session.level.applied.size());

        // Once the channel is closed, the next packet is isolated instead of applied, so the count
        // stays at 1.
        session.channel.close();
        session.queue(new ClientboundSetTimePacket());
        assertEquals(1, session.level.applied.size());
        assertTrue(out().contains("Isolated ClientboundSetTimePacket from detached inactive session #1."), out());
    }

    @Test
    void handlersAreSkippedWithoutLevelAndOnReplacedSession() {
        Session session = new Session(false);
        // Each of the four handlers, called directly rather than through the packet processor,
        // must log its own suppression line while the listener has no level.
        session.listener.level = null;
        playAllHandlers(session.listener);
        for (String packet : List.of("ClientboundEntityPositionSyncPacket", "ClientboundSetEntityMotionPacket",
                "ClientboundSetEntityDataPacket", "ClientboundSetTimePacket")) {
            assertTrue(out().contains("Suppressed " + packet + " because session #1 temporarily had no ClientLevel"), out());
        }

        // With the level back, all four packets apply, so the count is 4.
        session.listener.level = session.level;
        playAllHandlers(session.listener);
        assertEquals(4, session.level.applied.size());

        // After the listener is replaced, a direct handler call is blocked and the count stays at
        // 4.
        session.replaceListener();
        session.listener.handleSetEntityData(new ClientboundSetEntityDataPacket());
        assertEquals(4, session.level.applied.size());
        assertTrue(out().contains("Blocked ClientboundSetEntityDataPacket from replaced session #1."), out());
    }

    @Test
    void orphanedSingleplayerOnTitleScreenIsClosed() {
        // A singleplayer session with an integrated server but no player and no level on either
        // side, with the title screen showing, is treated as orphaned: one packet is enough to
        // close its channel.
        Session session = new Session(true);
        session.minecraft.player = null;
        session.minecraft.level = null;
        session.listener.level = null;
        session.minecraft.setScreen(new TitleScreen());

        session.listener.handleSetTime(new ClientboundSetTimePacket());

        assertFalse(session.channel.isOpen());
        assertTrue(out().contains("Closed orphaned singleplayer session #1"), out());
    }

    @Test
    void optionsClosedAfterDisconnectDoesNotReopenPauseScreen() {
        // First the ordinary path: closing Options returns to its PauseScreen parent while the
        // session is live.
        Session session = new Session(false);
        PauseScreen pause = new PauseScreen();
        session.minecraft.setScreen(pause);
        OptionsScreen options = new OptionsScreen(pause);
        session.minecraft.setScreen(options);
        options.onClose();
        assertSame(pause, session.minecraft.screen);

        session.minecraft.setScreen(options);
        // After a disconnect, closing the same Options screen must leave no screen at all instead
        // of reopening the pause menu.
        session.minecraft.disconnect();
        options.onClose();
        assertNull(session.minecraft.screen);
        assertTrue(out().contains("Prevented Options from reopening a PauseScreen"), out());

        // Minecraft is still disconnected here, yet a TitleScreen parent is restored, so only a
        // PauseScreen parent is withheld.
        TitleScreen title = new TitleScreen();
        OptionsScreen fromTitle = new OptionsScreen(title);
        session.minecraft.setScreen(fromTitle);
        fromTitle.onClose();
        assertSame(title, session.minecraft.screen);
    }

    @Test
    void pauseScreenAdditionsAreEmptyWithoutPlayer() {
        Session session = new Session(false);
        PauseScreen pause = new PauseScreen();
        session.minecraft.setScreen(pause);
        // PauseScreen.getCustomAdditions as shown returns Optional.of(player). Optional.of throws
        // on null, so the empty result after the player is cleared shows that the mod answers this
        // call itself.
        assertEquals(Optional.of(session.minecraft.player), pause.getCustomAdditions());

        session.minecraft.player = null;
        assertEquals(Optional.empty(), pause.getCustomAdditions());
    }

    @Test
    void armedVideoSettingsKeepsTheSessionAndRestoresItsLevel() {
        // Showing VideoSettingsScreen on a singleplayer session arms the protection. After that,
        // disconnect and setLevel(null) leave the connection, the level and the open channel
        // untouched.
        Session session = new Session(true);
        VideoSettingsScreen videoSettings = new VideoSettingsScreen();
        session.minecraft.setScreen(videoSettings);
        assertTrue(out().contains("Armed client state protection for Sodium Video Settings on singleplayer session #1."), out());

        session.minecraft.disconnect();
        session.minecraft.setLevel(null);
        assertSame(session.listener, session.minecraft.connection);
        assertSame(session.level, session.minecraft.level);
        assertTrue(session.channel.isOpen());

        // Both level fields are cleared directly, without going through setLevel. The switch to
        // the title screen is then refused, so the screen stays videoSettings, and both fields are
        // set back to the session's level.
        session.minecraft.level = null;
        session.listener.level = null;
        session.minecraft.setScreen(new TitleScreen());
        assertSame(videoSettings, session.minecraft.screen);
        assertSame(session.level, session.minecraft.level);
        assertSame(session.level, session.listener.level);
    }

    @Test
    void videoSettingsInitArmsProtection() {
        Session session = new Session(false);
        // Calling init directly, without setScreen, arms the protection too; this time the session
        // is remote.
        new VideoSettingsScreen().init(session.minecraft);

        assertTrue(out().contains("Armed client state protection for Sodium Video Settings on remote session #1."), out());
        session.minecraft.disconnect();
        assertTrue(session.channel.isOpen());
    }

    @Test
    void pauseScreenOrClearedScreenEndsVideoSettingsProtection() {
        Session session = new Session(false);
        // Clearing the screen with null ends the protection, so the title screen is accepted
        // afterwards.
        session.minecraft.setScreen(new VideoSettingsScreen());
        session.minecraft.setScreen(null);
        TitleScreen title = new TitleScreen();
        session.minecraft.setScreen(title);
        assertSame(title, session.minecraft.screen);

        // Showing a PauseScreen also ends it: after the pause menu, the title screen is accepted
        // again.
        session.minecraft.setScreen(new VideoSettingsScreen());
        PauseScreen pause = new PauseScreen();
        session.minecraft.setScreen(pause);
        assertSame(pause, session.minecraft.screen);
        session.minecraft.setScreen(title);
        assertSame(title, session.minecraft.screen);
    }

    @Test
    void protectedSessionPacketsRestoreTheLevelAndConfigurationEndsProtection() {
        Session session = new Session(false);
        session.minecraft.setScreen(new VideoSettingsScreen());

        // While the protection is armed, a queued packet puts Minecraft's missing level back and
        // is still applied (count 1).
        session.minecraft.level = null;
        session.queue(new ClientboundSetTimePacket());
        assertSame(session.level, session.minecraft.level);
        assertEquals(1, session.level.applied.size());

        // A handler called directly puts the listener's missing level back the same way (count 2).
        session.listener.level = null;
        session.listener.handleSetEntityMotion(new ClientboundSetEntityMotionPacket());
        assertSame(session.level, session.listener.level);
        assertEquals(2, session.level.applied.size());

        // The configuration packet is applied (count 3) and ends the protection, which is why the
        // title screen then goes through.
        session.queue(new ClientboundStartConfigurationPacket());
        assertEquals(3, session.level.applied.size());
        TitleScreen title = new TitleScreen();
        session.minecraft.setScreen(title);
        assertSame(title, session.minecraft.screen);
    }

    @Test
    void settingsOpenedFromPauseMenuKeepTheSingleplayerWorld() {
        // Options opened from the pause menu in singleplayer protects the world like Video
        // Settings does: disconnect and setLevel(null) are both held off, and "Blocked an
        // unexpected disconnect" is logged.
        Session session = new Session(true);
        PauseScreen pause = new PauseScreen();
        session.minecraft.setScreen(pause);
        session.minecraft.setScreen(new OptionsScreen(pause));

        session.minecraft.disconnect();
        session.minecraft.setLevel(null);
        assertSame(session.listener, session.minecraft.connection);
        assertSame(session.level, session.minecraft.level);
        assertTrue(session.channel.isOpen());
        assertTrue(out().contains("Blocked an unexpected disconnect"), out());

        // Without the integrated server the level can be cleared again, so this protection depends
        // on the session being singleplayer.
        session.minecraft.singleplayerServer = null;
        session.minecraft.setLevel(null);
        assertNull(session.minecraft.level);

        // A pause menu alone arms nothing: disconnect clears the connection and closes the channel
        // as usual.
        Session fromPause = new Session(true);
        fromPause.minecraft.setScreen(new PauseScreen());
        fromPause.minecraft.disconnect();
        assertNull(fromPause.minecraft.connection);
        assertFalse(fromPause.channel.isOpen());
    }

    @Test
    void protectedSessionThatCannotBeRecoveredIsClosed() {
        // The player is swapped for a new one and Minecraft's level is cleared while the
        // protection is armed. In that state the title screen is allowed through, the channel is
        // closed and the log reports the local session as closed.
        Session session = new Session(true);
        session.minecraft.setScreen(new VideoSettingsScreen());
        session.minecraft.player = new LocalPlayer();
        session.minecraft.level = null;

        TitleScreen title = new TitleScreen();
        session.minecraft.setScreen(title);

        assertSame(title, session.minecraft.screen);
        assertFalse(session.channel.isOpen());
        assertTrue(out().contains("closed local session #1"), out());
        session.queue(new ClientboundSetTimePacket());
        assertEquals(1, session.level.applied.size());
    }

    @Test
    void guiScreenChangeToTitleIsBlockedWhileArmed() {
        Session session = new Session(false);
        session.minecraft.setScreen(new VideoSettingsScreen());

        // While armed, the Gui-side screen check refuses a switch to the title screen.
        assertTrue(ClientStateSafety.shouldBlockUnexpectedGuiScreenChange(session.minecraft.gui, new TitleScreen()));
    }

    /**
     * The session exists only inside this method, so nothing in the calling test keeps it
     * reachable. session.listener is still the replaced listener, because replaceListener only
     * changes minecraft.connection.
     */
    private static WeakReference<ClientPacketListener> isolateReplacedSession() {
        Session session = new Session(false);
        session.replaceListener();
        session.queue(new ClientboundSetTimePacket());
        return new WeakReference<>(session.listener);
    }

    /**
     * Calls the four handlers directly, skipping the packet processor, in the same order each
     * time; each one is expected to log a line naming its own packet.
     */
    private static void playAllHandlers(ClientPacketListener listener) {
        listener.handleEntityPositionSync(new ClientboundEntityPositionSyncPacket());
        listener.handleSetEntityMotion(new ClientboundSetEntityMotionPacket());
        listener.handleSetEntityData(new ClientboundSetEntityDataPacket());
        listener.handleSetTime(new ClientboundSetTimePacket());
    }
}
