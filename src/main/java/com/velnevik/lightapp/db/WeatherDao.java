/*
 * Wraps one SQLite handle for the weather tables. weather_city lists cities with their selected
 * and hot flags, weather_info stores forecast text per city code, weather_show holds the city
 * shown by default, and weather_province receives imported provinces. Reads copy each cursor row
 * into a CityEntity or WeatherInfo and close the cursor before returning. Writes go through
 * execSQL with bound arguments. saveWeatherInfo keeps one forecast row per cycode by choosing
 * between update and insert. The handle is opened in the constructor and must not be used after
 * close().
 */
package com.velnevik.lightapp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnevik.lightapp.data.entity.weather.CityEntity;

import java.util.ArrayList;
import java.util.List;

public class WeatherDao {
    /**
     * Every method uses this one handle; it is opened once in the constructor and released only by
     * close().
     */
    private SQLiteDatabase db;

    public WeatherDao(Context context) {
        // Opens appstore.db at schema version 1 through JQDbHelper; the update, insert and delete
        // methods below also run on the handle obtained here.
        JQDbHelper helper = new JQDbHelper(context, "appstore.db",
                1);
        db = helper.getReadableDatabase();
    }

    //根据城市名称（可以模糊）查询城市
    public List<CityEntity> getCityByName(String cyname) {
        List<CityEntity> list = new ArrayList<CityEntity>();
        // The term is wrapped in % on both sides, so "an" becomes "%an%" and matches any city name
        // that contains it. A null term is concatenated as the text null.
        Cursor cursor = db
                .rawQuery(
                        "select cy_id,cyname,cycode,pcode,cc_id,isSelected from weather_city where cyname like ?",
                        new String[]{"%" + cyname + "%"});
        // Each row becomes a new CityEntity; when nothing matches, the result is an empty list,
        // not null.
        while (cursor.moveToNext()) {
            CityEntity city = new CityEntity();
            city.cy_id = cursor.getInt(cursor.getColumnIndex("cy_id"));
            city.cyname = cursor.getString(cursor.getColumnIndex("cyname"));
            city.cycode = cursor.getString(cursor.getColumnIndex("cycode"));
            city.pcode = cursor.getString(cursor.getColumnIndex("pcode"));
            city.cc_id = cursor.getInt(cursor.getColumnIndex("cc_id"));
            city.isSelected = cursor.getInt(cursor.getColumnIndex("isSelected"));
            list.add(city);
        }
        cursor.close();
        return list;
    }

    public List<CityEntity> getHotCityList() {
        List<CityEntity> list = new ArrayList<CityEntity>();
        // Only rows with isHotCity=1 are returned. importCity writes 0 there, so an imported city
        // appears here only after some other statement sets the flag to 1.
        Cursor cursor = db
                .rawQuery(
                        "select cy_id,cyname,cycode,pcode,cc_id,isSelected from weather_city where isHotCity=1",
                        null);
        while (cursor.moveToNext()) {
            CityEntity city = new CityEntity();
            city.cy_id = cursor.getInt(cursor.getColumnIndex("cy_id"));
            city.cyname = cursor.getString(cursor.getColumnIndex("cyname"));
            city.cycode = cursor.getString(cursor.getColumnIndex("cycode"));
            city.pcode = cursor.getString(cursor.getColumnIndex("pcode"));
            city.cc_id = cursor.getInt(cursor.getColumnIndex("cc_id"));
            city.isSelected = cursor.getInt(cursor.getColumnIndex("isSelected"));
            list.add(city);
        }
        cursor.close();
        return list;
    }

    public void updateCityInfoById(int cy_id, int isSelected) {
        // The order follows the placeholders: isSelected first, then cy_id.
        Object[] params = {isSelected, cy_id};
        db.execSQL("update weather_city set isSelected=? where cy_id=?", params);
    }

    public void updateCityInfoByCycode(String cycode, int isSelected) {
        // The flag is bound as text because the array is String[], unlike updateCityInfoById,
        // which binds the int directly.
        String[] params = {Integer.toString(isSelected), cycode};
        db.execSQL("update weather_city set isSelected=? where cycode=?", params);
    }

    /**
     * This is an upsert keyed on cycode: an existing row is updated in place and keeps its w_id,
     * otherwise a new row is inserted. The check and the write are two separate statements.
     */
    public void saveWeatherInfo(WeatherInfo info) {
        if (isExist(info.cycode)) {
            updateWeatherInfo(info);
        } else {
            insertWeatherInfo(info);
        }
    }

    //根据所属城市代码判断天气信息是否存在
    public boolean isExist(String cycode) {
        Cursor cursor = db.rawQuery(
                "select w_id from weather_info where cycode = ?;",
                new String[]{cycode});
        // Only the row count matters; any count above zero means the forecast exists.
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    public void insertWeatherInfo(WeatherInfo info) {
        // Values follow the column list order; w_id is not supplied, so the table provides it.
        String[] params = {info.cycode, info.detailed, info.day1, info.day2, info.day3, info.life, info.currentTemp, info.uptime};
        db.execSQL("insert into weather_info(cycode,detailed,day1,day2,day3,life,currentTemp,uptime) values (?,?,?,?,?,?,?,?)", params);
    }

    public void updateWeatherInfo(WeatherInfo info) {
        // cycode goes last because it binds the WHERE placeholder; every other stored column is
        // overwritten from the object.
        String[] params = {info.detailed, info.day1, info.day2, info.day3, info.life, info.currentTemp, info.uptime, info.cycode};
        db.execSQL("update weather_info set detailed=?,day1=?,day2=?,day3=?,life=?,currentTemp=?,uptime=? where cycode=?", params);
    }

    public void deleteWeatherInfoById(int w_id) {
        Object[] params = {w_id};
        // Deletes by primary key; a w_id with no row changes nothing.
        db.execSQL("delete  from weather_info where w_id=?", params);
    }

    public List<WeatherInfo> getWeatherInfoList() {
        List<WeatherInfo> list = new ArrayList<WeatherInfo>();
        // Columns are looked up by name, so their order in the table does not matter.
        Cursor cursor = db.rawQuery("select *from weather_info", null);
        while (cursor.moveToNext()) {
            WeatherInfo info = new WeatherInfo();
            info.w_id = cursor.getInt(cursor.getColumnIndex("w_id"));
            info.cycode = cursor.getString(cursor.getColumnIndex("cycode"));
            info.detailed = cursor.getString(cursor.getColumnIndex("detailed"));
            info.day1 = cursor.getString(cursor.getColumnIndex("day1"));
            info.day2 = cursor.getString(cursor.getColumnIndex("day2"));
            info.day3 = cursor.getString(cursor.getColumnIndex("day3"));
            info.life = cursor.getString(cursor.getColumnIndex("life"));
            info.currentTemp = cursor.getString(cursor.getColumnIndex("currentTemp"));
            info.uptime = cursor.getString(cursor.getColumnIndex("uptime"));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    public void updateCurrentWeather(String temp, String cycode) {
        String[] params = {temp, cycode};
        // Only currentTemp changes; the rest of the stored forecast stays as it was.
        db.execSQL("update weather_info set currentTemp=? where cycode=?", params);
    }

    public List<String> getSelectedCityCodeList() {
        List<String> list = new ArrayList<String>();
        // The codes are read from weather_info, so a city is listed once for each stored forecast
        // row, whatever its isSelected flag in weather_city.
        Cursor cursor = db.rawQuery("select cycode from weather_info", null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("cycode")));
        }
        cursor.close();
        return list;
    }

    //获取默认城市的code
    public String getShowCityCode() {
        String cycode = null;
        Cursor cursor = db.rawQuery(
                "select cycode from weather_show", null);
        // Only the first row is read; an empty table leaves the result null.
        if (cursor.moveToNext()) {
            cycode = cursor.getString(cursor.getColumnIndex("cycode"));
        }
        cursor.close();
        return cycode;
    }


    public void saveShowCityCode(String cycode) {
        // Clearing the table first keeps weather_show at a single row, which isHaveShowCity relies
        // on.
        db.execSQL("delete from weather_show", new String[]{});
        String[] params = {cycode};
        db.execSQL("insert into weather_show (cycode) values (?)", params);
    }

    //是否有指定显示的城市
    public boolean isHaveShowCity() {

        Cursor cursor = db.rawQuery("select * from weather_show", null);
        int count = cursor.getCount();
        cursor.close();
        // Exactly one row gives true; zero rows give false.
        return count == 1;
    }

    public WeatherInfo getWeatherInfoByCycode(String cycode) {
        // The object exists before the query runs. A code with no row therefore returns a
        // WeatherInfo with default fields (w_id 0, strings null) rather than null, and if there
        // are several rows the last one wins.
        WeatherInfo info = new WeatherInfo();
        Cursor cursor = db.rawQuery("select *from weather_info where cycode=?", new String[]{cycode});
        while (cursor.moveToNext()) {
            info.w_id = cursor.getInt(cursor.getColumnIndex("w_id"));
            info.cycode = cursor.getString(cursor.getColumnIndex("cycode"));
            info.detailed = cursor.getString(cursor.getColumnIndex("detailed"));
            info.day1 = cursor.getString(cursor.getColumnIndex("day1"));
            info.day2 = cursor.getString(cursor.getColumnIndex("day2"));
            info.day3 = cursor.getString(cursor.getColumnIndex("day3"));
            info.life = cursor.getString(cursor.getColumnIndex("life"));
            info.currentTemp = cursor.getString(cursor.getColumnIndex("currentTemp"));
            info.uptime = cursor.getString(cursor.getColumnIndex("uptime"));
        }
        cursor.close();
        return info;
    }

    public void close() {
        if (db != null) {
            // Any exception from closing is printed and swallowed, so callers never see an error
            // from here.
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void importProvince(String pcode, String pname) {
        Object[] params = {pcode, pname};
        db.execSQL("insert into weather_province(pcode,pname) values (?,?)",
                params);
    }

    public void importCity(String cyname, String cycode, String pcode) {
        // For every imported city, cc_id is fixed to 1 and both isHotCity and isSelected start at
        // 0.
        Object[] params = {cyname, cycode, pcode};
        db.execSQL(
                "insert into weather_city(cyname,cycode,cc_id,pcode,isHotCity,isSelected) values (?,?,1,?,0,0)",
                params);
    }
}
