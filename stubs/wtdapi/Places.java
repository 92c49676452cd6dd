package wtdapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.reply;
import static wtdapi.WtdApi.route;

/**
 * Stand-in for the server's arrival places (预达地点) of each account: Queryarriveplace,
 * setnewarriveplace, Changearriveplace and Deletearriveplace. Seeded from entrusts.json.
 */
final class Places {
    /** The longest place name the app lets through (its bd_warning11). */
    static final int MAX = 8;
    static List<Place> places = new ArrayList<>();
    private static int lastId;

    static class Place {
        int id;
        String mobile;
        String expectedplace;
    }

    private Places() {
    }

    static void register(List<Place> seed) {
        places = seed;
        for (Place p : places) {
            lastId = Math.max(lastId, p.id);
        }
        route("/wtdapi/Queryarriveplace", FULL, c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Place p : places) {
                if (p.mobile.equals(c.account.mobile)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", p.id);
                    m.put("expectedplace", p.expectedplace);
                    out.add(m);
                }
            }
            return ok(out.isEmpty() ? "没有预达地点" : "查询成功", "expectedaplace", out);
        });
        route("/wtdapi/setnewarriveplace", FULL, c -> {
            String name = c.get("expectedplace");
            Map<String, Object> bad = check(c.account.mobile, name, -1);
            if (bad != null) {
                return bad;
            }
            Place p = new Place();
            p.id = ++lastId;
            p.mobile = c.account.mobile;
            p.expectedplace = name;
            places.add(p);
            return ok("预达地点添加成功");
        });
        route("/wtdapi/Changearriveplace", FULL, c -> {
            Place p = find(c);
            if (p == null) {
                return reply(0, "预达地点不存在");
            }
            String name = c.get("expectedplace");
            Map<String, Object> bad = check(p.mobile, name, p.id);
            if (bad != null) {
                return bad;
            }
            p.expectedplace = name;
            return ok("预达地点修改成功");
        });
        route("/wtdapi/Deletearriveplace", FULL, c -> {
            Place p = find(c);
            if (p == null) {
                return reply(0, "预达地点不存在");
            }
            places.remove(p);
            return ok("预达地点删除成功");
        });
    }

    /** The account's place named by the id parameter, or null. */
    private static Place find(WtdApi.Call c) {
        for (Place p : places) {
            if (p.mobile.equals(c.account.mobile) && String.valueOf(p.id).equals(c.get("id"))) {
                return p;
            }
        }
        return null;
    }

    /** Null when the name may be saved for that account (other than the place `self`), else the reply. */
    private static Map<String, Object> check(String mobile, String name, int self) {
        if (name.isEmpty()) {
            return reply(0, "预达地点不能为空");
        }
        if (name.length() > MAX) {
            return reply(0, "预达地点不能超过" + MAX + "个字");
        }
        for (Place p : places) {
            if (p.id != self && p.mobile.equals(mobile) && p.expectedplace.equals(name)) {
                return reply(0, "该预达地点已存在");
            }
        }
        return null;
    }
}
