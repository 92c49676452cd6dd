package wtdapi;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in server's state, seeded from seed.json beside this file. Dates in the seed are days
 * before the day the server starts, so that yesterday and this month always hold some.
 */
public final class Store {
    public static final int PASSWORD_DAYS = 90;
    public static final LocalDate START = LocalDate.now();
    private static final Random RANDOM = new Random();

    public List<Account> accounts = new ArrayList<>();
    public List<Customer> customers = new ArrayList<>();
    public List<Shipment> shipments = new ArrayList<>();
    public List<Payment> payments = new ArrayList<>();
    /** SMS codes sent, by mobile: the stand-in for the SMS gateway, printed and kept for the tests. */
    public final transient Map<String, String> smsCodes = new HashMap<>();

    public static class Account {
        public String mobile;
        public String password;
        public String username;
        public String email;
        /** How many days before the start the password was set. */
        public int pwdAgeDays;
        public List<String> customers = new ArrayList<>();
        public transient String token;
        public transient LocalDate pwdSet;

        public long daysLeft() {
            return PASSWORD_DAYS - ChronoUnit.DAYS.between(pwdSet, LocalDate.now());
        }

        public void setPassword(String pwd) {
            password = pwd;
            pwdSet = LocalDate.now();
        }
    }

    public static class Customer {
        public int id;
        /** SAP's ten-digit, zero-padded number; its last five digits name it in the detail calls. */
        public String cust_no;
        public String cust_name;
        public String vkorg;
        public String p_butxt;
        public double p_klimk;
        public double p_sauft;
        /** The account balance in yuan on the day the seed's history begins (before its oldest record). */
        public double balance;
    }

    public static class Shipment {
        public String kunnr;
        public int daysAgo;
        public String matnr;
        public String maktx;
        public String chehao;
        public double tons;
        /** Yuan per ton billed. */
        public double price;

        public LocalDate date() {
            return START.minusDays(daysAgo);
        }
    }

    /** A payment received from a customer, in items (kind of payment and yuan); a memo when it isn't yet itemised. */
    public static class Payment {
        public String kunnr;
        public int daysAgo;
        public String memo = "";
        public List<Item> items = new ArrayList<>();

        public LocalDate date() {
            return START.minusDays(daysAgo);
        }
    }

    public static class Item {
        public String subtitle;
        public double subdata;
    }

    static Store load() throws Exception {
        Store s = seed("seed.json", Store.class);
        for (Account a : s.accounts) {
            a.pwdSet = START.minusDays(a.pwdAgeDays);
        }
        return s;
    }

    /** Reads a seed file from this folder. */
    public static <T> T seed(String file, Class<T> type) throws Exception {
        String dir = System.getProperty("wtdapi.dir", "stubs/wtdapi");
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(dir, file)), StandardCharsets.UTF_8)) {
            return WtdApi.GSON.fromJson(r, type);
        }
    }

    public Account account(String mobile) {
        for (Account a : accounts) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    /** The customer by its full number or by its last five digits. */
    public Customer customer(String kunnr) {
        for (Customer c : customers) {
            if (!kunnr.isEmpty() && c.cust_no.endsWith(kunnr)) {
                return c;
            }
        }
        return null;
    }

    public List<Customer> customersOf(Account a) {
        List<Customer> list = new ArrayList<>();
        for (String no : a.customers) {
            list.add(customer(no));
        }
        return list;
    }

    /** Sends a new six-digit SMS code to a mobile: printed here and kept for the check. */
    public String sendSms(String mobile) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[wtdapi] SMS to " + mobile + ": " + code);
        return code;
    }

    /** True once for the code last sent to that mobile. */
    public boolean takeSms(String mobile, String code) {
        if (!code.isEmpty() && code.equals(smsCodes.get(mobile))) {
            smsCodes.remove(mobile);
            return true;
        }
        return false;
    }

    public static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    public static String tons(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }
}
