package wtdapi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.reply;
import static wtdapi.WtdApi.route;

/**
 * Stand-in for the statement (querydzd) and for the transaction details by mail
 * (sap/ZWTSD_KUNNR_WLMXZ). The mail server is stood in for by the folder target/outbox/: each mail
 * is written there as a text file and the reply's msg names that file. Figures come from Store: a
 * customer's opening balance, its payments with their items, and its shipments billed at tons x price.
 */
final class Statements {
    static final Path OUTBOX = Paths.get("target", "outbox");

    private Statements() {
    }

    static void register() {
        route("/wtdapi/querydzd", FULL, Statements::statement);
        route("/wtdapi/sap/ZWTSD_KUNNR_WLMXZ", FULL, Statements::mail);
    }

    /** The customer by number if the call's account holds it, else null. */
    private static Store.Customer held(WtdApi.Call c, String kunnr) {
        Store.Customer cu = WtdApi.store.customer(kunnr);
        return cu != null && WtdApi.store.customersOf(c.account).contains(cu) ? cu : null;
    }

    private static List<Store.Payment> payments(Store.Customer cu, LocalDate from, LocalDate to) {
        return WtdApi.store.payments.stream().filter(p -> p.kunnr.equals(cu.cust_no)
                && !p.date().isBefore(from) && !p.date().isAfter(to)).collect(Collectors.toList());
    }

    private static List<Store.Shipment> shipments(Store.Customer cu, LocalDate from, LocalDate to) {
        return WtdApi.store.shipments.stream().filter(s -> s.kunnr.equals(cu.cust_no)
                && !s.date().isBefore(from) && !s.date().isAfter(to)).collect(Collectors.toList());
    }

    private static double paid(Store.Payment p) {
        return p.items.stream().mapToDouble(i -> i.subdata).sum();
    }

    private static double billed(Store.Shipment s) {
        return s.tons * s.price;
    }

    /** The balance at the start of a day: the opening balance, plus payments, less billing before it. */
    private static double balance(Store.Customer cu, LocalDate day) {
        LocalDate before = day.minusDays(1);
        return cu.balance + payments(cu, LocalDate.MIN, before).stream().mapToDouble(Statements::paid).sum()
                - shipments(cu, LocalDate.MIN, before).stream().mapToDouble(Statements::billed).sum();
    }

    private static Map<String, Object> node(String[] keys, String title, String data, List<Map<String, Object>> children) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(keys[0], title);
        m.put(keys[1], data);
        if (keys.length > 2) {
            m.put(keys[2], children);
        }
        return m;
    }

    private static final String[] DETAIL = {"title", "data", "subproject"};
    private static final String[] SUB = {"subtitle", "subdata", "nextsubproject"};
    private static final String[] NEXT = {"nexttitle", "nextsubdata"};

    /**
     * A month's statement of a customer in its company code (bukrs): opening balance, payments,
     * deliveries billed (by day) and closing balance.
     */
    private static Object statement(WtdApi.Call c) {
        Store.Customer cu = held(c, c.get("kunnr"));
        if (cu == null) {
            return reply(2, "无权查询该户头");
        }
        if (!cu.vkorg.equals(c.get("bukrs"))) {
            return reply(2, "公司代码与户头不符");
        }
        YearMonth ym;
        try {
            ym = YearMonth.parse(c.get("ym"), DateTimeFormatter.ofPattern("uuuuMM"));
        } catch (DateTimeParseException e) {
            return reply(2, "年月格式不正确");
        }
        LocalDate from = ym.atDay(1);
        List<Store.Payment> pays = payments(cu, from, ym.atEndOfMonth());
        List<Store.Shipment> ships = shipments(cu, from, ym.atEndOfMonth());
        if (pays.isEmpty() && ships.isEmpty()) {
            return reply(2, ym.getYear() + "年" + ym.getMonthValue() + "月没有对账数据");
        }
        List<Map<String, Object>> payRows = new ArrayList<>();
        double paid = 0;
        for (Store.Payment p : pays) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Store.Item i : p.items) {
                items.add(node(NEXT, i.subtitle, Store.money(i.subdata), null));
            }
            payRows.add(node(SUB, p.date().toString(), Store.money(paid(p)), items));
            paid += paid(p);
        }
        Map<LocalDate, List<Store.Shipment>> byDay = ships.stream().collect(
                Collectors.groupingBy(Store.Shipment::date, TreeMap::new, Collectors.toList()));
        List<Map<String, Object>> shipRows = new ArrayList<>();
        double billed = 0;
        double tons = 0;
        for (Map.Entry<LocalDate, List<Store.Shipment>> day : byDay.entrySet()) {
            List<Map<String, Object>> lines = new ArrayList<>();
            double dayBilled = 0;
            double dayTons = 0;
            for (Store.Shipment s : day.getValue()) {
                lines.add(node(NEXT, s.maktx + " " + s.chehao + " " + Store.tons(s.tons) + "吨×" + Store.money(s.price),
                        Store.money(billed(s)), null));
                dayBilled += billed(s);
                dayTons += s.tons;
            }
            shipRows.add(node(SUB, day.getKey() + " " + Store.tons(dayTons) + "吨", Store.money(dayBilled), lines));
            billed += dayBilled;
            tons += dayTons;
        }
        double open = balance(cu, from);
        List<Map<String, Object>> details = new ArrayList<>();
        details.add(node(DETAIL, "期初余额", Store.money(open), new ArrayList<>()));
        details.add(node(DETAIL, "本月回款", Store.money(paid), payRows));
        details.add(node(DETAIL, "本月发货", Store.money(billed), shipRows));
        details.add(node(DETAIL, "期末余额", Store.money(open + paid - billed), new ArrayList<>()));
        Map<String, Object> r = ok("查询成功");
        r.put("details", details);
        r.put("beizhu", "备注：" + cu.cust_name + " " + ym.getYear() + "年" + ym.getMonthValue() + "月发货" + Store.tons(tons)
                + "吨，回款" + pays.size() + "笔；如有异议请与" + cu.p_butxt + "联系。");
        return r;
    }

    /** The movements of the customers between two days, written as a mail to the outbox. */
    private static Object mail(WtdApi.Call c) throws Exception {
        String email = c.get("email");
        if (email.isEmpty()) {
            return reply(2, "账号未登记邮箱，无法发送");
        }
        List<Store.Customer> list = new ArrayList<>();
        for (String no : c.get("kunnr").split(",")) {
            Store.Customer cu = held(c, no.trim());
            if (cu == null) {
                return reply(2, "无权查询户头" + no);
            }
            list.add(cu);
        }
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(c.get("yearstart"), DateTimeFormatter.BASIC_ISO_DATE);
            to = LocalDate.parse(c.get("yearend"), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return reply(2, "日期格式不正确");
        }
        if (from.isAfter(to)) {
            return reply(2, "开始日期不能晚于结束日期");
        }
        StringBuilder text = new StringBuilder("收件人：" + email + "\n主题：往来明细 " + from + " 至 " + to + "\n");
        int moves = 0;
        for (Store.Customer cu : list) {
            text.append("\n").append(cu.cust_name).append("（").append(cu.cust_no).append("）\n期初余额 ")
                    .append(Store.money(balance(cu, from))).append("\n");
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                for (Store.Payment p : payments(cu, d, d)) {
                    text.append(d).append(" 回款 ").append(Store.money(paid(p))).append("\n");
                    moves++;
                }
                for (Store.Shipment s : shipments(cu, d, d)) {
                    text.append(d).append(" 发货 ").append(s.maktx).append(" ").append(Store.tons(s.tons)).append("吨×")
                            .append(Store.money(s.price)).append(" = ").append(Store.money(billed(s))).append("\n");
                    moves++;
                }
            }
            text.append("期末余额 ").append(Store.money(balance(cu, to.plusDays(1)))).append("\n");
        }
        if (moves == 0) {
            return reply(2, "所选期间没有往来明细");
        }
        Files.createDirectories(OUTBOX);
        Path file = Files.createTempFile(OUTBOX, "wlmx-", ".txt");
        Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
        return ok("往来明细已发送至" + email + "（邮件存于" + file + "）");
    }
}
