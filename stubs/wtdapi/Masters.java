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
 * Stand-in for the server's master data: each account's trucks (grouped by truck_no, the group,
 * with truck_name, the car number), its pick-up people (phone_name, phone_no), and the display
 * names of its customers. Seeded from masters.json; changes stay in memory.
 */
final class Masters {
    static class Truck {
        int id;
        String truck_no;
        String truck_name;
    }

    static class Phone {
        int id;
        String phone_name;
        String phone_no;
    }

    static class Book {
        List<Truck> trucks = new ArrayList<>();
        List<Phone> phones = new ArrayList<>();
    }

    /** The books by account mobile. */
    static class Seed {
        Map<String, Book> accounts = new LinkedHashMap<>();
    }

    private static Seed data;
    private static int nextId;

    private Masters() {
    }

    static void register() throws Exception {
        data = Store.seed("masters.json", Seed.class);
        for (Book b : data.accounts.values()) {
            b.trucks.forEach(t -> nextId = Math.max(nextId, t.id));
            b.phones.forEach(p -> nextId = Math.max(nextId, p.id));
        }
        route("/wtdapi/QueryTruck", FULL, c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Truck t : book(c).trucks) {
                if (!seen.contains(t.truck_no)) {
                    seen.add(t.truck_no);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("truck_no", t.truck_no);
                    out.add(m);
                }
            }
            Map<String, Object> r = out.isEmpty() ? reply(0, "您还没有绑定车辆") : ok("查询成功");
            r.put("usertrucks", out);
            return r;
        });
        route("/wtdapi/QueryTruckDetail", FULL, c -> {
            List<Truck> out = new ArrayList<>();
            for (Truck t : book(c).trucks) {
                if (t.truck_no.equals(c.get("truck_no"))) {
                    out.add(t);
                }
            }
            Map<String, Object> r = out.isEmpty() ? reply(0, "该车队下没有车辆") : ok("查询成功");
            r.put("usertrucks", out);
            return r;
        });
        route("/wtdapi/addTruck", FULL, c -> {
            String error = checkTruck(c, -1);
            if (error != null) {
                return reply(0, error);
            }
            Truck t = new Truck();
            t.id = ++nextId;
            t.truck_no = c.get("truck_no");
            t.truck_name = c.get("truck_name");
            book(c).trucks.add(t);
            return ok("绑定成功");
        });
        route("/wtdapi/modifyTruck", FULL, c -> {
            Truck t = truck(c);
            if (t == null) {
                return reply(0, "车辆不存在");
            }
            String error = checkTruck(c, t.id);
            if (error != null) {
                return reply(0, error);
            }
            t.truck_no = c.get("truck_no");
            t.truck_name = c.get("truck_name");
            return ok("修改成功");
        });
        route("/wtdapi/DeleteTruck", FULL, c -> {
            Truck t = truck(c);
            if (t == null) {
                return reply(0, "车辆不存在");
            }
            book(c).trucks.remove(t);
            return ok("删除成功");
        });
        route("/wtdapi/QueryPhone", FULL, c -> {
            return ok(book(c).phones.isEmpty() ? "您还没有绑定提货人" : "查询成功", "userphones", book(c).phones);
        });
        route("/wtdapi/addPhone", FULL, c -> {
            String name = c.get("phone_name");
            String no = c.get("phone_no");
            if (name.isEmpty() || !no.matches("1\\d{10}")) {
                return reply(0, "请填写姓名和11位手机号");
            }
            for (Phone p : book(c).phones) {
                if (p.phone_no.equals(no)) {
                    return reply(0, "该手机号已绑定");
                }
            }
            Phone p = new Phone();
            p.id = ++nextId;
            p.phone_name = name;
            p.phone_no = no;
            book(c).phones.add(p);
            return ok("绑定成功");
        });
        route("/wtdapi/DeletePhone", FULL, c -> {
            List<Phone> phones = book(c).phones;
            for (Phone p : phones) {
                if (String.valueOf(p.id).equals(c.get("id"))) {
                    phones.remove(p);
                    return ok("删除成功");
                }
            }
            return reply(0, "提货人不存在");
        });
        route("/wtdapi/modifycustomer", FULL, c -> {
            String name = c.get("cust_name");
            if (name.isEmpty() || name.length() > 6) {
                return reply(0, "客户名称应为1到6个字");
            }
            for (Store.Customer cu : WtdApi.store.customersOf(c.account)) {
                if (String.valueOf(cu.id).equals(c.get("id"))) {
                    cu.cust_name = name;
                    return ok("修改成功");
                }
            }
            return reply(0, "客户不存在");
        });
    }

    private static Book book(WtdApi.Call c) {
        return data.accounts.computeIfAbsent(c.account.mobile, k -> new Book());
    }

    private static Truck truck(WtdApi.Call c) {
        for (Truck t : book(c).trucks) {
            if (String.valueOf(t.id).equals(c.get("id"))) {
                return t;
            }
        }
        return null;
    }

    /** Null when the group and car number are given and no other truck of the account has that car number. */
    private static String checkTruck(WtdApi.Call c, int id) {
        if (c.get("truck_no").isEmpty() || c.get("truck_name").isEmpty()) {
            return "请填写车队和车号";
        }
        for (Truck t : book(c).trucks) {
            if (t.id != id && t.truck_name.equals(c.get("truck_name"))) {
                return "该车号已绑定";
            }
        }
        return null;
    }
}
