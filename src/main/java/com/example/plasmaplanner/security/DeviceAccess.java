/*
 * Keeps, for the whole process, which installation is active and its grant, and answers permission
 * checks from them. A blank installation means unmanaged, and then allows returns true for every
 * permission; a managed one allows only the permissions of a grant that is current at the moment
 * of the check. Each change swaps the volatile snapshot, then runs every registered listener on
 * the calling thread.
 */
package com.example.plasmaplanner.security;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide access state for the current installation. */
public final class DeviceAccess {
  // Installation and grant are swapped together as one immutable snapshot.
  private record State(String installation, DeviceGrant grant) {}

  private static volatile State state = new State("", null);
  private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  private DeviceAccess() {}

  public static boolean managed() {
    return !state.installation().isBlank();
  }

  public static String workspaceKey() {
    // The prefix is certain here because managed(String, DeviceGrant) only stores installations
    // matching it, so for "managed:" followed by a sixteen-character id this returns those sixteen
    // characters.
    return managed() ? state.installation().substring("managed:".length()) : "";
  }

  public static Optional<DeviceGrant> grant() {
    DeviceGrant current = state.grant();
    return current == null || !current.isCurrent(Instant.now())
        ? Optional.empty()
        : Optional.of(current);
  }

  public static boolean allows(String permission) {
    return !managed()
        || grant()
            .map(current -> current.permissions().contains(permission))
            .orElse(false);
  }

  public static void require(String permission) {
    if (!allows(permission)) {
      throw new SecurityException(
          "This PC does not have permission for this action. Ask the workshop owner to update its access.");
    }
  }

  public static void managed(String installation, DeviceGrant grant) {
    // A null grant is accepted and leaves the installation managed but locked; a non-null grant
    // must name the same installation.
    if (installation == null
        || !installation.matches("managed:[a-zA-Z0-9-]{16,80}")
        || grant != null && !installation.equals(grant.installationId())) {
      throw new SecurityException("Invalid device workspace.");
    }
    state = new State(installation, grant);
    listeners.forEach(Runnable::run);
  }

  /** Locks the current installation without deleting its workspace identity. */
  public static void lock() {
    if (managed()) {
      state = new State(state.installation(), null);
      listeners.forEach(Runnable::run);
    }
  }

  public static void legacy() {
    state = new State("", null);
    listeners.forEach(Runnable::run);
  }

  public static AutoCloseable onChange(Runnable listener) {
    listeners.add(listener);
    return () -> listeners.remove(listener);
  }
}
