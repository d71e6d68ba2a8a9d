/*
 * Part of the back-end stand-in (see BackendServer).
 */
package backend;

final class Orders {
    static void register(BackendServer server) {
    }
}
