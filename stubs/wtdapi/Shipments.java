package wtdapi;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.reply;
import static wtdapi.WtdApi.route;

/**
 * Stand-in for the server's shipment figures (发货量), summed from the shipment records in the seed:
 * sap/ZWTSD_GET_LIKP_TOTAL (i_sign 1: yesterday's and this month's tons in all and per customer;
 * 2: the history per customer, date and material) and sap/ZWTSD_GET_LIKP_DETAIL for one customer
 * (i_sign 1: yesterday by material and truck; 2: this month by date and material; 3: yesterday for
 * one truck).
 */
final class Shipments {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private Shipments() {
    }

    static void register() {
        Store s = WtdApi.store;
        route("/wtdapi/sap/ZWTSD_GET_LIKP_TOTAL", FULL, c -> {
            List<Store.Customer> mine = s.customersOf(c.account);
            if (c.get("i_sign").equals("2")) {
                List<Map<String, Object>> details = new ArrayList<>();
                for (Store.Customer cu : mine) {
                    Map<String, List<Store.Shipment>> days = group(of(cu, d -> true), sh -> sh.date().format(DAY));
                    List<Map<String, Object>> subdate = new ArrayList<>();
                    for (Map.Entry<String, List<Store.Shipment>> e : days.entrySet()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("dates", e.getKey());
                        m.put("fkimg", Store.tons(sum(e.getValue())));
                        m.put("subproject", items(group(e.getValue(), sh -> sh.maktx)));
                        subdate.add(0, m);
                    }
                    if (!subdate.isEmpty()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("cust_name", cu.cust_name);
                        m.put("subdate", subdate);
                        details.add(m);
                    }
                }
                Map<String, Object> r = details.isEmpty() ? reply(0, "暂无发货数据") : ok("查询成功");
                r.put("details", details);
                return r;
            }
            List<Map<String, Object>> orders = new ArrayList<>();
            double day = 0, month = 0;
            for (Store.Customer cu : mine) {
                double d = sum(of(cu, Shipments::yesterday)), m = sum(of(cu, Shipments::thisMonth));
                day += d;
                month += m;
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("cust_name", cu.cust_name);
                o.put("kunnr", cu.cust_no);
                o.put("d_fkimg", Store.tons(d));
                o.put("m_fkimg", Store.tons(m));
                orders.add(o);
            }
            if (day + month == 0) {
                return reply(0, "暂无发货数据");
            }
            Map<String, Object> r = ok("查询成功");
            r.put("d_fkimg", Store.tons(day));
            r.put("m_fkimg", Store.tons(month));
            r.put("orders", orders);
            return r;
        });
        route("/wtdapi/sap/ZWTSD_GET_LIKP_DETAIL", FULL, c -> {
            Store.Customer cu = s.customer(c.get("kunnr"));
            if (cu == null || !c.account.customers.contains(cu.cust_no)) {
                return reply(0, "没有该客户");
            }
            String sign = c.get("i_sign");
            if (sign.equals("2")) {
                List<Store.Shipment> list = of(cu, Shipments::thisMonth);
                if (list.isEmpty()) {
                    return reply(0, "本月暂无发货");
                }
                LocalDate today = LocalDate.now();
                Map<String, Object> r = ok("查询成功");
                r.put("dates", today.withDayOfMonth(1).format(DAY) + "-" + today.format(DAY));
                r.put("fkimg", Store.tons(sum(list)));
                r.put("matnr", items(group(list, sh -> sh.maktx)));
                r.put("data_dates", items(new TreeMap<>(group(list, sh -> sh.date().format(DAY)))));
                return r;
            }
            String chehao = c.get("chehao");
            boolean one = sign.equals("3");
            List<Store.Shipment> list = of(cu, Shipments::yesterday);
            list.removeIf(sh -> one && !sh.chehao.equals(chehao));
            if (list.isEmpty()) {
                return reply(0, "昨日暂无发货");
            }
            List<Map<String, Object>> details = new ArrayList<>();
            for (Map.Entry<String, List<Store.Shipment>> e : group(list, sh -> sh.maktx).entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("matnr", e.getKey());
                m.put("fkimg", Store.tons(sum(e.getValue())));
                Map<String, List<Store.Shipment>> rows = new LinkedHashMap<>();
                for (Store.Shipment sh : e.getValue()) {
                    rows.computeIfAbsent(one ? "第" + (rows.size() + 1) + "车次" : sh.chehao, k -> new ArrayList<>()).add(sh);
                }
                m.put("subproject", items(rows));
                details.add(m);
            }
            Map<String, Object> r = ok("查询成功");
            if (one) {
                r.put("chehao", chehao);
                r.put("fkimg", Store.tons(sum(list)));
            }
            r.put("details", details);
            return r;
        });
    }

    private static boolean yesterday(LocalDate d) {
        return d.equals(LocalDate.now().minusDays(1));
    }

    private static boolean thisMonth(LocalDate d) {
        LocalDate today = LocalDate.now();
        return !d.isAfter(today) && d.withDayOfMonth(1).equals(today.withDayOfMonth(1));
    }

    /** The customer's shipments on the days that pass, oldest first. */
    private static List<Store.Shipment> of(Store.Customer cu, Predicate<LocalDate> days) {
        List<Store.Shipment> list = new ArrayList<>();
        for (Store.Shipment sh : WtdApi.store.shipments) {
            if (sh.kunnr.equals(cu.cust_no) && days.test(sh.date())) {
                list.add(sh);
            }
        }
        list.sort((a, b) -> a.date().compareTo(b.date()));
        return list;
    }

    private static Map<String, List<Store.Shipment>> group(List<Store.Shipment> list, Function<Store.Shipment, String> key) {
        Map<String, List<Store.Shipment>> m = new LinkedHashMap<>();
        for (Store.Shipment sh : list) {
            m.computeIfAbsent(key.apply(sh), k -> new ArrayList<>()).add(sh);
        }
        return m;
    }

    private static double sum(List<Store.Shipment> list) {
        double t = 0;
        for (Store.Shipment sh : list) {
            t += sh.tons;
        }
        return t;
    }

    /** One row {subtitle, subdata} per group, with its tons. */
    private static List<Map<String, Object>> items(Map<String, List<Store.Shipment>> groups) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<Store.Shipment>> e : groups.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("subtitle", e.getKey());
            m.put("subdata", Store.tons(sum(e.getValue())));
            out.add(m);
        }
        return out;
    }
}
