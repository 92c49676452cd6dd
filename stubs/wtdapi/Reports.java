package wtdapi;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.Check.NONE;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.reply;
import static wtdapi.WtdApi.route;

/**
 * Stand-in for the test reports (化验单): querylatesthyd lists the account's latest reports, and the
 * file service under /hydapi/file tells a file's name and hands out its bytes. The reports and their
 * files come from reports.json and the placeholder files beside it.
 */
final class Reports {
    /** How many of the newest reports querylatesthyd lists. */
    static final int LATEST = 10;
    private static Seed seed;

    static class Seed {
        List<HydFile> files;
        List<Report> reports;
    }

    static class HydFile {
        String id;
        String fileName;
        /** The placeholder file in stubs/wtdapi that holds its bytes. */
        String file;
    }

    static class Report {
        String kunnr;
        int daysAgo;
        String memo;
        List<String> files;
    }

    private Reports() {
    }

    static void register() throws Exception {
        seed = Store.seed("reports.json", Seed.class);
        route("/wtdapi/querylatesthyd", FULL, c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            seed.reports.stream().filter(r -> c.account.customers.contains(r.kunnr))
                    .sorted(Comparator.comparingInt(r -> r.daysAgo)).limit(LATEST).forEach(r -> {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("memo", r.memo);
                        m.put("date", Store.START.minusDays(r.daysAgo).toString());
                        m.put("filelist", String.join(",", r.files));
                        out.add(m);
                    });
            Map<String, Object> r = out.isEmpty() ? reply(0, "暂无化验单") : ok("查询成功");
            r.put("huayandan", out);
            return r;
        });
        // The app sends no mobile or token to the file service.
        route("/hydapi/file/query/", NONE, c -> {
            HydFile f = file(c.path);
            if (f == null) {
                return reply(404, "文件不存在");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", f.id);
            data.put("fileName", f.fileName);
            Map<String, Object> r = reply(200, "查询成功");
            r.put("data", data);
            return r;
        });
        route("/hydapi/file/download/", NONE, c -> {
            HydFile f = file(c.path);
            if (f == null) {
                return reply(404, "文件不存在");
            }
            return Files.readAllBytes(Paths.get(System.getProperty("wtdapi.dir", "stubs/wtdapi"), f.file));
        });
    }

    /** The file named by the path's last part. */
    private static HydFile file(String path) {
        String id = path.substring(path.lastIndexOf('/') + 1);
        for (HydFile f : seed.files) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }
}
