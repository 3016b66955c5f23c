/*
 * Stand-in for the clinic's backend, which can't be had here: one small HTTP server on 127.0.0.1
 * for every path that the app calls. It keeps its state in memory, seeded from seed.json beside it
 * (appointments and prescriptions by days from today), checks the "Token" header and computes
 * every answer from that state. Start it with: mvn -q exec:java [-Dexec.args=PORT]
 */
package com.brinetec.myappointments.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** The app sends dates both as dd-MM-yyyy and as d-M-yyyy; this reads both. */
    private static final DateTimeFormatter READ_DATE = DateTimeFormatter.ofPattern("d-M-yyyy");
    private static final DateTimeFormatter WRITE_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern CANCEL_PATH = Pattern.compile("/api/v1/cancelAppointment/(\\d+)/?");
    private static final Pattern PRESCRIPTIONS_PATH = Pattern.compile("/api/v1/showPrescription/([^/]+)/");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private JsonObject seed;
    private final Map<String, JsonObject> accountsByToken = new HashMap<>();
    private final Map<String, JsonObject> patients = new HashMap<>();
    private final List<JsonObject> appointments = new ArrayList<>();
    private final List<JsonObject> prescriptions = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private int nextPk;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        reset();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        backend.start();
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Drops every change and loads the seed again. */
    public synchronized void reset() {
        seed = JsonParser.parseReader(new InputStreamReader(BackendServer.class.getResourceAsStream("/seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        accountsByToken.clear();
        patients.clear();
        appointments.clear();
        prescriptions.clear();
        images.clear();
        feedback.clear();
        nextPk = 1;
        for (JsonElement patient : seed.getAsJsonArray("patients"))
            patients.put(patient.getAsJsonObject().get("id").getAsString(), patient.getAsJsonObject());
        for (JsonElement element : seed.getAsJsonArray("appointments")) {
            JsonObject appointment = element.getAsJsonObject().deepCopy();
            appointment.addProperty("pk", nextPk++);
            appointment.addProperty("date", WRITE_DATE.format(LocalDate.now().plusDays(appointment.remove("day").getAsInt())));
            appointments.add(appointment);
        }
        for (JsonElement element : seed.getAsJsonArray("prescriptions")) {
            JsonObject prescription = element.getAsJsonObject().deepCopy();
            prescription.addProperty("date", WRITE_DATE.format(LocalDate.now().plusDays(prescription.remove("day").getAsInt())));
            prescription.add("image", JsonNull.INSTANCE);
            prescriptions.add(prescription);
        }
    }

    /** What the feedback screen sent, in order. */
    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/media/")) {
                int index = Integer.parseInt(path.substring("/media/".length()));
                if (index >= images.size()) {
                    send(exchange, 404, message("detail", "Not found."));
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                reply(exchange, 200, images.get(index));
                return;
            }
            if (path.equals("/api-token-auth/")) {
                send(exchange, 200, login(json(body)));
                return;
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject account = header == null ? null : accountsByToken.get(header.replaceFirst("^Token ", ""));
            if (account == null) {
                send(exchange, 401, message("detail", "Invalid token."));
                return;
            }
            send(exchange, 200, route(exchange, path, body, account));
        } catch (HttpError e) {
            send(exchange, e.status, message("detail", e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 400, message("detail", String.valueOf(e)));
        }
    }

    private JsonElement route(HttpExchange exchange, String path, byte[] body, JsonObject account) throws HttpError {
        String doctor = account.get("doctor").getAsString();
        Matcher cancel = CANCEL_PATH.matcher(path);
        Matcher show = PRESCRIPTIONS_PATH.matcher(path);
        if (cancel.matches())
            return cancelAppointment(cancel.group(1), doctor);
        if (show.matches())
            return prescriptionsByDate(show.group(1));
        switch (path) {
            case "/api/v1/updateEmail/":
                return updateEmail(account, json(body).get("email").getAsString());
            case "/api/v1/dayAppointments/":
                return dayAppointments(doctor, readDate(json(body)));
            case "/api/v1/availableTimeSlots/":
                return slotsOf(doctor(doctor), readDate(json(body)), "timeSlots");
            case "/api/v1/addAppointment/":
                return addAppointment(json(body), doctor);
            case "/api/v1/getTimeSlotsAllDoctors/":
                return allDoctors(readDate(json(body)));
            case "/api/v1/getMedicalProblems/":
                return object("problems", seed.get("problems"));
            case "/api/v1/bookAppointment/":
                return bookAppointment(json(body));
            case "/api/v1/searchAppointments/":
                return search(doctor, json(body).get("search").getAsString());
            case "/api/v1/prescriptions/":
                return upload(exchange, body);
            case "/api/v1/feedback/":
                return keepFeedback(json(body));
            default:
                throw new HttpError(404, "Not found.");
        }
    }

    private JsonObject login(JsonObject credentials) throws HttpError {
        for (JsonElement element : seed.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("username").equals(credentials.get("username"))
                    && account.get("password").equals(credentials.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                accountsByToken.put(token, account);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", token);
                for (String key : new String[]{"email", "name", "speciality"})
                    answer.add(key, account.get(key));
                return answer;
            }
        }
        throw new HttpError(400, "Unable to log in with provided credentials.");
    }

    private JsonObject updateEmail(JsonObject account, String email) {
        for (JsonElement other : seed.getAsJsonArray("accounts"))
            if (other != account && other.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email))
                return message("details", "This email is already in use.");
        account.addProperty("email", email);
        return message("details", "Success");
    }

    private JsonObject dayAppointments(String doctor, LocalDate date) {
        JsonArray result = new JsonArray();
        for (JsonObject appointment : appointments)
            if (appointment.get("doctor").getAsString().equals(doctor) && readDate(appointment).equals(date))
                result.add(row(appointment));
        return object("result", result);
    }

    private JsonObject search(String doctor, String text) {
        JsonArray result = new JsonArray();
        String query = text.toLowerCase();
        for (JsonObject appointment : appointments) {
            JsonObject patient = patients.get(appointment.get("patient").getAsString());
            if (appointment.get("doctor").getAsString().equals(doctor)
                    && (patient.get("name").getAsString().toLowerCase().contains(query)
                    || patient.get("mobileNum").getAsString().contains(query)))
                result.add(row(appointment));
        }
        return object("result", result);
    }

    private JsonObject row(JsonObject appointment) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"pk", "timeSlot", "date", "isCompleted", "problem"})
            row.add(key, appointment.has(key) ? appointment.get(key) : JsonNull.INSTANCE);
        row.add("patient", patients.get(appointment.get("patient").getAsString()));
        return row;
    }

    private JsonObject cancelAppointment(String pk, String doctor) throws HttpError {
        for (Iterator<JsonObject> it = appointments.iterator(); it.hasNext(); ) {
            JsonObject appointment = it.next();
            if (appointment.get("pk").getAsString().equals(pk) && appointment.get("doctor").getAsString().equals(doctor)) {
                it.remove();
                return message("detail", "Success");
            }
        }
        throw new HttpError(404, "Not found.");
    }

    private JsonObject doctor(String id) throws HttpError {
        for (JsonElement doctor : seed.getAsJsonArray("doctors"))
            if (doctor.getAsJsonObject().get("id").getAsString().equals(id))
                return doctor.getAsJsonObject();
        throw new HttpError(400, "No such doctor.");
    }

    /** The doctor's slots on that date, each with its count of appointments; none on the closed day. */
    private JsonObject slotsOf(JsonObject doctor, LocalDate date, String key) {
        JsonArray slots = new JsonArray();
        if (date.getDayOfWeek() != DayOfWeek.valueOf(doctor.get("closedOn").getAsString())) {
            for (JsonElement time : doctor.getAsJsonArray("slots")) {
                int count = 0;
                for (JsonObject appointment : appointments)
                    if (appointment.get("doctor").equals(doctor.get("id")) && readDate(appointment).equals(date)
                            && appointment.get("timeSlot").equals(time))
                        count++;
                JsonObject slot = new JsonObject();
                slot.add("time", time);
                slot.addProperty("count", count);
                slots.add(slot);
            }
        }
        return object(key, slots);
    }

    private JsonObject allDoctors(LocalDate date) {
        JsonArray result = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("doctors")) {
            JsonObject doctor = element.getAsJsonObject();
            JsonObject entry = slotsOf(doctor, date, "timeSlots");
            entry.add("id", doctor.get("id"));
            entry.add("name", doctor.get("name"));
            result.add(entry);
        }
        return object("result", result);
    }

    private boolean offersSlot(JsonObject doctor, LocalDate date, String time) {
        for (JsonElement slot : slotsOf(doctor, date, "slots").getAsJsonArray("slots"))
            if (slot.getAsJsonObject().get("time").getAsString().equals(time))
                return true;
        return false;
    }

    /**
     * Moves the patient's open appointment with this doctor to the new date and time; with
     * fromCompleted (a next appointment) or with none open, adds a new one.
     */
    private JsonObject addAppointment(JsonObject request, String doctor) throws HttpError {
        LocalDate date = readDate(request);
        String patient = request.get("patient").getAsString();
        if (!patients.containsKey(patient) || !offersSlot(doctor(doctor), date, request.get("time").getAsString()))
            return message("details", "This slot is not available.");
        JsonObject appointment = null;
        if (!request.has("fromCompleted"))
            for (JsonObject open : appointments)
                if (open.get("patient").getAsString().equals(patient) && open.get("doctor").getAsString().equals(doctor)
                        && !open.get("isCompleted").getAsBoolean())
                    appointment = open;
        if (appointment == null) {
            appointment = new JsonObject();
            appointment.addProperty("pk", nextPk++);
            appointment.addProperty("patient", Integer.parseInt(patient));
            appointment.addProperty("doctor", Integer.parseInt(doctor));
            appointment.addProperty("isCompleted", false);
            appointments.add(appointment);
        }
        appointment.addProperty("date", WRITE_DATE.format(date));
        appointment.add("timeSlot", request.get("time"));
        appointment.add("problem", request.get("problem"));
        return message("details", "Appointment added successfully.");
    }

    /** A new patient with an appointment with the given doctor. */
    private JsonObject bookAppointment(JsonObject request) throws HttpError {
        LocalDate date = readDate(request);
        JsonObject doctor = doctor(request.get("doctor").getAsString());
        JsonObject answer = new JsonObject();
        if (!offersSlot(doctor, date, request.get("time").getAsString())) {
            answer.addProperty("success", false);
            return answer;
        }
        JsonObject patient = new JsonObject();
        String id = String.valueOf(patients.size() + 1);
        patient.addProperty("id", Integer.parseInt(id));
        for (String key : new String[]{"name", "city", "address", "mobileNum", "sex", "age", "medicalHistory"})
            patient.add(key, request.get(key));
        patients.put(id, patient);
        JsonObject appointment = new JsonObject();
        appointment.addProperty("pk", nextPk++);
        appointment.addProperty("patient", Integer.parseInt(id));
        appointment.add("doctor", doctor.get("id"));
        appointment.addProperty("date", WRITE_DATE.format(date));
        appointment.add("timeSlot", request.get("time"));
        appointment.add("problem", request.has("problem") ? request.get("problem") : JsonNull.INSTANCE);
        appointment.addProperty("isCompleted", false);
        appointments.add(appointment);
        answer.addProperty("success", true);
        return answer;
    }

    /** Keeps a multipart upload's image as a prescription of today, served back under /media/. */
    private JsonObject upload(HttpExchange exchange, byte[] body) throws HttpError {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find())
            throw new HttpError(400, "Multipart form data expected.");
        Map<String, String> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so the image bytes survive the split.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd > 0 && name.find() && name.start() < headersEnd)
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
        }
        String patient = parts.get("patient");
        if (patient == null || !patients.containsKey(patient) || !parts.containsKey("image"))
            throw new HttpError(400, "A known patient and an image are required.");
        images.add(parts.get("image").getBytes(StandardCharsets.ISO_8859_1));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + (images.size() - 1);
        JsonObject prescription = new JsonObject();
        prescription.addProperty("patient", Integer.parseInt(patient));
        prescription.addProperty("date", WRITE_DATE.format(LocalDate.now()));
        prescription.add("prescription", JsonNull.INSTANCE);
        prescription.addProperty("image", url);
        prescriptions.add(prescription);
        JsonObject answer = message("detail", "Success");
        answer.addProperty("image", url);
        return answer;
    }

    /** The patient's prescriptions grouped by date, the newest date first. */
    private JsonObject prescriptionsByDate(String patient) {
        Map<LocalDate, JsonArray> byDate = new LinkedHashMap<>();
        List<JsonObject> sorted = new ArrayList<>(prescriptions);
        sorted.sort((a, b) -> readDate(b).compareTo(readDate(a)));
        for (JsonObject prescription : sorted) {
            if (!prescription.get("patient").getAsString().equals(patient))
                continue;
            JsonObject entry = new JsonObject();
            entry.add("prescription", prescription.get("prescription"));
            entry.add("image", prescription.get("image"));
            byDate.computeIfAbsent(readDate(prescription), d -> new JsonArray()).add(entry);
        }
        JsonObject answer = new JsonObject();
        for (Map.Entry<LocalDate, JsonArray> entry : byDate.entrySet())
            answer.add(WRITE_DATE.format(entry.getKey()), entry.getValue());
        return answer;
    }

    private JsonObject keepFeedback(JsonObject request) throws HttpError {
        if (request.get("subject").getAsString().isEmpty() || request.get("message").getAsString().isEmpty())
            throw new HttpError(400, "Subject and message are required.");
        feedback.add(request);
        return message("detail", "Success");
    }

    private static LocalDate readDate(JsonObject object) {
        return LocalDate.parse(object.get("date").getAsString(), READ_DATE);
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject message(String key, String text) {
        JsonObject object = new JsonObject();
        object.addProperty(key, text);
        return object;
    }

    private void send(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
