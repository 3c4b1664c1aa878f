/*
 * Decides, by reflection over Minecraft client objects, whether a clientbound game packet or a
 * single packet-handler call should be dropped, and whether a screen change, a disconnect or a
 * level clear should be vetoed. Each hook resolves fields and methods once per runtime class into
 * a cached access record, then reads values through invokeOrRead and readField, where the MISSING
 * sentinel means "could not tell" and is kept apart from a real null. A listener's ownership comes
 * from comparing it by identity with Minecraft's current connection, and its liveness comes from
 * Connection booleans and then Netty Channel booleans. When a Video Settings screen opens on a
 * healthy session, armSettingsProtection snapshots Minecraft, listener, level, player and server,
 * and the repair and blocking paths act only while that snapshot is armed. Shared mutable state is
 * that snapshot, the last seen current listener, the retired-listener set, per-listener ids and
 * the once-only log key set.
 */
package dev.xfactor.clientstateguard.core;

import dev.xfactor.clientstateguard.ClientStateGuard;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds only static hooks and shared static state; the private constructor prevents instances.
 * When a needed value reads as MISSING, most hooks answer false and so leave Minecraft's own
 * behaviour unchanged.
 */
public final class ClientStateSafety {
    /**
     * Sentinel returned by the read helpers when a member could not be resolved, read or invoked.
     * It lets callers tell "unknown" apart from a genuine null field value, and it is only ever
     * compared by identity.
     */
    private static final Object MISSING = new Object();

    /**
     * Fully qualified class names are compared with equals against getClass().getName(), so a
     * subclass of one of these classes does not match; only isScreenClass walks superclasses.
     */
    private static final String CLIENT_PACKET_LISTENER = "net.minecraft.client.multiplayer.ClientPacketListener";
    private static final String CLIENT_LEVEL = "net.minecraft.client.multiplayer.ClientLevel";
    private static final String SCREEN = "net.minecraft.client.gui.screens.Screen";
    private static final String PAUSE_SCREEN = "net.minecraft.client.gui.screens.PauseScreen";
    private static final String TITLE_SCREEN = "net.minecraft.client.gui.screens.TitleScreen";
    private static final String SELECT_WORLD_SCREEN =
            "net.minecraft.client.gui.screens.worldselection.SelectWorldScreen";
    private static final String INTEGRATED_SERVER =
            "net.minecraft.client.server.IntegratedServer";
    private static final String SODIUM_VIDEO_SETTINGS =
            "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen";
    /**
     * Package prefix of clientbound game-phase packets. shouldDropQueuedPacket lets any packet
     * outside this prefix through untouched, and isClientboundEntityUpdateClassName rejects it.
     */
    private static final String CLIENT_GAME_PACKET_PREFIX =
            "net.minecraft.network.protocol.game.Clientbound";

    /**
     * Read once at class initialisation. Boolean.getBoolean is true only when the system property
     * equals "true", ignoring case. The flag gates debugOnce output and nothing else.
     */
    private static final boolean DEBUG = Boolean.getBoolean("client.state.guard.debug");

    /**
     * Entity-related Clientbound packets whose class name does not contain the
     * word Entity.
     */
    private static final Set<String> ENTITY_PACKET_NAMES_WITHOUT_ENTITY_WORD = Set.of(
            "ClientboundAnimatePacket",
            "ClientboundDamageEventPacket",
            "ClientboundHurtAnimationPacket",
            "ClientboundMoveVehiclePacket",
            "ClientboundPlayerCombatEnterPacket",
            "ClientboundPlayerCombatEndPacket",
            "ClientboundPlayerCombatKillPacket",
            "ClientboundRemoveEntitiesPacket",
            "ClientboundRotateHeadPacket",
            "ClientboundSetEquipmentPacket",
            "ClientboundSetPassengersPacket",
            "ClientboundTakeItemEntityPacket",
            "ClientboundUpdateAttributesPacket"
    );

    /**
     * Reflection lookups keyed by runtime class. computeIfAbsent resolves each class once, and a
     * record whose members are null is cached as well, so a class that lacks a field is not
     * rescanned on every packet.
     */
    private static final ConcurrentHashMap<Class<?>, ListenerAccess> LISTENER_ACCESS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, PacketEnvelopeAccess> PACKET_ENVELOPE_ACCESS =
            new ConcurrentHashMap<>();
    /**
     * Keyed by each screen's own class, so Options, PauseScreen and any other screen passed in
     * each get their own resolved record.
     */
    private static final ConcurrentHashMap<Class<?>, ScreenAccess> SCREEN_ACCESS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, ClientAccess> CLIENT_ACCESS =
            new ConcurrentHashMap<>();
    /**
     * Shared by getConnectionState, closeListenerConnection, retireReplacedListener and
     * retireProtectedOrphanedSession, so every Connection class is scanned at most once.
     */
    private static final ConcurrentHashMap<Class<?>, ConnectionAccess> CONNECTION_ACCESS =
            new ConcurrentHashMap<>();
    /**
     * Holds isActive, isOpen and close for each channel class seen; a null member means that call
     * is treated as unanswerable.
     */
    private static final ConcurrentHashMap<Class<?>, ChannelAccess> CHANNEL_ACCESS =
            new ConcurrentHashMap<>();

    /**
     * Once-only log keys. The level is prefixed onto each key ("info:", "debug:", "warn:"), so the
     * same key can print once at each level. Many keys include a listener id, so the set gains
     * entries per session until clearCachesForTests empties it.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    /**
     * Listeners are held weakly, so a retired session and its level can be collected once the game
     * lets it go. Keys compare with equals and hashCode, which ClientPacketListener keeps from
     * Object, so membership is by identity. The check-and-add in retireReplacedListener also holds
     * this set's lock.
     */
    private static final Set<Object> RETIRED_LISTENERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * WeakHashMap is not thread-safe, so every access holds its monitor. Listeners are held weakly,
     * so an entry goes once the game lets its listener go; clearCachesForTests removes the rest.
     */
    private static final WeakHashMap<Object, Integer> LISTENER_IDS = new WeakHashMap<>();
    /**
     * Starts at 1 because listenerId returns 0 for a null listener, so 0 never names a real
     * session in a log line.
     */
    private static final AtomicInteger NEXT_LISTENER_ID = new AtomicInteger(1);
    /**
     * Strong reference to the last listener seen as Minecraft's current connection, kept until
     * another listener replaces it or the test reset clears it. handleOptionsClose reads it to
     * tell a brief detached moment apart from a finished teardown.
     */
    private static volatile Object LAST_SEEN_CURRENT_LISTENER;

    /**
     * Snapshot taken when Video Settings opens on a healthy session. A non-null
     * PROTECTED_SETTINGS_MINECRAFT means protection is armed, and armSettingsProtection and
     * clearSettingsProtection set or clear all five fields together.
     */
    private static volatile Object PROTECTED_SETTINGS_MINECRAFT;
    private static volatile Object PROTECTED_SETTINGS_LISTENER;
    private static volatile Object PROTECTED_SETTINGS_LEVEL;
    private static volatile Object PROTECTED_SETTINGS_PLAYER;
    /**
     * Null marks a remote session or an unresolvable server. canRecoverProtectedState and
     * retireProtectedOrphanedSession compare servers only when this is set.
     */
    private static volatile Object PROTECTED_SETTINGS_SERVER;

    private ClientStateSafety() {
    }

    /**
     * Central packet guard for queued packet envelopes.
     *
     * Returning true drops the packet. Returning false intentionally leaves it to
     * Minecraft.
     */
    @SuppressWarnings("JavaReflectionInvocation")
    public static boolean shouldDropQueuedPacket(Object envelope) {
        // With no envelope there is nothing to judge, so the packet is left to Minecraft.
        if (envelope == null) {
            return false;
        }

        // The listener and packet accessors are resolved once per envelope class. A record-style
        // listener() or packet() accessor is tried before getters and fields.
        PacketEnvelopeAccess access = PACKET_ENVELOPE_ACCESS.computeIfAbsent(
                envelope.getClass(),
                ClientStateSafety::resolvePacketEnvelopeAccess
        );

        Object listener = invokeOrRead(envelope, access.listenerMethod, access.listenerField);
        Object packet = invokeOrRead(envelope, access.packetMethod, access.packetField);
        // If either side is unreadable or null, the packet's owner cannot be judged, so it is
        // kept.
        if (listener == MISSING || packet == MISSING || listener == null || packet == null) {
            return false;
        }

        // Exact class-name match: any other listener class, including a subclass, passes through
        // unchanged.
        if (!CLIENT_PACKET_LISTENER.equals(listener.getClass().getName())) {
            return false;
        }

        String packetClassName = packet.getClass().getName();
        // Only packets from the clientbound game package are considered; anything else is kept
        // before any ownership lookup is paid for.
        if (!packetClassName.startsWith(CLIENT_GAME_PACKET_PREFIX)) {
            return false;
        }

        // Branch order matters. CURRENT records the listener, REPLACED always drops, DETACHED
        // drops only on a confirmed inactive connection, and UNKNOWN falls through to the later
        // checks with no special handling.
        OwnershipStatus ownership = getOwnershipStatus(listener);
        if (ownership == OwnershipStatus.CURRENT) {
            rememberCurrentListener(listener);
        } else if (ownership == OwnershipStatus.REPLACED) {
            // Retirement runs before the log line. RETIRED_LISTENERS makes sure the channel close
            // is attempted once per listener, however many stale packets arrive.
            retireReplacedListener(listener);
            infoOnce("replaced-session-packet-" + listenerId(listener),
                    "Isolated stale session #" + listenerId(listener)
                            + " after Minecraft installed a different ClientPacketListener; discarding "
                            + packet.getClass().getSimpleName() + ".");
            // Every game packet from a replaced listener is dropped, whatever its type, so it
            // never reaches the session Minecraft installed in its place.
            return true;
        } else if (ownership == OwnershipStatus.DETACHED) {
            // DETACHED means Minecraft's current connection reads as null. An INACTIVE connection
            // means the session is finished, so its packets are discarded; ACTIVE or UNKNOWN fall
            // through.
            ConnectionState detachedConnection = getListenerConnectionState(listener);
            if (detachedConnection == ConnectionState.INACTIVE) {
                infoOnce("detached-inactive-session-" + listenerId(listener),
                        "Isolated " + packet.getClass().getSimpleName()
                                + " from detached inactive session #" + listenerId(listener) + ".");
                return true;
            }
            // Logged only in debug mode. The packet then continues through the protected-settings
            // and entity checks below.
            debugOnce("detached-live-session-" + listenerId(listener),
                    "Minecraft temporarily exposed no current ClientPacketListener while session #"
                            + listenerId(listener)
                            + " still looked active or indeterminate; no packet or connection was changed.");
        }

        // Identity test against the armed listener. An unarmed state holds null here and the
        // listener is non-null by this point, so this branch runs only while protection is armed
        // for this exact session.
        if (listener == PROTECTED_SETTINGS_LISTENER) {
            String simpleName = packet.getClass().getSimpleName();
            // A disconnect, transfer or start-configuration packet ends protection and is passed
            // through, so a real session end is not held back by the snapshot.
            if (isTerminalSessionPacket(simpleName)) {
                clearSettingsProtection(PROTECTED_SETTINGS_MINECRAFT);
                return false;
            }
            // Damaged means the listener's level, Minecraft's level or Minecraft's player reads as
            // null; MISSING reads do not count as damage.
            if (isProtectedSnapshotDamaged(listener)) {
                // If the snapshot could be written back, the packet is handled normally against
                // the restored level.
                if (repairProtectedClientState(PROTECTED_SETTINGS_MINECRAFT)) {
                    infoOnce("repaired-protected-queued-" + listenerId(listener),
                            "Restored the protected client world snapshot before "
                                    + simpleName + " was handled for session #"
                                    + listenerId(listener) + ".");
                    return false;
                }
                // When repair is not possible, any game packet for this protected session is
                // dropped, not only entity packets, while the damage lasts.
                infoOnce("suppressed-protected-queued-" + listenerId(listener),
                        "Suppressed " + simpleName + " while protected Video Settings session #"
                                + listenerId(listener)
                                + " had no usable ClientLevel; this prevented a packet-handler disconnect.");
                return true;
            }
        }

        // From here on only entity-family packets can be dropped; every other packet is kept.
        if (!isClientboundEntityUpdateClassName(packetClassName)) {
            return false;
        }

        // Looks at the listener's own level field. Unresolved or unreadable counts as not missing,
        // so the packet is kept.
        if (!isClientWorldMissing(listener)) {
            return false;
        }

        // ACTIVE or UNKNOWN keep the packet. The null world is taken to be transient while the
        // connection may still be live.
        ConnectionState connectionState = getListenerConnectionState(listener);
        if (connectionState != ConnectionState.INACTIVE) {
            debugOnce("transient-null-world-" + listenerId(listener),
                    "Session #" + listenerId(listener)
                            + " briefly exposed a null client world while it remained Minecraft's current session;"
                            + " no packet or connection was changed.");
            return false;
        }

        // Worked case: an entity packet arrives, listener.level is null, isConnected is false and
        // the channel reports isActive false and isOpen false. The state is INACTIVE, so the
        // packet is dropped here instead of reaching a handler with no world.
        infoOnce("late-entity-family-" + listenerId(listener),
                "Prevented a crash from a late " + packet.getClass().getSimpleName()
                        + " on current session #" + listenerId(listener)
                        + " after its network connection became inactive.");
        return true;
    }

    /**
     * Alias of shouldDropQueuedPacket.
     */
    @SuppressWarnings("unused")
    public static boolean shouldDropQueuedEntityPacket(Object envelope) {
        // Delegates unchanged, so both entry points give the same answer and share the same log
        // keys.
        return shouldDropQueuedPacket(envelope);
    }

    /**
     * These four hooks receive only the listener. The fixed packet name labels log keys and
     * messages, and it selects behaviour in exactly one case: ClientboundSetTimePacket.
     */
    @SuppressWarnings("unused")
    public static boolean shouldDropEntityPositionSync(Object listener) {
        return shouldDropKnownEntityHandler(listener, "ClientboundEntityPositionSyncPacket");
    }

    @SuppressWarnings("unused")
    public static boolean shouldDropSetEntityMotion(Object listener) {
        return shouldDropKnownEntityHandler(listener, "ClientboundSetEntityMotionPacket");
    }

    @SuppressWarnings("unused")
    public static boolean shouldDropSetEntityData(Object listener) {
        return shouldDropKnownEntityHandler(listener, "ClientboundSetEntityDataPacket");
    }

    /**
     * The only name that unlocks the orphaned-singleplayer retirement step inside
     * shouldDropKnownEntityHandler.
     */
    @SuppressWarnings("unused")
    public static boolean shouldDropSetTime(Object listener) {
        return shouldDropKnownEntityHandler(listener, "ClientboundSetTimePacket");
    }

    /**
     * Arms protection when Sodium Video Settings opens, ends it on a return to
     * the pause menu or a cleared screen, and blocks a title or world-selection
     * screen while the protected session can still be recovered.
     */
    @SuppressWarnings("unused")
    public static boolean shouldBlockUnexpectedScreenChange(
            Object minecraft,
            Object pendingScreen
    ) {
        // With no Minecraft instance nothing can be checked, so the screen change proceeds.
        if (minecraft == null) {
            return false;
        }

        // Opening Video Settings arms protection and is never blocked. armSettingsProtection does
        // nothing unless the session is healthy.
        if (isSodiumVideoSettingsScreen(pendingScreen)) {
            armSettingsProtection(minecraft);
            return false;
        }

        // Unarmed, a different Minecraft instance, or a listener that no longer matches: the
        // change proceeds untouched.
        if (!isProtectedSettingsSession(minecraft)) {
            return false;
        }

        // Repair must run before clearing. canRecoverProtectedState requires the armed snapshot,
        // so clearing first would turn the repair into a no-op and the player could return to the
        // pause menu without a level.
        if (pendingScreen == null || isPauseScreen(pendingScreen)) {
            repairProtectedClientState(minecraft);
            clearSettingsProtection(minecraft);
            return false;
        }

        if (isTitleOrWorldSelectionScreen(pendingScreen)) {
            // Read before repair only so that the log key carries this session's id.
            Object listener = currentListener(minecraft);
            // Recoverable means Minecraft's level and player are either null or still the snapshot
            // objects and the connection is not inactive. The world is then restored and the title
            // or world-selection screen is vetoed.
            if (canRecoverProtectedState(minecraft)) {
                repairProtectedClientState(minecraft);
                infoOnce("blocked-protected-title-screen-" + listenerId(listener),
                        "Blocked an unexpected title/world-selection screen while Sodium Video Settings was active;"
                                + " the client remained attached to its current world session.");
                return true;
            }
            // Not recoverable: the protected connection is closed only if Minecraft's level is
            // already null. Protection is cleared only when that close succeeded; otherwise it
            // stays armed and the screen change still proceeds.
            if (retireProtectedOrphanedSession(minecraft, listener)) {
                clearSettingsProtection(minecraft);
            }
        }

        // Any other screen passes, and protection stays armed.
        return false;
    }

    /**
     * Same as shouldBlockUnexpectedScreenChange, resolving Minecraft from a Gui
     * instance.
     */
    @SuppressWarnings("unused")
    public static boolean shouldBlockUnexpectedGuiScreenChange(
            Object gui,
            Object pendingScreen
    ) {
        // Uses Gui's Minecraft-typed field first and falls back to the static getInstance
        // accessor.
        Object minecraft = findMinecraftForGui(gui);
        if (minecraft == MISSING || minecraft == null) {
            return false;
        }
        return shouldBlockUnexpectedScreenChange(minecraft, pendingScreen);
    }

    /**
     * Arms settings protection when a Sodium Video Settings screen is observed.
     */
    @SuppressWarnings("unused")
    public static void observeSodiumVideoSettingsScreen(Object screen) {
        // Cheap name check first, so ordinary screens cost no reflection beyond their class name.
        if (!isSodiumVideoSettingsScreen(screen)) {
            return;
        }

        // The screen's own getMinecraft or minecraft field comes first, then
        // Minecraft.getInstance.
        Object minecraft = findMinecraftForScreen(screen);
        if (minecraft == MISSING || minecraft == null) {
            return;
        }

        armSettingsProtection(minecraft);
    }

    /**
     * Blocks a disconnect while a protected Video Settings session can be
     * recovered, or while a healthy singleplayer session shows a settings screen
     * opened from the pause menu.
     */
    @SuppressWarnings("unused")
    public static boolean shouldBlockUnexpectedSingleplayerDisconnect(Object minecraft) {
        if (minecraft == null) {
            return false;
        }

        // May be MISSING when neither Minecraft nor Gui exposes a screen field; isPauseScreen is
        // false for MISSING, so evaluation continues.
        Object currentScreen = getCurrentScreen(minecraft);
        // A disconnect from the pause menu itself is deliberate and ends protection.
        if (isPauseScreen(currentScreen)) {
            clearSettingsProtection(minecraft);
            return false;
        }

        // Two independent routes to a veto. One is an armed snapshot that is still recoverable.
        // The other is a healthy singleplayer session whose current screen reaches a PauseScreen
        // through its Screen fields, for example a settings screen whose parent is Options whose
        // lastScreen is PauseScreen.
        boolean protectedSettings = isProtectedSettingsSession(minecraft)
                && canRecoverProtectedState(minecraft);
        boolean healthyMenuStack = hasHealthyInWorldSingleplayerState(minecraft)
                && isSettingsDescendantOfPause(currentScreen);
        if (!protectedSettings && !healthyMenuStack) {
            return false;
        }

        // Read only for the log key.
        Object listener = currentListener(minecraft);
        // The repair result is not checked: the disconnect is blocked either way. On the
        // healthy-menu route without armed protection, repair returns false and changes nothing.
        repairProtectedClientState(minecraft);
        infoOnce("blocked-settings-disconnect-" + listenerId(listener),
                "Blocked an unexpected disconnect while Video Settings was active;"
                        + " the active client world session was kept attached.");
        return true;
    }

    /**
     * Blocks clearing the level to null under the same conditions as
     * shouldBlockUnexpectedSingleplayerDisconnect. A non-null level and the
     * pause screen are passed through.
     */
    @SuppressWarnings("unused")
    public static boolean shouldBlockUnexpectedLevelClear(Object minecraft, Object level) {
        // Only assignments of a null level are judged; setting a real level always passes.
        if (level != null || minecraft == null) {
            return false;
        }

        // Mirrors the decision in shouldBlockUnexpectedSingleplayerDisconnect: the pause screen
        // ends protection, and the same two routes decide the veto. Keep the two in step when
        // either changes.
        Object currentScreen = getCurrentScreen(minecraft);
        if (isPauseScreen(currentScreen)) {
            clearSettingsProtection(minecraft);
            return false;
        }

        boolean protectedSettings = isProtectedSettingsSession(minecraft)
                && canRecoverProtectedState(minecraft);
        boolean healthyMenuStack = hasHealthyInWorldSingleplayerState(minecraft)
                && isSettingsDescendantOfPause(currentScreen);
        if (!protectedSettings && !healthyMenuStack) {
            return false;
        }

        Object listener = currentListener(minecraft);
        // Restores any null level, player or listener level from the snapshot when armed; the
        // clear is vetoed whether or not anything was written.
        repairProtectedClientState(minecraft);
        infoOnce("blocked-settings-level-clear-" + listenerId(listener),
                "Blocked an unexpected ClientLevel clear while Video Settings was active"
                        + " and restored the current listener if needed.");
        return true;
    }

    /**
     * Judges a single handler call with no packet object. Replaced listeners are blocked,
     * listeners that still have a level pass, a protected listener is repaired and passes, and
     * every other worldless case drops the call, even while the connection is active or unknown.
     */
    private static boolean shouldDropKnownEntityHandler(Object listener, String packetName) {
        if (listener == null) {
            return false;
        }

        // DETACHED and UNKNOWN get no special branch here, unlike the queued path, and continue to
        // the level check.
        OwnershipStatus ownership = getOwnershipStatus(listener);
        if (ownership == OwnershipStatus.CURRENT) {
            rememberCurrentListener(listener);
        } else if (ownership == OwnershipStatus.REPLACED) {
            retireReplacedListener(listener);
            infoOnce("replaced-session-handler-" + listenerId(listener),
                    "Blocked " + packetName + " from replaced session #" + listenerId(listener) + ".");
            return true;
        }

        // A listener whose level is non-null, or unreadable, is handled normally.
        if (!isClientWorldMissing(listener)) {
            return false;
        }
        // Succeeds only for the armed listener when the snapshot is recoverable. It restores
        // Minecraft's level and player as well as the listener's level.
        if (repairProtectedListenerLevel(listener)) {
            infoOnce("repaired-protected-listener-" + listenerId(listener),
                    "Restored ClientPacketListener.level for protected Sodium Video Settings session #"
                            + listenerId(listener)
                            + " before " + packetName + " was handled.");
            return false;
        }

        // Applies to ClientboundSetTimePacket only. retireOrphanedSingleplayerOnTitleScreen
        // returns true after any close attempt, so the call is dropped even when closing failed.
        if ("ClientboundSetTimePacket".equals(packetName)
                && retireOrphanedSingleplayerOnTitleScreen(listener)) {
            return true;
        }

        ConnectionState connectionState = getListenerConnectionState(listener);
        // Both remaining outcomes drop the call; they differ only in which log line explains it.
        if (ownership != OwnershipStatus.CURRENT && connectionState == ConnectionState.INACTIVE) {
            infoOnce("late-entity-family-handler-" + listenerId(listener) + "-" + packetName,
                    "Prevented a crash from a late " + packetName
                            + " on session #" + listenerId(listener)
                            + " after its ClientLevel was gone and its network connection was inactive.");
            return true;
        }

        infoOnce("worldless-exact-handler-" + listenerId(listener) + "-" + packetName,
                "Suppressed " + packetName + " because session #" + listenerId(listener)
                        + " temporarily had no ClientLevel; the network connection was preserved.");
        return true;
    }

    /**
     * Prefix check, then simple-name match. ClientboundSetEntityMotionPacket contains "Entity" and
     * ClientboundAnimatePacket is in the named set, so both are true; ClientboundSetTimePacket is
     * false. A null name is false.
     */
    static boolean isClientboundEntityUpdateClassName(String className) {
        if (className == null || !className.startsWith(CLIENT_GAME_PACKET_PREFIX)) {
            return false;
        }
        String simpleName = simpleName(className);
        return simpleName.contains("Entity")
                || simpleName.contains("Entities")
                || ENTITY_PACKET_NAMES_WITHOUT_ENTITY_WORD.contains(simpleName);
    }

    private static String simpleName(String className) {
        // A name without a dot is returned whole; lastIndexOf gives -1 in that case.
        int index = className.lastIndexOf('.');
        return index >= 0 ? className.substring(index + 1) : className;
    }

    /**
     * True only when the level field resolves, reads without error and holds null. An unresolved
     * or unreadable field gives false, so the guard stays passive rather than dropping packets.
     */
    private static boolean isClientWorldMissing(Object listener) {
        if (listener == null) {
            return false;
        }

        ListenerAccess access = LISTENER_ACCESS.computeIfAbsent(
                listener.getClass(),
                ClientStateSafety::resolveListenerAccess
        );
        // Logged once per run, whatever the number of listener classes affected.
        if (access.levelField == null) {
            warnOnce("missing-listener-level",
                    "Could not resolve ClientPacketListener.level; packet guard is inactive.");
            return false;
        }

        Object world = readField(access.levelField, listener);
        // MISSING and null are both checked because MISSING is a non-null object that would
        // otherwise pass as a present world.
        return world != MISSING && world == null;
    }

    /**
     * Checks an Options screen whose parent is PauseScreen. When Minecraft has
     * already detached its ClientPacketListener, has no player and no live
     * remembered session, the screen is cleared if possible and true is
     * returned; otherwise navigation is left alone.
     */
    @SuppressWarnings({"JavaReflectionInvocation", "ConstantValue"})
    public static boolean handleOptionsClose(Object options) {
        if (options == null) {
            return false;
        }

        // The Options screen's own class supplies getLastScreen, lastScreen, getMinecraft and
        // minecraft.
        ScreenAccess screenAccess = SCREEN_ACCESS.computeIfAbsent(
                options.getClass(),
                ClientStateSafety::resolveScreenAccess
        );

        // The parent screen to which Options would return; the method is tried first and the field
        // is the fallback.
        Object lastScreen = invokeOrRead(options, screenAccess.getLastScreen, screenAccess.lastScreenField);
        if (lastScreen == MISSING || lastScreen == null) {
            return false;
        }

        // Only a return toward an exact PauseScreen parent is examined; every other parent
        // navigates normally.
        if (!PAUSE_SCREEN.equals(lastScreen.getClass().getName())) {
            return false;
        }

        Object minecraft = invokeOrRead(options, screenAccess.getMinecraft, screenAccess.minecraftField);
        if (minecraft == MISSING || minecraft == null) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );

        // Only a confirmed missing listener can lead to a screen change; an
        // unresolvable or still-present listener preserves normal navigation.
        Object connection = invokeOrRead(minecraft, clientAccess.getConnection, clientAccess.connectionField);
        // An unreadable connection is never read as "detached"; navigation is preserved.
        if (connection == MISSING) {
            debugOnce("options-listener-unknown",
                    "Options could not resolve Minecraft's current ClientPacketListener;"
                            + " normal menu navigation was preserved.");
            return false;
        }
        // Minecraft still owns a listener, so it is recorded as the last seen session and
        // navigation is preserved, whatever the network state says.
        if (connection != null) {
            rememberCurrentListener(connection);
            // Read only for the debug message, through stateName, which prints unknown, null or
            // present.
            Object activePlayer = readField(clientAccess.playerField, minecraft);
            debugOnce("active-options-return-" + listenerId(connection),
                    "Options is returning toward PauseScreen while session #"
                            + listenerId(connection)
                            + " is still owned by Minecraft (player="
                            + stateName(activePlayer)
                            + "); network state was intentionally ignored and navigation was preserved.");
            return false;
        }

        // No listener but a player present, or the player unreadable, is not treated as teardown.
        Object player = readField(clientAccess.playerField, minecraft);
        if (player != MISSING && player != null) {
            debugOnce("options-no-listener-live-player",
                    "Options observed no ClientPacketListener but still had a player; normal navigation was preserved rather than guessing at teardown state.");
            return false;
        }

        // A remembered session whose connection is ACTIVE or UNKNOWN keeps navigation normal. A
        // null remembered session or an INACTIVE one lets the redirect go ahead.
        Object rememberedSession = LAST_SEEN_CURRENT_LISTENER;
        if (rememberedSession != null
                && getListenerConnectionState(rememberedSession) != ConnectionState.INACTIVE) {
            debugOnce("options-detached-live-" + listenerId(rememberedSession),
                    "Options observed Minecraft temporarily without a current listener, but last session #"
                            + listenerId(rememberedSession)
                            + " still looked active or indeterminate; navigation was preserved and no connection was changed.");
            return false;
        }

        // Returns true even when the screen switch failed, so the caller learns the stale parent
        // was detected either way; only the log message differs.
        if (showSafeScreen(minecraft, clientAccess)) {
            infoOnce("stale-options-parent",
                    "Prevented Options from reopening a PauseScreen after Minecraft had already detached its ClientPacketListener.");
        } else {
            warnOnce("stale-options-parent-no-redirect",
                    "Detected a stale PauseScreen after Minecraft detached its ClientPacketListener,"
                            + " but could not switch screens automatically.");
        }

        return true;
    }

    /**
     * Suppresses optional PauseScreen additions while Minecraft temporarily has
     * no player.
     */
    @SuppressWarnings({"JavaReflectionInvocation", "ConstantValue"})
    public static boolean shouldSuppressPauseCustomAdditions(Object screen) {
        if (screen == null) {
            return false;
        }

        // The pause screen's class is resolved through the same ScreenAccess cache used for
        // Options.
        ScreenAccess screenAccess = SCREEN_ACCESS.computeIfAbsent(
                screen.getClass(),
                ClientStateSafety::resolveScreenAccess
        );

        Object minecraft = invokeOrRead(screen, screenAccess.getMinecraft, screenAccess.minecraftField);
        if (minecraft == MISSING || minecraft == null) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );

        // Recording the current listener here keeps LAST_SEEN_CURRENT_LISTENER fresh for
        // handleOptionsClose.
        Object connection = invokeOrRead(minecraft, clientAccess.getConnection, clientAccess.connectionField);
        if (connection != MISSING && connection != null) {
            rememberCurrentListener(connection);
        }

        Object player = readField(clientAccess.playerField, minecraft);
        // An unreadable player field is not evidence of a missing player, so additions are kept.
        if (player == MISSING) {
            return false;
        }
        if (player == null) {
            debugOnce("pause-custom-additions",
                    "Suppressed PauseScreen custom additions during a temporary missing-player state.");
            return true;
        }

        return false;
    }

    /**
     * Always the shared empty Optional; it holds no state and reads nothing.
     */
    public static Optional<?> emptyCustomAdditions() {
        return Optional.empty();
    }

    /**
     * A healthy in-world session plus a non-null integrated server. An unreadable server counts as
     * not singleplayer.
     */
    private static boolean hasHealthyInWorldSingleplayerState(Object minecraft) {
        if (!hasHealthyInWorldSessionState(minecraft)) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        Object server = invokeOrRead(minecraft, clientAccess.getSingleplayerServer, clientAccess.singleplayerServerField);
        return server != MISSING && server != null;
    }

    /**
     * Healthy means Minecraft's level, player and listener are all present, and the listener's
     * connection is not INACTIVE. UNKNOWN therefore counts as healthy. As a side effect the
     * listener is remembered.
     */
    private static boolean hasHealthyInWorldSessionState(Object minecraft) {
        if (minecraft == null) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );

        Object level = readField(clientAccess.levelField, minecraft);
        if (level == MISSING || level == null) {
            return false;
        }

        Object player = readField(clientAccess.playerField, minecraft);
        if (player == MISSING || player == null) {
            return false;
        }

        Object connection = invokeOrRead(minecraft, clientAccess.getConnection, clientAccess.connectionField);
        if (connection == MISSING || connection == null) {
            return false;
        }
        rememberCurrentListener(connection);
        return getListenerConnectionState(connection) != ConnectionState.INACTIVE;
    }

    /**
     * Arms only on a healthy session, and re-arming overwrites any earlier snapshot with the
     * current objects.
     */
    private static void armSettingsProtection(Object minecraft) {
        if (!hasHealthyInWorldSessionState(minecraft)) {
            return;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        Object connection = invokeOrRead(minecraft, clientAccess.getConnection, clientAccess.connectionField);
        Object level = readField(clientAccess.levelField, minecraft);
        Object player = readField(clientAccess.playerField, minecraft);
        Object server = invokeOrRead(minecraft, clientAccess.getSingleplayerServer, clientAccess.singleplayerServerField);
        // The values are read again after the health check, so each captured field is verified
        // present before any of them is stored.
        if (connection == MISSING || connection == null
                || level == MISSING || level == null
                || player == MISSING || player == null) {
            return;
        }
        // An unreadable server is stored as null, which marks the session as remote for every
        // later comparison.
        if (server == MISSING) {
            server = null;
        }

        PROTECTED_SETTINGS_MINECRAFT = minecraft;
        PROTECTED_SETTINGS_LISTENER = connection;
        PROTECTED_SETTINGS_LEVEL = level;
        PROTECTED_SETTINGS_PLAYER = player;
        PROTECTED_SETTINGS_SERVER = server;
        rememberCurrentListener(connection);
        // Chosen from the stored server alone; only the log text uses it.
        String sessionKind = server == null ? "remote" : "singleplayer";
        infoOnce("armed-video-settings-" + listenerId(connection),
                "Armed client state protection for Sodium Video Settings on "
                        + sessionKind + " session #" + listenerId(connection) + ".");
    }

    /**
     * Requires the exact armed Minecraft instance. Then either the current listener is the
     * protected one, or Minecraft has none and the protected listener's connection is ACTIVE or
     * UNKNOWN; a different current listener is never protected.
     */
    private static boolean isProtectedSettingsSession(Object minecraft) {
        if (minecraft == null || minecraft != PROTECTED_SETTINGS_MINECRAFT) {
            return false;
        }
        Object currentListener = currentListener(minecraft);
        if (currentListener == PROTECTED_SETTINGS_LISTENER) {
            return true;
        }
        // Without a current listener, the protected listener still counts while
        // its connection is not known to be inactive; any other listener does not.
        return currentListener == null
                && PROTECTED_SETTINGS_LISTENER != null
                && getListenerConnectionState(PROTECTED_SETTINGS_LISTENER) != ConnectionState.INACTIVE;
    }

    /**
     * Recoverable when the session is still protected, all three snapshot objects exist, and
     * Minecraft's level and player are each null or still the snapshot object. Example: level
     * null, player unchanged, same server, connection active gives true; any other ClientLevel
     * instance gives false.
     */
    private static boolean canRecoverProtectedState(Object minecraft) {
        if (!isProtectedSettingsSession(minecraft)) {
            return false;
        }
        if (PROTECTED_SETTINGS_LISTENER == null
                || PROTECTED_SETTINGS_LEVEL == null
                || PROTECTED_SETTINGS_PLAYER == null) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        Object level = readField(clientAccess.levelField, minecraft);
        if (level == MISSING
                || (level != null && level != PROTECTED_SETTINGS_LEVEL)) {
            return false;
        }

        Object player = readField(clientAccess.playerField, minecraft);
        if (player == MISSING
                || (player != null && player != PROTECTED_SETTINGS_PLAYER)) {
            return false;
        }
        // For a singleplayer snapshot the current server must be the same object; a remote
        // snapshot skips this comparison.
        if (PROTECTED_SETTINGS_SERVER != null) {
            Object server = invokeOrRead(minecraft, clientAccess.getSingleplayerServer, clientAccess.singleplayerServerField);
            if (server == MISSING || server != PROTECTED_SETTINGS_SERVER) {
                return false;
            }
        }
        // UNKNOWN still allows recovery; only a confirmed inactive connection refuses it.
        return getListenerConnectionState(PROTECTED_SETTINGS_LISTENER) != ConnectionState.INACTIVE;
    }

    /**
     * Only the armed listener can be damaged. Reads that return MISSING are non-null, so a field
     * that could not be resolved is never reported as damage.
     */
    private static boolean isProtectedSnapshotDamaged(Object listener) {
        if (listener == null || listener != PROTECTED_SETTINGS_LISTENER) {
            return false;
        }
        Object minecraft = PROTECTED_SETTINGS_MINECRAFT;
        if (minecraft == null) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        ListenerAccess listenerAccess = LISTENER_ACCESS.computeIfAbsent(
                listener.getClass(),
                ClientStateSafety::resolveListenerAccess
        );

        Object protectedListenerLevel = readField(listenerAccess.levelField, listener);
        Object protectedMinecraftLevel = readField(clientAccess.levelField, minecraft);
        Object protectedMinecraftPlayer = readField(clientAccess.playerField, minecraft);
        return protectedListenerLevel == null
                || protectedMinecraftLevel == null
                || protectedMinecraftPlayer == null;
    }

    /**
     * Matched by simple name only, so the packet's package plays no part here.
     */
    private static boolean isTerminalSessionPacket(String simpleName) {
        return "ClientboundDisconnectPacket".equals(simpleName)
                || "ClientboundTransferPacket".equals(simpleName)
                || "ClientboundStartConfigurationPacket".equals(simpleName);
    }

    /**
     * Gatekeeper for the handler path: only the armed listener qualifies, and the repair itself
     * writes Minecraft's level and player as well as the listener's level.
     */
    private static boolean repairProtectedListenerLevel(Object listener) {
        if (listener == null || listener != PROTECTED_SETTINGS_LISTENER) {
            return false;
        }
        Object minecraft = PROTECTED_SETTINGS_MINECRAFT;
        if (minecraft == null || !canRecoverProtectedState(minecraft)) {
            return false;
        }
        return repairProtectedClientState(minecraft);
    }

    /**
     * Writes only fields that currently read null and leaves non-null values untouched. Returns
     * true only if a re-read shows all three equal to the snapshot. Example: Minecraft.level null
     * is written, player unchanged is skipped, listener.level null is written, and the re-read
     * matches, giving true.
     */
    private static boolean repairProtectedClientState(Object minecraft) {
        if (!canRecoverProtectedState(minecraft)) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        // Cannot be null here, because canRecoverProtectedState above required a non-null snapshot
        // listener.
        Object listener = PROTECTED_SETTINGS_LISTENER;
        ListenerAccess listenerAccess = LISTENER_ACCESS.computeIfAbsent(
                listener.getClass(),
                ClientStateSafety::resolveListenerAccess
        );

        // Restore Minecraft's level and player first, then the listener's level.
        if (readField(clientAccess.levelField, minecraft) == null
                && !writeField(clientAccess.levelField, minecraft, PROTECTED_SETTINGS_LEVEL)) {
            // Stops at the first failed write; earlier writes in this call stay in place.
            return false;
        }
        if (readField(clientAccess.playerField, minecraft) == null
                && !writeField(clientAccess.playerField, minecraft, PROTECTED_SETTINGS_PLAYER)) {
            // Same rule for the player: a MISSING read is not null, so nothing is written and the
            // final comparison decides.
            return false;
        }
        if (readField(listenerAccess.levelField, listener) == null
                && !writeField(listenerAccess.levelField, listener, PROTECTED_SETTINGS_LEVEL)) {
            return false;
        }

        // Verification re-read: a field that was already non-null but held another object, or read
        // as MISSING, makes the result false.
        Object level = readField(clientAccess.levelField, minecraft);
        Object player = readField(clientAccess.playerField, minecraft);
        Object listenerLevel = readField(listenerAccess.levelField, listener);
        return level == PROTECTED_SETTINGS_LEVEL
                && player == PROTECTED_SETTINGS_PLAYER
                && listenerLevel == PROTECTED_SETTINGS_LEVEL;
    }

    /**
     * A null argument clears unconditionally, and the test reset relies on that. A different
     * Minecraft instance leaves an armed snapshot untouched, while clearing an unarmed state does
     * nothing visible.
     */
    private static void clearSettingsProtection(Object minecraft) {
        if (minecraft != null
                && PROTECTED_SETTINGS_MINECRAFT != null
                && minecraft != PROTECTED_SETTINGS_MINECRAFT) {
            return;
        }
        PROTECTED_SETTINGS_MINECRAFT = null;
        PROTECTED_SETTINGS_LISTENER = null;
        PROTECTED_SETTINGS_LEVEL = null;
        PROTECTED_SETTINGS_PLAYER = null;
        PROTECTED_SETTINGS_SERVER = null;
    }

    /**
     * Closes the protected listener's channel only when Minecraft's level is confirmed null, the
     * connection is not already INACTIVE, and, for a singleplayer snapshot, the same integrated
     * server is still attached.
     */
    private static boolean retireProtectedOrphanedSession(Object minecraft, Object listener) {
        if (minecraft == null || listener == null || listener != PROTECTED_SETTINGS_LISTENER) {
            return false;
        }
        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        Object level = readField(clientAccess.levelField, minecraft);
        if (level == MISSING || level != null) {
            return false;
        }
        if (getListenerConnectionState(listener) == ConnectionState.INACTIVE) {
            return false;
        }

        // A non-null snapshot server marks the session as local and selects both the server
        // comparison and the log wording.
        boolean sameLocalServer = PROTECTED_SETTINGS_SERVER != null;
        if (sameLocalServer) {
            Object server = invokeOrRead(
                    minecraft,
                    clientAccess.getSingleplayerServer,
                    clientAccess.singleplayerServerField
            );
            if (server == MISSING || server != PROTECTED_SETTINGS_SERVER) {
                return false;
            }
        }
        // A failed close returns false, so the caller keeps protection armed.
        if (!closeListenerConnection(listener)) {
            return false;
        }

        if (sameLocalServer) {
            infoOnce("retired-protected-orphan-" + listenerId(listener),
                    "The protected Video Settings session had already lost Minecraft.level; closed local session #"
                            + listenerId(listener)
                            + " so the integrated server can release the save lock cleanly.");
        } else {
            infoOnce("retired-protected-orphan-" + listenerId(listener),
                    "The protected Video Settings session had already lost Minecraft.level; closed orphaned remote session #"
                            + listenerId(listener)
                            + " instead of leaving a ghost live connection behind the title screen.");
        }
        return true;
    }

    /**
     * Matches the exact Video Settings class, or any class under the same package prefix whose
     * simple name contains "VideoSettings", so a renamed or nested settings screen still arms
     * protection.
     */
    private static boolean isSodiumVideoSettingsScreen(Object screen) {
        if (screen == null || screen == MISSING) {
            return false;
        }
        String className = screen.getClass().getName();
        if (SODIUM_VIDEO_SETTINGS.equals(className)) {
            return true;
        }
        String simpleName = screen.getClass().getSimpleName();
        return className.startsWith("net.caffeinemc.mods.sodium.")
                && simpleName.contains("VideoSettings");
    }

    /**
     * Exact class-name check; MISSING and null are both false.
     */
    private static boolean isPauseScreen(Object screen) {
        return screen != null
                && screen != MISSING
                && PAUSE_SCREEN.equals(screen.getClass().getName());
    }

    /**
     * MISSING is mapped to null, so callers such as isProtectedSettingsSession treat an unreadable
     * connection the same as a detached one.
     */
    private static Object currentListener(Object minecraft) {
        if (minecraft == null) {
            return null;
        }
        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        Object connection = invokeOrRead(minecraft, clientAccess.getConnection, clientAccess.connectionField);
        return connection == MISSING ? null : connection;
    }

    /**
     * Reads Minecraft.screen first, then a Screen-typed field on Gui. MISSING is returned when
     * neither resolves, so callers can tell "no screen" (null) apart from "unknown".
     */
    private static Object getCurrentScreen(Object minecraft) {
        if (minecraft == null) {
            return MISSING;
        }
        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );

        Object current = readField(clientAccess.screenField, minecraft);
        if (current != MISSING) {
            return current;
        }

        Object gui = readField(clientAccess.guiField, minecraft);
        if (gui == MISSING || gui == null) {
            return MISSING;
        }
        // Type fallback means any Screen-typed field on Gui can be chosen when no field is named
        // screen.
        Field screenField = findFieldByNameOrType(
                gui.getClass(),
                "screen",
                SCREEN
        );
        if (screenField == null) {
            screenField = findFieldByNameOrType(
                    gui.getClass(),
                    "lastScreen",
                    SCREEN
            );
        }
        return readField(screenField, gui);
    }

    /**
     * Breadth-first walk over the Screen-typed instance fields of screens, looking for a
     * PauseScreen. The identity-based visited set stops reference cycles. A PauseScreen at the
     * start returns false, because only a screen reached from elsewhere counts.
     */
    static boolean isSettingsDescendantOfPause(Object screen) {
        if (screen == null || screen == MISSING) {
            return false;
        }
        if (PAUSE_SCREEN.equals(screen.getClass().getName())) {
            return false;
        }

        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<ScreenNode> pending = new ArrayDeque<>();
        visited.add(screen);
        pending.addLast(new ScreenNode(screen, 0));
        while (!pending.isEmpty()) {
            ScreenNode node = pending.removeFirst();
            // Nodes at depth 6 are not expanded, so a PauseScreen is found at most six references
            // away; the starting screen is depth 0.
            if (node.depth >= 6) {
                continue;
            }
            for (Object related : referencedScreens(node.screen)) {
                if (related == null || related == MISSING || !visited.add(related)) {
                    continue;
                }
                // Checked as soon as the screen is discovered, before it is queued, so a match at
                // depth 6 still counts.
                if (PAUSE_SCREEN.equals(related.getClass().getName())) {
                    return true;
                }
                pending.addLast(new ScreenNode(related, node.depth + 1));
            }
        }
        return false;
    }

    /**
     * Collects the values of every non-static field, from the class up through its superclasses,
     * whose declared type is Screen or a subclass. Fields typed as Object or as an interface are
     * not seen, and a self-reference is skipped.
     */
    private static Set<Object> referencedScreens(Object owner) {
        Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
        if (owner == null) {
            return found;
        }
        for (Class<?> cursor = owner.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !isScreenClass(field.getType())) {
                    continue;
                }
                makeAccessible(field);
                Object value = readField(field, owner);
                if (value != MISSING && value != null && value != owner) {
                    found.add(value);
                }
            }
        }
        return found;
    }

    /**
     * Walks superclasses by name only; interface types and primitives never match.
     */
    private static boolean isScreenClass(Class<?> type) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            if (SCREEN.equals(cursor.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes a still-open singleplayer listener when Minecraft is on the title or world-selection
     * screen with an integrated server but no player and no level. It returns true after any close
     * attempt, even a failed one, so the SetTime call is dropped in both cases.
     */
    private static boolean retireOrphanedSingleplayerOnTitleScreen(Object listener) {
        if (listener == null || getOwnershipStatus(listener) != OwnershipStatus.CURRENT) {
            return false;
        }

        Object minecraft = findMinecraftForListener(listener);
        if (minecraft == MISSING || minecraft == null) {
            return false;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        Object server = invokeOrRead(minecraft, clientAccess.getSingleplayerServer, clientAccess.singleplayerServerField);
        if (server == MISSING || server == null) {
            return false;
        }

        Object player = readField(clientAccess.playerField, minecraft);
        if (player == MISSING || player != null) {
            return false;
        }

        Object level = readField(clientAccess.levelField, minecraft);
        if (level == MISSING || level != null) {
            return false;
        }

        // Reached only after server, player and level checks all pass, so screen reflection runs
        // just in the orphaned case.
        Object currentScreen = getCurrentScreen(minecraft);
        if (!isTitleOrWorldSelectionScreen(currentScreen)) {
            return false;
        }

        ConnectionState connectionState = getListenerConnectionState(listener);
        // An already-inactive connection needs no closing, so the caller falls through to its
        // normal drop logic.
        if (connectionState == ConnectionState.INACTIVE) {
            return false;
        }

        boolean closed = closeListenerConnection(listener);
        if (closed) {
            infoOnce("retired-orphaned-singleplayer-" + listenerId(listener),
                    "Closed orphaned singleplayer session #" + listenerId(listener)
                            + " after the client reached the title screen without a ClientLevel;"
                            + " the integrated server can now release the save lock.");
        } else {
            warnOnce("retire-orphaned-singleplayer-failed-" + listenerId(listener),
                    "Detected an orphaned singleplayer session on the title screen but could not close its local channel.");
        }
        return true;
    }

    private static boolean isTitleOrWorldSelectionScreen(Object screen) {
        if (screen == null || screen == MISSING) {
            return false;
        }
        String className = screen.getClass().getName();
        return TITLE_SCREEN.equals(className)
                || SELECT_WORLD_SCREEN.equals(className);
    }

    /**
     * Follows listener to connection to channel, then calls close. True means close() was invoked
     * without throwing, not that the channel is confirmed closed. The listener must be non-null.
     */
    private static boolean closeListenerConnection(Object listener) {
        ListenerAccess listenerAccess = LISTENER_ACCESS.computeIfAbsent(
                listener.getClass(),
                ClientStateSafety::resolveListenerAccess
        );
        Object connection = invokeOrRead(
                listener,
                listenerAccess.getConnection,
                listenerAccess.connectionField
        );
        if (connection == MISSING || connection == null) {
            return false;
        }

        ConnectionAccess connectionAccess = CONNECTION_ACCESS.computeIfAbsent(
                connection.getClass(),
                ClientStateSafety::resolveConnectionAccess
        );
        Object channel = readField(connectionAccess.channelField, connection);
        if (channel == MISSING || channel == null) {
            return false;
        }
        ChannelAccess channelAccess = CHANNEL_ACCESS.computeIfAbsent(
                channel.getClass(),
                ClientStateSafety::resolveChannelAccess
        );
        return invokeNoArg(channel, channelAccess.close);
    }

    /**
     * CURRENT when Minecraft's connection is this same object, DETACHED when it reads null,
     * REPLACED when it is another object, and UNKNOWN when Minecraft or its connection cannot be
     * resolved.
     */
    private static OwnershipStatus getOwnershipStatus(Object listener) {
        if (listener == null) {
            return OwnershipStatus.UNKNOWN;
        }

        Object minecraft = findMinecraftForListener(listener);
        if (minecraft == MISSING || minecraft == null) {
            return OwnershipStatus.UNKNOWN;
        }

        ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(
                minecraft.getClass(),
                ClientStateSafety::resolveClientAccess
        );
        Object current = invokeOrRead(minecraft, clientAccess.getConnection, clientAccess.connectionField);
        if (current == MISSING) {
            return OwnershipStatus.UNKNOWN;
        }
        if (current == listener) {
            return OwnershipStatus.CURRENT;
        }
        if (current == null) {
            return OwnershipStatus.DETACHED;
        }
        return OwnershipStatus.REPLACED;
    }

    /**
     * Null is ignored, so a missing listener never erases the last known session.
     */
    private static void rememberCurrentListener(Object listener) {
        if (listener != null) {
            LAST_SEEN_CURRENT_LISTENER = listener;
        }
    }

    /**
     * Ownership is checked again here, so only a listener that is still replaced is closed. Adding
     * it to RETIRED_LISTENERS under the set's lock makes sure concurrent callers attempt the close
     * once; a second call returns early.
     */
    private static void retireReplacedListener(Object listener) {
        if (listener == null || getOwnershipStatus(listener) != OwnershipStatus.REPLACED) {
            return;
        }

        synchronized (RETIRED_LISTENERS) {
            if (!RETIRED_LISTENERS.add(listener)) {
                return;
            }
        }

        ListenerAccess listenerAccess = LISTENER_ACCESS.computeIfAbsent(
                listener.getClass(),
                ClientStateSafety::resolveListenerAccess
        );
        Object connection = invokeOrRead(
                listener,
                listenerAccess.getConnection,
                listenerAccess.connectionField
        );
        if (connection == MISSING || connection == null) {
            // Missing connection or channel: nothing is closed, but the listener stays in the
            // retired set, so later packets from it are still dropped without a retry.
            debugOnce("retire-no-connection-" + listenerId(listener),
                    "Replaced session #" + listenerId(listener)
                            + " had no resolvable Connection; packet isolation remains active.");
            return;
        }

        ConnectionAccess connectionAccess = CONNECTION_ACCESS.computeIfAbsent(
                connection.getClass(),
                ClientStateSafety::resolveConnectionAccess
        );
        Object channel = readField(connectionAccess.channelField, connection);
        if (channel == MISSING || channel == null) {
            debugOnce("retire-no-channel-" + listenerId(listener),
                    "Replaced session #" + listenerId(listener)
                            + " had no resolvable Netty channel; packet isolation remains active.");
            return;
        }

        ChannelAccess channelAccess = CHANNEL_ACCESS.computeIfAbsent(
                channel.getClass(),
                ClientStateSafety::resolveChannelAccess
        );
        Boolean active = invokeBoolean(channel, channelAccess.isActive);
        Boolean open = invokeBoolean(channel, channelAccess.isOpen);
        // Skips closing only when both booleans are explicitly false. A null from either one,
        // meaning unresolvable or throwing, still leads to a close attempt.
        if (Boolean.FALSE.equals(active) && Boolean.FALSE.equals(open)) {
            debugOnce("retire-already-closed-" + listenerId(listener),
                    "Replaced session #" + listenerId(listener) + " was already closed.");
            return;
        }

        if (invokeNoArg(channel, channelAccess.close)) {
            infoOnce("retired-session-" + listenerId(listener),
                    "Closed the network channel for replaced session #" + listenerId(listener)
                            + " after Minecraft installed a different ClientPacketListener.");
        } else {
            warnOnce("retire-failed-" + listenerId(listener),
                    "Could not close replaced session #" + listenerId(listener)
                            + "; stale packets will still be isolated from the current session.");
        }
    }

    /**
     * Assigns sequential ids lazily under the map's monitor: the first listener seen gets 1, the
     * next 2. An id stays stable while the listener is reachable, and numbering restarts only in
     * clearCachesForTests. Null maps to 0.
     */
    private static int listenerId(Object listener) {
        if (listener == null) {
            return 0;
        }
        synchronized (LISTENER_IDS) {
            Integer existing = LISTENER_IDS.get(listener);
            if (existing != null) {
                return existing;
            }

            int next = NEXT_LISTENER_ID.getAndIncrement();
            LISTENER_IDS.put(listener, next);
            return next;
        }
    }

    /**
     * Three-way label used only in log text.
     */
    private static String stateName(Object value) {
        if (value == MISSING) {
            return "unknown";
        }
        return value == null ? "null" : "present";
    }

    /**
     * An instance field on the screen is used first. Otherwise Minecraft is loaded through the
     * screen's class loader with initialize set to false, and its static getInstance is called.
     * Any failure yields MISSING, while a null from getInstance is passed back as null.
     */
    private static Object findMinecraftForScreen(Object screen) {
        if (screen == null) {
            return MISSING;
        }

        ScreenAccess screenAccess = SCREEN_ACCESS.computeIfAbsent(
                screen.getClass(),
                ClientStateSafety::resolveScreenAccess
        );
        Object minecraft = invokeOrRead(screen, screenAccess.getMinecraft, screenAccess.minecraftField);
        if (minecraft != MISSING && minecraft != null) {
            return minecraft;
        }

        try {
            Class<?> minecraftClass = Class.forName(
                    "net.minecraft.client.Minecraft",
                    false,
                    screen.getClass().getClassLoader()
            );
            Method getInstance = findStaticNoArgMethod(minecraftClass, "getInstance");
            if (getInstance == null) {
                return MISSING;
            }
            return getInstance.invoke(null);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                 | RuntimeException ignored) {
            return MISSING;
        }
    }

    /**
     * Same fallback chain as findMinecraftForScreen, but the Gui lookup is field-only with no
     * getter.
     */
    private static Object findMinecraftForGui(Object gui) {
        if (gui == null) {
            return MISSING;
        }

        Object minecraft = readField(
                findField(gui.getClass(), "minecraft", "net.minecraft.client.Minecraft"),
                gui
        );
        if (minecraft != MISSING && minecraft != null) {
            return minecraft;
        }

        try {
            Class<?> minecraftClass = Class.forName(
                    "net.minecraft.client.Minecraft",
                    false,
                    gui.getClass().getClassLoader()
            );
            Method getInstance = findStaticNoArgMethod(minecraftClass, "getInstance");
            if (getInstance == null) {
                return MISSING;
            }
            return getInstance.invoke(null);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                 | RuntimeException ignored) {
            return MISSING;
        }
    }

    /**
     * Dereferences listener without a null check; each caller has already rejected null.
     */
    private static Object findMinecraftForListener(Object listener) {
        ListenerAccess listenerAccess = LISTENER_ACCESS.computeIfAbsent(
                listener.getClass(),
                ClientStateSafety::resolveListenerAccess
        );
        Object minecraft = readField(listenerAccess.minecraftField, listener);
        if (minecraft != MISSING && minecraft != null) {
            return minecraft;
        }

        try {
            Class<?> minecraftClass = Class.forName(
                    "net.minecraft.client.Minecraft",
                    false,
                    listener.getClass().getClassLoader()
            );
            Method getInstance = findStaticNoArgMethod(minecraftClass, "getInstance");
            if (getInstance == null) {
                return MISSING;
            }
            return getInstance.invoke(null);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                 | RuntimeException ignored) {
            return MISSING;
        }
    }

    /**
     * An unresolvable or null connection gives UNKNOWN, which most callers treat like a live
     * session.
     */
    private static ConnectionState getListenerConnectionState(Object listener) {
        if (listener == null) {
            return ConnectionState.UNKNOWN;
        }

        ListenerAccess listenerAccess = LISTENER_ACCESS.computeIfAbsent(
                listener.getClass(),
                ClientStateSafety::resolveListenerAccess
        );
        Object connection = invokeOrRead(
                listener,
                listenerAccess.getConnection,
                listenerAccess.connectionField
        );
        if (connection == MISSING || connection == null) {
            return ConnectionState.UNKNOWN;
        }

        return getConnectionState(connection);
    }

    /**
     * Evaluation order: isConnecting true, isConnected true, then channel isActive or isOpen true
     * each gives ACTIVE. Otherwise any explicit false gives INACTIVE, and nothing answerable gives
     * UNKNOWN. Example: isConnected false with no channel is INACTIVE; all methods unresolvable is
     * UNKNOWN.
     */
    private static ConnectionState getConnectionState(Object connection) {
        ConnectionAccess connectionAccess = CONNECTION_ACCESS.computeIfAbsent(
                connection.getClass(),
                ClientStateSafety::resolveConnectionAccess
        );

        // A connection that is still connecting counts as active.
        Boolean connecting = invokeBoolean(connection, connectionAccess.isConnecting);
        if (Boolean.TRUE.equals(connecting)) {
            return ConnectionState.ACTIVE;
        }

        Boolean connected = invokeBoolean(connection, connectionAccess.isConnected);
        if (Boolean.TRUE.equals(connected)) {
            return ConnectionState.ACTIVE;
        }

        Object channel = readField(connectionAccess.channelField, connection);
        Boolean active = null;
        Boolean open = null;
        if (channel != MISSING && channel != null) {
            ChannelAccess channelAccess = CHANNEL_ACCESS.computeIfAbsent(
                    channel.getClass(),
                    ClientStateSafety::resolveChannelAccess
            );
            active = invokeBoolean(channel, channelAccess.isActive);
            open = invokeBoolean(channel, channelAccess.isOpen);
            if (Boolean.TRUE.equals(active) || Boolean.TRUE.equals(open)) {
                return ConnectionState.ACTIVE;
            }
        }

        // A single explicit false is enough, provided nothing above answered true.
        if (Boolean.FALSE.equals(connected)
                || Boolean.FALSE.equals(active)
                || Boolean.FALSE.equals(open)) {
            return ConnectionState.INACTIVE;
        }
        return ConnectionState.UNKNOWN;
    }

    /**
     * Each member may come back null. findField prefers the exact name plus type and falls back to
     * the first field of that type.
     */
    private static ListenerAccess resolveListenerAccess(Class<?> listenerClass) {
        Field levelField = findField(listenerClass, "level", CLIENT_LEVEL);
        Method getConnection = findNoArgMethod(listenerClass, "getConnection");
        Field connectionField = findField(listenerClass, "connection", "net.minecraft.network.Connection");
        Field minecraftField = findField(listenerClass, "minecraft", "net.minecraft.client.Minecraft");
        return new ListenerAccess(levelField, getConnection, connectionField, minecraftField);
    }

    /**
     * Record-style accessors are tried before getters. For the packet field, any field type whose
     * name ends in ".Packet" counts as a type match.
     */
    private static PacketEnvelopeAccess resolvePacketEnvelopeAccess(Class<?> envelopeClass) {
        Method listenerMethod = findNoArgMethod(envelopeClass, "listener");
        if (listenerMethod == null) {
            listenerMethod = findNoArgMethod(envelopeClass, "getListener");
        }

        Method packetMethod = findNoArgMethod(envelopeClass, "packet");
        if (packetMethod == null) {
            packetMethod = findNoArgMethod(envelopeClass, "getPacket");
        }

        Field listenerField = findFieldByNameOrType(
                envelopeClass,
                "listener",
                "net.minecraft.network.PacketListener"
        );
        Field packetField = findFieldByNameOrType(
                envelopeClass,
                "packet",
                "net.minecraft.network.protocol.Packet"
        );
        return new PacketEnvelopeAccess(listenerMethod, listenerField, packetMethod, packetField);
    }

    private static ScreenAccess resolveScreenAccess(Class<?> screenClass) {
        Method getLastScreen = findNoArgMethod(screenClass, "getLastScreen");
        Field lastScreenField = findField(screenClass, "lastScreen", SCREEN);
        Method getMinecraft = findNoArgMethod(screenClass, "getMinecraft");
        Field minecraftField = findField(screenClass, "minecraft", "net.minecraft.client.Minecraft");
        return new ScreenAccess(getLastScreen, lastScreenField, getMinecraft, minecraftField);
    }

    /**
     * directSetScreen is a one-argument setScreenAndShow taking exactly Screen; showSafeScreen
     * uses it when Gui offers no setScreen.
     */
    private static ClientAccess resolveClientAccess(Class<?> minecraftClass) {
        Field playerField = findField(minecraftClass, "player", "net.minecraft.client.player.LocalPlayer");
        Field levelField = findField(minecraftClass, "level", CLIENT_LEVEL);
        Field screenField = findField(minecraftClass, "screen", SCREEN);
        Field guiField = findField(minecraftClass, "gui", "net.minecraft.client.gui.Gui");
        Method directSetScreen = findOneArgMethodExact(minecraftClass, "setScreenAndShow", SCREEN);
        Method getConnection = findNoArgMethod(minecraftClass, "getConnection");
        Field connectionField = findField(minecraftClass, "connection", CLIENT_PACKET_LISTENER);
        Method getSingleplayerServer = findNoArgMethod(minecraftClass, "getSingleplayerServer");
        Field singleplayerServerField = findField(
                minecraftClass,
                "singleplayerServer",
                INTEGRATED_SERVER
        );
        return new ClientAccess(
                playerField,
                levelField,
                screenField,
                guiField,
                directSetScreen,
                getConnection,
                connectionField,
                getSingleplayerServer,
                singleplayerServerField
        );
    }

    /**
     * Only methods returning boolean or Boolean qualify, so invokeBoolean can rely on a Boolean
     * result.
     */
    private static ConnectionAccess resolveConnectionAccess(Class<?> connectionClass) {
        Method isConnected = findBooleanNoArgMethod(connectionClass, "isConnected");
        Method isConnecting = findBooleanNoArgMethod(connectionClass, "isConnecting");
        Field channelField = findField(connectionClass, "channel", "io.netty.channel.Channel");
        return new ConnectionAccess(isConnected, isConnecting, channelField);
    }

    /**
     * Channel lookups are by name on the concrete class and its superclasses, so methods declared
     * only on interfaces are not found.
     */
    private static ChannelAccess resolveChannelAccess(Class<?> channelClass) {
        return new ChannelAccess(
                findBooleanNoArgMethod(channelClass, "isActive"),
                findBooleanNoArgMethod(channelClass, "isOpen"),
                findNoArgMethod(channelClass, "close")
        );
    }

    /**
     * Passes null as the screen, first through Gui.setScreen and then through
     * Minecraft.setScreenAndShow. True means one invocation completed without throwing.
     */
    private static boolean showSafeScreen(Object minecraft, ClientAccess clientAccess) {
        if (clientAccess.guiField != null) {
            Object gui = readField(clientAccess.guiField, minecraft);
            if (gui != MISSING && gui != null) {
                Method guiSetScreen = findOneArgMethodExact(
                        gui.getClass(),
                        "setScreen",
                        SCREEN
                );
                if (invokeOneArg(gui, guiSetScreen, null)) {
                    return true;
                }
            }
        }
        return invokeOneArg(minecraft, clientAccess.directSetScreen, null);
    }

    /**
     * A method that throws falls back to the field. When both are null or both fail, the result is
     * MISSING.
     */
    private static Object invokeOrRead(Object target, Method method, Field field) {
        if (method != null) {
            try {
                return method.invoke(target);
            } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
                // Fall back to the cached field below.
            }
        }
        return readField(field, target);
    }

    /**
     * A null field or target gives MISSING silently. A failed read warns once per declaring class
     * and field name, then gives MISSING.
     */
    private static Object readField(Field field, Object target) {
        if (field == null || target == null) {
            return MISSING;
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException | RuntimeException ignored) {
            warnOnce("field-read-" + field.getDeclaringClass().getName() + "." + field.getName(),
                    "Could not read " + field.getDeclaringClass().getSimpleName()
                            + "." + field.getName() + '.');
            return MISSING;
        }
    }

    /**
     * Returns false without writing when the field or target is null; a failed write warns once
     * per field.
     */
    private static boolean writeField(Field field, Object target, Object value) {
        if (field == null || target == null) {
            return false;
        }
        try {
            field.set(target, value);
            return true;
        } catch (IllegalAccessException | RuntimeException ignored) {
            warnOnce("field-write-" + field.getDeclaringClass().getName() + "." + field.getName(),
                    "Could not restore " + field.getDeclaringClass().getSimpleName()
                            + "." + field.getName() + '.');
            return false;
        }
    }

    /**
     * Three-valued result: null when unresolvable, throwing, or returning anything but a Boolean.
     * Callers test with Boolean.TRUE.equals or FALSE.equals, so null never counts as either
     * answer.
     */
    private static Boolean invokeBoolean(Object target, Method method) {
        if (target == null || method == null) {
            return null;
        }
        try {
            Object result = method.invoke(target);
            return result instanceof Boolean value ? value : null;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Any exception, including one thrown by the target method, becomes false.
     */
    private static boolean invokeNoArg(Object target, Method method) {
        if (target == null || method == null) {
            return false;
        }
        try {
            method.invoke(target);
            return true;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Passing null works for the single Screen parameter because it is a reference type.
     */
    @SuppressWarnings("SameParameterValue")
    private static boolean invokeOneArg(Object target, Method method, Object argument) {
        if (target == null || method == null) {
            return false;
        }
        try {
            method.invoke(target, argument);
            return true;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Walks from the given class up through its superclasses. An exact name plus type match
     * returns at once; otherwise the first field of the exact type wins, with subclass fields
     * before superclass fields. Example: if Minecraft had no field named level, the first
     * ClientLevel-typed field would be used.
     */
    @SuppressWarnings("SameParameterValue")
    private static Field findField(Class<?> ownerClass, String fieldName, String typeName) {
        Field typeFallback = null;
        for (Class<?> cursor = ownerClass; cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                boolean typeMatches = field.getType().getName().equals(typeName);
                if (field.getName().equals(fieldName) && typeMatches) {
                    makeAccessible(field);
                    return field;
                }
                if (typeFallback == null && typeMatches) {
                    typeFallback = field;
                }
            }
        }
        if (typeFallback != null) {
            makeAccessible(typeFallback);
        }
        return typeFallback;
    }

    /**
     * Like findField, plus a suffix rule: when typeName ends in ".Packet", any field whose type
     * name ends in ".Packet" matches too.
     */
    @SuppressWarnings("SameParameterValue")
    private static Field findFieldByNameOrType(Class<?> ownerClass, String fieldName, String typeName) {
        Field typeFallback = null;
        for (Class<?> cursor = ownerClass; cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                String fieldType = field.getType().getName();
                boolean typeMatches = fieldType.equals(typeName)
                        || (typeName.endsWith(".Packet") && fieldType.endsWith(".Packet"));
                if (field.getName().equals(fieldName) && typeMatches) {
                    makeAccessible(field);
                    return field;
                }
                if (typeFallback == null && typeMatches) {
                    typeFallback = field;
                }
            }
        }
        if (typeFallback != null) {
            makeAccessible(typeFallback);
        }
        return typeFallback;
    }

    /**
     * The first declared match wins, starting at the subclass, so an override is preferred. The
     * return type is ignored.
     */
    private static Method findNoArgMethod(Class<?> ownerClass, String methodName) {
        for (Class<?> cursor = ownerClass; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
                    makeAccessible(method);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Requires static, so an instance method of the same name is skipped.
     */
    private static Method findStaticNoArgMethod(Class<?> ownerClass, String methodName) {
        for (Class<?> cursor = ownerClass; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                        && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0) {
                    makeAccessible(method);
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findBooleanNoArgMethod(Class<?> ownerClass, String methodName) {
        for (Class<?> cursor = ownerClass; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                        && method.getParameterCount() == 0
                        && (method.getReturnType() == boolean.class
                        || method.getReturnType() == Boolean.class)) {
                    makeAccessible(method);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The parameter type is compared by exact name; a method taking a supertype of Screen does not
     * match.
     */
    @SuppressWarnings("SameParameterValue")
    private static Method findOneArgMethodExact(
            Class<?> ownerClass,
            String methodName,
            String parameterTypeName
    ) {
        for (Class<?> cursor = ownerClass; cursor != null; cursor = cursor.getSuperclass()) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].getName().equals(parameterTypeName)) {
                    makeAccessible(method);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * setAccessible can throw InaccessibleObjectException, a RuntimeException, under module
     * encapsulation.
     */
    private static void makeAccessible(Field field) {
        try {
            field.setAccessible(true);
        } catch (RuntimeException ignored) {
            // The field read already fails gracefully when access remains denied.
        }
    }

    private static void makeAccessible(Method method) {
        try {
            method.setAccessible(true);
        } catch (RuntimeException ignored) {
            // A later invocation attempt performs the normal fail-open handling.
        }
    }

    /**
     * Set.add is false for a repeated key, so each message prints at most once per run, unless the
     * test reset clears the set.
     */
    private static void infoOnce(String key, String message) {
        if (REPORTED.add("info:" + key)) {
            System.out.println(ClientStateGuard.TAG + message);
        }
    }

    /**
     * DEBUG is tested first, so a disabled debug message does not use up its key.
     */
    private static void debugOnce(String key, String message) {
        if (DEBUG && REPORTED.add("debug:" + key)) {
            System.out.println(ClientStateGuard.TAG + "[debug] " + message);
        }
    }

    /**
     * Warnings go to standard error, while info and debug go to standard output.
     */
    private static void warnOnce(String key, String message) {
        if (REPORTED.add("warn:" + key)) {
            System.err.println(ClientStateGuard.TAG + message);
        }
    }

    /**
     * Restores the initial state: empty caches, fresh ids from 1, no remembered listener, and,
     * through clearSettingsProtection(null), no armed snapshot.
     */
    static void clearCachesForTests() {
        LISTENER_ACCESS.clear();
        PACKET_ENVELOPE_ACCESS.clear();
        SCREEN_ACCESS.clear();
        CLIENT_ACCESS.clear();
        CONNECTION_ACCESS.clear();
        CHANNEL_ACCESS.clear();
        REPORTED.clear();
        RETIRED_LISTENERS.clear();
        synchronized (LISTENER_IDS) {
            LISTENER_IDS.clear();
        }
        NEXT_LISTENER_ID.set(1);
        LAST_SEEN_CURRENT_LISTENER = null;
        clearSettingsProtection(null);
    }

    /**
     * Any member is null when lookup found nothing; readField and invokeOrRead turn that into
     * MISSING.
     */
    private record ListenerAccess(
            Field levelField,
            Method getConnection,
            Field connectionField,
            Field minecraftField
    ) {
    }

    /**
     * Method and field pairs are read through invokeOrRead, method first.
     */
    private record PacketEnvelopeAccess(
            Method listenerMethod,
            Field listenerField,
            Method packetMethod,
            Field packetField
    ) {
    }

    private record ScreenAccess(
            Method getLastScreen,
            Field lastScreenField,
            Method getMinecraft,
            Field minecraftField
    ) {
    }

    /**
     * Every field any hook reads from Minecraft, resolved together on first use of a Minecraft
     * class.
     */
    private record ClientAccess(
            Field playerField,
            Field levelField,
            Field screenField,
            Field guiField,
            Method directSetScreen,
            Method getConnection,
            Field connectionField,
            Method getSingleplayerServer,
            Field singleplayerServerField
    ) {
    }

    private record ConnectionAccess(
            Method isConnected,
            Method isConnecting,
            Field channelField
    ) {
    }

    private record ChannelAccess(
            Method isActive,
            Method isOpen,
            Method close
    ) {
    }

    /**
     * Depth counts references from the starting screen in isSettingsDescendantOfPause.
     */
    private record ScreenNode(Object screen, int depth) {
    }

    /**
     * UNKNOWN means no probe gave a definite answer. Most callers test only for INACTIVE, so
     * UNKNOWN behaves like ACTIVE.
     */
    private enum ConnectionState {
        ACTIVE,
        INACTIVE,
        UNKNOWN
    }

    /**
     * Relation of a listener to Minecraft's current connection, as computed by getOwnershipStatus.
     */
    private enum OwnershipStatus {
        CURRENT,
        REPLACED,
        DETACHED,
        UNKNOWN
    }
}
