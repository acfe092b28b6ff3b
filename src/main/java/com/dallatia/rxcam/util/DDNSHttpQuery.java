/*
 * Looks up a device's addresses on a DDNS server over HTTP. getQueryResult calls connect, which
 * sends a GET for the device ID, waits for it, and on a 200 reply passes the body to xmlParse.
 * xmlParse fills a map with RemoteIP, LocalIP, MediaPort and ChannelNum, and getQueryResult
 * returns the RemoteIP and MediaPort entries. The client, request and response live in fields that
 * each connect call resets, so one instance runs one query at a time.
 */
package com.dallatia.rxcam.util;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DDNSHttpQuery {
	private static final String TAG = DDNSHttpQuery.class.getSimpleName();
	// 获取Home Server设备信息的Servlet
	private final String SERVER = System.getProperty("rxcam.ddns.server", "http://ddns.example");
	private static final String queryStr = "/queryinfo.php?DevID=";

	private HttpClient httpClient;
	private HttpGet httpGet;
	private HttpResponse httpRes;

	/**
	 * 向DDNS Server查询设备信息，解析返回的结果并放入Map中
	 * 
	 * @param deviceID
	 *            设备ID
	 * @param deviceInfo
	 *            解析结果放入此Map中
	 * @return 成功返回0，失败返回-1
	 */
	private int connect(final String deviceID, Map<String, String> deviceInfo) {
		int res = -1;
		httpRes = null;
		httpGet = new HttpGet(SERVER + queryStr + deviceID);
		httpClient = new DefaultHttpClient();
		Runnable httpQuery = new Runnable() {
			public void run() {
				try {
					httpRes = httpClient.execute(httpGet);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// The request runs on its own thread, keeping network I/O off the calling thread as
		// Android requires for the main thread, but join still blocks the caller until the request
		// ends.
		Thread queryThread = new Thread(httpQuery);
		queryThread.start();
		try {
			queryThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			// Restores the interrupt flag so code further up can see it; the method then goes on
			// with whatever httpRes holds.
			Thread.currentThread().interrupt();
		}
		// httpRes stays null when execute threw; a non-200 status or a missing body also leaves
		// res at -1.
		if (httpRes != null) {
			StatusLine sl = httpRes.getStatusLine();
			if (sl == null) {
				Log.i(TAG, "HttpResponse is null");
			} else if (sl.getStatusCode() == HttpStatus.SC_OK) {
				try {
					HttpEntity entity = httpRes.getEntity();
					if (entity != null) {
						String result = EntityUtils.toString(entity).trim();
						xmlParse(result, deviceInfo);
						// Set only after parsing finishes without throwing. A result tag
						// containing Error, or a body under three characters that substring can't
						// cut, lands in a catch with res still -1, though the map may already hold
						// earlier values.
						res = 0;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Closes the connection, read or not, and stops a request still running after an
		// interrupt, so it can't fill in httpRes for a later query.
		httpClient.getConnectionManager().shutdown();
		return res;
	}

	private String eregi_replace(String strFrom, String strTo, String strTarget) {
		String strPattern = "(?i)" + strFrom;
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strTarget);
		if (m.find()) {
			return strTarget.replaceAll(strFrom, strTo);
		} else {
			return strTarget;
		}
	}

	/*
	 * 解析XMl
	 */
	private void xmlParse(String xml, Map<String, String> deviceInfo) throws Exception {
		XmlPullParser xmlParser = Xml.newPullParser();
		/**
		 * 服务器返回的结果如下： <?xml version="1.0" encoding="UTF-8"?> <result>success</result> <DeviceInfo> <ID>7f7e9dd4003f0001</ID>
		 * <LocalIP>192.168.2.32</LocalIP> <MediaPort>5050</MediaPort> <RemoteIP>203.0.113.97</RemoteIP> </DeviceInfo>
		 * 
		 * 可以用Xml.newPullParser()直接处理解析XML文件时，会出现"org.xmlpull.v1.XmlPullParserException: invalid byte 1 of 1-byte UTF-8
		 * sequence"错误， 去掉字符串开头的三个字符即可
		 */
		xmlParser.setInput(new StringReader(xml.substring(3)));

		// Get event type
		int eventType = xmlParser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = "";
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				Log.i(TAG, "start xml document");
				break;
			case XmlPullParser.START_TAG:
				nodeName = xmlParser.getName();
				// An error result stops parsing at that point; tags before it have already been
				// stored.
				if (nodeName.equalsIgnoreCase("result")) {
					String resultStr = xmlParser.nextText();
					if (resultStr.contains("Error")) {
						throw new Exception();
					}
				} else if (nodeName.equalsIgnoreCase("RemoteIP")) {
					String content = xmlParser.nextText();
					deviceInfo.put("RemoteIP", content);
				} else if (nodeName.equalsIgnoreCase("LocalIP")) {
					String content = xmlParser.nextText();
					deviceInfo.put("LocalIP", content);
				} else if (nodeName.equalsIgnoreCase("MediaPort")) {
					String content = xmlParser.nextText();
					deviceInfo.put("MediaPort", content);
				} else if (nodeName.equalsIgnoreCase("ChannelNum")) {
					String content = xmlParser.nextText();
					deviceInfo.put("ChannelNum", content);
				}
				break;

			case XmlPullParser.END_DOCUMENT:
				Log.i(TAG, "end xml document");
				break;
			}
			// nextText leaves the parser on the element's end tag, so this steps past the whole
			// element; unknown tags are skipped, and a repeated tag overwrites its map entry.
			eventType = xmlParser.next();
		}
	}

	/**
	 * 根据设备ID从服务器获取RemoteIP，MediaPort，返回带有IP和端口号的List
	 * 
	 * @param deviceID
	 *            设备ID
	 * @return 返回List<String>，list[0] ---> RemoteIP; list[1] ---> MediaPort
	 */
	public ArrayList<String> getQueryResult(String deviceID) {
		// Null on any failure; on success the list has two entries, but either is null when the
		// reply lacked that tag.
		ArrayList<String> ret = null;
		Map<String, String> deviceInfo = new HashMap<String, String>();
		if (connect(deviceID, deviceInfo) != -1) {
			ret = new ArrayList<String>();
			ret.add(deviceInfo.get("RemoteIP"));
			ret.add(deviceInfo.get("MediaPort"));
		}
		return ret;
	}
}
