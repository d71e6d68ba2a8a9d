/*
 * Part of the back-end stand-in (see BackendServer): the signed courier's orders (userid of the request).
 * A courier sees the orders he holds and those another courier is transferring to him. orderState: "0" kept
 * (已留单), "1" to handle (待处理), "2" retreated (已退单), "3" transferred (已转单), "4" finished (已完成);
 * transferState "1" while the target courier has not yet accepted ("2") or refused ("3") a transfer.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Orders {
    private static final String API = "/ability/grabOrderController/";

    /** A change of one of the courier's open orders: null when done, else the refusal. */
    private interface Change {
        Object apply(State.Order order, BackendServer.Call call);
    }

    static void register(BackendServer server) {
        server.on(API + "queryCountOrderForState", call -> {
            List<State.Order> mine = mine(server, call.get("userid"));
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            int todayCount = 0;
            for (State.Order order : mine) {
                todayCount += order.createDate != null && order.createDate.startsWith(today) ? 1 : 0;
            }
            Map<String, String> counts = new LinkedHashMap<>();
            counts.put("todayCount", String.valueOf(todayCount));
            counts.put("totalCount", String.valueOf(mine.size()));
            counts.put("readyAllocatedCount", count(mine, "1"));
            counts.put("annotationCount", count(mine, "0"));
            counts.put("chargebackCount", count(mine, "2"));
            counts.put("transferCount", count(mine, "3"));
            return BackendServer.ok(counts);
        });
        // A courier the data doesn't know is refused.
        server.on(API + "queryOrderPage", call -> {
            if (server.state.courier(call.get("userid")) == null) {
                return BackendServer.answer("1001", "用户不存在");
            }
            String state = call.get("orderState");
            List<State.Order> found = new ArrayList<>();
            for (State.Order order : mine(server, call.get("userid"))) {
                if ((state.isEmpty() || state.equals("9") || state.equals(order.orderState)) && order.orderNum.contains(call.get("orderNum"))) {
                    found.add(order);
                }
            }
            int size = Integer.parseInt(call.get("pageSize"));
            int from = Math.min((Integer.parseInt(call.get("pageCurrent")) - 1) * size, found.size());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("orderList", new ArrayList<>(found.subList(from, Math.min(from + size, found.size()))));
            return BackendServer.ok(data);
        });
        server.on(API + "transferOrderStart", own(server, (order, call) -> {
            State.Courier target = null;
            for (State.Courier courier : server.state.couriers) {
                target = courier.PHONENUMBER.equals(call.get("targetUserPhone")) ? courier : target;
            }
            if (target == null) {
                return BackendServer.answer("2004", "该手机号的快递员不存在");
            } else if (target.ID.equals(order.userid)) {
                return BackendServer.answer("2005", "不能转给自己");
            } else if ("1".equals(order.grabType)) {
                return BackendServer.answer("2006", "人工派单不能进行转单");
            }
            order.orderState = "3";
            order.transferState = "1";
            order.targetUserid = target.ID;
            order.remark = call.get("remark");
            return null;
        }));
        server.on(API + "transferOrderEnd", call -> {
            State.Order order = order(server, call.get("orderNum"));
            if (order == null) {
                return BackendServer.answer("2001", "订单不存在");
            } else if (!"1".equals(order.transferState) || !call.get("userid").equals(order.targetUserid)) {
                return BackendServer.answer("2007", "该订单没有转给您");
            } else if (!call.get("type").equals("1") && !call.get("type").equals("2")) {
                return BackendServer.answer("2008", "未知的处理方式");
            }
            // accepted: the order becomes the target's; refused: it goes back to its courier; both to handle
            order.userid = call.get("type").equals("1") ? order.targetUserid : order.userid;
            order.transferState = call.get("type").equals("1") ? "2" : "3";
            order.orderState = "1";
            order.targetUserid = null;
            return BackendServer.answer("0000", "成功");
        });
        server.on(API + "chargebackOrderStart", own(server, (order, call) -> {
            if (call.get("reason").isEmpty()) {
                return BackendServer.answer("2009", "退单原因不能为空");
            } else if ("1".equals(order.grabType)) {
                return BackendServer.answer("2006", "人工派单不能进行退单");
            }
            order.orderState = "2";
            order.reason = call.get("reason");
            order.remark = call.get("remark");
            return null;
        }));
        server.on(API + "orderAnnotation", own(server, (order, call) -> {
            if (call.get("frozenDate").isEmpty()) {
                return BackendServer.answer("2010", "留单时间不能为空");
            }
            order.orderState = "0";
            order.annotationDate = call.get("frozenDate");
            order.remark = call.get("remark");
            return null;
        }));
        server.on(API + "finishOrder", own(server, (order, call) -> {
            order.orderState = "4";
            return null;
        }));
    }

    /** An action on an order of the courier that is still open (kept or to handle). */
    private static BackendServer.Endpoint own(BackendServer server, Change change) {
        return call -> {
            State.Order order = order(server, call.get("orderNum"));
            if (order == null) {
                return BackendServer.answer("2001", "订单不存在");
            } else if (call.get("userid").isEmpty() || !call.get("userid").equals(order.userid)) {
                return BackendServer.answer("2002", "不是您的订单");
            } else if (!order.orderState.equals("0") && !order.orderState.equals("1")) {
                return BackendServer.answer("2003", "订单当前状态不能进行此操作");
            }
            Object refused = change.apply(order, call);
            return refused != null ? refused : BackendServer.answer("0000", "成功");
        };
    }

    private static State.Order order(BackendServer server, String orderNum) {
        for (State.Order order : server.state.orders) {
            if (order.orderNum.equals(orderNum)) {
                return order;
            }
        }
        return null;
    }

    /** The courier's orders, and those being transferred to him, in the data's order. */
    private static List<State.Order> mine(BackendServer server, String userid) {
        List<State.Order> mine = new ArrayList<>();
        for (State.Order order : server.state.orders) {
            if (!userid.isEmpty() && (userid.equals(order.userid) || "1".equals(order.transferState) && userid.equals(order.targetUserid))) {
                mine.add(order);
            }
        }
        return mine;
    }

    private static String count(List<State.Order> orders, String orderState) {
        int count = 0;
        for (State.Order order : orders) {
            count += Objects.equals(order.orderState, orderState) ? 1 : 0;
        }
        return String.valueOf(count);
    }
}
