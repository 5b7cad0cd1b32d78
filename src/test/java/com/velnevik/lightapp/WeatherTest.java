/*
 * Robolectric tests that drive the weather screens the way a user would: cities are chosen through
 * AddCityActivity, then WeatherActivity, CityManagerActivity and WeatherService are checked
 * against the city rows that WeatherDao keeps. Tests that need weather data call serve first.
 * serve starts a WeatherServer and points the two static URLs of WeatherUtil at the port that
 * start returns. stopServer puts the URLs back after every test, since static fields would
 * otherwise carry one test's port into the next. Helpers read texts out of grid cells and pager
 * pages once layout has made one child per adapter item, and the tests assert on those texts, on
 * toasts and on database rows.
 */
package com.velnevik.lightapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnevik.lightapp.data.entity.weather.DayEntity;
import com.velnevik.lightapp.data.entity.weather.DetailEntity;
import com.velnevik.lightapp.data.entity.weather.LifeEntity;
import com.velnevik.lightapp.db.WeatherDao;
import com.velnevik.lightapp.db.WeatherInfo;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.service.WeatherService;
import com.velnevik.lightapp.util.WeatherUtil;
import com.velnevik.stubs.Host;
import com.velnevik.stubs.WeatherServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * The URLs as they stand when the test instance is built, so stopServer can restore them after
     * serve has overwritten the static fields.
     */
    private final String forecastUrl = WeatherUtil.City_Weather_Url;
    private final String currentUrl = WeatherUtil.Current_Weather_Url;
    /**
     * Stays null unless the test called serve, which is why stopServer checks it before stopping.
     */
    private WeatherServer server;

    /** Starts the stand-in; the host names resolve to this machine through stubs/hosts, the port is free. */
    private void serve() throws Exception {
        server = new WeatherServer();
        int port = server.start();
        // Only the port changes. Both paths end in a slash, so a test appends a city code plus
        // .html, e.g. 101280601.html.
        WeatherUtil.City_Weather_Url = "http://m.weather.com.cn:" + port + "/data/";
        WeatherUtil.Current_Weather_Url = "http://www.weather.com.cn:" + port + "/data/sk/";
    }

    /**
     * Runs after every test, failed ones included, so no later test reads a URL that points at a
     * server already stopped.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        WeatherUtil.City_Weather_Url = forecastUrl;
        WeatherUtil.Current_Weather_Url = currentUrl;
    }

    /** The cities chosen as a user does it: the search, then a tap on the city found. */
    private static void choose(String... names) {
        for (String name : names) {
            // A fresh AddCityActivity is built for each name, because a pick finishes the
            // activity, as addingAHotCityShowsItInTheCityManager asserts.
            AddCityActivity add = Robolectric.buildActivity(AddCityActivity.class).setup().get();
            ((EditText) add.findViewById(R.id.EditText01)).setText(name);
            // Always clicks position 0, so the typed name must make the wanted city the first cell
            // of the filtered grid. The null view and id 0 are only handed on to the item-click
            // listener.
            add.gridView.performItemClick(null, 0, 0);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of one view id in each cell the grid shows. */
    private static List<String> cells(GridView grid, int id) {
        // Layout can lag behind the adapter, and reading earlier would return a short list. With
        // an empty adapter the condition already holds at zero children, so an empty list comes
        // back; the no-match cases of the add-city test rely on this.
        Host.await(() -> grid.getChildCount() == grid.getAdapter().getCount());
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(text(grid.getChildAt(i), id));
        }
        return texts;
    }

    /** The weather page on screen: the pager child where the pager has scrolled to. */
    private static View shownPage(ViewPager pager) {
        // The width must be non-zero as well: before layout every page has left 0, and the scroll
        // match below would return page 0 whatever the current item is.
        Host.await(() -> pager.getChildCount() == pager.getAdapter().getCount() && pager.getWidth() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the one whose left edge equals the pager's scroll offset, e.g.
            // with scrollX 480 it is the child laid out at left 480.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /**
     * Clicks a control that starts an activity and passes the Intent the shadow recorded to
     * Host.show. Callers cast the result to the activity they expect that control to open.
     */
    private static Activity tap(Activity from, int id) {
        from.findViewById(id).performClick();
        return Host.show(shadowOf(from).getNextStartedActivity());
    }

    private static void refresh(Activity manager) {
        // The edit button is the refresh control in these tests. Completion is known only from the
        // success toast, and the failed-city test shows that a city without data ends with a
        // different toast.
        manager.findViewById(R.id.weather_btn_edit).performClick();
        Host.await(() -> "天气更新成功！！".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void longPressAndDelete(GridView grid, String city) {
        // A long press on one cell puts the whole grid in delete mode. The loop checks that every
        // child shows its delete button, the trailing empty cell included.
        grid.getChildAt(0).performLongClick();
        List<String> names = cells(grid, R.id.weather_item2_week);
        for (int i = 0; i < names.size(); i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.city_ib_delete).getVisibility());
        }
        // The cell is found by its shown name, so its position does not matter. For an absent
        // name, indexOf gives -1 and getChildAt then returns null.
        grid.getChildAt(names.indexOf(city)).findViewById(R.id.city_ib_delete).performClick();
    }

    /**
     * Fetches straight from the local server the same JSON the app reads and returns its
     * weatherinfo object, so expected values come from the server rather than being written into
     * the test.
     */
    private static JSONObject ask(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("weatherinfo");
        } finally {
            in.close();
        }
    }

    /**
     * Opens a new DAO on every call and closes it, so the row is read from the database as it
     * stands now. For a deleted city an object still comes back, and the delete test expects its
     * cycode to be null.
     */
    private static WeatherInfo row(String code) {
        WeatherDao dao = new WeatherDao(RuntimeEnvironment.getApplication());
        try {
            return dao.getWeatherInfoByCycode(code);
        } finally {
            dao.close();
        }
    }

    @Test
    public void weatherScreenShowsAPagePerChosenCityAndReopensOnTheCityShownLast() {
        Host.start(null);
        choose("北京", "上海");

        // No server runs in this test, so the page must show the placeholder texts a city has
        // before any refresh.
        ActivityController<WeatherActivity> first = Robolectric.buildActivity(WeatherActivity.class).setup();
        ViewPager pager = (ViewPager) first.get().findViewById(R.id.myviewpager);
        View page = shownPage(pager);
        // One page and one indicator dot for each chosen city, in the order they were chosen.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) first.get().findViewById(R.id.mybottomviewgroup)).getChildCount());
        assertEquals("北京", text(page, R.id.weather_item1_city));
        assertEquals("待同步", text(page, R.id.weather_item1_temp));
        for (int day : new int[] {R.id.weather_item2_1, R.id.weather_item2_2, R.id.weather_item2_3}) {
            assertEquals("无数据", text(page.findViewById(day), R.id.weather_item2_week));
        }

        // The first activity is paused and destroyed before a new one is built, so the restored
        // position can only come from what the first one left behind.
        pager.setCurrentItem(1);
        first.pause().destroy();

        WeatherActivity again = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ViewPager pagerAgain = (ViewPager) again.findViewById(R.id.myviewpager);
        assertEquals("上海", text(shownPage(pagerAgain), R.id.weather_item1_city));
        View dot = ((ViewGroup) again.findViewById(R.id.mybottomviewgroup)).getChildAt(1);
        // The second dot carries the focused drawable, matching the restored page.
        assertEquals(R.drawable.page_indicator_focused, shadowOf(dot.getBackground()).getCreatedFromResId());
    }

    @Test
    public void cityManagerRefreshesTheChosenCitiesAndDeletesOneAfterALongPress() throws Exception {
        serve();
        Host.start(null);
        choose("北京", "上海");
        Activity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        CityManagerActivity manager = (CityManagerActivity) tap(weather, R.id.weather_btn_settingcity);
        // After the chosen cities the manager grid has one extra cell, whose name text is empty.
        assertEquals(Arrays.asList("北京", "上海", ""), cells(manager.gridView, R.id.weather_item2_week));

        refresh(manager);
        List<String> temps = cells(manager.gridView, R.id.weather_item2_maxtemp);
        // The list goes into the failure message. A refreshed maximum temperature is digits
        // followed by a degree sign, e.g. 30°.
        assertTrue(temps.toString(), temps.get(0).matches("\\d+°") && temps.get(1).matches("\\d+°"));
        assertNotEquals("待同步", cells(manager.gridView, R.id.weather_item2_weather).get(0));

        longPressAndDelete(manager.gridView, "北京");
        assertEquals(Arrays.asList("上海"), cells(manager.gridView, R.id.weather_item2_week));
        // After the delete, the city's row no longer carries the city code.
        assertEquals(null, row("101010100").cycode);
    }

    @Test
    public void aRefreshAfterOneWithAFailedCityClosesWhenItsOwnCitiesAnswer() throws Exception {
        serve();
        Host.start(null);
        WeatherDao dao = new WeatherDao(RuntimeEnvironment.getApplication());
        dao.importCity("拉萨", "101140101", "10114"); // a city the weather service has no data for
        dao.close();
        choose("北京", "拉萨");
        CityManagerActivity manager = Robolectric.buildActivity(CityManagerActivity.class).setup().get();

        // This first refresh reports partial failure, because one city gets no data.
        manager.findViewById(R.id.weather_btn_edit).performClick();
        Host.await(() -> "部分天气信息获取失败！！".equals(ShadowToast.getTextOfLatestToast()));
        longPressAndDelete(manager.gridView, "拉萨");
        // The second refresh covers only the remaining city and must end with the success toast,
        // so the earlier failure must not carry over into it.
        refresh(manager);
        assertEquals(Arrays.asList("北京"), cells(manager.gridView, R.id.weather_item2_week));
    }

    @Test
    public void addingAHotCityShowsItInTheCityManager() {
        Host.start(null);
        Activity weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        weather.findViewById(R.id.weather_btn_settingcity).performClick();
        ActivityController<CityManagerActivity> manager = Robolectric.buildActivity(CityManagerActivity.class,
                shadowOf(weather).getNextStartedActivity()).setup();
        GridView grid = manager.get().gridView;
        // The returned list is not checked; the call only makes sure the cells exist before one is
        // clicked.
        cells(grid, R.id.weather_item2_week);
        // With no city chosen yet, the first cell is the one holding the add-city button.
        grid.getChildAt(0).findViewById(R.id.city_ib_addCity).performClick();
        // The manager stays paused while AddCityActivity is in front and resumes after it
        // finishes, as it would on a device. The new city therefore shows only if resuming reloads
        // the grid.
        manager.pause();

        AddCityActivity add = (AddCityActivity) Host.show(shadowOf(manager.get()).getNextStartedActivity());
        // With no name typed, the grid lists the hot cities in this fixed order.
        assertEquals(Arrays.asList("北京", "上海", "广州", "深圳"), cells(add.gridView, R.id.addcity_item_cityName));
        // Picks the third hot city by its position.
        add.gridView.performItemClick(add.gridView.getChildAt(2), 2, 0);
        assertTrue(add.isFinishing());

        manager.resume();
        assertEquals(Arrays.asList("广州", ""), cells(grid, R.id.weather_item2_week));
        // A city that was just added has no weather yet and shows the placeholder.
        assertEquals("待同步", cells(grid, R.id.weather_item2_maxtemp).get(0));
    }

    @Test
    public void weatherServiceRefreshesTheChosenCitiesOnItsTimer() throws Exception {
        serve();
        Host.start(null);
        choose("北京");
        // Under Robolectric the call only records the Intent. The service is then built from that
        // Intent and given one start command.
        LightApplication.startWeatherService(RuntimeEnvironment.getApplication());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class, start).create()
                .startCommand(0, 1);
        try {
            // Runs the timer's task at once instead of waiting out its schedule.
            scheduledTask(service.get().mTimer).run();
            Host.await(() -> row("101010100").currentTemp.matches("\\d+°"));
            // The detailed column holds JSON that parses as a DetailEntity.
            assertEquals("北京", new Gson().fromJson(row("101010100").detailed, DetailEntity.class).city);
        } finally {
            // Tears the service down whatever the outcome of the assertions.
            service.destroy();
        }
    }

    /** The task the timer holds (its first run is a minute away, then every four hours). */
    private static TimerTask scheduledTask(Timer timer) throws Exception {
        // Timer keeps its tasks in a private field named queue, and that object holds a TimerTask
        // array that is also named queue. The JDK uses this array as a heap starting at index 1,
        // so element 1 is the task due next.
        Field queueField = Timer.class.getDeclaredField("queue");
        queueField.setAccessible(true);
        Object queue = queueField.get(timer);
        Field tasks = queue.getClass().getDeclaredField("queue");
        tasks.setAccessible(true);
        return ((TimerTask[]) tasks.get(queue))[1];
    }

    @Test
    public void addCityListsTheHotCitiesWithTheChosenMarkedAndFindsCitiesByName() {
        Host.start(null);
        choose("上海");
        AddCityActivity add = Robolectric.buildActivity(AddCityActivity.class).setup().get();
        TextView noCity = (TextView) add.findViewById(R.id.addctiy_no_city);
        EditText name = (EditText) add.findViewById(R.id.EditText01);

        assertEquals(Arrays.asList("北京", "上海", "广州", "深圳"), cells(add.gridView, R.id.addcity_item_cityName));
        // A hot city that is already chosen shows its mark. The first cell is not chosen and hides
        // its mark as INVISIBLE; the second is chosen and shows it.
        assertEquals(View.INVISIBLE, add.gridView.getChildAt(0).findViewById(R.id.addcity_item_selected).getVisibility());
        assertEquals(View.VISIBLE, add.gridView.getChildAt(1).findViewById(R.id.addcity_item_selected).getVisibility());

        // A single character matches every name that contains it, across the full city table and
        // not only the hot list, which is why a city outside the hot cities appears.
        name.setText("州");
        assertEquals(Arrays.asList("广州", "杭州"), cells(add.gridView, R.id.addcity_item_cityName));
        // The no-city text stays empty while there are matches.
        assertEquals("", noCity.getText().toString());

        name.setText("纽约");
        assertEquals(0, cells(add.gridView, R.id.addcity_item_cityName).size());
        assertEquals("没有找到该城市", noCity.getText().toString());

        // A blank name counts as a search that finds nothing. It does not bring the hot cities
        // back the way an empty field would.
        name.setText(" ");
        assertEquals(0, cells(add.gridView, R.id.addcity_item_cityName).size());
        assertEquals("没有找到该城市", noCity.getText().toString());
    }

    @Test
    public void refreshWritesTheServersForecastAndCurrentTemperatureIntoTheCitysRow() throws Exception {
        serve();
        Host.start(null);
        choose("深圳");
        refresh(Robolectric.buildActivity(CityManagerActivity.class).setup().get());

        // Expected values come from the server's own JSON for this city code, so the test holds
        // for whatever data the server sends.
        JSONObject forecast = ask(WeatherUtil.City_Weather_Url + "101280601.html");
        JSONObject current = ask(WeatherUtil.Current_Weather_Url + "101280601.html");
        WeatherInfo row = row("101280601");
        Gson gson = new Gson();
        DetailEntity today = gson.fromJson(row.detailed, DetailEntity.class);
        assertEquals("深圳", today.city);
        assertEquals(forecast.getString("temp1"), today.temp);
        assertEquals(forecast.getString("weather1"), today.weather);
        assertEquals(forecast.getString("wind1"), today.wind);
        assertEquals(forecast.getString("index_d"), today.dress);
        int img2 = forecast.getInt("img2");
        // The icon is d0 followed by img2, or by img1 when img2 is 99. For example, img1 2 with
        // img2 99 gives d02, and img1 2 with img2 1 gives d01.
        assertEquals("d0" + (img2 == 99 ? forecast.getInt("img1") : img2), today.icon);

        // The three stored days are the weekdays after today, wrapping at the week's end. With
        // today at index 5 they are indexes 6, 0 and 1.
        List<String> week = Arrays.asList("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日");
        int day = week.indexOf(forecast.getString("week"));
        String[] days = {row.day1, row.day2, row.day3};
        for (int i = 0; i < 3; i++) {
            DayEntity next = gson.fromJson(days[i], DayEntity.class);
            assertEquals(week.get((day + i + 1) % 7), next.week);
            // A day's maximum temperature is the part of temp2, temp3 or temp4 before the tilde,
            // so a~b gives a.
            assertEquals(forecast.getString("temp" + (i + 2)).split("~")[0], next.maxtemp);
            assertEquals(forecast.getString("weather" + (i + 2)), next.weather);
        }
        LifeEntity life = gson.fromJson(row.life, LifeEntity.class);
        assertEquals(forecast.getString("index_uv"), life.index_uv);
        assertEquals(forecast.getString("index_ag"), life.index_ag);
        // The current temperature is the server's temp with a degree sign appended.
        assertEquals(current.getString("temp") + "°", row.currentTemp);
        // uptime has the form yyyy-MM-dd HH:mm:ss.
        assertTrue(row.uptime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        View page = shownPage((ViewPager) Robolectric.buildActivity(WeatherActivity.class).setup().get().findViewById(R.id.myviewpager));
        ImageView icon = (ImageView) page.findViewById(R.id.weather_item1_icon);
        // The weather page shows the drawable named b plus the icon, e.g. bd02. getIdentifier
        // returns 0 when no such drawable exists, and that value cannot match a created drawable.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getIdentifier("b" + today.icon, "drawable",
                RuntimeEnvironment.getApplication().getPackageName()), shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deletingTheShownCityShowsTheFirstCityLeft() {
        Host.start(null);
        choose("北京", "上海", "广州");
        ActivityController<WeatherActivity> weather = Robolectric.buildActivity(WeatherActivity.class).setup();
        ((ViewPager) weather.get().findViewById(R.id.myviewpager)).setCurrentItem(1);
        weather.get().findViewById(R.id.weather_btn_settingcity).performClick();
        weather.pause();

        CityManagerActivity manager = (CityManagerActivity) Host.show(shadowOf(weather.get()).getNextStartedActivity());
        longPressAndDelete(manager.gridView, "上海");
        // Go-back is pressed twice while the grid is still in delete mode; the test asserts only
        // the state after both presses.
        manager.findViewById(R.id.weather_ib_goback).performClick();
        manager.findViewById(R.id.weather_ib_goback).performClick();
        assertTrue(manager.isFinishing());

        weather.resume();
        ViewPager pager = (ViewPager) weather.get().findViewById(R.id.myviewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // With the shown city gone, the pager falls back to the first city left rather than to the
        // city that followed it.
        assertEquals("北京", text(shownPage(pager), R.id.weather_item1_city));
    }
}
