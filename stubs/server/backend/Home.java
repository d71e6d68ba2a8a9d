/*
 * Part of the back-end stand-in (see BackendServer).
 */
package backend;

final class Home {
    static void register(BackendServer server) {
    }
}
