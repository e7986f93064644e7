/*
 * Checks of the app's own helpers: plate type and colour mapping, and OkHttp sending requests to
 * the server named by the pos.server system property. It also checks that an AesUtils payload is
 * accepted by the backend's sign-in, BasePresenter's attach/detach and model creation, and
 * Constant.updateFirst. Tests that change global state, such as the system property or Constant's
 * static arrays, restore it in a finally block.
 */
package com.dorreno.pos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.pages.BaseView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/** The rules of the app's own classes (plate type and colour, URL redirection, AES, presenter base, keyboard order). */
@RunWith(RobolectricTestRunner.class)
public class OwnRulesTest {

    @Test
    public void plateTypeFromThePlateText() {
        // Seven characters give "ord" and eight give "new". The suffixes 学 and 警 give "coach" and
        // "pol", while 应急 and 港 both give "spec".
        assertEquals("ord", CarPlateTypeUtil.getCarPlateType("粤B12345"));
        assertEquals("new", CarPlateTypeUtil.getCarPlateType("粤BD12345"));
        assertEquals("coach", CarPlateTypeUtil.getCarPlateType("粤B1234学"));
        assertEquals("pol", CarPlateTypeUtil.getCarPlateType("粤B1234警"));
        assertEquals("spec", CarPlateTypeUtil.getCarPlateType("粤B1234应急"));
        assertEquals("spec", CarPlateTypeUtil.getCarPlateType("粤Z1234港"));
    }

    @Test
    public void colourCodesAndTheLongestPlateOfEachColour() {
        // mapColor accepts a Chinese name, an English name or a numeric string. An unknown colour
        // (紫) or null falls back to 1.
        assertEquals(5, PlateColorMapUtil.mapColor("绿色"));
        assertEquals(2, PlateColorMapUtil.mapColor("yellow"));
        assertEquals(3, PlateColorMapUtil.mapColor("3"));
        assertEquals(4, PlateColorMapUtil.mapColor("黑"));
        assertEquals(1, PlateColorMapUtil.mapColor("紫"));
        assertEquals(1, PlateColorMapUtil.mapColor(null));
        // Colour codes 5 and 3 allow plates of eight characters, while 1 and 2 allow seven.
        assertEquals(8, PlateColorMapUtil.getMaxPNLen(5));
        assertEquals(8, PlateColorMapUtil.getMaxPNLen(3));
        assertEquals(7, PlateColorMapUtil.getMaxPNLen(1));
        assertEquals(7, PlateColorMapUtil.getMaxPNLen(2));
    }

    /**
     * Stores the status and body in one-element arrays, which the anonymous class can write and
     * the test reads right after the call. A failure becomes an AssertionError.
     */
    private static CallBackUtil.CallBackDefault into(String[] body, int[] status) {
        return new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(Response response) {
                status[0] = response.code();
                try {
                    body[0] = response.body().string();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Test
    public void requestsLandOnPosServerWithPathAndQueryKept() throws Exception {
        // Port 0 lets the system choose a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[] seen = new String[1];
        server.createContext("/", ex -> {
            seen[0] = ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery();
            // 204 with length -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        // Saved so the finally block can restore it, clearing the property if it was unset.
        String before = System.getProperty("pos.server");
        try {
            System.setProperty("pos.server", "http://127.0.0.1:" + server.getAddress().getPort());
            int[] status = new int[1];
            // The scheme, host and port come from pos.server; the assertions prove that only the
            // path and query are carried over.
            OkHttp.okHttpGet("https://api.parking.example/api/pos-end/v1.0.0/exlots",
                    Collections.singletonMap("location", "113.264385,23.129112"), null, into(new String[1], status));
            assertEquals(204, status[0]);
            assertEquals("/api/pos-end/v1.0.0/exlots?location=113.264385,23.129112", seen[0]);
        } finally {
            server.stop(0);
            if (before == null) System.clearProperty("pos.server");
            else System.setProperty("pos.server", before);
        }
    }

    @Test
    public void aesPayloadIsReadByTheBackendDecoder() throws Exception {
        AppHost.services();
        Map<String, String> form = new HashMap<>();
        // The backend decrypts this with AES/ECB/PKCS5Padding. A reply with code 0 that echoes the
        // account shows the app's key and mode match the decoder.
        form.put("data", AesUtils.aesEncode("{\"account\":\"zhangsan\",\"password\":\"123456\"}"));
        String[] body = new String[1];
        OkHttp.okHttpPost("https://api.parking.example/api/pos-end/v1.0.0/signIn", form, null, into(body, new int[1]));
        JSONObject reply = new JSONObject(body[0]);
        assertEquals(body[0], 0, reply.getInt("code"));
        assertEquals("zhangsan", reply.getJSONObject("data").getString("account"));
    }

    @Test
    public void presenterKeepsOneViewUntilDetachedAndMakesItsModelOnce() {
        int[] made = new int[1];
        BasePresenter<BaseView, BaseModel> presenter = new BasePresenter<BaseView, BaseModel>() {
            @Override
            protected BaseModel createModel() {
                made[0]++;
                return new BaseModel() { };
            }
        };
        BaseView view = new BaseView() {
            @Override public void showLoading() { }
            @Override public void dismissLoading() { }
            @Override public void tokenExpired() { }
        };
        // Attaching the same view twice must leave that one view in place.
        presenter.attachView(view);
        presenter.attachView(view);
        assertSame(view, presenter.getView());
        // Two getModel calls return one instance, and the counter shows createModel ran only once.
        assertSame(presenter.getModel(), presenter.getModel());
        assertEquals(1, made[0]);
        presenter.detachView();
        assertNull(presenter.getView());
        assertFalse(presenter.isViewAttached());
    }

    @Test
    public void theChosenProvinceComesFirstOnBothKeyboards() {
        // Saved because updateFirst replaces these static arrays; restored in finally.
        String[] province = Constant.PROVINCE, exProvince = Constant.EX_PROVINCE;
        try {
            // 广东 moves 粤 to the front of both keyboards, keeps the length unchanged and keeps 临.
            Constant.updateFirst("广东");
            assertEquals("粤", Constant.PROVINCE[0]);
            assertEquals("粤", Constant.EX_PROVINCE[0]);
            assertEquals(province.length, Constant.PROVINCE.length);
            assertTrue(Arrays.asList(Constant.PROVINCE).contains("临"));
            String[] now = Constant.PROVINCE;
            // An unknown province leaves the contents unchanged; Arrays.equals compares contents,
            // not identity.
            Constant.updateFirst("火星");
            assertTrue(Arrays.equals(now, Constant.PROVINCE));
        } finally {
            Constant.PROVINCE = province;
            Constant.EX_PROVINCE = exProvince;
        }
    }
}
