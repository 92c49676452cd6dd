package wtdapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.route;

/** Stand-in for the account's customers with their balances: getCustomer and sap/ZWTSD_GET_CUSTOMER_CREDIT. */
final class Customers {
    private Customers() {
    }

    static void register() {
        WtdApi.Route list = c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Store.Customer cu : WtdApi.store.customersOf(c.account)) {
                out.add(row(cu));
            }
            return ok(out.isEmpty() ? "没有客户" : "查询成功", "customers", out);
        };
        route("/wtdapi/getCustomer", FULL, list);
        route("/wtdapi/sap/ZWTSD_GET_CUSTOMER_CREDIT", FULL, list);
    }

    static Map<String, Object> row(Store.Customer cu) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", cu.id);
        m.put("cust_no", cu.cust_no);
        m.put("cust_name", cu.cust_name);
        m.put("vkorg", cu.vkorg);
        m.put("p_butxt", cu.p_butxt);
        m.put("p_klimk", Store.money(cu.p_klimk));
        m.put("p_sauft", Store.money(cu.p_sauft));
        return m;
    }
}
