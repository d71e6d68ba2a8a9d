/*
 * Part of the back-end stand-in (see BackendServer): the home page. Notices newest first, paged; menuAuth refuses
 * the icoNames listed in the courier's refusedMenus; a grab session per courier (openAndCloseGrabOrder): while no
 * free order (userid "") lies within NEAR_METRES of the courier it answers 8007 (just begun) or 8008 (going on)
 * with the seconds spent, else it assigns the nearest one to him and answers 0000 with it; type 0 ends it.
 * New endpoints: queryMapOrder (free orders near the courier), robOrder (grab one by orderNum) and
 * queryRankingList (couriers by finished orders, orderState "4").
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Home {
    static final double NEAR_METRES = 5000;

    static void register(BackendServer server) {
        server.on("/ability/grabOrderController/queryNoticeEntity", call -> {
            List<State.Notice> notices = new ArrayList<>(server.state.notices);
            notices.sort(Comparator.comparing((State.Notice n) -> n.createDate).reversed());
            int size = Integer.parseInt(call.get("pageSize"));
            int from = Math.min(notices.size(), (Integer.parseInt(call.get("pageCurrent")) - 1) * size);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("noticeList", notices.subList(from, Math.min(notices.size(), from + size)));
            return BackendServer.ok(data);
        });
        server.on("/ability/grabOrderController/menuAuth", call -> {
            State.Courier courier = server.state.courier(call.get("userid"));
            if (courier == null) {
                return BackendServer.answer("1001", "用户不存在");
            }
            boolean refused = courier.refusedMenus.contains(call.get("icoName"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("status", refused ? "0" : "1");
            data.put("statusMsg", refused ? "您没有该功能的权限" : "");
            return BackendServer.ok(data);
        });
        server.on("/ability/grabOrderController/openAndCloseGrabOrder", call -> {
            String id = call.get("userid");
            if (server.state.courier(id) == null) {
                return BackendServer.answer("1001", "用户不存在");
            }
            Map<String, Long> starts = server.state.grabStarts;
            if (!"1".equals(call.get("type"))) {
                starts.remove(id);
                return BackendServer.answer("0000", "已停止接单");
            }
            List<State.Order> near = near(server.state, call);
            if (!near.isEmpty()) {
                starts.remove(id);
                State.Order order = near.get(0);
                order.userid = id;
                Map<String, Object> answer = BackendServer.answer("0000", "抢单成功");
                answer.put("order", order);
                return answer;
            }
            boolean begun = starts.containsKey(id);
            if (!begun) {
                starts.put(id, System.currentTimeMillis());
            }
            Map<String, Object> answer = BackendServer.answer(begun ? "8008" : "8007", begun ? "抢单中" : "开始抢单");
            answer.put("useTime", String.valueOf((System.currentTimeMillis() - starts.get(id)) / 1000));
            return answer;
        });
        server.on("/ability/grabOrderController/queryMapOrder", call -> {
            Map<String, Object> answer = BackendServer.answer("0000", "成功");
            answer.put("list", near(server.state, call));
            return answer;
        });
        server.on("/ability/grabOrderController/robOrder", call -> {
            for (State.Order order : server.state.orders) {
                if (order.orderNum.equals(call.get("orderNum"))) {
                    if (!"".equals(order.userid)) {
                        return BackendServer.answer("8009", "订单已被抢");
                    }
                    order.userid = call.get("userid");
                    return BackendServer.answer("0000", "抢单成功");
                }
            }
            return BackendServer.answer("8010", "订单不存在");
        });
        server.on("/ability/grabOrderController/queryRankingList", call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Courier courier : server.state.couriers) {
                int count = 0;
                for (State.Order order : server.state.orders) {
                    count += courier.ID.equals(order.userid) && "4".equals(order.orderState) ? 1 : 0;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("userName", courier.KDXGNAME);
                row.put("count", count);
                list.add(row);
            }
            list.sort(Comparator.comparing((Map<String, Object> row) -> (Integer) row.get("count")).reversed());
            for (int i = 0; i < list.size(); i++) {
                list.get(i).put("serialNumber", String.valueOf(i + 1));
                list.get(i).put("count", String.valueOf(list.get(i).get("count")));
            }
            Map<String, Object> answer = BackendServer.answer("0000", "成功");
            answer.put("list", list);
            return answer;
        });
    }

    /** The free orders within NEAR_METRES of the lat/lng sent, nearest first. */
    private static List<State.Order> near(State state, BackendServer.Call call) {
        double lat = Double.parseDouble(call.get("lat")), lng = Double.parseDouble(call.get("lng"));
        List<State.Order> near = new ArrayList<>();
        for (State.Order order : state.orders) {
            if ("".equals(order.userid) && metres(lat, lng, order) <= NEAR_METRES) {
                near.add(order);
            }
        }
        near.sort(Comparator.comparingDouble(order -> metres(lat, lng, order)));
        return near;
    }

    private static double metres(double lat, double lng, State.Order order) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(order.lat));
        double dLa = la2 - la1, dLn = Math.toRadians(Double.parseDouble(order.lng) - lng);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLn / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
