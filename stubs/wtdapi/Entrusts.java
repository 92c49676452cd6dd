package wtdapi;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.reply;
import static wtdapi.WtdApi.route;

/**
 * Stand-in for the server's sales orders and entrusts (委托单), and for SAP behind it: the open
 * orders of a customer, creating, sending, cancelling, deleting and querying entrusts, and the
 * customers' payments. Seeded from entrusts.json (orders, entrusts with the warehouse's pick-up
 * figures, arrival places); payments come from seed.json through {@link Store#payments}.
 * An order's open quantity is its quantity less what its live entrusts hold; a customer's p_sauft
 * grows by quantity x price when an entrust is made and shrinks when it is cancelled or deleted.
 * {@link #events} is the history of the entrusts (sent 20, cancelled 30, picked up 40) and of the
 * payments posted (50).
 */
public final class Entrusts {
    /** Days an entrust stays valid, counting the day it is made. */
    static final int VALID_DAYS = 7;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    public static List<Order> orders = new ArrayList<>();
    public static List<Entrust> entrusts = new ArrayList<>();
    public static final List<Event> events = new ArrayList<>();
    private static int lastId;

    /** A sales order of a customer: quantity in tons and price in yuan per ton. */
    public static class Order {
        public String vbeln;
        public String kunnr;
        public String matnr;
        public String maktx;
        /** The shipping point. */
        public String vtext;
        /** The arrival place the order names, if any. */
        public String empst;
        public double kwmeng;
        public double price;
        public int daysAgo;
    }

    /** An entrust: state 10 unsent, 20 sent, 30 cancelled, 40 partly and 99 fully picked up. */
    public static class Entrust {
        public int id;
        public String frmno;
        public String vbeln;
        /** 1A names a quantity; 1C is one truck load, whose quantity is what the warehouse loads. */
        public String fwtzl;
        public double ytnum;
        public String cno;
        public String thname;
        public String thtel;
        public String yddd;
        public String state;
        /** Seed: made this many days before the start, at this time. */
        public int daysAgo;
        public String at;
        /** The warehouse's pick-up figures: tons loaded, truck, delivery note, test report, when. */
        public double stnum;
        public String stcno = "";
        public String ccno = "";
        public String hybh = "";
        public int ccDaysAgo;
        public String ccAt;
        public transient LocalDateTime applied;
        public transient LocalDateTime sent;
        public transient LocalDateTime picked;

        public LocalDate validTo() {
            return applied.toLocalDate().plusDays(VALID_DAYS - 1);
        }
    }

    /** One line of an entrust's or a customer's history, keyed as the app's message list reads it. */
    public static class Event {
        public int id;
        public String frmno = "";
        public String state;
        public String date;
        public String yddd = "";
        public String cpname = "";
        public String fwtzl = "";
        public String ytnum = "";
        public String stnum = "";
        public String synum = "";
        public String stdate;
        public String thname = "";
        public String thtel = "";
        public String khno;
        public String khname;
        public String meno = "";
        public String flag = "0";
    }

    private static class Seed {
        List<Places.Place> places;
        List<Order> orders;
        List<Entrust> entrusts;
    }

    private Entrusts() {
    }

    static void register() throws Exception {
        Seed seed = Store.seed("entrusts.json", Seed.class);
        Places.register(seed.places);
        orders = seed.orders;
        entrusts = seed.entrusts;
        for (Entrust e : entrusts) {
            e.applied = LocalDateTime.of(Store.START.minusDays(e.daysAgo), LocalTime.parse(e.at));
            number(e);
            if (!e.state.equals("10")) {
                e.sent = e.applied.plusMinutes(30);
                event(e, "20", e.sent);
            }
            if (e.state.equals("30")) {
                event(e, "30", e.sent.plusHours(2));
            }
            if (e.state.equals("40") || e.state.equals("99")) {
                e.picked = LocalDateTime.of(Store.START.minusDays(e.ccDaysAgo), LocalTime.parse(e.ccAt));
                event(e, "40", e.picked);
            }
        }
        for (Store.Payment p : WtdApi.store.payments) {
            Store.Customer cu = WtdApi.store.customer(p.kunnr);
            Event ev = new Event();
            ev.state = "50";
            LocalDateTime at = p.date().atTime(10, 0);
            ev.date = at.format(TIME);
            ev.stdate = at.format(SLASH);
            ev.khno = cu.cust_no;
            ev.khname = cu.cust_name;
            double sum = 0;
            for (Store.Item it : p.items) {
                sum += it.subdata;
            }
            ev.synum = Store.money(sum);
            ev.meno = p.memo;
            events.add(ev);
        }
        events.sort(Comparator.comparing(ev -> ev.stdate));
        for (int i = 0; i < events.size(); i++) {
            events.get(i).id = i + 1;
        }
        registerOrders();
        registerEntrusts();
    }

    private static void registerOrders() {
        route("/wtdapi/sap/ZWTSD_GET_KUNNR_ORDERS", FULL, c -> {
            Store.Customer cu = mine(c, c.get("khdh"));
            if (cu == null) {
                return reply(0, "客户不存在");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Order o : orders) {
                if (o.kunnr.equals(cu.cust_no) && open(o) > 0.0005) {
                    out.add(row(o));
                }
            }
            if (out.isEmpty()) {
                return reply(0, "该客户没有可开委托单的订单");
            }
            return ok("查询成功", "orders", out);
        });
        route("/wtdapi/sap/ZWTSD_GET_ORDERS_KUNNR", FULL, c -> {
            Order o = order(c.get("order"));
            if (o == null || mine(c, o.kunnr) == null) {
                return reply(0, "订单不存在");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            out.add(row(o));
            return ok("查询成功", "orders", out);
        });
        route("/wtdapi/sap/ZWTSD_GET_PAYMENT", FULL, c -> {
            Store.Customer cu = mine(c, c.get("kunnr"));
            if (cu == null) {
                return reply(0, "客户不存在");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            List<Store.Payment> list = new ArrayList<>(WtdApi.store.payments);
            list.sort(Comparator.comparingInt(p -> p.daysAgo));
            for (Store.Payment p : list) {
                if (!cu.cust_no.equals(WtdApi.store.customer(p.kunnr).cust_no)) {
                    continue;
                }
                double sum = 0;
                List<Map<String, Object>> items = new ArrayList<>();
                for (Store.Item it : p.items) {
                    sum += it.subdata;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("subtitle", it.subtitle);
                    m.put("subdata", Store.money(it.subdata));
                    items.add(m);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("dates", p.date().format(DAY));
                m.put("dmbtr", Store.money(sum));
                m.put("subproject", items);
                out.add(m);
            }
            if (out.isEmpty()) {
                return reply(0, "没有付款记录");
            }
            return ok("查询成功", "details", out);
        });
    }

    private static void registerEntrusts() {
        route("/wtdapi/notes/notescreate", FULL, Entrusts::create);
        route("/wtdapi/sap/ZSD_CREATE_BILL", FULL, c -> {
            Entrust e = entrust(c, c.get("frmNo"));
            if (e == null) {
                return reply(0, "委托单不存在");
            }
            LocalDateTime now = LocalDateTime.now();
            if (c.get("flag").equals("1")) {
                if (!e.state.equals("10")) {
                    return reply(0, "委托单" + e.frmno + "不是未发送状态，不能发送");
                }
                if (LocalDate.now().isAfter(e.validTo())) {
                    return reply(0, "委托单" + e.frmno + "已过有效期，不能发送");
                }
                e.state = "20";
                e.sent = now;
                event(e, "20", now);
                return ok("委托单" + e.frmno + "发送成功");
            }
            if (c.get("flag").equals("4")) {
                if (e.state.equals("30")) {
                    return reply(0, "委托单" + e.frmno + "已注销");
                }
                if (!e.state.equals("10") && !e.state.equals("20")) {
                    return reply(0, "委托单" + e.frmno + "已提货，不能注销");
                }
                release(e);
                e.state = "30";
                event(e, "30", now);
                return ok("委托单" + e.frmno + "注销成功");
            }
            return reply(0, "未知的操作");
        });
        route("/wtdapi/notes/DeleteEntrustdec", FULL, c -> {
            Entrust e = null;
            for (Entrust x : entrusts) {
                if (String.valueOf(x.id).equals(c.get("id")) && mine(c, order(x.vbeln).kunnr) != null) {
                    e = x;
                }
            }
            if (e == null) {
                return reply(0, "委托单不存在");
            }
            if (!e.state.equals("10")) {
                return reply(0, "只有未发送的委托单可以删除");
            }
            release(e);
            entrusts.remove(e);
            return ok("委托单" + e.frmno + "已删除");
        });
        route("/wtdapi/queryother", FULL, c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Entrust e : live(c)) {
                Order o = order(e.vbeln);
                if (has(o.kunnr, c.get("khNo")) && same(e.yddd, c.get("yddd")) && same(e.vbeln, c.get("ddNo"))) {
                    out.add(bean(e));
                }
            }
            return ok(out.isEmpty() ? "没有委托单" : "查询成功", "entrustdec", out.isEmpty() ? null : out);
        });
        route("/wtdapi/query", FULL, c -> {
            LocalDate from;
            LocalDate to;
            try {
                from = day(c.get("date1"), LocalDate.MIN);
                to = day(c.get("date2"), LocalDate.MAX);
            } catch (Exception ex) {
                return reply(0, "日期格式不正确");
            }
            boolean valid = c.get("flag").equals("*");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Entrust e : entrusts) {
                Order o = order(e.vbeln);
                Store.Customer cu = mine(c, o.kunnr);
                LocalDate d = e.applied.toLocalDate();
                if (cu != null && !d.isBefore(from) && !d.isAfter(to)
                        && (!valid || !LocalDate.now().isAfter(e.validTo()))
                        && has(cu.cust_no, c.get("khNo")) && has(cu.cust_name, c.get("bzKhName"))
                        && has(e.frmno, c.get("frmNo").toUpperCase(Locale.ROOT)) && has(e.vbeln, c.get("ddNo"))
                        && same(e.yddd, c.get("yddd"))) {
                    out.add(bean(e));
                }
            }
            if (out.isEmpty()) {
                return reply(0, "没有查询到委托单");
            }
            return ok("查询到" + out.size() + "张委托单", "entrustdec", out);
        });
        route("/wtdapi/queryfrmno", FULL, c -> {
            Entrust e = entrust(c, c.get("frmNo"));
            if (e == null) {
                return reply(0, "委托单不存在");
            }
            List<Map<String, Object>> out = new ArrayList<>();
            out.add(bean(e));
            return ok("查询成功", "entrustdec", out);
        });
        route("/wtdapi/queryyddd", FULL, c -> {
            boolean valid = c.get("flag").equals("*");
            List<Map<String, Object>> out = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Entrust e : entrusts) {
                if (mine(c, order(e.vbeln).kunnr) != null && !seen.contains(e.yddd)
                        && (!valid || !LocalDate.now().isAfter(e.validTo()))) {
                    seen.add(e.yddd);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("yddd", e.yddd);
                    out.add(m);
                }
            }
            if (out.isEmpty()) {
                return reply(0, "没有查询到预达地点");
            }
            return ok("查询成功", "ydddlist", out);
        });
        route("/wtdapi/queryddno", FULL, c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Entrust e : live(c)) {
                Order o = order(e.vbeln);
                if (has(o.vbeln, c.get("ddNo")) && !seen.contains(o.vbeln)) {
                    seen.add(o.vbeln);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("ddno", o.vbeln);
                    m.put("cpname", o.maktx);
                    out.add(m);
                }
            }
            if (out.isEmpty()) {
                return reply(0, "没有查询到订单号");
            }
            return ok("查询成功", "ddnolist", out);
        });
    }

    /** notes/notescreate: makes `number` unsent entrusts for an order of the account's customers. */
    private static Object create(WtdApi.Call c) {
        Order o = order(c.get("ddNo"));
        Store.Customer cu = o == null ? null : mine(c, o.kunnr);
        if (cu == null) {
            return reply(0, "订单不存在");
        }
        String type = c.get("fwtZl");
        if (!type.equals("1A") && !type.equals("1C")) {
            return reply(0, "委托单类型不正确");
        }
        int n;
        try {
            n = Integer.parseInt(c.get("number"));
        } catch (NumberFormatException ex) {
            n = 0;
        }
        if (n < 1 || n > 5) {
            return reply(0, "份数应为1至5");
        }
        if (c.get("yddd").isEmpty()) {
            return reply(0, "请选择预达地点");
        }
        if (!c.get("thTel").matches("\\d{11}")) {
            return reply(0, "提货人电话应为11位数字");
        }
        double qty = 0;
        if (type.equals("1A")) {
            if (!c.get("ytNum").matches("\\d+(\\.\\d{0,3})?") || c.get("cNo").isEmpty()) {
                return reply(0, "请填写预提数量和可提车号");
            }
            qty = Double.parseDouble(c.get("ytNum"));
            if (qty <= 0 || qty * n > open(o) + 0.0005) {
                return reply(0, "预提数量超过订单可开数量" + Store.tons(open(o)) + "吨");
            }
        }
        StringBuilder made = new StringBuilder();
        for (int i = 0; i < n; i++) {
            Entrust e = new Entrust();
            e.vbeln = o.vbeln;
            e.fwtzl = type;
            e.ytnum = qty;
            e.cno = c.get("cNo");
            e.thname = c.get("thName");
            e.thtel = c.get("thTel");
            e.yddd = c.get("yddd");
            e.state = "10";
            e.applied = LocalDateTime.now().withNano(0);
            number(e);
            entrusts.add(e);
            cu.p_sauft += qty * o.price;
            made.append(i == 0 ? "" : "、").append(e.frmno);
        }
        return ok("委托单创建成功：" + made);
    }

    /** Gives a new entrust its id and number: W, the day it was made, and four digits of its id. */
    private static void number(Entrust e) {
        e.id = ++lastId;
        e.frmno = "W" + e.applied.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format(Locale.ROOT, "%04d", e.id % 10000);
    }

    /** Gives back the open quantity and the customer's entrusted amount that an unpicked entrust held. */
    private static void release(Entrust e) {
        Order o = order(e.vbeln);
        WtdApi.store.customer(o.kunnr).p_sauft -= e.ytnum * o.price;
    }

    /** What an entrust takes from its order: its quantity, or for 1C what was loaded. */
    private static double held(Entrust e) {
        return e.state.equals("30") ? 0 : e.fwtzl.equals("1A") ? e.ytnum : e.stnum;
    }

    static double open(Order o) {
        double q = o.kwmeng;
        for (Entrust e : entrusts) {
            if (e.vbeln.equals(o.vbeln)) {
                q -= held(e);
            }
        }
        return Math.max(0, q);
    }

    static Order order(String vbeln) {
        for (Order o : orders) {
            if (!vbeln.isEmpty() && o.vbeln.equals(vbeln)) {
                return o;
            }
        }
        return null;
    }

    /** The customer if the caller's account holds it (by its number or its last digits), else null. */
    static Store.Customer mine(WtdApi.Call c, String kunnr) {
        Store.Customer cu = WtdApi.store.customer(kunnr);
        return cu != null && c.account.customers.contains(cu.cust_no) ? cu : null;
    }

    /** The account's entrust with that number. */
    private static Entrust entrust(WtdApi.Call c, String frmno) {
        for (Entrust e : entrusts) {
            if (e.frmno.equals(frmno) && mine(c, order(e.vbeln).kunnr) != null) {
                return e;
            }
        }
        return null;
    }

    /** The account's entrusts in play: not cancelled and still within their validity. */
    private static List<Entrust> live(WtdApi.Call c) {
        List<Entrust> list = new ArrayList<>();
        for (Entrust e : entrusts) {
            if (!e.state.equals("30") && !LocalDate.now().isAfter(e.validTo()) && mine(c, order(e.vbeln).kunnr) != null) {
                list.add(e);
            }
        }
        return list;
    }

    private static boolean has(String value, String part) {
        return value.contains(part);
    }

    /** True when the filter is empty or names this value. */
    private static boolean same(String value, String filter) {
        return filter.isEmpty() || filter.equals(value);
    }

    /** A day as the app's date pickers write it (yyyy/MM/dd), or the default when empty. */
    private static LocalDate day(String s, LocalDate empty) {
        return s.isEmpty() ? empty : LocalDate.parse(s.replace('-', '/'), DateTimeFormatter.ofPattern("yyyy/M/d"));
    }

    private static Map<String, Object> row(Order o) {
        Store.Customer cu = WtdApi.store.customer(o.kunnr);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vbeln", o.vbeln);
        m.put("kunnr", cu.cust_no);
        m.put("name", cu.cust_name);
        m.put("name1", cu.p_butxt);
        m.put("vkorg", cu.vkorg);
        m.put("matnr", o.matnr);
        m.put("maktx", o.maktx);
        m.put("vtext", o.vtext);
        m.put("empst", o.empst);
        m.put("erdat", Store.START.minusDays(o.daysAgo).format(DAY));
        m.put("fkimg1", Store.tons(open(o)));
        return m;
    }

    private static String ytnum(Entrust e) {
        return e.fwtzl.equals("1A") ? Store.tons(e.ytnum) : "";
    }

    /** An entrust as the app's entrust beans read it (list, tree and detail alike). */
    private static Map<String, Object> bean(Entrust e) {
        Order o = order(e.vbeln);
        Store.Customer cu = WtdApi.store.customer(o.kunnr);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("frmno", e.frmno);
        m.put("state", e.state);
        m.put("fwtzl", e.fwtzl);
        m.put("applydate", e.applied.format(DAY));
        m.put("scdate", e.sent == null ? "" : e.sent.format(DAY));
        m.put("yxdate", e.validTo().format(DAY));
        m.put("khno", cu.cust_no);
        m.put("khname", cu.cust_name);
        m.put("bzkhname", cu.cust_name);
        m.put("name1", cu.p_butxt);
        m.put("ddno", o.vbeln);
        m.put("cpno", o.matnr);
        m.put("cpname", o.maktx);
        m.put("fzyd", o.vtext);
        m.put("yddd", e.yddd);
        m.put("ytnum", ytnum(e));
        m.put("cno", e.cno);
        m.put("thname", e.thname);
        m.put("thtel", e.thtel);
        boolean picked = e.picked != null;
        m.put("ythnum", picked ? Store.tons(e.stnum) : "");
        m.put("stnum", picked ? Store.tons(e.stnum) : "");
        m.put("stcno", e.stcno);
        m.put("ccno", e.ccno);
        m.put("hybh", e.hybh);
        m.put("ccdate", picked ? e.picked.format(TIME) : "");
        m.put("url", "http://api.example/wtd/" + e.frmno);
        return m;
    }

    /** Records a step in an entrust's history. */
    private static void event(Entrust e, String state, LocalDateTime at) {
        Order o = order(e.vbeln);
        Store.Customer cu = WtdApi.store.customer(o.kunnr);
        Event ev = new Event();
        ev.id = events.size() + 1;
        ev.frmno = e.frmno;
        ev.state = state;
        ev.date = e.applied.format(TIME);
        ev.yddd = e.yddd;
        ev.cpname = o.maktx;
        ev.fwtzl = e.fwtzl;
        ev.ytnum = ytnum(e);
        if (state.equals("40")) {
            ev.stnum = Store.tons(e.stnum);
            ev.synum = Store.tons(e.fwtzl.equals("1A") ? Math.max(0, e.ytnum - e.stnum) : 0);
        }
        ev.stdate = at.format(SLASH);
        ev.thname = e.thname;
        ev.thtel = e.thtel;
        ev.khno = cu.cust_no;
        ev.khname = cu.cust_name;
        events.add(ev);
    }
}
