/*
 * Part of the back-end stand-in (see BackendServer).
 */
package backend;

final class Kdxg {
    static void register(BackendServer server) {
    }
}
