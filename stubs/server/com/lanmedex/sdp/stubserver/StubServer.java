/*
 * A small working replacement of the app's back-end web service, for the tests and the start example
 * only; it is not the real server. It runs in-process on the JDK's com.sun.net.httpserver, bound to
 * 127.0.0.1 on a free port, and answers every call the app makes from its own store: a copy of
 * stubs/server/data in a new temporary folder. Every reply is computed from that store and the request.
 *
 * URLs (root = rootUrl(), the app's SERVER_FOLDER):
 *   <root>/sdp-offline-android/versionupdate.txt, date.txt   files of the store
 *   <root>/sdp-offline-android/<Name>.zip                    zip of the store folder resources/<Name>
 *   <root>/api/SDPAPI/<Endpoint>?a=1&&b=2                    the API
 *   <root>/downloads/<name>.zip                              zips made for a job or timesheet download
 *
 * Store: users.json, employees.json, jobs.json (job list entries), jobs/<JobID>/form.json, images.json,
 * docs.json, signoffs.json, audit.json with the files in images/, docs/, signoffs/; timesheets.json,
 * timesheets/<ID>/TS_*.jpeg; cases.json; jobdata.json (by case number); resources/<Name>/...; and, made
 * at run time, downloads/, uploads/ and exceptions.log.
 * An uploaded form is refused (ID 0, -1, -7 or -8) as refusal() says.
 */
package com.lanmedex.sdp.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    private static final String ROOT = "/appserv";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Form file of an upload: <folder>/<ID>/<ID>.txt, anywhere in the zip. */
    private static final Pattern FORM_ENTRY = Pattern.compile("(?:.*/)?([^/]+)/([^/]+)/\\2\\.txt");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path store;

    private StubServer(HttpServer server, ExecutorService executor, Path store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    public static StubServer start() throws IOException {
        Path seed = Paths.get("stubs", "server", "data").toAbsolutePath();
        Path store = Files.createTempDirectory("stubserver");
        try (Stream<Path> walk = Files.walk(seed)) {
            for (Path p : walk.collect(Collectors.toList())) {
                Path target = store.resolve(seed.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer stub = new StubServer(http, executor, store);
        http.createContext(ROOT + "/", stub::handle);
        http.setExecutor(executor);
        http.start();
        return stub;
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    public Path store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        org.apache.commons.io.FileUtils.deleteQuietly(store.toFile());
    }

    private void handle(HttpExchange ex) {
        try {
            String rel = ex.getRequestURI().getPath().substring(ROOT.length());
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (rel.startsWith("/api/SDPAPI/")) {
                    String reply = api(rel.substring("/api/SDPAPI/".length()), q, body, ex.getRequestHeaders().getFirst("Content-Type"));
                    if (reply == null) send(ex, 404, "text/plain; charset=utf-8", "Unknown endpoint".getBytes(StandardCharsets.UTF_8));
                    else send(ex, 200, JSON, reply.getBytes(StandardCharsets.UTF_8));
                } else if (rel.startsWith("/sdp-offline-android/")) {
                    staticFile(ex, rel.substring("/sdp-offline-android/".length()));
                } else if (rel.startsWith("/downloads/")) {
                    Path file = store.resolve("downloads").resolve(baseName(rel));
                    if (Files.isRegularFile(file)) send(ex, 200, "application/zip", Files.readAllBytes(file));
                    else send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private String api(String endpoint, Map<String, String> q, byte[] body, String contentType) throws Exception {
        switch (endpoint.toLowerCase()) {
            case "testinternet_offline":
                return q.getOrDefault("id", "");
            case "login":
                return login(q);
            case "checkemployeenumber":
                return checkEmployeeNumber(q);
            case "usertimesheets":
                return userTimesheets(q);
            case "gettimesheetimages":
                return timesheetImages(q);
            case "userjobs":
                return userJobs(q);
            case "userindividualjobs":
                return individualJob(q);
            case "addtimesheetjobs":
                return cases(body);
            case "getjobdata":
            case "getjoblistdata":
                return jobData(q);
            case "submitforms":
                return submitForms(contentType, body);
            case "deletedownloadedfiles":
                return deleteDownloadedFiles(body);
            case "logexceptionofflineapps":
                return logException(q, body);
            default:
                return null;
        }
    }

    /* ---------- users ---------- */

    private String login(Map<String, String> q) {
        String username = q.getOrDefault("username", "");
        String domain = q.getOrDefault("userdomain", "").isEmpty() ? "KAL" : q.get("userdomain");
        String password;
        try {
            password = decrypt(q.getOrDefault("password", ""));
        } catch (Exception e) {
            return loginFailure("The password could not be read.");
        }
        for (JsonElement e : readArray("users.json")) {
            JsonObject user = e.getAsJsonObject();
            String userDomain = str(user, "Auth_Mechanism").isEmpty() ? "KAL" : str(user, "Auth_Mechanism");
            if (str(user, "ADLogin").equalsIgnoreCase(username) && userDomain.equalsIgnoreCase(domain)
                    && str(user, "Password").equals(password)) {
                JsonObject reply = user.deepCopy();
                reply.remove("Password");
                reply.addProperty("ServerTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                return GSON.toJson(reply);
            }
        }
        return loginFailure("Invalid user name or password.");
    }

    private static String loginFailure(String reason) {
        JsonObject reply = new JsonObject();
        reply.addProperty("UserID", "0");
        reply.addProperty("ExceptionMessage", reason);
        return GSON.toJson(reply);
    }

    /** Reverses CryptLib.encryptAndEncode: AES-256/CBC/PKCS5 with the key and IV CryptLib builds, then base64. */
    static String decrypt(String encrypted) throws Exception {
        byte[] key = new byte[32];
        byte[] secret = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(secret, 0, key, 0, secret.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(secret));
        // A '+' sent without URL-encoding arrives as a space.
        String base64 = encrypted.replace(' ', '+').replaceAll("\\s", "");
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private String checkEmployeeNumber(Map<String, String> q) {
        String number = q.getOrDefault("employeeno", "").trim();
        boolean known = false;
        for (JsonElement e : readArray("employees.json")) {
            known |= !number.isEmpty() && str(e.getAsJsonObject(), "EmployeeNo").equals(number);
        }
        if (!known) return "\"2\"";
        JsonArray users = readArray("users.json");
        JsonObject me = null;
        for (JsonElement e : users) {
            JsonObject user = e.getAsJsonObject();
            boolean match = q.getOrDefault("userid", "").isEmpty()
                    ? str(user, "ADLogin").equalsIgnoreCase(q.getOrDefault("adlogin", ""))
                    : str(user, "UserID").equals(q.get("userid"));
            if (match) me = user;
        }
        for (JsonElement e : users) {
            if (e != me && str(e.getAsJsonObject(), "EmployeeNo").equals(number)) return "\"1\"";
        }
        if (me == null) return "\"2\"";
        me.addProperty("EmployeeNo", number);
        write("users.json", users);
        return "\"0\"";
    }

    private boolean isUser(String userId) {
        for (JsonElement e : readArray("users.json")) {
            if (str(e.getAsJsonObject(), "UserID").equals(userId)) return true;
        }
        return false;
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("ID", "0");
        error.addProperty("Message", message);
        JsonArray reply = new JsonArray();
        reply.add(error);
        return GSON.toJson(reply);
    }

    /* ---------- timesheets ---------- */

    private String userTimesheets(Map<String, String> q) {
        String userId = q.getOrDefault("userid", "");
        if (!isUser(userId)) return error("Unknown user " + userId + ".");
        JsonArray mine = new JsonArray();
        for (JsonElement e : readArray("timesheets.json")) {
            if (str(e.getAsJsonObject(), "UserID").equals(userId)) mine.add(e);
        }
        JsonArray reply = new JsonArray();
        reply.add(mine);
        return GSON.toJson(reply);
    }

    private String timesheetImages(Map<String, String> q) throws IOException {
        String id = q.getOrDefault("timesheetid", "");
        Path folder = store.resolve("timesheets").resolve(baseName(id));
        if (files(folder).isEmpty()) return error("Timesheet " + id + " has no signatures.");
        String name = "TS_" + id + "_" + q.getOrDefault("userid", "") + "_signoff.zip";
        zipFiles(folder, name);
        JsonObject result = new JsonObject();
        result.addProperty("ID", "1");
        result.addProperty("Message", "/downloads/" + name);
        JsonArray reply = new JsonArray();
        reply.add(result);
        return GSON.toJson(reply);
    }

    private String cases(byte[] body) {
        JsonObject request = parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String asked = str(request, "BranchesList");
        List<String> branches = Arrays.asList(asked.split("[^A-Za-z0-9]+"));
        JsonArray found = new JsonArray();
        for (JsonElement e : readArray("cases.json")) {
            String branch = str(e.getAsJsonObject(), "BranchID");
            if (!branch.isEmpty() && branches.contains(branch)) found.add(e);
        }
        JsonArray reply = new JsonArray();
        reply.add(found);
        return GSON.toJson(reply);
    }

    /* ---------- jobs ---------- */

    private String userJobs(Map<String, String> q) {
        String userId = q.getOrDefault("userid", "");
        if (!isUser(userId)) return error("Unknown user " + userId + ".");
        JsonArray mine = new JsonArray();
        for (JsonElement e : readArray("jobs.json")) {
            JsonObject job = e.getAsJsonObject();
            for (String key : new String[]{"ServiceTechnicianID", "ServiceSupervisorID", "EstimatorID", "CSSRID", "RentalAdministratorID"}) {
                if (str(job, key).equals(userId)) {
                    mine.add(job);
                    break;
                }
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(mine);
        return GSON.toJson(reply);
    }

    private String individualJob(Map<String, String> q) throws IOException {
        String jobId = q.getOrDefault("jobid", "");
        Path folder = store.resolve("jobs").resolve(baseName(jobId));
        if (!Files.isRegularFile(folder.resolve("form.json"))) return error("Job " + jobId + " was not found.");
        JsonObject form = parse(read(folder.resolve("form.json"))).getAsJsonObject();
        String[] formId = (str(form, "FormId") + "-").split("-", -1);
        String prefix = formId[0].trim();
        String tag = jobId + "_" + q.getOrDefault("userid", "");
        // The audit trail of every form of the job number: the app rebuilds the number's file from it.
        JsonArray audit = new JsonArray();
        for (JsonElement e : readArray("jobs.json")) {
            if (str(e.getAsJsonObject(), "JobNo").equals(formId[1].trim())) {
                audit.addAll(readArray("jobs/" + str(e.getAsJsonObject(), "JobID") + "/audit.json"));
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(form);
        reply.add(records(folder, "images", form, tag));
        reply.add(records(folder, "docs", form, tag));
        if (!Arrays.asList("JS", "WT", "DC").contains(prefix.toUpperCase())) reply.add(records(folder, "signoffs", form, tag));
        reply.add(audit);
        return GSON.toJson(reply);
    }

    /** The records of one kind, each naming the zip of that kind's files that this builds now. */
    private JsonArray records(Path folder, String kind, JsonObject form, String tag) throws IOException {
        JsonArray records = readArray(store.relativize(folder).toString() + "/" + kind + ".json");
        if (records.size() == 0) return records;
        String name = "J" + tag + "_" + kind;
        zipFiles(folder.resolve(kind), name + ".zip");
        JsonArray reply = new JsonArray();
        for (JsonElement e : records) {
            JsonObject record = e.getAsJsonObject().deepCopy();
            if (!record.has("JobID")) record.addProperty("JobID", str(form, "JobID"));
            if (!record.has("FormId")) record.addProperty("FormId", str(form, "FormId"));
            record.addProperty("ExteriorPath", "/downloads/" + name);
            reply.add(record);
        }
        return reply;
    }

    private String jobData(Map<String, String> q) {
        String caseNumber = q.getOrDefault("casenum", "");
        JsonObject all = parse(read(store.resolve("jobdata.json"))).getAsJsonObject();
        JsonObject reply = new JsonObject();
        if (all.has(caseNumber)) {
            reply = all.getAsJsonObject(caseNumber).deepCopy();
            reply.addProperty("ExceptionMessage", "");
        } else {
            reply.addProperty("ExceptionMessage", "No job data was found for case number " + caseNumber + ".");
        }
        return GSON.toJson(reply);
    }

    /* ---------- uploads ---------- */

    private String submitForms(String contentType, byte[] body) throws Exception {
        Map.Entry<String, byte[]> part = filePart(contentType, body, "fileUpload");
        if (part == null) return submitReply("0", "The request has no file part fileUpload.", new JsonArray());
        String fileName = part.getKey();
        byte[] zip = part.getValue();
        // A repeated identical upload gets the reply of the first one and changes nothing.
        Path replyFile = store.resolve("uploads").resolve(sha256(zip) + ".reply");
        if (Files.isRegularFile(replyFile)) return read(replyFile);
        Files.createDirectories(replyFile.getParent());
        Files.write(replyFile.resolveSibling(fileName.isEmpty() ? sha256(zip) + ".zip" : baseName(fileName)), zip);

        Map<String, byte[]> entries = unzip(zip);
        String stem = fileName.replaceAll("(?i)\\.zip$", "");
        String userId = stem.contains("_") ? stem.substring(stem.lastIndexOf('_') + 1) : "";
        boolean timesheets = fileName.isEmpty()
                ? entries.keySet().stream().anyMatch(n -> FORM_ENTRY.matcher(n).matches() && n.split("/").length == 3)
                : fileName.toUpperCase().startsWith("TS_");
        JsonArray jobs = timesheets ? storeTimesheets(entries, userId) : storeJobs(entries, userId);
        String reply = submitReply("1", "", jobs);
        Files.write(replyFile, reply.getBytes(StandardCharsets.UTF_8));
        return reply;
    }

    private static String submitReply(String responseId, String message, JsonArray jobs) {
        JsonObject result = new JsonObject();
        result.addProperty("ResponseID", responseId);
        result.addProperty("Message", message);
        result.add("Jobs", jobs);
        JsonArray reply = new JsonArray();
        reply.add(result);
        return GSON.toJson(reply);
    }

    private static JsonObject uploadResult(String previousId, String id) {
        return uploadResult(previousId, id, "");
    }

    private static JsonObject uploadResult(String previousId, String id, String message) {
        JsonObject job = new JsonObject();
        job.addProperty("previousJobID", previousId);
        job.addProperty("ID", id);
        job.addProperty("Message", message);
        return job;
    }

    /**
     * Why the server refuses an uploaded form, as the ID it answers with, or null to take it:
     * 0 the uploader is not on the job, -7 the job is finalised, -1 the server's copy is newer than
     * the one the form was changed from, -8 a new form duplicates a form id the server has.
     */
    private static String[] refusal(JsonObject job, JsonArray list, JsonObject uploaded, String prefix, String jobNo, String userId) {
        if (job == null) {
            for (JsonElement e : list) {
                if (str(e.getAsJsonObject(), "FormId").equalsIgnoreCase(prefix + "-" + jobNo)) return new String[]{"-8", "Form " + prefix + "-" + jobNo + " already exists."};
            }
            return null;
        }
        boolean assigned = false;
        for (String key : new String[]{"ServiceTechnicianID", "ServiceSupervisorID", "EstimatorID", "CSSRID", "RentalAdministratorID"}) {
            assigned |= str(job, key).equals(userId);
        }
        if (!assigned) return new String[]{"0", "You are not assigned to job " + jobNo + "."};
        JsonElement status = job.get("Status");
        if (status != null && status.isJsonObject() && str(status.getAsJsonObject(), "StatusID").equals("7")) return new String[]{"-7", "The job is finalised."};
        String base = str(uploaded, "Online_ModifiedDate");
        if (!base.isEmpty() && base.compareTo(str(job, "ModifiedDate")) < 0) return new String[]{"-1", "The server has a newer version."};
        return null;
    }

    private JsonArray storeJobs(Map<String, byte[]> entries, String userId) throws IOException {
        JsonArray list = readArray("jobs.json");
        JsonArray results = new JsonArray();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            Matcher m = FORM_ENTRY.matcher(entry.getKey());
            String[] segments = entry.getKey().split("/");
            if (!m.matches() || segments.length < 4) continue;
            String prefix = m.group(1);
            String localId = m.group(2);
            String jobNo = segments[segments.length - 4];
            JsonObject uploaded = object(new String(entry.getValue(), StandardCharsets.UTF_8));
            String modified = pick(uploaded, prefix, "ModifiedDate");
            if (modified.isEmpty()) modified = now();

            JsonObject job = null;
            for (JsonElement e : list) {
                if (str(e.getAsJsonObject(), "JobID").equals(localId)) job = e.getAsJsonObject();
            }
            String[] refused = refusal(job, list, uploaded, prefix, jobNo, userId);
            if (refused != null) {
                results.add(uploadResult(localId, refused[0], refused[1]));
                continue;
            }
            String id = localId;
            JsonObject form;
            if (job != null) {
                form = parse(read(store.resolve("jobs/" + id + "/form.json"))).getAsJsonObject();
                for (Map.Entry<String, JsonElement> value : uploaded.entrySet()) {
                    if (form.has(value.getKey()) && value.getValue().isJsonPrimitive()) form.add(value.getKey(), value.getValue());
                }
                form.addProperty("JobID", id);
            } else {
                id = String.valueOf(nextId(list, "JobID"));
                job = newJob(uploaded, prefix, jobNo, id, userId);
                list.add(job);
                form = uploaded.deepCopy();
                form.addProperty("FormId", prefix + "-" + jobNo);
                form.addProperty("JobID", id);
                form.addProperty("Id", id);
                if (prefix.equalsIgnoreCase("TF") && !form.has("Take5_ControlandCommunicate")) {
                    form.add("Take5_ControlandCommunicate", new JsonArray());
                }
            }
            form.addProperty("ModifiedDate", modified);
            job.addProperty("ModifiedDate", modified);
            if (!str(uploaded, "StatusID").isEmpty()) {
                JsonObject status = new JsonObject();
                status.addProperty("StatusID", str(uploaded, "StatusID"));
                status.addProperty("StatusName", str(uploaded, "StatusName"));
                job.add("Status", status);
            }
            write("jobs/" + id + "/form.json", form);
            write("jobs/" + id + "/uploaded.json", uploaded);

            // The unsynced audit rows of this form join the server's audit trail.
            JsonArray audit = readArray("jobs/" + id + "/audit.json");
            byte[] trail = entries.get(entry.getKey().substring(0, entry.getKey().length() - (prefix + "/" + localId + "/" + localId + ".txt").length()) + "audittrail.txt");
            if (trail != null) {
                for (JsonElement e : array(new String(trail, StandardCharsets.UTF_8))) {
                    JsonObject row = e.getAsJsonObject().deepCopy();
                    if (str(row, "JobID").equals(localId) && str(row, "New_Offline").equalsIgnoreCase("true")) {
                        row.remove("New_Offline");
                        row.addProperty("JobID", id);
                        row.addProperty("FormId", prefix + "-" + jobNo);
                        audit.add(row);
                    }
                }
            }
            write("jobs/" + id + "/audit.json", audit);
            results.add(uploadResult(localId, id));
        }
        write("jobs.json", list);
        return results;
    }

    /** A list entry for a form the server has not seen, from what the upload holds. */
    private JsonObject newJob(JsonObject form, String prefix, String jobNo, String id, String userId) {
        JsonObject job = new JsonObject();
        job.addProperty("JobID", id);
        job.addProperty("JobNo", jobNo);
        job.addProperty("FormId", prefix + "-" + jobNo);
        job.add("Equipment", named(pick(form, prefix, "Equipment")));
        job.addProperty("EquipmentID", pick(form, prefix, "EquipmentID"));
        job.add("Model", named(pick(form, prefix, "Model")));
        job.addProperty("ModelID", pick(form, prefix, "ModelID"));
        job.addProperty("ModelOther", pick(form, prefix, "ModelOther"));
        job.addProperty("CreatedDate", pick(form, prefix, "CreatedDate"));
        job.addProperty("ServiceTechnicianID", userId);
        job.addProperty("ServiceSupervisorID", pick(form, prefix, "ServiceSupervisorID"));
        JsonObject user = new JsonObject();
        user.addProperty("FirstName", "");
        user.addProperty("LastName", "");
        for (JsonElement e : readArray("users.json")) {
            if (str(e.getAsJsonObject(), "UserID").equals(userId)) {
                user.addProperty("FirstName", str(e.getAsJsonObject(), "FirstName"));
                user.addProperty("LastName", str(e.getAsJsonObject(), "LastName"));
            }
        }
        job.add("User1", user);
        JsonObject supervisor = new JsonObject();
        supervisor.addProperty("FirstName", "");
        supervisor.addProperty("LastName", "");
        job.add("User", supervisor);
        job.addProperty("BranchID", pick(form, prefix, "BranchID"));
        job.add("Branch", named(pick(form, prefix, "Branch")));
        job.addProperty("ShortName", str(form, "ShortName"));
        job.addProperty("SerialNumber", pick(form, prefix, "SerialNo"));
        job.addProperty("AdHocJobNo", str(form, "AdHocJobNo"));
        return job;
    }

    private JsonArray storeTimesheets(Map<String, byte[]> entries, String userId) throws IOException {
        JsonArray list = readArray("timesheets.json");
        JsonArray results = new JsonArray();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            Matcher m = FORM_ENTRY.matcher(entry.getKey());
            if (!m.matches()) continue;
            String localId = m.group(2);
            JsonObject timesheet = serverTimesheet(object(new String(entry.getValue(), StandardCharsets.UTF_8)));
            if (str(timesheet, "ModifiedDate").isEmpty()) timesheet.addProperty("ModifiedDate", now());

            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                if (str(list.get(i).getAsJsonObject(), "ID").equals(localId)) index = i;
            }
            String id = index >= 0 ? localId : String.valueOf(nextId(list, "ID"));
            timesheet.addProperty("ID", id);
            timesheet.addProperty("UserID", index >= 0 ? str(list.get(index).getAsJsonObject(), "UserID") : userId);
            for (JsonElement log : array(timesheet, "TimeLogs")) log.getAsJsonObject().addProperty("TimesheetID", id);

            String folder = entry.getKey().substring(0, entry.getKey().length() - (localId + ".txt").length());
            Path signatures = store.resolve("timesheets").resolve(id);
            for (String sign : new String[]{"CustomerSign", "TechnicianSign"}) {
                byte[] image = entries.get(folder + "Signature/TS_" + sign + ".png");
                if (image != null) {
                    Files.createDirectories(signatures);
                    Files.write(signatures.resolve("TS_" + sign + ".jpeg"), image);
                }
                timesheet.addProperty(sign, Files.isRegularFile(signatures.resolve("TS_" + sign + ".jpeg")) ? "TS_" + sign + ".jpeg" : "");
            }
            if (index >= 0) list.set(index, timesheet);
            else list.add(timesheet);
            results.add(uploadResult(localId, id));
        }
        write("timesheets.json", list);
        return results;
    }

    /** An uploaded timesheet in the shape UserTimesheets serves: ISO dates and times, names as objects. */
    private static JsonObject serverTimesheet(JsonObject uploaded) {
        JsonObject timesheet = uploaded.deepCopy();
        for (String local : new String[]{"Updated", "Online_ModifiedDate", "isCaseNoChanged", "TimeSheet_CaseNo_AD",
                "TimeSheetStatusName", "username", "password"}) {
            timesheet.remove(local);
        }
        for (String key : new String[]{"Equipment", "Model", "Branch"}) {
            if (!timesheet.has(key) || timesheet.get(key).isJsonPrimitive()) timesheet.add(key, named(str(timesheet, key)));
        }
        timesheet.addProperty("Date", isoDate(str(timesheet, "Date")));
        for (JsonElement e : array(timesheet, "TimeLogs")) {
            JsonObject log = e.getAsJsonObject();
            log.remove("TimeLogStatusName");
            String day = isoDate(str(log, "Date"));
            log.addProperty("Date", day);
            for (String key : new String[]{"StartTime", "EndTime", "OriginalStartTime", "OriginalEndTime"}) {
                String time = str(log, key);
                if (time.matches("\\d{1,2}:\\d{2}") && day.length() >= 10) {
                    log.addProperty(key, day.substring(0, 10) + "T" + (time.length() == 4 ? "0" : "") + time + ":00");
                }
            }
        }
        return timesheet;
    }

    /** dd/MM/yyyy as the app keeps it, back to yyyy-MM-dd'T'HH:mm:ss; anything else stays. */
    private static String isoDate(String date) {
        Matcher m = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})").matcher(date);
        return m.matches() ? m.group(3) + "-" + m.group(2) + "-" + m.group(1) + "T00:00:00" : date;
    }

    private String deleteDownloadedFiles(byte[] body) throws IOException {
        JsonElement folders = parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("JobsFolders");
        JsonArray names = folders == null ? new JsonArray()
                : folders.isJsonArray() ? folders.getAsJsonArray() : array(folders.getAsString());
        for (JsonElement name : names) {
            Files.deleteIfExists(store.resolve("downloads").resolve(baseName(name.getAsString())));
        }
        JsonObject result = new JsonObject();
        result.addProperty("ID", 1);
        result.addProperty("Message", "");
        JsonArray reply = new JsonArray();
        reply.add(result);
        return GSON.toJson(reply);
    }

    private String logException(Map<String, String> q, byte[] body) throws IOException {
        String line = now() + "\t" + q + "\t" + new String(body, StandardCharsets.UTF_8) + "\n";
        Files.write(store.resolve("exceptions.log"), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "[]";
    }

    /* ---------- static files and zips ---------- */

    private void staticFile(HttpExchange ex, String name) throws IOException {
        if (name.equalsIgnoreCase("versionupdate.txt") || name.equalsIgnoreCase("date.txt")) {
            Path file = store.resolve(name.toLowerCase());
            if (Files.isRegularFile(file)) {
                send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(file));
                return;
            }
        } else if (name.toLowerCase().endsWith(".zip")) {
            Path folder = store.resolve("resources").resolve(baseName(name.substring(0, name.length() - 4)));
            if (Files.isDirectory(folder)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    addTree(zip, folder, folder.getFileName().toString() + "/");
                }
                send(ex, 200, "application/zip", bytes.toByteArray());
                return;
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A directory entry, then its files, then its sub-folders the same way. */
    private static void addTree(ZipOutputStream zip, Path folder, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.closeEntry();
        List<Path> children;
        try (Stream<Path> list = Files.list(folder)) {
            children = list.sorted().collect(Collectors.toList());
        }
        for (Path child : children) {
            if (Files.isRegularFile(child)) {
                zip.putNextEntry(new ZipEntry(name + child.getFileName()));
                zip.write(Files.readAllBytes(child));
                zip.closeEntry();
            }
        }
        for (Path child : children) {
            if (Files.isDirectory(child)) addTree(zip, child, name + child.getFileName() + "/");
        }
    }

    /** Zips the files of a folder at the zip's root into downloads/<name>. */
    private void zipFiles(Path folder, String name) throws IOException {
        Path target = store.resolve("downloads").resolve(name);
        Files.createDirectories(target.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            for (Path file : files(folder)) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
    }

    private static List<Path> files(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return new ArrayList<>();
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) entries.put(entry.getName().replace('\\', '/'), readAll(in));
            }
        }
        return entries;
    }

    /** The file name and bytes of the named part of a multipart/form-data body, or null. */
    private static Map.Entry<String, byte[]> filePart(String contentType, byte[] body, String partName) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return null;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) return null;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + partName + "\"")) {
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                return new AbstractMap.SimpleEntry<>(f.find() ? f.group(1) : "", Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /* ---------- helpers ---------- */

    /** Query pairs joined by & or &&, empty pairs skipped; names in lower case, values URL-decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> pairs = new HashMap<>();
        if (raw == null) return pairs;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // a value that is not valid URL encoding is taken as sent
            }
            pairs.put(name.toLowerCase(), value);
        }
        return pairs;
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private JsonArray readArray(String relative) {
        Path file = store.resolve(relative);
        return Files.isRegularFile(file) ? array(read(file)) : new JsonArray();
    }

    private void write(String relative, JsonElement json) {
        try {
            Path file = store.resolve(relative);
            Files.createDirectories(file.getParent());
            Files.write(file, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static JsonArray array(String json) {
        JsonElement element = parse(json);
        return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /** A form file holds one object, or an array whose first item is it (as the app's readJsonFile allows). */
    private static JsonObject object(String json) {
        JsonElement element = parse(json);
        return element.isJsonArray() ? element.getAsJsonArray().get(0).getAsJsonObject() : element.getAsJsonObject();
    }

    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    /** key, or <prefix>_key as TF, JS and WT forms name it. */
    private static String pick(JsonObject form, String prefix, String key) {
        return str(form, key).isEmpty() ? str(form, prefix + "_" + key) : str(form, key);
    }

    private static JsonObject named(String name) {
        JsonObject object = new JsonObject();
        object.addProperty("Name", name);
        return object;
    }

    private static long nextId(JsonArray list, String key) {
        long max = 0;
        for (JsonElement e : list) {
            try {
                max = Math.max(max, Long.parseLong(str(e.getAsJsonObject(), key)));
            } catch (NumberFormatException ignored) {
                // local ids that are not numbers take no part
            }
        }
        return max + 1;
    }

    private static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
