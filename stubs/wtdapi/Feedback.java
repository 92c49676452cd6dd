package wtdapi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static wtdapi.WtdApi.Check.FULL;
import static wtdapi.WtdApi.Check.NONE;
import static wtdapi.WtdApi.ok;
import static wtdapi.WtdApi.reply;
import static wtdapi.WtdApi.route;

/**
 * Stand-in for the home page's feedback and the messages tab: the pictures' upload (stored under
 * target/uploads/), the feedback itself (written as a mail to the outbox folder target/outbox/, in
 * place of the real mail), and the account's message history over {@link Entrusts#events}.
 */
final class Feedback {
    static final Path UPLOADS = Paths.get("target", "uploads");
    static final Path OUTBOX = Paths.get("target", "outbox");

    private Feedback() {
    }

    /** The events of the account's customers. */
    private static List<Entrusts.Event> mine(WtdApi.Call c) {
        List<Entrusts.Event> list = new ArrayList<>();
        for (Entrusts.Event ev : Entrusts.events) {
            for (Store.Customer cu : WtdApi.store.customersOf(c.account)) {
                if (cu.cust_no.equals(ev.khno)) {
                    list.add(ev);
                }
            }
        }
        return list;
    }

    static void register() {
        Store s = WtdApi.store;
        // Multipart: mobile and token travel as parts, so the session is checked here.
        route("/wtdapi/upload", NONE, c -> {
            Map<String, String> form = new HashMap<>();
            List<String> names = new ArrayList<>();
            String boundary = Pattern.quote("--" + c.contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
            for (String part : new String(c.body, StandardCharsets.ISO_8859_1).split(boundary)) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String head = part.substring(0, end);
                byte[] data = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=\"")) {
                    Files.createDirectories(UPLOADS);
                    String file = Paths.get(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getFileName().toString();
                    names.add(Files.write(Files.createTempFile(UPLOADS, "", "-" + file), data).getFileName().toString());
                } else {
                    form.put(head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1"), new String(data, StandardCharsets.UTF_8));
                }
            }
            Store.Account a = s.account(form.getOrDefault("mobile", ""));
            if (a == null || a.token == null || !a.token.equals(form.get("token"))) {
                return reply(9, "账号在其他设备登录，请重新登录！");
            }
            if (names.isEmpty()) {
                return reply(0, "没有收到文件");
            }
            return ok("上传成功", "filename", String.join(",", names));
        });
        route("/wtdapi/sendemailyewu", FULL, c -> {
            if (c.get("yijian").isEmpty()) {
                return reply(0, "意见内容不能为空");
            }
            for (String file : c.get("filename").split(",")) {
                if (!file.isEmpty() && !Files.exists(UPLOADS.resolve(file))) {
                    return reply(0, "附件不存在：" + file);
                }
            }
            StringBuilder mail = new StringBuilder()
                    .append("Subject: 意见反馈 ").append(c.account.username).append(' ').append(c.account.mobile).append('\n')
                    .append("Date: ").append(LocalDateTime.now()).append("\n\n")
                    .append(c.get("yijian")).append("\n\n");
            for (String key : new String[]{"PhoneAppType", "PhoneDeviceBrand", "PhoneSystemModel",
                    "PhoneSystemDevice", "PhoneSystemVersion", "longitude", "latitude", "filename"}) {
                mail.append(key).append(": ").append(c.get(key)).append('\n');
            }
            Files.createDirectories(OUTBOX);
            Files.write(Files.createTempFile(OUTBOX, "feedback-", ".txt"), mail.toString().getBytes(StandardCharsets.UTF_8));
            return ok("提交成功，感谢您的反馈");
        });
        route("/wtdapi/Queryedithistoryfrmno", FULL, c -> {
            List<Entrusts.Event> list = new ArrayList<>();
            for (Entrusts.Event ev : mine(c)) {
                String vbeln = Entrusts.entrusts.stream().filter(e -> e.frmno.equals(ev.frmno))
                        .map(e -> e.vbeln).findFirst().orElse("");
                if (ev.state.equals(c.get("state")) && ev.frmno.contains(c.get("frmno"))
                        && vbeln.contains(c.get("ddNo")) && ev.khno.endsWith(c.get("khNo"))) {
                    list.add(ev);
                }
            }
            list.sort((a, b) -> b.stdate.compareTo(a.stdate));
            Map<String, Object> r = list.isEmpty() ? reply(0, "暂无消息") : ok("查询成功");
            r.put("edithistory", list);
            return r;
        });
        route("/wtdapi/updatehistory", FULL, c -> {
            for (Entrusts.Event ev : mine(c)) {
                if (String.valueOf(ev.id).equals(c.get("id"))) {
                    ev.flag = "1";
                    return ok("已读");
                }
            }
            return reply(0, "消息不存在");
        });
    }
}
