package wtdapi;

import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.Check.NONE;
import static wtdapi.WtdApi.Check.TOKEN;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.reply;
import static wtdapi.WtdApi.route;

/** Stand-in for the server's account endpoints: login, registration, SMS codes, password, session, home figures. */
final class Accounts {
    private Accounts() {
    }

    static void register() {
        Store s = WtdApi.store;
        route("/wtdapi/mLogin", NONE, c -> {
            Store.Account a = s.account(c.get("mobile"));
            if (a == null || !a.password.equals(c.get("password"))) {
                return reply(0, "手机号或密码错误");
            }
            a.token = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> r = ok("登录成功");
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("username", a.username);
            u.put("token", a.token);
            u.put("email", a.email);
            r.put("userinfo", u);
            return r;
        });
        route("/wtdapi/verifyRegistCode", NONE, c -> {
            String mobile = c.get("mobile");
            if (mobile.length() != 11) {
                return reply(0, "手机号格式不正确");
            }
            if (s.account(mobile) != null) {
                return reply(0, "该手机号已注册");
            }
            s.sendSms(mobile);
            return ok("验证码已发送");
        });
        route("/wtdapi/regist", NONE, c -> {
            String mobile = c.get("mobile");
            if (s.account(mobile) != null) {
                return reply(0, "该手机号已注册");
            }
            if (c.get("password").isEmpty() || c.get("username").isEmpty()) {
                return reply(0, "请填写完整信息");
            }
            if (!s.takeSms(mobile, c.get("code"))) {
                return reply(0, "验证码错误");
            }
            Store.Account a = new Store.Account();
            a.mobile = mobile;
            a.username = c.get("username");
            a.email = null; // registration asks for none, so none is on file
            a.setPassword(c.get("password"));
            s.accounts.add(a);
            return ok("注册成功");
        });
        route("/wtdapi/verifyChangeNameCode", TOKEN, c -> {
            s.sendSms(c.account.mobile);
            return ok("验证码已发送");
        });
        route("/wtdapi/modifypassword", TOKEN, c -> {
            if (c.get("password").isEmpty()) {
                return reply(0, "新密码不能为空");
            }
            if (!s.takeSms(c.account.mobile, c.get("code"))) {
                return reply(0, "验证码错误");
            }
            c.account.setPassword(c.get("password"));
            return ok("密码修改成功，请重新登录");
        });
        route("/wtdapi/checkpassword", TOKEN, c -> {
            long left = c.account.daysLeft();
            return ok(left > 0 ? "您的密码将在" + left + "天后到期" : "您的密码已到期，请修改密码", "colour", left > 15 ? "0" : "1");
        });
        route("/wtdapi/queryuser", TOKEN, c -> ok("在线"));
        route("/wtdapi/sap/ZWTSD_GET_KUNNR_CREDIT_FKIMG", FULL, c -> {
            double klimk = 0, sauft = 0, day = 0, month = 0;
            LocalDate today = LocalDate.now();
            for (Store.Customer cu : s.customersOf(c.account)) {
                klimk += cu.p_klimk;
                sauft += cu.p_sauft;
                for (Store.Shipment sh : s.shipments) {
                    if (!cu.cust_no.endsWith(sh.kunnr)) {
                        continue;
                    }
                    LocalDate d = sh.date();
                    if (d.equals(today.minusDays(1))) {
                        day += sh.tons;
                    }
                    if (!d.isAfter(today) && d.withDayOfMonth(1).equals(today.withDayOfMonth(1))) {
                        month += sh.tons;
                    }
                }
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("klimk", Store.money(klimk));
            o.put("d_fkimg", Store.tons(day));
            o.put("m_fkimg", Store.tons(month));
            o.put("sauft", Store.money(sauft));
            // An account with no customers has no figures: no row.
            return ok("查询成功", "order", s.customersOf(c.account).isEmpty() ? Collections.emptyList() : Collections.singletonList(o));
        });
    }
}
