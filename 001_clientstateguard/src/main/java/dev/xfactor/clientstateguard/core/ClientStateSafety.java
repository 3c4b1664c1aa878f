/*
 * Decides, by reflection, whether the client should step in during three situations: an entity
 * packet arriving after the client world is gone, an Options screen returning to a PauseScreen
 * with no player, and a PauseScreen with no player. Callers pass in the object they are handling.
 * Each concrete class has its fields and methods resolved once into a small record, which is
 * cached per class. Lookups prefer a member with the expected name and fall back to one with the
 * expected type. A value that cannot be resolved or read comes back as MISSING, and every check
 * then returns false, so the client does not intervene. Diagnostics print to stderr once per key.
 */
package dev.xfactor.clientstateguard.core;

import dev.xfactor.clientstateguard.ClientStateGuard;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientStateSafety {
	// Sentinel for a value that could not be resolved or read reflectively.
	private static final Object MISSING = new Object();

	/**
	 * Classes are matched by name strings, so this class never refers to a game type directly.
	 */
	private static final String CLIENT_PACKET_LISTENER = "net.minecraft.client.multiplayer.ClientPacketListener";
	private static final String CLIENT_GAME_PACKET_PREFIX = "net.minecraft.network.protocol.game.Clientbound";
	/**
	 * Entity-update packets whose simple names contain neither "Entity" nor "Entities". These are
	 * checked after the substring tests.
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
	 * Keyed by concrete class and filled through computeIfAbsent. A record with null members is
	 * cached as well, so a failed lookup is not retried until clearCachesForTests runs.
	 */
	private static final ConcurrentHashMap<Class<?>, ListenerAccess> LISTENER_ACCESS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Class<?>, PacketEnvelopeAccess> PACKET_ENVELOPE_ACCESS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Class<?>, ScreenAccess> SCREEN_ACCESS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Class<?>, ClientAccess> CLIENT_ACCESS = new ConcurrentHashMap<>();
	/**
	 * Holds warning keys that have already printed. Set.add returns false for a repeat key, which
	 * is what suppresses the duplicate message.
	 */
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	private ClientStateSafety() {
	}

	/**
	 * The target wraps a listener and a packet. It is dropped only if the listener's class is
	 * exactly ClientPacketListener, so subclasses do not match. Its level must also read null, and
	 * the packet's class name must pass the entity-update test.
	 */
	public static boolean shouldDropQueuedEntityPacket(Object target) {
		if (target == null) {
			return false;
		}

		PacketEnvelopeAccess access = PACKET_ENVELOPE_ACCESS.computeIfAbsent(
				target.getClass(),
				ClientStateSafety::resolvePacketEnvelopeAccess
		);
		// Each value comes from the accessor method when one exists and falls back to the field.
		Object listener = invokeOrRead(target, access.listenerMethod(), access.listenerField());
		Object packet = invokeOrRead(target, access.packetMethod(), access.packetField());
		if (listener == MISSING || packet == MISSING || listener == null || packet == null) {
			return false;
		}

		if (!CLIENT_PACKET_LISTENER.equals(listener.getClass().getName())) {
			return false;
		}

		if (!isClientWorldMissing(listener) || !isClientboundEntityUpdateClassName(packet.getClass().getName())) {
			return false;
		}

		// This shares its key with shouldDropKnownEntityHandler, so only the first late entity
		// packet of either kind prints.
		warnOnce("late-entity-family", "Ignored a late " + packet.getClass().getSimpleName()
				+ " after the client world was removed.");
		return true;
	}

	public static boolean shouldDropEntityPositionSync(Object target) {
		return shouldDropKnownEntityHandler(target, "ClientboundEntityPositionSyncPacket");
	}

	public static boolean shouldDropSetEntityMotion(Object target) {
		return shouldDropKnownEntityHandler(target, "ClientboundSetEntityMotionPacket");
	}

	/**
	 * Here the target is the listener itself, and the caller already knows the packet type, so no
	 * class-name test is done.
	 */
	private static boolean shouldDropKnownEntityHandler(Object target, String eventName) {
		if (!isClientWorldMissing(target)) {
			return false;
		}

		warnOnce("late-entity-family", "Ignored a late " + eventName + " after the client world was removed.");
		return true;
	}

	/**
	 * Only the text after the last dot is tested. For example,
	 * "...game.ClientboundSetEntityMotionPacket" contains "Entity" and passes, and
	 * "...game.ClientboundAnimatePacket" passes through the set. A name outside the game package
	 * fails at the prefix check.
	 */
	static boolean isClientboundEntityUpdateClassName(String className) {
		if (className == null || !className.startsWith(CLIENT_GAME_PACKET_PREFIX)) {
			return false;
		}

		int dotIndex = className.lastIndexOf('.');
		String simpleName = dotIndex >= 0 ? className.substring(dotIndex + 1) : className;
		return simpleName.contains("Entity")
				|| simpleName.contains("Entities")
				|| ENTITY_PACKET_NAMES_WITHOUT_ENTITY_WORD.contains(simpleName);
	}

	/**
	 * Returns true only when the level field resolved, could be read, and holds null. An
	 * unresolved field prints a one-time warning and returns false.
	 */
	private static boolean isClientWorldMissing(Object target) {
		if (target == null) {
			return false;
		}

		ListenerAccess access = LISTENER_ACCESS.computeIfAbsent(target.getClass(), ClientStateSafety::resolveListenerAccess);
		if (access.levelField() == null) {
			warnOnce("missing-listener-level", "Could not resolve ClientPacketListener.level; packet guard is inactive.");
			return false;
		}

		Object level = readField(access.levelField(), target);
		// A failed read yields MISSING, which is not null, so an unreadable level counts as
		// present.
		return level != MISSING && level == null;
	}

	/**
	 * Returns true when this method has handled the close itself. That happens only when the last
	 * screen is exactly PauseScreen and the client's player field reads null. It still returns
	 * true if switching screens fails; only the warning differs.
	 */
	public static boolean handleOptionsClose(Object target) {
		if (target == null) {
			return false;
		}

		ScreenAccess access = SCREEN_ACCESS.computeIfAbsent(target.getClass(), ClientStateSafety::resolveScreenAccess);
		Object lastScreen = invokeOrRead(target, access.getLastScreen(), access.lastScreenField());
		if (lastScreen == MISSING || lastScreen == null
				|| !"net.minecraft.client.gui.screens.PauseScreen".equals(lastScreen.getClass().getName())) {
			return false;
		}

		Object minecraft = invokeOrRead(target, access.getMinecraft(), access.minecraftField());
		if (minecraft == MISSING || minecraft == null) {
			return false;
		}

		ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(minecraft.getClass(), ClientStateSafety::resolveClientAccess);
		Object player = readField(clientAccess.playerField(), minecraft);
		// A non-null player means a session still exists, so the normal close goes ahead. An
		// unreadable player also leaves it alone.
		if (player == MISSING || player != null) {
			return false;
		}

		if (showSafeScreen(minecraft, clientAccess)) {
			warnOnce("stale-options-parent", "Prevented Options from reopening a stale PauseScreen after disconnect.");
		} else {
			warnOnce("stale-options-parent-no-redirect",
					"Blocked a stale PauseScreen after disconnect, but could not switch screens automatically.");
		}
		return true;
	}

	/**
	 * Returns true only when the player field was read successfully and holds null.
	 */
	public static boolean shouldSuppressPauseCustomAdditions(Object target) {
		if (target == null) {
			return false;
		}

		ScreenAccess access = SCREEN_ACCESS.computeIfAbsent(target.getClass(), ClientStateSafety::resolveScreenAccess);
		Object minecraft = invokeOrRead(target, access.getMinecraft(), access.minecraftField());
		if (minecraft == MISSING || minecraft == null) {
			return false;
		}

		ClientAccess clientAccess = CLIENT_ACCESS.computeIfAbsent(minecraft.getClass(), ClientStateSafety::resolveClientAccess);
		Object player = readField(clientAccess.playerField(), minecraft);
		if (player == MISSING) {
			return false;
		}

		if (player == null) {
			warnOnce("pause-custom-additions", "Suppressed PauseScreen custom additions because no client player exists.");
			return true;
		}

		return false;
	}

	public static Optional<?> emptyCustomAdditions() {
		return Optional.empty();
	}

	/**
	 * Resolves the field named "level", or else the first field whose type is ClientLevel.
	 */
	private static ListenerAccess resolveListenerAccess(Class<?> type) {
		return new ListenerAccess(findField(type, "level", "net.minecraft.client.multiplayer.ClientLevel"));
	}

	/**
	 * Accessor methods are tried as "listener" and then "getListener", and "packet" and then
	 * "getPacket". The fields are resolved separately and serve as fallbacks.
	 */
	private static PacketEnvelopeAccess resolvePacketEnvelopeAccess(Class<?> type) {
		Method listenerMethod = findNoArgMethod(type, "listener");
		if (listenerMethod == null) {
			listenerMethod = findNoArgMethod(type, "getListener");
		}

		Method packetMethod = findNoArgMethod(type, "packet");
		if (packetMethod == null) {
			packetMethod = findNoArgMethod(type, "getPacket");
		}

		Field listenerField = findFieldByNameOrType(type, "listener", "net.minecraft.network.PacketListener");
		// For the packet field, any field whose type name ends in ".Packet" is accepted as the
		// fallback.
		Field packetField = findFieldByNameOrType(type, "packet", "net.minecraft.network.protocol.Packet");
		return new PacketEnvelopeAccess(listenerMethod, listenerField, packetMethod, packetField);
	}

	private static ScreenAccess resolveScreenAccess(Class<?> type) {
		Method getLastScreen = findNoArgMethod(type, "getLastScreen");
		Field lastScreenField = findField(type, "lastScreen", "net.minecraft.client.gui.screens.Screen");
		Method getMinecraft = findNoArgMethod(type, "getMinecraft");
		Field minecraftField = findField(type, "minecraft", "net.minecraft.client.Minecraft");
		return new ScreenAccess(getLastScreen, lastScreenField, getMinecraft, minecraftField);
	}

	private static ClientAccess resolveClientAccess(Class<?> type) {
		Field playerField = findField(type, "player", "net.minecraft.client.player.LocalPlayer");
		Field guiField = findField(type, "gui", "net.minecraft.client.gui.Gui");
		Method directSetScreen = findOneArgMethod(type, "setScreenAndShow", "net.minecraft.client.gui.screens.Screen");
		return new ClientAccess(playerField, guiField, directSetScreen);
	}

	/**
	 * First tries gui.setScreen(null). That method is looked up on the gui's runtime class on
	 * every call and is not cached. If that fails, it tries the client's one-argument
	 * setScreenAndShow(null). Returns false when neither exists or both throw.
	 */
	private static boolean showSafeScreen(Object minecraft, ClientAccess access) {
		if (access.guiField() != null) {
			Object gui = readField(access.guiField(), minecraft);
			if (gui != MISSING && gui != null) {
				Method setScreen = findOneArgMethod(
						gui.getClass(),
						"setScreen",
						"net.minecraft.client.gui.screens.Screen"
				);
				if (invokeWithNull(gui, setScreen)) {
					return true;
				}
			}
		}

		return invokeWithNull(minecraft, access.directSetScreen());
	}

	/**
	 * Exceptions from the method are swallowed and the field is read instead. A method that
	 * returns null gives null, with no fallback to the field.
	 */
	private static Object invokeOrRead(Object target, Method method, Field field) {
		if (method != null) {
			try {
				return method.invoke(target);
			} catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
			}
		}

		return readField(field, target);
	}

	/**
	 * A missing field or a null target gives MISSING without a warning. An exception during the
	 * read warns once for that field.
	 */
	private static Object readField(Field field, Object target) {
		if (field == null || target == null) {
			return MISSING;
		}

		try {
			return field.get(target);
		} catch (IllegalAccessException | RuntimeException ignored) {
			warnOnce("field-read-" + field.getDeclaringClass().getName() + "." + field.getName(),
					"Could not read " + field.getDeclaringClass().getSimpleName() + "." + field.getName() + ".");
			return MISSING;
		}
	}

	private static boolean invokeWithNull(Object target, Method method) {
		if (target == null || method == null) {
			return false;
		}

		try {
			// The null is wrapped in an array so it is passed as the single argument. A bare null
			// would be taken as an empty argument list, and the one-parameter call would fail.
			method.invoke(target, new Object[] { null });
			return true;
		} catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Walks from the class up through its superclasses. A field with the exact name wins wherever
	 * it is found, even above a type match seen earlier. Otherwise the first field of the expected
	 * type in walk order is used, or null if there is none.
	 */
	private static Field findField(Class<?> type, String fieldName, String typeName) {
		Field fallback = null;
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (field.getName().equals(fieldName)) {
					makeAccessible(field);
					return field;
				}

				if (fallback == null && field.getType().getName().equals(typeName)) {
					fallback = field;
				}
			}
		}

		if (fallback != null) {
			makeAccessible(fallback);
		}
		return fallback;
	}

	/**
	 * Works like findField, except that for a type name ending in ".Packet", any field whose type
	 * name also ends in ".Packet" qualifies as the fallback.
	 */
	private static Field findFieldByNameOrType(Class<?> type, String fieldName, String typeName) {
		Field fallback = null;
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (field.getName().equals(fieldName)) {
					makeAccessible(field);
					return field;
				}

				String fieldTypeName = field.getType().getName();
				if (fallback == null && (fieldTypeName.equals(typeName)
						|| (typeName.endsWith(".Packet") && fieldTypeName.endsWith(".Packet")))) {
					fallback = field;
				}
			}
		}

		if (fallback != null) {
			makeAccessible(fallback);
		}
		return fallback;
	}

	/**
	 * Returns the first zero-parameter method with this name, searching from the subclass upward.
	 * There is no type fallback.
	 */
	private static Method findNoArgMethod(Class<?> type, String methodName) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
					makeAccessible(method);
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Prefers a one-parameter method whose parameter type matches by name. Otherwise it returns
	 * the first one-parameter method with that name found in walk order.
	 */
	private static Method findOneArgMethod(Class<?> type, String methodName, String parameterTypeName) {
		Method fallback = null;
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
					continue;
				}

				if (fallback == null) {
					fallback = method;
				}

				if (method.getParameterTypes()[0].getName().equals(parameterTypeName)) {
					makeAccessible(method);
					return method;
				}
			}
		}

		if (fallback != null) {
			makeAccessible(fallback);
		}
		return fallback;
	}

	/**
	 * If setAccessible fails, a later get or invoke throws IllegalAccessException, and the callers
	 * above treat that as MISSING or false.
	 */
	private static void makeAccessible(Field field) {
		try {
			field.setAccessible(true);
		} catch (RuntimeException ignored) {
		}
	}

	private static void makeAccessible(Method method) {
		try {
			method.setAccessible(true);
		} catch (RuntimeException ignored) {
		}
	}

	private static void warnOnce(String key, String message) {
		if (WARNED.add(key)) {
			System.err.println(ClientStateGuard.TAG + message);
		}
	}

	/**
	 * Empties every per-class cache and the set of warned keys, so members are resolved again and
	 * messages print again.
	 */
	static void clearCachesForTests() {
		LISTENER_ACCESS.clear();
		PACKET_ENVELOPE_ACCESS.clear();
		SCREEN_ACCESS.clear();
		CLIENT_ACCESS.clear();
		WARNED.clear();
	}

	/**
	 * A null member in these records means the lookup found nothing. Each accessor above handles a
	 * null member without throwing.
	 */
	private record ListenerAccess(Field levelField) {
	}

	private record PacketEnvelopeAccess(Method listenerMethod, Field listenerField,
										Method packetMethod, Field packetField) {
	}

	private record ScreenAccess(Method getLastScreen, Field lastScreenField,
								Method getMinecraft, Field minecraftField) {
	}

	private record ClientAccess(Field playerField, Field guiField, Method directSetScreen) {
	}
}
