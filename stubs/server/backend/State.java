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
    public List<PhoneNumber> numbers = new ArrayList<>();
    public List<Map<String, String>> agreements = new ArrayList<>();
    /** Grab sessions: courier ID -> when his grabbing began (ms). */
    public Map<String, Long> grabStarts = new LinkedHashMap<>();

    /** A courier: the UserVo fields the app reads, his password for the sign-in, his ID-card reading privilege ("0" = allowed). */
    public static final class Courier {
        public String ID, PHONENUMBER, KDXGNAME, ROLETYPE, AREACODE, password, readPrivilege;
        /** The menuAuth icoNames refused to this courier. */
        public List<String> refusedMenus = new ArrayList<>();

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
        /** The courier an order is being transferred to (transferState "1"), and the reason of a retreat. */
        public String targetUserid, reason;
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

    /** A number to register (Kdxg): its order, its owner's name (empty: to be corrected by hand) and ID number; the photos
     *  sent for it by role, the contract chosen, the failed face checks and whether it went to manual review. */
    public static final class PhoneNumber {
        public String phonenumber, kdxgorderid, name, idCardNum, agreementid;
        public int faceFailures;
        public boolean manualReview;
        public Map<String, byte[]> photos = new LinkedHashMap<>();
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
