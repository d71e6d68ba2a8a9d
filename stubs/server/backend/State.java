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

    public Courier courier(String id) {
        for (Courier courier : couriers) {
            if (courier.ID.equals(id)) {
                return courier;
            }
        }
        return null;
    }
}
