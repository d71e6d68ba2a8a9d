/*
 * Part of the back-end stand-in (see BackendServer): the in-memory state, read from stubs/server/seed.json.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {
    public List<Courier> couriers = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Notice> notices = new ArrayList<>();
    public List<CardOrder> cardOrders = new ArrayList<>();

    /** A courier: the UserVo fields the app reads, and his password for the sign-in. */
    public static final class Courier {
        public String ID, PHONENUMBER, KDXGNAME, ROLETYPE, AREACODE, password;

        /** The courier as the app's UserVo, without the password. */
        public Map<String, String> user() {
            Map<String, String> user = new LinkedHashMap<>();
            user.put("ID", ID);
            user.put("PHONENUMBER", PHONENUMBER);
            user.put("KDXGNAME", KDXGNAME);
            user.put("ROLETYPE", ROLETYPE);
            user.put("AREACODE", AREACODE);
            return user;
        }
    }

    /** An order: the OrderVo fields the app reads; userid is empty while the order is free to grab. */
    public static final class Order {
        public String transferState, orderState, userid, orderType, orderNum, custorName, handlePhone, contactPhone,
                contactAddr, annotationDate, remark, grabType, lat, lng, createDate;
    }

    /** A notice: the MessageVo fields the banner and the notice screen read. */
    public static final class Notice {
        public String title, content, createDate;
    }

    /** A card-collection request: the CollarCardVo fields, and the area and way of collection posted. */
    public static final class CardOrder {
        public String state, orderNum, receiveCount, createDate, contactUsername, receiveUserid, contactAddr,
                contactPhonenum, receiveRemark, areaCode, sendByPost;
    }

    public Courier courier(String id) {
        for (Courier courier : couriers) {
            if (courier.ID.equals(id)) {
                return courier;
            }
        }
        return null;
    }
}
