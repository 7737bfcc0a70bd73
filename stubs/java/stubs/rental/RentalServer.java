// Stand-in for the rental server that net.belteria.rentalmanager's HTTPBackend talks to: a small working
// replacement on this machine. It keeps providers, rental orders, rentals, reservations, free-minute
// credit and photos in memory, answers each endpoint with JSON in the shape HTTPBackend reads, and refuses
// every request without a bearer token except the public provider list.
// Run: mvn -q -o exec:java -Dexec.mainClass=stubs.rental.RentalServer [-Dexec.args=PORT]
package stubs.rental;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.codehaus.jackson.map.ObjectMapper;

public class RentalServer {
    static final int ACTIVE = 1, PAUSED = 2, ENDED = 3;
    static final int RESERVED = 1, CANCELED = 2, USED = 3;
    static final int FREE_MINUTES = 30;
    static final double PRICE_PER_MINUTE = 0.20, VAT_RATE = 19.0;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final Map<String, Map<String, Object>> providers = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Rental> rentals = new LinkedHashMap<>();
    private final Map<Integer, Reservation> reservations = new LinkedHashMap<>();
    private final List<Photo> photos = new ArrayList<>();
    private long nextOrderId = 1000;
    private int nextReservationId = 1;

    static class User {
        final Set<String> registered = new LinkedHashSet<>();
        final Map<String, String> uids = new HashMap<>();
        final Map<String, Integer> freeMinutes = new HashMap<>();
    }

    static class Order {
        String token, providerId, areaId, paymentId, payStatus;
        boolean canceled;
    }

    static class Rental {
        long id;
        String token, providerId, vehicleId, areaId, areaName;
        int vehicleType, state = ACTIVE;
        Object origin, destination;
        OffsetDateTime start, end;
        Map<String, Object> costs;
    }

    static class Reservation {
        int id, vehicleCount, type, state = RESERVED;
        String token, providerId, placeId, placeName;
        OffsetDateTime startsOn, expiresOn;
    }

    record Photo(String token, long orderId, String fileName, byte[] bytes) {}

    /** An answer with an HTTP status and an error object, or thrown to end a request. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public RentalServer(int port) throws IOException {
        addProvider("citybike", "City Bikes", 1, true, 15, 2);
        addProvider("escooter", "E-Scooters", 2, false, 10, 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        // Port 0 lets the system pick a free port, which url() then reports.
        RentalServer server = new RentalServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Rental server stand-in at " + server.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void addProvider(String id, String name, int vehicleType, boolean updateUidCard, int reservationMinutes, int maxVehicles) {
        Map<String, Object> area = new LinkedHashMap<>();
        area.put("operatingAreaId", id + "-centre");
        for (String f : List.of("rent", "unpause", "state", "activeRentals", "open", "credit", "reservation", "cancelReservation", "endRidePhoto"))
            area.put(f, true);
        area.put("endRent", 1);
        area.put("pause", 1);
        area.put("reservationDuration", reservationMinutes);
        area.put("reservationVehicleMaxCount", maxVehicles);
        area.put("updateUidCard", updateUidCard);
        area.put("vehicleType", vehicleType);
        area.put("contact", Map.of("email", "service@" + id + ".example", "phone", "+49 30 1234567", "termsOfCondition", "https://" + id + ".example/terms"));
        Map<String, Object> provider = new LinkedHashMap<>();
        provider.put("rentalProviderId", id);
        provider.put("rentalProviderName", name);
        provider.put("customerType", 1);
        provider.put("active", true);
        provider.put("capabilities", Map.of("register", true, "unregister", true, "operatingAreaCapabilities", List.of(area)));
        providers.put(id, provider);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object answer;
        int status = 200;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (path.equals("/Rental/RentalProviders")) {
                answer = new ArrayList<>(providers.values());
            } else if (token.isEmpty()) {
                throw new Failure(401, "a bearer token is required");
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                @SuppressWarnings("unchecked")
                Map<String, Object> in = body.length == 0 ? Map.of() : mapper.readValue(body, Map.class);
                synchronized (this) {
                    answer = answer(path, token, in);
                }
            }
        } catch (Failure f) {
            status = f.status;
            answer = Map.of("error", Map.of("messageID", f.status, "message", f.getMessage()));
        } catch (RuntimeException | IOException e) {
            status = 400;
            answer = Map.of("error", Map.of("messageID", 400, "message", "bad request: " + e.getMessage()));
        }
        byte[] out = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String path, String token, Map<String, Object> in) {
        User user = users.computeIfAbsent(token, t -> new User());
        switch (path) {
            case "/Rental/UserRentalProviders": {
                List<Object> list = new ArrayList<>();
                for (String id : user.registered) list.add(providers.get(id));
                return list;
            }
            case "/Rental/Register":
                user.registered.add(provider(str(in, "providerId")));
                return Map.of();
            case "/Rental/Unregister":
                if (!user.registered.remove(provider(str(in, "providerId")))) throw new Failure(404, "not registered");
                return Map.of();
            case "/Rental/UpdateUid": {
                String providerId = str(in, "providerId"), uid = str(in, "uid");
                if (!user.registered.contains(providerId)) throw new Failure(403, "not registered with " + providerId);
                if (uid == null || !uid.matches("[0-9A-Fa-f]{8,20}")) throw new Failure(400, "invalid uid card");
                user.uids.put(providerId, uid);
                return Map.of();
            }
            case "/Rental/CreateRentalOrder": return createOrder(token, in);
            case "/Rental/Rent": return Map.of("booking", json(rent(token, in)));
            case "/Rental/ActiveRentals":
                return Map.of("bookings", page(in, rentals.values(), r -> r.token.equals(token) && r.state != ENDED && wanted(in, r.providerId), this::json));
            case "/Rental/HistoricRentals":
                return Map.of("bookings", page(in, rentals.values(), r -> r.token.equals(token) && r.state == ENDED && wanted(in, r.providerId), this::json));
            case "/Rental/DetailedRentalOrder": return Map.of("rentalOrder", json(rental(token, num(in, "orderId"))));
            case "/Rental/Open": {
                Rental r = rental(token, num(in, "orderId"));
                if (r.state != ACTIVE) throw new Failure(409, "rental is not active");
                return Map.of("booking", json(r));
            }
            case "/Rental/State": {
                Rental r = rental(token, num(in, "orderId"));
                return Map.of("state", Map.of("status", r.state == ACTIVE ? "active" : r.state == PAUSED ? "paused" : "ended", "type", r.vehicleType));
            }
            case "/Rental/PauseRent": return Map.of("booking", json(change(token, in, ACTIVE, PAUSED)));
            case "/Rental/UnpauseRent": return Map.of("booking", json(change(token, in, PAUSED, ACTIVE)));
            case "/Rental/EndRent": return Map.of("booking", json(endRent(token, user, in)));
            case "/Rental/Credit": {
                Map<String, Object> out = new HashMap<>();
                out.put("freeTimeInMinutes", user.freeMinutes.getOrDefault(provider(str(in, "rentalProviderId")), FREE_MINUTES));
                out.put("error", null);
                return out;
            }
            case "/Rental/CreateReservation": return Map.of("reservation", json(reserve(token, in)));
            case "/Rental/DetailedReservation": return Map.of("reservation", json(reservation(token, (int) num(in, "reservationId"))));
            case "/Rental/ActiveReservations":
                return Map.of("reservations", page(in, reservations.values(), r -> r.token.equals(token) && r.state == RESERVED && wanted(in, r.providerId), this::json));
            case "/Rental/CancelReservation": {
                Reservation r = reservation(token, (int) num(in, "reservationId"));
                if (r.state != RESERVED) throw new Failure(409, "reservation is not active");
                r.state = CANCELED;
                return Map.of("canceledReservation", Map.of("bookingId", r.id));
            }
            case "/Rental/UploadPhoto": return uploadPhoto(token, in);
            case "/Pdfconverter/RentalInvoice": return Map.of("invoice", invoice(token, in));
            default: throw new Failure(404, "no endpoint " + path);
        }
    }

    private Map<String, Object> createOrder(String token, Map<String, Object> in) {
        Order order;
        long id;
        if (in.get("rentalOrderId") != null) {
            id = num(in, "rentalOrderId");
            order = orders.get(id);
            if (order == null || !order.token.equals(token)) throw new Failure(404, "no order " + id);
        } else {
            id = nextOrderId++;
            order = new Order();
            order.token = token;
            order.providerId = provider(str(in, "rentalProviderId"));
            order.areaId = str(in, "operatingAreaId");
            orders.put(id, order);
        }
        order.canceled = Boolean.TRUE.equals(in.get("isCanceled"));
        order.paymentId = str(in, "paymentId");
        order.payStatus = str(in, "payStatus");
        Map<String, Object> out = new HashMap<>();
        out.put("rentalOrderId", id);
        out.put("redirectUrl", null);
        return out;
    }

    @SuppressWarnings("unchecked")
    private Rental rent(String token, Map<String, Object> in) {
        String orderId = null;
        for (Map<String, Object> option : (List<Map<String, Object>>) in.getOrDefault("commonOption", List.of()))
            if ("RentalOrderId".equals(option.get("key"))) orderId = (String) option.get("value");
        if (orderId == null) throw new Failure(400, "RentalOrderId is missing");
        long id = Long.parseLong(orderId);
        Order order = orders.get(id);
        if (order == null || !order.token.equals(token)) throw new Failure(404, "no order " + id);
        if (order.canceled) throw new Failure(409, "order " + id + " is canceled");
        if (rentals.containsKey(id)) throw new Failure(409, "order " + id + " is already rented");
        String vehicleId = str(in, "vehicleId");
        for (Rental other : rentals.values())
            if (other.state != ENDED && other.vehicleId.equals(vehicleId)) throw new Failure(409, "vehicle " + vehicleId + " is in use");
        if (in.get("reservationId") != null) reservation(token, Integer.parseInt(str(in, "reservationId"))).state = USED;
        Rental r = new Rental();
        r.id = id;
        r.token = token;
        r.providerId = provider(str(in, "rentalProviderId"));
        r.vehicleId = vehicleId;
        r.vehicleType = (int) num(in, "vehicleType");
        r.areaId = str(in, "operatingAreaId");
        r.areaName = str(in, "operatingAreaName");
        r.origin = in.get("location");
        r.start = now();
        rentals.put(id, r);
        return r;
    }

    private Rental change(String token, Map<String, Object> in, int from, int to) {
        Rental r = rental(token, num(in, "orderId"));
        if (r.state != from) throw new Failure(409, "rental is " + (r.state == ENDED ? "ended" : r.state == PAUSED ? "paused" : "active"));
        r.state = to;
        return r;
    }

    /** Ends a rental: the minutes ridden use the free minutes first, the rest is charged. */
    private Rental endRent(String token, User user, Map<String, Object> in) {
        Rental r = rental(token, num(in, "orderId"));
        if (r.state == ENDED) throw new Failure(409, "rental is ended");
        r.state = ENDED;
        r.end = now();
        r.destination = in.get("location");
        // Partial minutes round up, with at least one minute. For example, 61 seconds gives (61 +
        // 59) / 60 = 2, and 0 seconds gives 1. With 30 free minutes and 35 ridden, 5 are charged
        // and 0 stay free. Then net = 1.00, vat = round(1.00 * 19) / 100 = 0.19 and gross = 1.19.
        long minutes = Math.max(1, (Duration.between(r.start, r.end).getSeconds() + 59) / 60);
        int free = user.freeMinutes.getOrDefault(r.providerId, FREE_MINUTES);
        long charged = Math.max(0, minutes - free);
        user.freeMinutes.put(r.providerId, (int) Math.max(0, free - minutes));
        double net = Math.round(charged * PRICE_PER_MINUTE * 100) / 100.0;
        double vat = Math.round(net * VAT_RATE) / 100.0;
        r.costs = new LinkedHashMap<>(Map.of("currency", "EUR", "netPrice", net, "vatRate", VAT_RATE, "grossPrice", net + vat, "vat", vat));
        return r;
    }

    @SuppressWarnings("unchecked")
    private Reservation reserve(String token, Map<String, Object> in) {
        String providerId = provider(str(in, "rentalProviderId"));
        Map<String, Object> area = ((List<Map<String, Object>>) ((Map<String, Object>) providers.get(providerId).get("capabilities")).get("operatingAreaCapabilities")).get(0);
        Reservation r = new Reservation();
        r.vehicleCount = (int) num(in, "vehicleCount");
        if (r.vehicleCount < 1 || r.vehicleCount > (Integer) area.get("reservationVehicleMaxCount"))
            throw new Failure(400, "at most " + area.get("reservationVehicleMaxCount") + " vehicles can be reserved");
        r.startsOn = OffsetDateTime.parse(str(in, "start"));
        r.expiresOn = OffsetDateTime.parse(str(in, "end"));
        if (!r.expiresOn.isAfter(r.startsOn)) throw new Failure(400, "the reservation ends before it starts");
        r.id = nextReservationId++;
        r.token = token;
        r.providerId = providerId;
        r.placeId = str(in, "placeId");
        r.placeName = str(in, "operatingAreaName");
        r.type = in.get("vehicleId") != null ? 1 : 2;
        reservations.put(r.id, r);
        return r;
    }

    private Map<String, Object> uploadPhoto(String token, Map<String, Object> in) {
        long orderId = num(in, "rentalOrderId");
        rental(token, orderId);
        Map<String, Object> out = new HashMap<>();
        try {
            byte[] bytes = Base64.getDecoder().decode(str(in, "photo"));
            // The number in the name counts all stored photos, not only this order's, so the third
            // photo overall for order 1001 is named order-1001-3.jpg. A photo that decodes to zero
            // bytes is still stored but reported as unsuccessful.
            String fileName = "order-" + orderId + "-" + (photos.size() + 1) + ".jpg";
            photos.add(new Photo(token, orderId, fileName, bytes));
            out.put("success", bytes.length > 0);
            out.put("fileName", bytes.length > 0 ? fileName : null);
        } catch (IllegalArgumentException e) {
            out.put("success", false);
            out.put("fileName", null);
        }
        return out;
    }

    /** A one-page PDF listing the costs of the given ended rentals, Base64-encoded. */
    @SuppressWarnings("unchecked")
    private String invoice(String token, Map<String, Object> in) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL (Invoice) Tj T*");
        for (Object o : (List<Object>) in.get("ticketOrderId")) {
            Rental r = rental(token, ((Number) o).longValue());
            if (r.state != ENDED) throw new Failure(409, "rental " + r.id + " is not ended");
            text.append(" (Order ").append(r.id).append(", ").append(r.providerId).append(": ")
                .append(String.format(java.util.Locale.ROOT, "%.2f", (Double) r.costs.get("grossPrice"))).append(" EUR) Tj T*");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry is the current length of pdf, which is the object's byte offset
            // because ISO-8859-1 writes one byte per character. start likewise records where the
            // xref table begins, for startxref.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return Base64.getEncoder().encodeToString(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private Map<String, Object> json(Rental r) {
        Map<String, Object> vehicle = new LinkedHashMap<>();
        vehicle.put("id", r.vehicleId);
        vehicle.put("code", r.vehicleId);
        vehicle.put("operatingAreaId", r.areaId);
        vehicle.put("operatingAreaName", r.areaName);
        vehicle.put("vehicleType", r.vehicleType);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.id);
        out.put("externalRentalCode", r.vehicleId);
        out.put("externalRentalId", "R" + r.id);
        out.put("rentalProvider", providers.get(r.providerId));
        out.put("origin", r.origin);
        out.put("destination", r.destination);
        out.put("vehicle", vehicle);
        out.put("startingTime", r.start.toString());
        out.put("endingTime", r.end == null ? null : r.end.toString());
        out.put("rentalState", r.state);
        out.put("costs", r.costs);
        return out;
    }

    private Map<String, Object> json(Reservation r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.id);
        out.put("placeId", r.placeId);
        out.put("placeName", r.placeName);
        out.put("vehicleCount", r.vehicleCount);
        out.put("rentalProvider", providers.get(r.providerId));
        out.put("reservationType", r.type);
        out.put("reservationState", r.state);
        out.put("startsOn", r.startsOn.toString());
        out.put("expiresOn", r.expiresOn.toString());
        return out;
    }

    private Rental rental(String token, long orderId) {
        Rental r = rentals.get(orderId);
        if (r == null || !r.token.equals(token)) throw new Failure(404, "no rental for order " + orderId);
        return r;
    }

    private Reservation reservation(String token, int id) {
        Reservation r = reservations.get(id);
        if (r == null || !r.token.equals(token)) throw new Failure(404, "no reservation " + id);
        return r;
    }

    private String provider(String id) {
        if (!providers.containsKey(id)) throw new Failure(404, "no provider " + id);
        return id;
    }

    /** The entries from "index" on, at most "maxNumber" of them, of the wanted providers ("providerIds", all when absent). */
    private <T> List<Object> page(Map<String, Object> in, Iterable<T> all, Predicate<T> keep, java.util.function.Function<T, Object> toJson) {
        List<Object> out = new ArrayList<>();
        // Both index and maxNumber are required, since num throws 400 when either is missing. Only
        // entries that pass keep are counted, so index 2 and maxNumber 3 over six matches return
        // the third to fifth.
        long skip = num(in, "index"), max = num(in, "maxNumber");
        for (T t : all) {
            if (!keep.test(t)) continue;
            if (skip > 0) skip--;
            else if (out.size() < max) out.add(toJson.apply(t));
        }
        return out;
    }

    private static boolean wanted(Map<String, Object> in, String providerId) {
        Object ids = in.get("providerIds");
        return ids == null || ((List<?>) ids).contains(providerId);
    }

    private static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? null : v.toString();
    }

    private static long num(Map<String, Object> in, String key) {
        Object v = in.get(key);
        if (!(v instanceof Number)) throw new Failure(400, key + " is missing");
        return ((Number) v).longValue();
    }

    private static OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }
}
