/*
 * Checks HTTPUtil's GET and POST helpers against the back-end replacement that AppDriver drives.
 * Each test logs a user in, sends a request, parses the reply body as JSON, and then reads back
 * what the server recorded for that path to compare the method, parameters and headers.
 * nonceOfSigned is the shared check that ties the token header to the stored token and the sign
 * header to the nonce. The expired-session test overwrites the stored token before sending, so it
 * depends on setUp having logged in first.
 */
package com.gardevik.gtxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gardevik.gtxl.util.GECConfig;
import com.gardevik.gtxl.util.GECUtil;
import com.gardevik.gtxl.util.HTTPUtil;
import com.gardevik.webapp.core.util.Base64;
import com.gardevik.webapp.core.util.CipherUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HTTPUtil's requests reach the back-end replacement with the parameters and the token, nonce and sign headers,
 * and the answer is read back. Every response is read to its end, since the shared client pools its connections.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPUtilTest {

	/**
	 * Context from which GECUtil reads and writes the stored token; it is taken afresh for each
	 * test.
	 */
	private Application app;

	@Before
	public void setUp() {
		// The login comes first, so a token is stored before any request builds its headers.
		AppDriver.loginAs("zhangwei", "e1");
		app = RuntimeEnvironment.getApplication();
	}

	/** The headers arrived with the stored token and a sign that is the nonce encrypted, as the server checks it. */
	private String nonceOfSigned(com.alibaba.fastjson.JSONObject request) throws Exception {
		// The recorded request holds the headers under "headers" and the query or form fields
		// under "params"; a missing key makes the calls below fail with a null.
		com.alibaba.fastjson.JSONObject headers = request.getJSONObject("headers");
		assertEquals(GECUtil.getToken(app), headers.getString("token"));
		// The sign is recomputed here from the received nonce with the same CipherUtil and Base64
		// calls, so any change in how requests are signed shows up as a mismatch.
		assertEquals(Base64.encodeToString(CipherUtil.encryption(headers.getString("nonce").getBytes())), headers.getString("sign"));
		// The nonce is returned so that a caller can compare it with the nonce of a later request.
		return headers.getString("nonce");
	}

	/**
	 * Turns the named recorded parameters into "key=value" pairs, in the order of keys and joined
	 * by single spaces; keys a and b with values 1 and 2 give "a=1 b=2", and a key the server did
	 * not get gives "a=null".
	 */
	private static String params(com.alibaba.fastjson.JSONObject request, String... keys) {
		StringBuilder out = new StringBuilder();
		for (String key : keys) {
			out.append(key).append('=').append(request.getJSONObject("params").getString(key)).append(' ');
		}
		// trim removes only the space after the last pair; spaces inside a value, as in the note,
		// stay.
		return out.toString().trim();
	}

	@Test
	public void getSendsQueryAndSignedHeadersAndReadsTheAnswer() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("employeeId", "e1");
		params.put("page", "1");
		params.put("accessType", GECConfig.accessType);
		// The note holds a space, an ampersand and non-ASCII text, so it matches below only if the
		// query is encoded on the way out and decoded by the server.
		params.put("note", "滨江 花园&二期");
		HttpResponse response = HTTPUtil.doGetRequest(app, GECConfig.JDKHost + GECConfig.getProjectsFromVPM, params);
		assertTrue(HTTPUtil.isResponseSuccess(response));
		JSONObject answer = new JSONObject(HTTPUtil.getStringFromRespones(response));
		JSONArray projects = answer.getJSONArray("data");
		// The fixture answers five projects for this employee.
		assertEquals(5, projects.length());
		assertEquals("滨江花园二期", projects.getJSONObject(0).getString("name"));

		// lastReceived looks a request up by the last piece of its path, here the endpoint name.
		com.alibaba.fastjson.JSONObject seen = AppDriver.server.lastReceived(GECConfig.getProjectsFromVPM);
		assertEquals("GET", seen.getString("method"));
		assertEquals("employeeId=e1 page=1 accessType=app note=滨江 花园&二期", params(seen, "employeeId", "page", "accessType", "note"));
		String nonce = nonceOfSigned(seen);

		// Without parameters the address goes as it is (file and photo downloads); a new nonce each time.
		response = HTTPUtil.doGetRequest(app, GECConfig.host + GECConfig.downloadHeadUrl + "e1", null);
		assertTrue(HTTPUtil.isResponseSuccess(response));
		// Bytes 1 to 3 of any PNG file spell "PNG"; ISO-8859-1 maps each byte to one char.
		// toByteArray also reads the entity to its end.
		assertEquals("PNG", new String(EntityUtils.toByteArray(response.getEntity()), 1, 3, "ISO-8859-1"));
		seen = AppDriver.server.lastReceived("e1");
		assertEquals("/vip/head/e1", seen.getString("path"));
		// Each request gets its own nonce, so reusing one would fail here.
		assertNotEquals(nonce, seen.getJSONObject("headers").getString("nonce"));
	}

	@Test
	public void postSendsTheParamsTextWithSignedHeadersAndReadsTheAnswer() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("customerId", "c1");
		params.put("employeeId", "e1");
		params.put("platform", "VV_AD");
		HttpResponse response = HTTPUtil.doPostRequstContent(app, GECConfig.host + GECConfig.getServiceUserInfo,
				HTTPUtil.doChangeParamsToContent(params));
		assertTrue(HTTPUtil.isResponseSuccess(response));
		JSONObject answer = new JSONObject(HTTPUtil.getStringFromRespones(response));
		assertTrue(answer.getBoolean("success"));
		assertEquals("陈静", answer.getJSONObject("rightBackJson").getString("name"));

		com.alibaba.fastjson.JSONObject seen = AppDriver.server.lastReceived(GECConfig.getServiceUserInfo);
		assertEquals("POST", seen.getString("method"));
		assertEquals("customerId=c1 employeeId=e1 platform=VV_AD", params(seen, "customerId", "employeeId", "platform"));
		nonceOfSigned(seen);
	}

	@Test
	public void aTokenTheServerDoesNotKnowIsAnExpiredSession() throws Exception {
		// A token the server never issued.
		GECUtil.storeToken("expired", app);
		HttpResponse response = HTTPUtil.doGetRequest(app, GECConfig.JDKHost + GECConfig.getProjectsFromVPM,
				new LinkedHashMap<String, String>());
		// The reply counts as expired and not successful, yet its body still parses, with success
		// false.
		assertTrue(HTTPUtil.isSessionExpired(response));
		assertFalse(HTTPUtil.isResponseSuccess(response));
		assertFalse(new JSONObject(HTTPUtil.getStringFromRespones(response)).getBoolean("success"));
	}
}
