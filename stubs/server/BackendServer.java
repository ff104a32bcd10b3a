// Back-end replacement for tests and tries: a small stand-in for the app's three back-end systems (the "VIP"
// platform under /vip/, the project and task system "VPM" under /vpm/, the consulting system under /consulting/),
// answering every request the app sends from the data in seed.json, kept in memory, and from what each
// request carried. It runs on the JDK's HttpServer; run main to start it by itself.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {

	/** A refused request: the text (or, for the SMS code request, the object) the app reads, and the HTTP status. */
	static class Fail extends RuntimeException {
		final Object reason;
		final int status;

		Fail(Object reason) {
			this(reason, 200);
		}

		Fail(Object reason, int status) {
			super(String.valueOf(reason));
			this.reason = reason;
			this.status = status;
		}
	}

	/** One request: system (vip, vpm, consulting), name, the rest of the path, parameters, uploaded files, who asks. */
	static class Req {
		String system, name, rest;
		JSONObject p = new JSONObject();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		JSONObject user;
	}

	private static final String CAPTCHA_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JSONObject db;
	private final Map<String, byte[]> fileBytes = new HashMap<String, byte[]>();
	private final Map<String, byte[]> heads = new HashMap<String, byte[]>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, JSONObject> stages = new HashMap<String, JSONObject>();
	private final List<JSONObject> received = new ArrayList<JSONObject>();
	private final Random random = new Random();
	private String lastSignupKey;
	private int nextId = 100;

	private BackendServer(int port) throws IOException {
		// Each start builds all data afresh from seed.json, and every change that requests make
		// lives only in db and the maps above, so nothing survives stop() or a restart. The issued
		// tokens, captchas and SMS codes are lost with the rest, so after a restart the app's old
		// token gets 401. A real back end keeps its data beyond one process.
		db = JSON.parseObject(new String(Files.readAllBytes(seedFile().toPath()), "UTF-8"));
		for (String table : new String[] {"operationLog", "feedbacks", "ratings", "flowers", "webLogins", "resultFiles"}) {
			db.put(table, new JSONArray());
		}
		for (JSONObject file : list("files")) {
			fileBytes.put(file.getString("id"), ((String) file.remove("content")).getBytes("UTF-8"));
		}
		for (JSONObject item : list("items")) {
			for (JSONObject stage : list(item.getJSONArray("stages"))) {
				stage.put("itemId", item.getString("itemId"));
				stages.put(stage.getString("stageId"), stage);
			}
		}
		// This listens on the loopback address only, so only programs on the same machine can
		// reach it, and the app must be pointed at baseUrl() through gtxl.server, as main prints.
		// The app's real back ends are reached over the network.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(executor);
		http.start();
	}

	/** Starts the replacement on the port (0: any free port), with the seed loaded. */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("back-end replacement could not start", e);
		}
	}

	public static void main(String[] args) {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Back-end replacement listening on " + server.baseUrl()
				+ " (start the app with -Dgtxl.server=" + server.baseUrl() + ")");
	}

	/** The seed: system property gtxl.seed, else stubs/server/seed.json under the working dir or the Maven basedir. */
	static File seedFile() {
		if (System.getProperty("gtxl.seed") != null) {
			return new File(System.getProperty("gtxl.seed"));
		}
		for (String base : new String[] {".", System.getProperty("basedir", ".")}) {
			File file = new File(base, "stubs/server/seed.json");
			if (file.isFile()) {
				return file;
			}
		}
		return new File("seed.json");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ------------------------------------------------------------------ hooks for tests

	/** Every request received so far: {method, path, params, files: {part name: size}, headers: {token, nonce, sign}}. */
	public synchronized List<JSONObject> received() {
		return new ArrayList<JSONObject>(received);
	}

	/** The last request whose path ends with the name (e.g. "submitTask"), or null. */
	public synchronized JSONObject lastReceived(String name) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getString("path").endsWith("/" + name)) {
				return received.get(i);
			}
		}
		return null;
	}

	/** The live data: the seed plus what requests changed, and the kept operationLog, feedbacks, ratings, flowers, webLogins, resultFiles. */
	public JSONObject data() {
		return db;
	}

	/** The SMS code last sent to the phone and not used yet, or null. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The captcha text drawn for the signupKey (null: the latest drawn). */
	public synchronized String captchaCode(String signupKey) {
		return captchas.get(signupKey == null ? lastSignupKey : signupKey);
	}

	/** Logs the user (user name or phone) in as the login request does and gives the new access token. */
	public synchronized String issueToken(String userName) {
		return login(userName).getString("accessToken");
	}

	// ------------------------------------------------------------------ transport

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Req r = new Req();
		String path = ex.getRequestURI().getPath();
		String[] parts = path.substring(1).split("/", 3);
		r.system = parts[0];
		r.name = parts.length > 1 ? parts[1] : "";
		r.rest = parts.length > 2 ? parts[2] : "";
		Object out;
		int status = 200;
		try {
			parse(ex, r);
			synchronized (this) {
				JSONObject sizes = new JSONObject();
				for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
					sizes.put(file.getKey(), file.getValue().length);
				}
				received.add(new JSONObject().fluentPut("method", ex.getRequestMethod()).fluentPut("path", path)
						.fluentPut("params", new JSONObject(new HashMap<String, Object>(r.p))).fluentPut("files", sizes)
						.fluentPut("headers", new JSONObject().fluentPut("token", ex.getRequestHeaders().getFirst("token"))
								.fluentPut("nonce", ex.getRequestHeaders().getFirst("nonce")).fluentPut("sign", ex.getRequestHeaders().getFirst("sign"))));
				if (!(r.system.equals("vip") && Arrays.asList("login", "getCodeIMG", "getSMSCode", "head").contains(r.name))) {
					r.user = asker(ex, r);
				}
				out = dispatch(r);
			}
			if (!(out instanceof byte[])) {
				out = envelope(r.system, true, out);
			}
		} catch (Fail fail) {
			status = fail.status;
			out = envelope(r.system, false, fail.reason);
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = envelope(r.system, false, e.toString());
		}
		byte[] body;
		String type = "application/json;charset=UTF-8";
		if (out instanceof byte[]) {
			body = (byte[]) out;
			type = !r.name.equals("head") ? "application/octet-stream" : body.length > 3 && body[1] == 'P' ? "image/png" : "image/jpeg";
		} else {
			body = JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The three reply envelopes: VIP {success, rightBackJson, exceptionMessage}, VPM {success, data, message}, consulting {success: 1|0, data, error_message}. */
	private static JSONObject envelope(String system, boolean ok, Object payload) {
		JSONObject reply = new JSONObject();
		if (system.equals("vpm")) {
			return reply.fluentPut("success", ok).fluentPut(ok ? "data" : "message", payload);
		} else if (system.equals("consulting")) {
			return reply.fluentPut("success", ok ? 1 : 0).fluentPut(ok ? "data" : "error_message", payload);
		}
		reply.put("success", ok);
		reply.put("rightBackJson", payload);
		if (!ok) {
			reply.put("exceptionMessage", payload);
		}
		return reply;
	}

	/** Query, then the body by what it holds: multipart parts, a JSON text or form fields. */
	private static void parse(HttpExchange ex, Req r) throws IOException {
		form(ex.getRequestURI().getRawQuery(), r.p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		byte[] body = buffer.toByteArray();
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("multipart/")) {
			multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
		} else {
			String text = new String(body, "UTF-8").trim();
			if (text.startsWith("{")) {
				r.p.putAll(JSON.parseObject(text));
			} else {
				form(text, r.p);
			}
		}
	}

	private static void form(String text, JSONObject p) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static void multipart(byte[] body, String boundary, Req r) throws IOException {
		byte[] separator = ("--" + boundary).getBytes("ISO-8859-1");
		int at = indexOf(body, separator, 0);
		while (at >= 0) {
			int start = at + separator.length + 2;
			int next = indexOf(body, separator, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, "UTF-8");
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name"), fileName = attribute(head, "filename");
			if (fileName != null) {
				r.files.put(name, content);
				r.p.put(name + "FileName", fileName);
			} else {
				r.p.put(name, new String(content, "UTF-8"));
			}
			at = next;
		}
	}

	private static String attribute(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private Object dispatch(Req r) {
		switch (r.system + "/" + r.name) {
		case "vip/login": return loginRequest(r);
		case "vip/getCodeIMG": return captcha();
		case "vip/getSMSCode": return sendSMSCode(r);
		case "vip/getAuthorityList": return authority(r);
		case "vip/checkUpdate": return db.getJSONObject("app");
		case "vip/operationLog": return keep("operationLog", r, "modular", "operation", "employeeId", "customerId");
		case "vip/codeLogin": return webLogin(r);
		case "vip/authorizationTransfer": return authorizationTransfer(r);
		case "vip/usersuggestion": return feedback(r);
		case "vip/uploadHead": return uploadHead(r);
		case "vip/head": return head(r.rest);
		case "vip/file": return found(fileBytes.get(r.rest));
		case "vip/getServiceUserInfo": return serviceUser(r);
		case "vip/sendFlower": return sendFlower(r);
		case "vip/getNotification": return notifications(r);
		case "vip/sendMSG": return sendMessage(r);
		case "vip/transferApprove": return transferApprove(r);
		case "vip/serviceFeedBack": return rating(r);
		case "vip/getOrgTree": return orgTree(r);
		case "vip/getOrgContacters": return orgContacters(r);
		case "vip/searchContacters": return searchContacters(r);
		case "vip/uploadFile": return uploadFile(r);
		case "vip/deleteFile": return deleteFile(r);
		case "vpm/getProjects": return projectsOf(mine(r, "employeeId"));
		case "vpm/getTasks": return tasks(r);
		case "vpm/getTaskInfo": return taskInfo(r);
		case "vpm/getStages": return stagesOf(r);
		case "vpm/submitTask": return moveTask(r, false);
		case "vpm/sendCheckTask": return moveTask(r, true);
		case "vpm/getProjectInfo": return projectInfo(r);
		case "vpm/getInvolvedMembers": return involvedMembers(r);
		case "vpm/getInvolvedMembersAndContacters": return membersAndContacts(r);
		case "vpm/getCheckItems": return checkItems(r);
		case "vpm/sendCheckItems": return sendCheckItems(r);
		case "vpm/updateResultFile": return updateResultFile(r);
		case "consulting/getDepartmentProject": return departmentProjects(r);
		case "consulting/getProjects": return contactProjects(r);
		case "consulting/getAllProjectContacters": return allProjectContacters(r);
		default: throw new Fail("unknown request " + r.system + "/" + r.name, 404);
		}
	}

	// ------------------------------------------------------------------ data helpers

	private List<JSONObject> list(String table) {
		return list(db.getJSONArray(table));
	}

	private static List<JSONObject> list(JSONArray array) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.size(); i++) {
			rows.add(array.getJSONObject(i));
		}
		return rows;
	}

	private List<JSONObject> where(String table, String key, Object value) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : list(table)) {
			if (String.valueOf(value).equals(row.getString(key))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private JSONObject find(String table, String key, Object value) {
		List<JSONObject> rows = where(table, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** A parameter as text, "" when missing or the text "null" (HTTPUtil sends Java null as "null"). */
	private static String s(Req r, String key) {
		String value = r.p.getString(key);
		return value == null || value.equals("null") ? "" : value;
	}

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	private static String now() {
		synchronized (TIME) {
			return TIME.format(new java.util.Date());
		}
	}

	private JSONObject employee(String employeeId) {
		return find("employees", "employeeId", employeeId);
	}

	private String nameOf(String employeeId) {
		JSONObject e = employee(employeeId);
		return e == null ? "" : e.getString("realName");
	}

	private JSONObject department(String id) {
		return find("departments", "id", id);
	}

	/** The user the token (header, or the accessToken / token parameter) belongs to. */
	private JSONObject asker(HttpExchange ex, Req r) {
		for (String token : new String[] {ex.getRequestHeaders().getFirst("token"), s(r, "accessToken"), s(r, "token")}) {
			if (token != null && tokens.containsKey(token)) {
				return find("users", "globalId", tokens.get(token));
			}
		}
		throw new Fail("token invalid, please log in again", 401);
	}

	/** The asker's own employee record named by the parameter. */
	private JSONObject mine(Req r, String key) {
		JSONObject e = employee(s(r, key));
		if (e == null || !e.getString("globalId").equals(r.user.getString("globalId"))) {
			throw new Fail(r.system.equals("vip") ? "employeeId not correct" : "进度控中不存在该用户");
		}
		return e;
	}

	/** The asker's employee record in the company. */
	private JSONObject memberOf(Req r, String customerId) {
		for (JSONObject e : where("employees", "globalId", r.user.getString("globalId"))) {
			if (e.getString("customerId").equals(customerId) && !e.getBooleanValue("isDeleted")) {
				return e;
			}
		}
		throw new Fail("您在该公司没有员工信息");
	}

	private Object keep(String table, Req r, String... keys) {
		JSONObject row = new JSONObject().fluentPut("globalId", r.user.getString("globalId")).fluentPut("time", now());
		for (String key : keys) {
			row.put(key, s(r, key));
		}
		db.getJSONArray(table).add(row);
		return null;
	}

	private static Object found(byte[] bytes) {
		if (bytes == null) {
			throw new Fail("not found", 404);
		}
		return bytes;
	}

	// ------------------------------------------------------------------ VIP: login, captcha, SMS, authority

	private Object loginRequest(Req r) {
		String userName = s(r, "userName").trim();
		JSONObject user = find("users", "username", userName);
		user = user != null ? user : find("users", "mobile", userName);
		if (user == null) {
			throw new Fail("username not found at remote");
		}
		if (s(r, "grantType").equals("sms")) {
			if (!s(r, "smsCode").equals(smsCodes.get(user.getString("mobile")))) {
				throw new Fail("手机验证码不存在或已经失效");
			}
			smsCodes.remove(user.getString("mobile"));
		} else if (!user.getString("password").equals(s(r, "password"))) {
			throw new Fail("username or password not valid at legacy");
		}
		return login(userName);
	}

	/** A new token for the user, with the user's data and the companies the user works in. */
	private JSONObject login(String userName) {
		JSONObject user = find("users", "username", userName);
		user = user != null ? user : find("users", "mobile", userName);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.getString("globalId"));
		JSONObject info = new JSONObject(new HashMap<String, Object>(user));
		info.remove("password");
		JSONArray customers = new JSONArray();
		for (JSONObject e : where("employees", "globalId", user.getString("globalId"))) {
			if (!e.getBooleanValue("isDeleted")) {
				customers.add(find("customers", "id", e.getString("customerId")));
			}
		}
		return new JSONObject().fluentPut("accessToken", token).fluentPut("refreshToken", UUID.randomUUID().toString().replace("-", ""))
				.fluentPut("userInfor", info).fluentPut("customerList", customers);
	}

	private Object captcha() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			code.append(CAPTCHA_LETTERS.charAt(random.nextInt(CAPTCHA_LETTERS.length())));
		}
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(235, 240, 245));
		g.fillRect(0, 0, 100, 40);
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 5; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(random.nextInt(120), random.nextInt(120), 80 + random.nextInt(120)));
			g.drawString(String.valueOf(code.charAt(i)), 8 + i * 22, 28 + random.nextInt(8));
		}
		g.dispose();
		String key = UUID.randomUUID().toString().replace("-", "");
		captchas.put(key, code.toString());
		lastSignupKey = key;
		return new JSONObject().fluentPut("headerString", key).fluentPut("imageByte", Base64.getEncoder().encodeToString(png(image)));
	}

	private static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** getSMSCode: the failure text sits in exceptionMessage as an object with "message". */
	private Object sendSMSCode(Req r) {
		String code = captchas.get(s(r, "signupKey")), phone = s(r, "mobilePhone").trim();
		String refusal = code == null ? "request context is missing"
				: !code.equalsIgnoreCase(s(r, "IMGCode").trim()) ? "captcha not match"
				: !phone.matches("1\\d{10}") ? "parameter is not valid"
				: find("users", "mobile", phone) == null ? "identity is not exist" : null;
		if (refusal != null) {
			throw new Fail(new JSONObject().fluentPut("message", refusal));
		}
		captchas.remove(s(r, "signupKey"));
		String sms = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, sms);
		// No text message is sent. The code only goes to standard output and into smsCodes, where
		// a test reads it with smsCode(phone). It stays valid until a login by SMS uses it, and a
		// newer code for the same phone replaces it.
		System.out.println("[SMS to " + phone + "] 您的登录验证码是 " + sms);
		return null;
	}

	/** getAuthorityList: the asker's employee record in the company and what it may do. */
	private Object authority(Req r) {
		if (!s(r, "globalId").equals(r.user.getString("globalId"))) {
			throw new Fail("globalId not correct");
		}
		JSONObject e = memberOf(r, s(r, "customerId"));
		JSONObject key = find("keys", "employeeId", e.getString("employeeId"));
		JSONObject dept = department(e.getString("departmentId"));
		return new JSONObject().fluentPut("employeeId", e.getString("employeeId"))
				.fluentPut("keyCode", key == null ? "" : key.getString("keyFullNumber"))
				.fluentPut("jobName", e.getString("positionNameFromInput"))
				.fluentPut("departmentName", dept == null ? "" : dept.getString("name"))
				.fluentPut("viewProject", e.getBooleanValue("viewProject"));
	}

	// ------------------------------------------------------------------ VIP: scan login, lock transfer, feedback, head photos

	private Object webLogin(Req r) {
		String code = s(r, "code");
		if (!code.contains("loginCode:")) {
			throw new Fail("login code not valid");
		}
		r.p.put("loginCode", code.substring(code.indexOf("loginCode:") + 10).trim());
		return keep("webLogins", r, "loginCode");
	}

	/** authorizationTransfer: the inner envelope carries the result of the transfer named by the scanned code. */
	private Object authorizationTransfer(Req r) {
		JSONObject transfer = find("transfers", "code", s(r, "scanResult"));
		JSONObject key = transfer == null ? null : find("keys", "keyEntityId", transfer.getString("keyEntityId"));
		JSONObject e = employee(s(r, "employeeId"));
		String refusal = transfer == null ? "no transfer record"
				: transfer.getString("state").equals("transfered") ? "transfered"
				: key == null ? "no key record"
				: key.getString("employeeId").isEmpty() ? "key not assigned to employee"
				: e == null || !e.getString("employeeId").equals(key.getString("employeeId"))
						|| !e.getString("globalId").equals(r.user.getString("globalId")) ? "employeeId not correct"
				: !transfer.getString("state").equals("waiting") ? "key current bindStatus not correct" : null;
		if (refusal != null) {
			return new JSONObject().fluentPut("success", false).fluentPut("exceptionMessage", refusal);
		}
		String status = "bound";
		if (key.getBooleanValue("needApprove")) {
			status = "needApprove";
			JSONObject customer = find("customers", "id", e.getString("customerId"));
			JSONObject content = new JSONObject().fluentPut("bindHostname", transfer.getString("hostname"))
					.fluentPut("bindInternetIp", transfer.getString("ip")).fluentPut("keyFullNumber", key.getString("keyFullNumber"))
					.fluentPut("keyEntityId", key.getString("keyEntityId"));
			db.getJSONArray("messages").add(new JSONObject().fluentPut("id", newId("m")).fluentPut("method", "needApprove")
					.fluentPut("title", "加密锁授权转移申请").fluentPut("content", content.toJSONString())
					.fluentPut("fromCompany", customer.getString("id")).fluentPut("fromCompanyName", customer.getString("customerName"))
					.fluentPut("fromGlobalId", e.getString("globalId")).fluentPut("fromUserName", e.getString("realName"))
					.fluentPut("created", System.currentTimeMillis()).fluentPut("toCompany", customer.getString("id"))
					.fluentPut("department", "").fluentPut("toGlobalId", customer.getString("adminGlobalId")));
		} else {
			key.fluentPut("bindHostname", transfer.getString("hostname")).put("bindInternetIp", transfer.getString("ip"));
		}
		transfer.put("state", status.equals("bound") ? "transfered" : status);
		return new JSONObject().fluentPut("success", true).fluentPut("rightBackJson", new JSONObject().fluentPut("bindStatus", status));
	}

	private Object feedback(Req r) {
		mine(r, "employeeId");
		return keep("feedbacks", r, "employeeId", "moduleId", "content", "platform");
	}

	/** uploadHead: the photo is kept under a new head id and under the employee id; the reply is the head id as text. */
	private Object uploadHead(Req r) {
		JSONObject e = mine(r, "employeeId");
		byte[] photo = r.files.get("head");
		if (photo == null || photo.length == 0) {
			throw new Fail("no head photo");
		}
		String headId = newId("h");
		heads.put(headId, photo);
		heads.put(e.getString("employeeId"), photo);
		e.put("photoUrl", headId);
		return headId;
	}

	/** head: the uploaded photo, else a plain generated picture for a known person, else 404. */
	private Object head(String id) {
		if (heads.containsKey(id)) {
			return heads.get(id);
		}
		boolean known = employee(id) != null || find("secretaries", "employeeId", id) != null;
		for (JSONObject project : list("projects")) {
			known |= !where(project.getJSONArray("contacts"), "contactId", id).isEmpty();
		}
		if (!known) {
			throw new Fail("not found", 404);
		}
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xDDE3EA));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.getHSBColor((id.hashCode() & 0xFF) / 255f, 0.5f, 0.8f));
		g.fillOval(20, 8, 24, 24);
		g.fillOval(8, 36, 48, 48);
		g.dispose();
		return png(image);
	}

	private static List<JSONObject> where(JSONArray array, String key, String value) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : list(array)) {
			if (value.equals(row.getString(key))) {
				rows.add(row);
			}
		}
		return rows;
	}

	// ------------------------------------------------------------------ VIP: service secretary and flowers

	private JSONObject secretaryOf(Req r) {
		JSONObject customer = find("customers", "id", s(r, "customerId"));
		JSONObject secretary = customer == null ? null : find("secretaries", "employeeId", customer.getString("serviceUserId"));
		if (secretary == null) {
			throw new Fail("没有服务秘书");
		}
		return secretary;
	}

	/** The time of the employee's last flower to the secretary (0: none) and the secretary's total. */
	private long[] flowers(String employeeId, JSONObject secretary) {
		long last = 0, total = secretary.getLongValue("flowerTotal");
		for (JSONObject flower : where("flowers", "serviceUserId", secretary.getString("employeeId"))) {
			total++;
			if (flower.getString("employeeId").equals(employeeId)) {
				last = Math.max(last, flower.getLongValue("time"));
			}
		}
		return new long[] {last, total};
	}

	private Object serviceUser(Req r) {
		JSONObject e = mine(r, "employeeId"), secretary = secretaryOf(r);
		long[] flowers = flowers(e.getString("employeeId"), secretary);
		long interval = secretary.getLongValue("timeInterval");
		return new JSONObject().fluentPut("employeeId", secretary.getString("employeeId")).fluentPut("viptype", secretary.getString("viptype"))
				.fluentPut("phone", secretary.getString("phone")).fluentPut("name", secretary.getString("name"))
				.fluentPut("flowerTotal", flowers[1]).fluentPut("nextSendFlowerTime", flowers[0] == 0 ? 0 : flowers[0] + interval)
				.fluentPut("timeInterval", interval);
	}

	/** sendFlower: one flower per user and secretary within the secretary's interval (a week). */
	private Object sendFlower(Req r) {
		JSONObject e = mine(r, "employeeId"), secretary = secretaryOf(r);
		if (!secretary.getString("employeeId").equals(s(r, "serviceUserId"))) {
			throw new Fail("serviceUserId not correct");
		}
		long now = System.currentTimeMillis(), interval = secretary.getLongValue("timeInterval");
		long[] flowers = flowers(e.getString("employeeId"), secretary);
		if (flowers[0] != 0 && now < flowers[0] + interval) {
			throw new Fail("您在规定时间内已经评价过");
		}
		db.getJSONArray("flowers").add(new JSONObject().fluentPut("employeeId", e.getString("employeeId"))
				.fluentPut("serviceUserId", secretary.getString("employeeId")).fluentPut("time", now));
		return new JSONObject().fluentPut("nextSendFlowerTime", now + interval).fluentPut("flowerTotal", flowers[1] + 1);
	}

	// ------------------------------------------------------------------ VIP: messages

	/** getNotification: the messages for the company and user newer than the version, in the four lists, and the new version. */
	private Object notifications(Req r) {
		String company = s(r, "companyId"), globalId = s(r, "globalId");
		if (!globalId.equals(r.user.getString("globalId"))) {
			throw new Fail("globalId not correct");
		}
		String department = memberOf(r, company).getString("departmentId");
		long version = s(r, "version").matches("\\d+") ? Long.parseLong(s(r, "version")) : 0, now = System.currentTimeMillis();
		JSONArray personal = new JSONArray(), companyWide = new JSONArray(), system = new JSONArray(), organization = new JSONArray();
		for (JSONObject m : list("messages")) {
			String to = m.getString("toGlobalId"), toCompany = m.getString("toCompany"), toDepartment = m.getString("department");
			if (m.getLongValue("created") <= version) {
				continue;
			} else if (toCompany.isEmpty() && to.isEmpty()) {
				system.add(m);
			} else if (!toCompany.isEmpty() && !toCompany.equals(company)) {
				continue;
			} else if (to.equals(globalId)) {
				personal.add(m);
			} else if (to.isEmpty() && toDepartment.isEmpty()) {
				companyWide.add(m);
			} else if (to.isEmpty() && toDepartment.equals(department)) {
				organization.add(m);
			}
		}
		return new JSONObject().fluentPut("employeeList", personal).fluentPut("companyList", companyWide)
				.fluentPut("systemList", system).fluentPut("organizationList", organization).fluentPut("date", now);
	}

	/** sendMSG: kept as a message for its receiver, from the asker. */
	private Object sendMessage(Req r) {
		JSONObject m = new JSONObject().fluentPut("id", newId("m")).fluentPut("method", "message").fluentPut("created", System.currentTimeMillis())
				.fluentPut("department", "").fluentPut("fromGlobalId", r.user.getString("globalId"));
		for (String key : new String[] {"title", "content", "fromCompany", "fromCompanyName", "fromUserName", "toCompany", "toGlobalId"}) {
			m.put(key, s(r, key));
		}
		db.getJSONArray("messages").add(m);
		return null;
	}

	/** transferApprove/{1|0}/{keyEntityId}: the company administrator agrees to or refuses the waiting transfer. */
	private Object transferApprove(Req r) {
		String[] parts = r.rest.split("/");
		JSONObject key = parts.length < 2 ? null : find("keys", "keyEntityId", parts[1]);
		JSONObject transfer = null;
		for (JSONObject t : where("transfers", "state", "needApprove")) {
			transfer = key != null && t.getString("keyEntityId").equals(parts[1]) ? t : transfer;
		}
		if (transfer == null) {
			throw new Fail("no transfer waiting for approval");
		}
		JSONObject customer = find("customers", "id", employee(key.getString("employeeId")).getString("customerId"));
		if (!customer.getString("adminGlobalId").equals(r.user.getString("globalId"))) {
			throw new Fail("not the administrator");
		}
		if (parts[0].equals("1")) {
			transfer.put("state", "transfered");
			key.fluentPut("bindHostname", transfer.getString("hostname")).put("bindInternetIp", transfer.getString("ip"));
		} else {
			transfer.put("state", "rejected");
		}
		return null;
	}

	/** serviceFeedBack: the rating (evaluation 0-3) of a service record. */
	private Object rating(Req r) {
		if (s(r, "recordId").isEmpty() || !s(r, "evaluation").matches("[0-3]")) {
			throw new Fail("recordId or evaluation not valid");
		}
		return keep("ratings", r, "recordId", "evaluation", "comments");
	}

	// ------------------------------------------------------------------ VIP: colleagues

	private JSONObject deptNode(JSONObject d) {
		JSONArray children = new JSONArray();
		for (JSONObject child : where("departments", "parentId", d.getString("id"))) {
			children.add(deptNode(child));
		}
		return new JSONObject().fluentPut("id", d.getString("id")).fluentPut("text", d.getString("name")).fluentPut("children", children);
	}

	private Object orgTree(Req r) {
		memberOf(r, s(r, "customerId"));
		JSONArray tree = new JSONArray();
		for (JSONObject d : where("departments", "customerId", s(r, "customerId"))) {
			if (d.getString("parentId").isEmpty()) {
				tree.add(deptNode(d));
			}
		}
		return new JSONObject().fluentPut("orgTree", tree);
	}

	/** The department's id and the ids of all departments under it. */
	private List<String> subtree(String id) {
		List<String> ids = new ArrayList<String>(Arrays.asList(id));
		for (JSONObject child : where("departments", "parentId", id)) {
			ids.addAll(subtree(child.getString("id")));
		}
		return ids;
	}

	private JSONObject contacter(JSONObject e) {
		JSONObject d = department(e.getString("departmentId"));
		JSONObject c = new JSONObject();
		for (String key : new String[] {"employeeId", "isDeleted", "customerId", "realName", "positionNameFromInput", "photoUrl", "mobilePhone", "globalId"}) {
			c.put(key, e.get(key));
		}
		return c.fluentPut("organization", d == null ? null
				: new JSONObject().fluentPut("organizationId", d.getString("id")).fluentPut("organizationName", d.getString("name")));
	}

	/** getOrgContacters: a page of the colleagues of a top department and its sub-departments (or, with customerId, of those without one); removed ones last. */
	private Object orgContacters(Req r) {
		String org = s(r, "organizationId"), customerId = s(r, "customerId");
		boolean noGroup = !customerId.isEmpty() && customerId.equals(org);
		JSONObject d = department(org);
		memberOf(r, noGroup ? customerId : d == null ? "" : d.getString("customerId"));
		List<String> depts = noGroup ? Arrays.asList("") : subtree(org);
		List<JSONObject> rows = new ArrayList<JSONObject>(), removed = new ArrayList<JSONObject>();
		for (JSONObject e : where("employees", "customerId", noGroup ? customerId : d.getString("customerId"))) {
			if (depts.contains(e.getString("departmentId"))) {
				(e.getBooleanValue("isDeleted") ? removed : rows).add(contacter(e));
			}
		}
		rows.addAll(removed);
		int page = s(r, "currPage").matches("\\d+") ? Math.max(1, Integer.parseInt(s(r, "currPage"))) : 1;
		int size = s(r, "pageSize").matches("\\d+") ? Math.max(1, Integer.parseInt(s(r, "pageSize"))) : 100;
		List<JSONObject> pageRows = rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
		return new JSONObject().fluentPut("pageBean", new JSONObject().fluentPut("count", rows.size()))
				.fluentPut("result", new JSONArray(new ArrayList<Object>(pageRows)));
	}

	private Object searchContacters(Req r) {
		memberOf(r, s(r, "customerId"));
		String text = s(r, "searchText").trim();
		JSONArray rows = new JSONArray();
		for (JSONObject e : where("employees", "customerId", s(r, "customerId"))) {
			if (!e.getBooleanValue("isDeleted") && (e.getString("realName").contains(text) || e.getString("mobilePhone").contains(text))) {
				JSONObject c = contacter(e);
				c.remove("isDeleted");
				rows.add(c);
			}
		}
		return rows;
	}

	// ------------------------------------------------------------------ VIP: cloud disk files

	private static JSONObject fileInfo(JSONObject f, byte[] bytes) {
		String name = f.getString("fileName");
		return new JSONObject().fluentPut("id", f.getString("id")).fluentPut("parentId", "").fluentPut("fileName", name)
				.fluentPut("fileType", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "")
				.fluentPut("fileSize", String.valueOf(bytes == null ? 0 : bytes.length)).fluentPut("fileDate", f.getString("created"))
				.fluentPut("folderId", f.getString("folderId")).fluentPut("creatorId", f.getString("creatorId"))
				.fluentPut("createEmployeeName", "").fluentPut("created", f.getString("created"))
				.fluentPut("updated", f.containsKey("updated") ? f.getString("updated") : f.getString("created"));
	}

	private JSONObject fileJson(String id) {
		JSONObject f = find("files", "id", id);
		return f == null ? null : fileInfo(f, fileBytes.get(id)).fluentPut("createEmployeeName", nameOf(f.getString("creatorId")));
	}

	/** uploadFile: a new file in the folder (empty fileId) or new bytes for the file named. */
	private Object uploadFile(Req r) {
		byte[] bytes = r.files.get("file");
		if (bytes == null) {
			throw new Fail("no file");
		}
		JSONObject f = find("files", "id", s(r, "fileId"));
		if (f == null && !s(r, "fileId").isEmpty()) {
			throw new Fail("file not found");
		} else if (f == null) {
			f = new JSONObject().fluentPut("id", newId("f")).fluentPut("folderId", s(r, "folderId")).fluentPut("fileName", s(r, "fileFileName"))
					.fluentPut("creatorId", s(r, "creatorId")).fluentPut("projectId", s(r, "projectId")).fluentPut("created", now());
			db.getJSONArray("files").add(f);
		}
		f.put("updated", now());
		fileBytes.put(f.getString("id"), bytes);
		return new JSONObject().fluentPut("fileId", f.getString("id"));
	}

	private Object deleteFile(Req r) {
		JSONObject f = find("files", "id", r.rest);
		if (f == null) {
			throw new Fail("file not found");
		}
		db.getJSONArray("files").remove(f);
		fileBytes.remove(r.rest);
		return null;
	}

	// ------------------------------------------------------------------ VPM: projects

	private List<JSONObject> projectsWith(List<String> employeeIds) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject project : list("projects")) {
			if (!java.util.Collections.disjoint(project.getJSONArray("members"), employeeIds)) {
				rows.add(project);
			}
		}
		return rows;
	}

	/** getProjects: the employee's projects as the Project model names them. */
	private Object projectsOf(JSONObject e) {
		JSONArray rows = new JSONArray();
		for (JSONObject project : projectsWith(Arrays.asList(e.getString("employeeId")))) {
			JSONObject p = new JSONObject(new HashMap<String, Object>(project));
			p.remove("members");
			p.remove("contacts");
			JSONObject director = employee(project.getString("directorId"));
			rows.add(p.fluentPut("directorName", director.getString("realName")).fluentPut("directorTel", director.getString("mobilePhone"))
					.fluentPut("directorIcon", director.getString("employeeId")).fluentPut("teamCount", project.getJSONArray("members").size()));
		}
		return rows;
	}

	private JSONObject project(Req r) {
		JSONObject project = find("projects", "id", s(r, "projectId"));
		if (project == null) {
			throw new Fail("项目不存在");
		}
		return project;
	}

	private JSONArray members(JSONArray employeeIds) {
		JSONArray rows = new JSONArray();
		for (Object id : employeeIds) {
			rows.add(new JSONObject().fluentPut("employeeId", id).fluentPut("employeeName", nameOf((String) id)));
		}
		return rows;
	}

	/** getProjectInfo: the load of each member: tasks executed in the project and their mean progress. */
	private Object projectInfo(Req r) {
		mine(r, "employeeId");
		JSONObject project = project(r);
		JSONArray load = new JSONArray();
		for (Object id : project.getJSONArray("members")) {
			int total = 0, progress = 0;
			for (JSONObject t : where("tasks", "projectId", project.getString("id"))) {
				if (t.getString("executorId").equals(id)) {
					total++;
					progress += t.getIntValue("taskPercent");
				}
			}
			load.add(new JSONObject().fluentPut("id", project.getString("id") + "-" + id).fluentPut("employeeId", id)
					.fluentPut("employeeName", nameOf((String) id)).fluentPut("phone", employee((String) id).getString("mobilePhone"))
					.fluentPut("process", total == 0 ? 0 : progress / total).fluentPut("taskTotal", total));
		}
		return new JSONObject().fluentPut("personalLoad", load);
	}

	private Object involvedMembers(Req r) {
		mine(r, "employeeId");
		return members(project(r).getJSONArray("members"));
	}

	private Object membersAndContacts(Req r) {
		mine(r, "employeeId");
		JSONObject project = project(r);
		JSONArray inner = new JSONArray();
		for (Object id : project.getJSONArray("members")) {
			JSONObject e = employee((String) id);
			inner.add(new JSONObject().fluentPut("employeeId", id).fluentPut("employeeName", e.getString("realName"))
					.fluentPut("customerName", find("customers", "id", e.getString("customerId")).getString("customerName"))
					.fluentPut("phone", e.getString("mobilePhone")).fluentPut("email", e.getString("email")));
		}
		return new JSONObject().fluentPut("employeeList", inner).fluentPut("contactList", project.getJSONArray("contacts"));
	}

	// ------------------------------------------------------------------ VPM: tasks

	private JSONObject task(String id) {
		JSONObject t = find("tasks", "id", id);
		if (t == null) {
			throw new Fail("任务不存在");
		}
		return t;
	}

	/** The tab of a task by the type of its stage: 1 edit, 2 collect, 3 examine or audited. */
	private static int tab(String stageType) {
		return stageType.equals("edit") ? 1 : stageType.equals("collect") ? 2 : 3;
	}

	/** getTasks: the unfinished tasks the employee handles now, or takes part in while they are edited; by tab when taskType is sent. */
	private Object tasks(Req r) {
		String me = mine(r, "employeeId").getString("employeeId");
		JSONArray rows = new JSONArray();
		for (JSONObject t : list("tasks")) {
			JSONObject stage = stages.get(t.getString("stageId"));
			String type = stage.getString("stageType");
			boolean mineNow = t.getString("handlerId").equals(me) || type.equals("edit") && t.getJSONArray("involvedMembers").contains(me);
			if (mineNow && !t.getBooleanValue("finished") && (s(r, "taskType").isEmpty() || s(r, "taskType").equals(String.valueOf(tab(type))))) {
				JSONObject project = find("projects", "id", t.getString("projectId"));
				rows.add(new JSONObject().fluentPut("id", t.getString("id")).fluentPut("content", t.getString("content"))
						.fluentPut("projectInformation", new JSONObject().fluentPut("projectId", project.getString("id"))
								.fluentPut("projectName", project.getString("name")))
						.fluentPut("distributionDate", t.getString("distributionDate")).fluentPut("planTime", t.getString("planTime"))
						.fluentPut("distributionId", t.getString("distributionId")).fluentPut("distributionName", nameOf(t.getString("distributionId")))
						.fluentPut("execturId", t.getString("executorId")).fluentPut("executorName", nameOf(t.getString("executorId")))
						.fluentPut("stageId", stage.getString("stageId")).fluentPut("stageName", stage.getString("stageName"))
						.fluentPut("itemId", t.getString("itemId")).fluentPut("itemName", find("items", "itemId", t.getString("itemId")).getString("itemName"))
						.fluentPut("parentId", t.getString("parentId")).fluentPut("bizType", t.getString("handlerId").equals(me) ? 1 : 2)
						.fluentPut("taskType", type).fluentPut("taskPercent", t.getIntValue("taskPercent"))
						.fluentPut("involvedMembers", members(t.getJSONArray("involvedMembers")))
						.fluentPut("isSystem", t.getBooleanValue("isSystem")).fluentPut("fullCode", t.getString("fullCode")));
			}
		}
		return rows;
	}

	/** getTaskInfo: the task's process or result folder with its files, and its child tasks. */
	private Object taskInfo(Req r) {
		mine(r, "employeeId");
		JSONObject t = task(s(r, "taskId"));
		String folderId = t.getString("id") + "-" + (s(r, "fileType").equals("processFolder") ? "processFolder" : "resultFolder");
		JSONArray materials = new JSONArray(), children = new JSONArray();
		for (JSONObject f : where("files", "folderId", folderId)) {
			materials.add(fileJson(f.getString("id")));
		}
		for (JSONObject c : where("tasks", "parentId", t.getString("id"))) {
			long planDate;
			try {
				synchronized (DAY) {
					planDate = DAY.parse(c.getString("planTime")).getTime();
				}
			} catch (java.text.ParseException e) {
				planDate = 0;
			}
			children.add(new JSONObject().fluentPut("id", c.getString("id")).fluentPut("name", c.getString("content"))
					.fluentPut("distributionDate", c.getString("distributionDate")).fluentPut("planDate", planDate)
					.fluentPut("isSystem", c.getBooleanValue("isSystem")).fluentPut("involvedMembers", members(c.getJSONArray("involvedMembers")))
					.fluentPut("distributionId", c.getString("distributionId")).fluentPut("distributionName", nameOf(c.getString("distributionId")))
					.fluentPut("executorId", c.getString("executorId")).fluentPut("executorName", nameOf(c.getString("executorId")))
					.fluentPut("stageId", c.getString("stageId")).fluentPut("itemId", c.getString("itemId"))
					.fluentPut("progress", c.getIntValue("taskPercent")).fluentPut("fullCode", c.getString("fullCode"))
					.fluentPut("taskType", stages.get(c.getString("stageId")).getString("stageType")));
		}
		return new JSONObject().fluentPut("materitalFolder", new JSONObject().fluentPut("folderId", folderId).fluentPut("id", "vpm-" + folderId)
				.fluentPut("materitalList", materials)).fluentPut("children", children);
	}

	/** getStages: the stages of the work item with the people who may deal with each. */
	private Object stagesOf(Req r) {
		mine(r, "employeeId");
		JSONObject item = find("items", "itemId", s(r, "itemId"));
		if (item == null) {
			throw new Fail("工作项不存在");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject stage : list(item.getJSONArray("stages"))) {
			JSONArray dealers = new JSONArray();
			for (Object id : stage.getJSONArray("examineUsers")) {
				dealers.add(new JSONObject().fluentPut("id", id).fluentPut("userName", nameOf((String) id)));
			}
			rows.add(new JSONObject().fluentPut("stageId", stage.getString("stageId")).fluentPut("stageName", stage.getString("stageName"))
					.fluentPut("sort", stage.getIntValue("sort")).fluentPut("stageType", stage.getString("stageType")).fluentPut("examineUsers", dealers));
		}
		return rows;
	}

	/**
	 * submitTask / sendCheckTask (review) by the task's handler: to the chosen stage and dealer (the executor when an edit stage has
	 * none); a submission or a pass without a later stage finishes the task.
	 */
	private Object moveTask(Req r, boolean review) {
		JSONObject e = mine(r, "employeeId"), t = task(s(r, "id"));
		if (!t.getString("handlerId").equals(e.getString("employeeId")) || t.getBooleanValue("finished")) {
			throw new Fail("您不是该任务的处理人");
		} else if (!t.getString("stageId").equals(s(r, "currentStageId"))) {
			throw new Fail("任务阶段已变化，请刷新后再试");
		} else if (review && tab(stages.get(t.getString("stageId")).getString("stageType")) != 3) {
			throw new Fail("任务不在审核阶段");
		}
		boolean pass = !review || s(r, "isPass").equals("1");
		if (review) {
			t.fluentPut("isPass", pass).put("examineReason", s(r, "examineReason"));
		}
		JSONObject stage = stages.get(s(r, "newStageId"));
		if (s(r, "newStageId").isEmpty() && pass) {
			t.fluentPut("finished", true).put("taskPercent", 100);
			return null;
		} else if (stage == null || !stage.getString("itemId").equals(t.getString("itemId"))) {
			throw new Fail("阶段不存在");
		}
		String dealer = s(r, "examineId");
		if (dealer.isEmpty() && tab(stage.getString("stageType")) != 1) {
			throw new Fail("此阶段无处理人");
		}
		t.fluentPut("stageId", stage.getString("stageId")).put("handlerId", dealer.isEmpty() ? t.getString("executorId") : dealer);
		return null;
	}

	/** getCheckItems: the check items or the check file of the stage. */
	private Object checkItems(Req r) {
		mine(r, "employeeId");
		JSONObject stage = stages.get(s(r, "stageId"));
		if (stage == null) {
			throw new Fail("阶段不存在");
		}
		JSONArray items = null;
		if (stage.containsKey("checkItems")) {
			items = new JSONArray();
			for (JSONObject item : list(stage.getJSONArray("checkItems"))) {
				items.add(new JSONObject().fluentPut("id", item.getString("id")).fluentPut("name", item.getString("name")).fluentPut("itemReson", ""));
			}
		}
		return new JSONObject().fluentPut("passItems", items).fluentPut("itemFile", fileJson(stage.getString("checkFile")));
	}

	/** sendCheckItems: the checked items are kept on the task. */
	private Object sendCheckItems(Req r) {
		JSONObject e = mine(r, "employeeId");
		task(s(r, "taskId")).fluentPut("checkResults", r.p.getJSONArray("passItems")).put("checkedBy", e.getString("employeeId"));
		return null;
	}

	/** updateResultFile: a result-file record of a task added (new record id) or removed. */
	private Object updateResultFile(Req r) {
		mine(r, "employeeId");
		task(s(r, "taskId"));
		if (s(r, "operation").equals("insert")) {
			if (find("files", "id", s(r, "fileId")) == null) {
				throw new Fail("文件不存在");
			}
			JSONObject record = new JSONObject().fluentPut("id", newId("r"));
			for (String key : new String[] {"taskId", "fileId", "folderId", "projectId", "employeeId", "isSystem"}) {
				record.put(key, s(r, key));
			}
			db.getJSONArray("resultFiles").add(record);
			return new JSONObject().fluentPut("id", record.getString("id"));
		}
		JSONObject record = find("resultFiles", "id", s(r, "id"));
		if (!s(r, "operation").equals("delete") || record == null) {
			throw new Fail("记录不存在");
		}
		db.getJSONArray("resultFiles").remove(record);
		return new JSONObject().fluentPut("id", s(r, "id"));
	}

	// ------------------------------------------------------------------ consulting

	private static JSONObject projectList(List<JSONObject> projects) {
		JSONArray rows = new JSONArray();
		for (JSONObject project : projects) {
			rows.add(new JSONObject().fluentPut("id", project.getString("id")).fluentPut("name", project.getString("name")));
		}
		return new JSONObject().fluentPut("projects", rows);
	}

	/** getDepartmentProject: the projects of the people of a department and its sub-departments. */
	private Object departmentProjects(Req r) {
		JSONObject d = department(s(r, "departId"));
		if (d == null) {
			throw new Fail("在进度控中无法找到该部门");
		}
		memberOf(r, d.getString("customerId"));
		List<String> depts = subtree(d.getString("id")), people = new ArrayList<String>();
		for (JSONObject e : list("employees")) {
			if (depts.contains(e.getString("departmentId"))) {
				people.add(e.getString("employeeId"));
			}
		}
		return projectList(projectsWith(people));
	}

	/** consulting getProjects: the projects of one person. */
	private Object contactProjects(Req r) {
		JSONObject e = employee(s(r, "userId"));
		if (e == null || !e.getString("globalId").equals(s(r, "globalId"))) {
			throw new Fail("在进度控中无法找到该用户");
		}
		return projectList(projectsWith(Arrays.asList(e.getString("employeeId"))));
	}

	/** getAllProjectContacters: the asker's projects with their members. */
	private Object allProjectContacters(Req r) {
		JSONObject me = mine(r, "userId");
		JSONArray rows = new JSONArray();
		for (JSONObject project : projectsWith(Arrays.asList(me.getString("employeeId")))) {
			JSONArray people = new JSONArray();
			for (Object id : project.getJSONArray("members")) {
				JSONObject e = employee((String) id), d = department(e.getString("departmentId"));
				people.add(new JSONObject().fluentPut("id", project.getString("id") + "-" + id).fluentPut("externalUserId", id)
						.fluentPut("trueName", e.getString("realName")).fluentPut("emailAddress", e.getString("email"))
						.fluentPut("mobilePhone", e.getString("mobilePhone")).fluentPut("sex", e.getString("sex"))
						.fluentPut("title", e.getString("positionNameFromInput")).fluentPut("birth", e.getString("birth"))
						.fluentPut("departName", d == null ? "" : d.getString("name")).fluentPut("globalId", e.getString("globalId")));
			}
			rows.add(new JSONObject().fluentPut("id", project.getString("id")).fluentPut("projectName", project.getString("name"))
					.fluentPut("involvedMembers", people));
		}
		return new JSONObject().fluentPut("projects", rows);
	}
}
