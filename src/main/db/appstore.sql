-- The prebuilt database res/raw/appstore that CheckDB installs as appstore.db (build/android.sh makes it).
CREATE TABLE message_info (m_id INTEGER PRIMARY KEY AUTOINCREMENT, mtitle TEXT, mcontent TEXT, mdate TEXT,
    isRead INTEGER DEFAULT 0, systemMsg TEXT, mtype TEXT, mmessageID TEXT);
CREATE TABLE weather_province (p_id INTEGER PRIMARY KEY AUTOINCREMENT, pcode TEXT, pname TEXT);
CREATE TABLE weather_city (cy_id INTEGER PRIMARY KEY AUTOINCREMENT, cyname TEXT, cycode TEXT, cc_id INTEGER,
    pcode TEXT, isHotCity INTEGER DEFAULT 0, isSelected INTEGER DEFAULT 0);
CREATE TABLE weather_info (w_id INTEGER PRIMARY KEY AUTOINCREMENT, cycode TEXT, detailed TEXT, day1 TEXT,
    day2 TEXT, day3 TEXT, life TEXT, currentTemp TEXT, uptime TEXT);
CREATE TABLE weather_show (cycode TEXT);
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

INSERT INTO weather_province (pcode, pname) VALUES ('10101', '北京'), ('10102', '上海'), ('10128', '广东'),
    ('10127', '四川'), ('10121', '浙江');
INSERT INTO weather_city (cyname, cycode, cc_id, pcode, isHotCity, isSelected) VALUES
    ('北京', '101010100', 1, '10101', 1, 0),
    ('上海', '101020100', 1, '10102', 1, 0),
    ('广州', '101280101', 1, '10128', 1, 0),
    ('深圳', '101280601', 1, '10128', 1, 0),
    ('成都', '101270101', 1, '10127', 0, 0),
    ('杭州', '101210101', 1, '10121', 0, 0),
    ('宁波', '101210401', 1, '10121', 0, 0);
