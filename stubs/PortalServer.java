// STAND-IN for the company's portal, which can't be had here: the SOAP services PortalData.asmx and
// service.asmx and the photo handler UploadHandler.ashx, serving only the methods the app calls.
// Every answer is computed from the crews and work orders of a data file (stubs/portal-data.txt by
// default) and from what earlier calls changed (comments, statuses, completions, uploaded photos).
// Start: java stubs/PortalServer.java [port, default 8089] [data file, default stubs/portal-data.txt]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PortalServer {
    static final String NO_DATE = "12/30/1899";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    static final String[][] CATEGORIES = {{"CONST", "Construction"}, {"MOW", "Grass Cuts"}, {"Clean", "Cleans"},
            {"PPR", "Preservation"}, {"Inspection", "Inspections"}, {"SNOW", "Snow Removal"}};

    static class Order {
        String woNum, crew, category, work, client, lockBox, keyCode, street, city, state, zip, inspLink;
        LocalDate due, start, end, completed, picsStamped;
        double latitude, longitude;
        boolean opened;
        int photos, unstampedPhotos;
        Map<String, byte[]> uploads = new LinkedHashMap<>(); // photo name -> JPEG
        List<String> comments = new ArrayList<>();
        Map<String, String> statuses = new TreeMap<>(); // status id -> time and place it was saved
    }

    final Map<String, String[]> crews = new LinkedHashMap<>(); // id -> userName, password
    final Map<String, Order> orders = new LinkedHashMap<>();
    final LocalDate today = LocalDate.now();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : "stubs/portal-data.txt");
        System.out.println("Portal stand-in on http://127.0.0.1:" + portal.port() + "/");
    }

    public static PortalServer start(int port, String dataFile) throws IOException {
        PortalServer portal = new PortalServer();
        portal.load(dataFile);
        portal.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        portal.server.createContext("/PortalData.asmx", portal::soap);
        portal.server.createContext("/service.asmx", portal::soap);
        portal.server.createContext("/UploadHandler.ashx", portal::upload);
        portal.server.start();
        return portal;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // the photos uploaded for an order, by name
    public synchronized Map<String, byte[]> uploads(String woNum) {
        return new LinkedHashMap<>(orders.get(woNum).uploads);
    }

    public void stop() {
        server.stop(0);
    }

    void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("crew")) {
                crews.put(f[1], new String[]{f[2], f[3]});
            } else if (f[0].equals("order")) {
                Order o = new Order();
                o.woNum = f[1]; o.crew = f[2]; o.category = f[3]; o.work = f[4]; o.client = f[5];
                o.due = day(f[6]); o.start = day(f[7]); o.end = day(f[8]);
                o.lockBox = f[9]; o.keyCode = f[10]; o.street = f[11]; o.city = f[12]; o.state = f[13]; o.zip = f[14];
                o.latitude = Double.parseDouble(f[15]); o.longitude = Double.parseDouble(f[16]);
                o.completed = day(f[17]);
                for (String status : f[18].trim().split(" +")) {
                    if (!status.isEmpty()) o.statuses.put(status, DATE.format(today));
                }
                o.photos = f[19].isEmpty() ? 0 : Integer.parseInt(f[19]);
                o.picsStamped = o.photos > 0 ? o.completed : null;
                o.opened = f[20].equals("yes");
                o.inspLink = f[21];
                if (!f[22].isEmpty()) o.comments.add(f[22]);
                orders.put(o.woNum, o);
            }
        }
    }

    LocalDate day(String offset) {
        return offset.isEmpty() ? null : today.plusDays(Integer.parseInt(offset));
    }

    // A SOAP call: <Method xmlns="http://tempuri.org/"> with a child element per parameter
    synchronized void soap(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Matcher method = Pattern.compile("<(\\w+) xmlns=\"http://tempuri.org/\">(.*)</\\1>", Pattern.DOTALL).matcher(body);
        String name = "", result = "";
        if (method.find()) {
            name = method.group(1);
            Map<String, String> p = new LinkedHashMap<>();
            Matcher param = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(method.group(2));
            while (param.find()) p.put(param.group(1), unescape(param.group(2)));
            result = call(name, p);
        }
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + name + "Response xmlns=\"http://tempuri.org/\">"
                + (result.isEmpty() ? "<" + name + "Result />" : "<" + name + "Result>" + result + "</" + name + "Result>")
                + "</" + name + "Response></soap:Body></soap:Envelope>\n";
        // A body with no recognisable method still gets status 200 here, with an empty Response
        // element under an empty name. SOAP 1.1 reports faults with status 500 and a soap:Fault
        // element.
        send(exchange, "text/xml; charset=utf-8", answer);
    }

    String call(String method, Map<String, String> p) {
        String crew = p.getOrDefault("iCrewID", "");
        boolean knownCrew = crews.containsKey(crew);
        switch (method) {
            case "GetCrewIdByUserCredentials":
                for (Map.Entry<String, String[]> c : crews.entrySet()) {
                    if (c.getValue()[0].equals(p.get("userName")) && c.getValue()[1].equals(p.get("password"))) return c.getKey();
                }
                return "";
            case "GetAllWorkOrderSubTotals":
                return knownCrew ? subTotals(crew) : "";
            case "GetOpenWorkOrdersByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null);
            case "GetNewWorkOrdersByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null && !o.opened);
            case "GetOverDueWorkOrdersByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null && o.due.isBefore(today));
            case "GetDueTodayWorkOrdersByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null && o.due.equals(today));
            case "GetDueTomorrowWorkOrdersByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null && o.due.equals(today.plusDays(1)));
            case "GetFutureWorkOrdersByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null && o.due.isAfter(today.plusDays(1)));
            case "GetCompletedWorkOrdersNeedingPicsByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed != null && o.photos == 0);
            case "GetWorkOrdersByCategoryAndCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null && o.category.equals(p.get("sCategory")));
            case "GetActivePropertiesByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed == null && !o.statuses.isEmpty());
            case "GetClosedPropertiesByCrewID":
                return list(crew, p.get("sOrderBy"), o -> o.completed != null);
            case "GetNearbyWorkOrdersByCrewID":
                return nearby(crew, Double.parseDouble(p.get("Latitude")), Double.parseDouble(p.get("Longitude")),
                        Double.parseDouble(p.get("MilesAway")));
        }
        // the methods about one order
        Order o = orders.get(p.getOrDefault("iGldWoNum", p.getOrDefault("iWorkOrderID", p.getOrDefault("WorkOrderID", ""))));
        if (o == null) return "";
        switch (method) {
            case "RefreshWorkOrderByGldWoNum":
                o.opened = true;
                return "<WorkOrders>" + orderXml(o, "") + "</WorkOrders>";
            case "AllowPortalCompletion":
                return o.photos > 0 ? "Complete" : "Photos must be uploaded before this work order can be completed.";
            case "GetCommentsByWorkOrderID":
                return escape(String.join("\n", o.comments));
            case "InsertComment":
                o.comments.add(p.get("sComment"));
                return "true";
            case "SaveWorkOrderStatus":
                o.statuses.put(p.get("StatusID"), new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US).format(new Date())
                        + " at " + p.get("GEOLocation") + " by crew " + p.get("CrewID"));
                return "true";
            case "SaveSingleWorkOrderComplete":
                o.completed = today;
                return "true";
            case "DateStampByGldWoNum":
                if (o.unstampedPhotos > 0) o.picsStamped = today;
                String stamped = String.valueOf(o.unstampedPhotos);
                o.unstampedPhotos = 0;
                return stamped;
            case "GetInspectionFormLink":
                return escape(o.inspLink);
        }
        return "";
    }

    String subTotals(String crew) {
        List<Order> open = crewOrders(crew, o -> o.completed == null);
        Map<String, Long> counts = new LinkedHashMap<>();
        counts.put("Open", (long) open.size());
        counts.put("New", open.stream().filter(o -> !o.opened).count());
        counts.put("OverDue", open.stream().filter(o -> o.due.isBefore(today)).count());
        counts.put("Due Today", open.stream().filter(o -> o.due.equals(today)).count());
        counts.put("Due Tomorrow", open.stream().filter(o -> o.due.equals(today.plusDays(1))).count());
        counts.put("Due After Tomorrow", open.stream().filter(o -> o.due.isAfter(today.plusDays(1))).count());
        counts.put("Issues", (long) crewOrders(crew, o -> o.completed != null && o.photos == 0).size());
        for (String[] category : CATEGORIES) {
            long n = open.stream().filter(o -> o.category.equals(category[0])).count();
            if (n > 0) counts.put(category[1], n);
        }
        StringBuilder xml = new StringBuilder("<SubTotals>");
        for (Map.Entry<String, Long> c : counts.entrySet()) {
            xml.append("<SubTotal><Title>").append(c.getKey()).append("</Title><Number>").append(c.getValue()).append("</Number></SubTotal>");
        }
        return xml.append("</SubTotals>").toString();
    }

    List<Order> crewOrders(String crew, Predicate<Order> filter) {
        return orders.values().stream().filter(o -> o.crew.equals(crew) && filter.test(o)).collect(Collectors.toList());
    }

    String list(String crew, String orderBy, Predicate<Order> filter) {
        Comparator<Order> byDue = Comparator.comparing(o -> o.due);
        Comparator<Order> sort = "City".equals(orderBy) ? Comparator.comparing(o -> o.city)
                : "State".equals(orderBy) ? Comparator.comparing(o -> o.state)
                : "Zip".equals(orderBy) ? Comparator.comparing(o -> o.zip) : byDue;
        List<Order> found = crewOrders(crew, filter);
        found.sort(sort.thenComparing(byDue).thenComparing(o -> o.woNum));
        return found.isEmpty() ? "" : "<WorkOrders>" + found.stream().map(o -> orderXml(o, "")).collect(Collectors.joining()) + "</WorkOrders>";
    }

    String nearby(String crew, double latitude, double longitude, double milesAway) {
        Map<Order, Double> miles = new LinkedHashMap<>();
        for (Order o : crewOrders(crew, o -> o.completed == null)) miles.put(o, miles(latitude, longitude, o.latitude, o.longitude));
        String xml = miles.entrySet().stream().filter(e -> e.getValue() <= milesAway).sorted(Map.Entry.comparingByValue())
                .map(e -> orderXml(e.getKey(), String.format(Locale.US, "%.1f", e.getValue()))).collect(Collectors.joining());
        return xml.isEmpty() ? "" : "<WorkOrders>" + xml + "</WorkOrders>";
    }

    // great-circle distance in miles
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    String orderXml(Order o, String distance) {
        String[][] fields = {{"GldWoNum", o.woNum}, {"WorkRequired", o.work}, {"ClientName", o.client}, {"DueDate", date(o.due)},
                {"LockBox", o.lockBox}, {"KeyCode", o.keyCode}, {"StartDate", date(o.start)},
                {"CompletionDate", o.completed == null ? "" : date(o.completed)}, {"EndDate", date(o.end)},
                {"PicsArriveDate", date(o.picsStamped)}, {"Comments", String.join("\n", o.comments)},
                {"Street", o.street}, {"City", o.city}, {"State", o.state}, {"Zip", o.zip},
                {"EnRoute", o.statuses.getOrDefault("6", "0")}, {"Arrive", o.statuses.getOrDefault("7", "0")},
                {"Depart", o.statuses.getOrDefault("8", "0")}, {"Distance", distance}};
        StringBuilder xml = new StringBuilder("<WorkOrderResults>");
        for (String[] f : fields) {
            xml.append(f[1].isEmpty() ? "<" + f[0] + " />" : "<" + f[0] + ">" + escape(f[1]) + "</" + f[0] + ">");
        }
        return xml.append("</WorkOrderResults>").toString();
    }

    static String date(LocalDate day) {
        return day == null ? NO_DATE : DATE.format(day);
    }

    // The multipart form of MainActivity.uploadPhoto: the name in 0_RadUAG_fileName, the bytes in file0.
    // The photo is filed under the order named before the first '-' of its name, once 0_RadUAG_finalFileRequest is True.
    synchronized void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)").matcher(part);
            if (headerEnd > 0 && name.find()) {
                parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2));
            }
        }
        String fileName = parts.getOrDefault("0_RadUAG_fileName", "");
        Order o = orders.get(fileName.split("-")[0]);
        String answer = "";
        if (o != null && "True".equals(parts.get("0_RadUAG_finalFileRequest")) && parts.containsKey("file0") && !parts.get("file0").isEmpty()) {
            o.photos++;
            o.unstampedPhotos++;
            o.uploads.put(fileName, parts.get("file0").getBytes(StandardCharsets.ISO_8859_1));
            answer = fileName;
        }
        send(exchange, "text/plain; charset=utf-8", answer);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String contentType, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Numeric character references such as &#38; are left as they are here, where an XML parser
     * would decode them.
     */
    static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
