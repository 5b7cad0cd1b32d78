/*
 * Stand-in for the weather service that WeatherUtil asks (m.weather.com.cn/data/CODE.html for the
 * forecast, www.weather.com.cn/data/sk/CODE.html for the current temperature). It knows a few cities
 * by code and computes their weather from the code and the date; an unknown code gets the empty page
 * {@code <html></html>}. Tests start it in-process; stubs/hosts points the two host names here.
 */
package com.velnevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WeatherServer {

    private static final Pattern PATH = Pattern.compile("/data/(sk/)?(\\w+)\\.html");
    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private static final String[] SKY = {"晴", "多云", "阴", "阵雨"};
    private static final String[] WIND = {"北风", "东风", "南风", "西风"};

    private final Map<String, String> cities = new HashMap<String, String>();
    private HttpServer server;

    public WeatherServer() {
        cities.put("101010100", "北京");
        cities.put("101020100", "上海");
        cities.put("101280101", "广州");
        cities.put("101280601", "深圳");
        cities.put("101270101", "成都");
        cities.put("101210101", "杭州");
        cities.put("101210401", "宁波");
    }

    /** Listens on a free port of this machine and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        String body;
        if (!m.matches()) {
            body = null;
        } else if (!cities.containsKey(m.group(2))) {
            body = "<html></html>";
        } else if (m.group(1) != null) {
            body = current(m.group(2), LocalDate.now());
        } else {
            body = forecast(m.group(2), LocalDate.now());
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A number from 0 to n-1 that stays the same for one city on one day. */
    private static int pick(String code, LocalDate day, int salt, int n) {
        return Math.floorMod((code + day + salt).hashCode(), n);
    }

    private static int high(String code, LocalDate day) {
        return 8 + pick(code, day, 1, 25);
    }

    private static int low(String code, LocalDate day) {
        return high(code, day) - 4 - pick(code, day, 2, 6);
    }

    private String forecast(String code, LocalDate today) {
        StringBuilder json = new StringBuilder("{\"weatherinfo\":{");
        field(json, "city", cities.get(code));
        field(json, "cityid", code);
        field(json, "week", WEEK[today.getDayOfWeek().getValue() - 1]);
        for (int i = 0; i < 4; i++) {
            LocalDate day = today.plusDays(i);
            int sky = pick(code, day, 3, SKY.length);
            int night = pick(code, day, 4, SKY.length);
            // the second image of a day is 99 when the night looks like the day
            json.append('"').append("img").append(2 * i + 1).append("\":").append(sky).append(',');
            json.append('"').append("img").append(2 * i + 2).append("\":").append(night == sky ? 99 : night).append(',');
            field(json, "temp" + (i + 1), high(code, day) + "℃~" + low(code, day) + "℃");
            field(json, "weather" + (i + 1), night == sky ? SKY[sky] : SKY[sky] + "转" + SKY[night]);
        }
        int high = high(code, today);
        boolean rain = pick(code, today, 3, SKY.length) == 3;
        field(json, "wind1", WIND[pick(code, today, 5, WIND.length)] + (1 + pick(code, today, 6, 5)) + "级");
        field(json, "index_d", high >= 28 ? "炎热" : high >= 20 ? "舒适" : high >= 12 ? "较冷" : "寒冷");
        field(json, "index_uv", rain ? "最弱" : high >= 28 ? "强" : high >= 18 ? "中等" : "弱");
        field(json, "index_xc", rain ? "不宜" : "适宜");
        field(json, "index_tr", rain ? "较适宜" : "适宜");
        field(json, "index_co", rain ? "较不宜" : "适宜");
        field(json, "index_cl", rain ? "不宜" : "适宜");
        field(json, "index_ls", rain ? "不宜" : "基本适宜");
        field(json, "index_ag", high >= 20 ? "易发" : "不易发");
        json.setLength(json.length() - 1);
        return json.append("}}").toString();
    }

    private String current(String code, LocalDate today) {
        int temp = low(code, today) + pick(code, today, 7, high(code, today) - low(code, today) + 1);
        StringBuilder json = new StringBuilder("{\"weatherinfo\":{");
        field(json, "city", cities.get(code));
        field(json, "cityid", code);
        field(json, "temp", Integer.toString(temp));
        json.setLength(json.length() - 1);
        return json.append("}}").toString();
    }

    private static void field(StringBuilder json, String name, String value) {
        json.append('"').append(name).append("\":\"").append(value).append("\",");
    }
}
