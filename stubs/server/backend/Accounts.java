/*
 * Part of the back-end stand-in (see BackendServer): the sign-in. A plain stand-in of the operator's accounts:
 * a courier of the data file signs in with his phone number and password; anything else is refused.
 */
package backend;

final class Accounts {
    static void register(BackendServer server) {
        server.on("/ability/grabOrderController/login", call -> {
            for (State.Courier courier : server.state.couriers) {
                if (courier.PHONENUMBER.equals(call.get("phoneNumber"))) {
                    return courier.password.equals(call.get("password")) ? BackendServer.ok(courier.user())
                            : BackendServer.answer("1002", "密码错误");
                }
            }
            return BackendServer.answer("1001", "用户不存在");
        });
    }
}
