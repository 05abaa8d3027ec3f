// Stand-in for the map API (api.map.brinevia.com): its coordinate conversion (/geoconv/v1/) and
// reverse geocoder (/geocoder/v2/) (part of the test-only stand-in server).
package com.android.opo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinate conversion computes WGS-84 (from=1) or GCJ-02 (from=3) to GCJ-02 (to=3) or BD-09
 * (to=5) with the published transform formulas; the geocoder names the nearest place of a small
 * gazetteer of district centres (BD-09), or nothing when the point is far from all of them.
 * Replies carry "status" (0 = ok) and, on failure, "message".
 */
final class MapApi {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	/** Beyond this distance (km) from every known district the geocoder names no place. */
	private static final double MAX_KM = 60;

	/** province, city, district, street, lat, lng (BD-09 district centres). */
	private static final Object[][] PLACES = {
		{"北京市", "北京市", "东城区", "东长安街", 39.9350, 116.4230},
		{"北京市", "北京市", "西城区", "西长安街", 39.9185, 116.3726},
		{"北京市", "北京市", "朝阳区", "朝阳路", 39.9276, 116.4497},
		{"北京市", "北京市", "海淀区", "中关村大街", 39.9653, 116.3044},
		{"上海市", "上海市", "黄浦区", "南京东路", 31.2379, 121.4910},
		{"上海市", "上海市", "浦东新区", "世纪大道", 31.2279, 121.5509},
		{"上海市", "上海市", "徐汇区", "漕溪北路", 31.1947, 121.4436},
		{"天津市", "天津市", "和平区", "南京路", 39.1233, 117.2210},
		{"重庆市", "重庆市", "渝中区", "解放碑步行街", 29.5627, 106.5754},
		{"广东省", "广州市", "天河区", "天河路", 23.1305, 113.3672},
		{"广东省", "广州市", "越秀区", "北京路", 23.1351, 113.2733},
		{"广东省", "深圳市", "福田区", "深南大道", 22.5473, 114.0618},
		{"广东省", "深圳市", "南山区", "科技园路", 22.5390, 113.9367},
		{"浙江省", "杭州市", "西湖区", "文三路", 30.2653, 120.1364},
		{"江苏省", "南京市", "玄武区", "中山路", 32.0545, 118.8036},
		{"湖北省", "武汉市", "武昌区", "中南路", 30.5600, 114.3227},
		{"四川省", "成都市", "武侯区", "人民南路", 30.6484, 104.0495},
		{"陕西省", "西安市", "雁塔区", "长安南路", 34.2196, 108.9546},
		{"福建省", "厦门市", "思明区", "中山路", 24.4855, 118.0894},
		{"湖南省", "长沙市", "岳麓区", "麓山南路", 28.2420, 112.9397},
	};

	void register(StandInServer s) {
		s.route("GET", "/geoconv/v1/?", this::convert);
		s.route("GET", "/geocoder/v2/?", this::geocode);
	}

	private static JSONObject fail(int status, String message) throws JSONException {
		return new JSONObject().put("status", status).put("message", message);
	}

	/** The caller's key: any non-empty ak is accepted. */
	private static JSONObject checkAk(Req req) throws JSONException {
		return req.q("ak").isEmpty() ? fail(101, "AK参数不存在") : null;
	}

	private Object convert(Req req) throws JSONException {
		if (checkAk(req) != null) {
			return checkAk(req);
		}
		int from = req.qInt("from", 1);
		int to = req.qInt("to", 5);
		if (from != 1 && from != 3) {
			return fail(21, "from非法");
		}
		if (to != 3 && to != 5) {
			return fail(22, "to非法");
		}
		String coords = req.q("coords").trim();
		if (coords.isEmpty()) {
			return fail(24, "coords格式非法");
		}
		String[] pairs = coords.split(";");
		if (pairs.length > 100) {
			return fail(25, "coords个数非法，超过限制");
		}
		JSONArray result = new JSONArray();
		for (String pair : pairs) {
			double[] p = parse(pair);
			if (p == null) {
				return fail(24, "coords格式非法");
			}
			double[] c = from == 1 ? wgsToGcj(p[0], p[1]) : p;
			if (to == 5) {
				c = gcjToBd(c[0], c[1]);
			}
			result.put(new JSONObject().put("x", c[0]).put("y", c[1]));
		}
		return new JSONObject().put("status", 0).put("result", result);
	}

	/** "a,b" as two numbers, or null. */
	private static double[] parse(String pair) {
		String[] ab = pair.split(",");
		if (ab.length != 2) {
			return null;
		}
		try {
			return new double[] {Double.parseDouble(ab[0].trim()), Double.parseDouble(ab[1].trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Object geocode(Req req) throws JSONException {
		if (checkAk(req) != null) {
			return checkAk(req);
		}
		double[] p = parse(req.q("location"));
		if (p == null || Math.abs(p[0]) > 90 || Math.abs(p[1]) > 180) {
			return fail(2, "参数错误: location");
		}
		double lat = p[0];
		double lng = p[1];
		Object[] best = null;
		double bestKm = Double.MAX_VALUE;
		for (Object[] place : PLACES) {
			double km = km(lat, lng, (Double) place[4], (Double) place[5]);
			if (km < bestKm) {
				bestKm = km;
				best = place;
			}
		}
		boolean near = best != null && bestKm <= MAX_KM;
		JSONObject comp = new JSONObject();
		comp.put("country", near ? "中国" : "");
		comp.put("province", near ? best[0] : "");
		comp.put("city", near ? best[1] : "");
		comp.put("district", near ? best[2] : "");
		// A real reverse geocoder names the street at the point. Here the street is the fixed one
		// listed for the nearest district centre, and it is given only within 3 km of that centre.
		// Farther out the street stays "", so formatted_address at 138 ends with the district.
		comp.put("street", near && bestKm < 3 ? best[3] : "");
		comp.put("street_number", "");
		JSONObject result = new JSONObject();
		result.put("location", new JSONObject().put("lng", lng).put("lat", lat));
		result.put("formatted_address", near ? "" + best[0] + (best[0].equals(best[1]) ? "" : best[1]) + best[2] + comp.getString("street") : "");
		result.put("addressComponent", comp);
		return new JSONObject().put("status", 0).put("result", result);
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}

	/** WGS-84 to GCJ-02 (points outside China stay as they are). */
	static double[] wgsToGcj(double lng, double lat) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] {lng, lat};
		}
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] {lng + dLng, lat + dLat};
	}

	/** GCJ-02 to BD-09. */
	static double[] gcjToBd(double lng, double lat) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] {z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
