/*
 * Part of the back-end stand-in (see BackendServer): card collection (领卡). The courier's card-collection
 * requests are the state's card orders whose receiveUserid is the signed-in courier (`userid`).
 * State "1" is a handled request (the list labels it 已处理), any other state one still waiting (待处理);
 * a new request starts as "0".
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Cards {
    private static final String PATH = "/ability/cardController/";

    static void register(BackendServer server) {
        // availableCount: the courier's handled requests (state "1", 已处理), whose cards he may collect;
        // totalCount: all his requests, handled or waiting.
        server.on(PATH + "queryTdCardOrderCount", call -> {
            int available = 0;
            List<State.CardOrder> mine = mine(server, call.get("userid"), "");
            for (State.CardOrder order : mine) {
                if ("1".equals(order.state)) {
                    available++;
                }
            }
            Map<String, String> count = new HashMap<>();
            count.put("availableCount", String.valueOf(available));
            count.put("totalCount", String.valueOf(mine.size()));
            return BackendServer.ok(count);
        });
        // One page of the courier's requests whose order number contains the search text, newest first;
        // a courier the data doesn't know is refused.
        server.on(PATH + "queryTdCardOrderPage", call -> {
            if (server.state.courier(call.get("userid")) == null) {
                return BackendServer.answer("1001", "用户不存在");
            }
            List<State.CardOrder> mine = mine(server, call.get("userid"), call.get("orderNum"));
            mine.sort(Comparator.comparing((State.CardOrder order) -> order.createDate)
                    .thenComparing(order -> order.orderNum).reversed());
            int size = Integer.parseInt(call.get("pageSize"));
            int from = Math.min((Integer.parseInt(call.get("pageCurrent")) - 1) * size, mine.size());
            Map<String, Object> page = new HashMap<>();
            page.put("list", mine.subList(from, Math.min(from + size, mine.size())));
            return BackendServer.ok(page);
        });
        // A new request: the count, city and way of collection are required, and for sending by post
        // ("2", 非面对面) the contact's name, phone and address as well.
        server.on(PATH + "appReceiveCard", call -> {
            List<String> required = new ArrayList<>();
            Collections.addAll(required, "receiveCount", "areaCode", "sendByPost");
            if ("2".equals(call.get("sendByPost"))) {
                Collections.addAll(required, "contactUsername", "contactPhonenum", "contactAddr");
            }
            for (String field : required) {
                if (call.get(field).isEmpty()) {
                    return BackendServer.answer("2001", field + "不能为空");
                }
            }
            Date now = new Date();
            State.CardOrder order = new State.CardOrder();
            order.state = "0";
            order.orderNum = "LK" + new SimpleDateFormat("yyyyMMddHHmmss").format(now)
                    + String.format("%03d", server.state.cardOrders.size() + 1);
            order.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
            order.receiveUserid = call.get("userid");
            order.receiveCount = call.get("receiveCount");
            order.areaCode = call.get("areaCode");
            order.sendByPost = call.get("sendByPost");
            order.receiveRemark = call.get("receiveRemark");
            if ("2".equals(order.sendByPost)) {
                order.contactUsername = call.get("contactUsername");
                order.contactPhonenum = call.get("contactPhonenum");
                order.contactAddr = call.get("contactAddr");
            }
            server.state.cardOrders.add(order);
            return BackendServer.ok(order);
        });
    }

    /** The courier's requests whose order number contains the given text. */
    private static List<State.CardOrder> mine(BackendServer server, String userid, String orderNum) {
        List<State.CardOrder> mine = new ArrayList<>();
        for (State.CardOrder order : server.state.cardOrders) {
            if (userid.equals(order.receiveUserid) && order.orderNum.contains(orderNum)) {
                mine.add(order);
            }
        }
        return mine;
    }
}
