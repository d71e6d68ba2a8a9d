/*
 * Part of the back-end stand-in (see BackendServer).
 */
package backend;

final class Cards {
    static void register(BackendServer server) {
    }
}
