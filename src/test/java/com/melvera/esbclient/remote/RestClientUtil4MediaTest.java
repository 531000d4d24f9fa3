/*
 * Tests RestClientUtil4Media against StubGateway, which is started once for the class on a free
 * port and shared by every test through base. Each test builds a request with message and calls
 * invoke. Text outputs are checked by pattern, since the tests fix only the shape of sn: "1234",
 * the last part of CLIENT_ID, followed by 23 digits. The tests cover attachments sent and echoed
 * back, errors returned as JSON, input checks that throw, and what main prints.
 */
package com.melvera.esbclient.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import com.melvera.esbclient.bean.MessageInfo;
import com.melvera.esbclient.bean.RestMethodType;
import com.melvera.esbclient.bean.ResultInfo;
import com.sun.net.httpserver.HttpServer;
import gateway.StubGateway;

public class RestClientUtil4MediaTest {
    private static final String CLIENT_ID = "foo.bar.client_info.esb-client.1234";
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startGateway() {
        server = StubGateway.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopGateway() {
        server.stop(0);
    }

    /**
     * Adds files attachments named f1.txt to fN.txt, each holding "内容" plus its number in UTF-8;
     * for example, files 2 gives f1.txt with 内容1 and f2.txt with 内容2, and 0 leaves fileList empty.
     */
    private static MessageInfo message(RestMethodType type, String uri, String input, int files) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setClientId(CLIENT_ID);
        messageInfo.setUri(uri);
        messageInfo.setRestMethodType(type);
        messageInfo.setInput(input);
        for (int i = 1; i <= files; i++) {
            HashMap<String, InputStream> file = new HashMap<>();
            file.put("f" + i + ".txt", new ByteArrayInputStream(("内容" + i).getBytes(StandardCharsets.UTF_8)));
            messageInfo.getFileList().add(file);
        }
        return messageInfo;
    }

    /**
     * Reads the whole stream as one UTF-8 string; an empty stream would make next() throw
     * NoSuchElementException.
     */
    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * The input holds a space, quotes and Chinese text, and must come back unchanged apart from
     * each quote escaped as \" in the JSON.
     */
    private static void assertInPath(RestMethodType type) throws Exception {
        String output = RestClientUtil4Media.invoke(message(type, base + "/esb/order", "a \"b\" 订单", 0)).getOutPut();
        assertTrue(output, output.matches("\\{\"sn\":\"1234\\d{23}\",\"rtnCode\":\"0000\",\"method\":\"" + type
                + "\",\"input\":\"a \\\\\"b\\\\\" 订单\"}"));
    }

    @Test
    public void getSendsInputInPath() throws Exception {
        assertInPath(RestMethodType.GET);
        // A null input is accepted for GET and comes back as an empty input, whereas an empty POST
        // input throws in errorsComeBackAsJsonOrThrow.
        String noInput = RestClientUtil4Media.invoke(message(RestMethodType.GET, base + "/esb/order", null, 0)).getOutPut();
        assertTrue(noInput, noInput.endsWith("\"method\":\"GET\",\"input\":\"\"}"));
        // This second server answers 200 with no body (length -1), so an empty reply must give an
        // empty output.
        HttpServer emptyReply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        emptyReply.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        emptyReply.start();
        try {
            String uri = "http://127.0.0.1:" + emptyReply.getAddress().getPort() + "/esb/order";
            assertEquals("", RestClientUtil4Media.invoke(message(RestMethodType.GET, uri, "x", 0)).getOutPut());
        } finally {
            emptyReply.stop(0);
        }
    }

    @Test
    public void deleteSendsInputInPath() throws Exception {
        assertInPath(RestMethodType.DELETE);
    }

    @Test
    public void postSendsAndReceivesAttachments() throws Exception {
        ResultInfo result = RestClientUtil4Media.invoke(message(RestMethodType.POST, base + "/esb/order/", "{\"id\":\"订单\"}", 2));
        assertTrue(result.getOutPut(), result.getOutPut().endsWith("\"method\":\"POST\",\"input\":\"{\\\"id\\\":\\\"订单\\\"}\"}"));
        assertEquals(2, result.getFileMap().size());
        assertEquals("内容1", read(result.getFileMap().get("f1.txt")));
        assertEquals("内容2", read(result.getFileMap().get("f2.txt")));
    }

    @Test
    public void putWithAndWithoutAttachment() throws Exception {
        ResultInfo one = RestClientUtil4Media.invoke(message(RestMethodType.PUT, base + "/esb/order", "x", 1));
        assertTrue(one.getOutPut(), one.getOutPut().endsWith("\"method\":\"PUT\",\"input\":\"x\"}"));
        assertEquals("内容1", read(one.getFileMap().get("f1.txt")));
        ResultInfo none = RestClientUtil4Media.invoke(message(RestMethodType.PUT, base + "/esb/order", "y", 0));
        assertTrue(none.getOutPut(), none.getOutPut().endsWith("\"method\":\"PUT\",\"input\":\"y\"}"));
        assertTrue(none.getFileMap().isEmpty());
    }

    @Test
    public void errorsComeBackAsJsonOrThrow() throws Exception {
        // A path the gateway does not serve yields a JSON error naming the HTTP status instead of
        // an exception.
        String notFound = RestClientUtil4Media.invoke(message(RestMethodType.GET, base + "/other", "x", 0)).getOutPut();
        assertTrue(notFound, notFound.matches("\\{\"sn\":\"1234\\d{23}\",\"rtnCode\":\"-9999\",\"rtnMsg\":\"httpStatus=404\"}"));
        // Six attachments, one more than the limit in the message, also come back as a -9999 JSON
        // reply rather than a throw.
        String tooMany = RestClientUtil4Media.invoke(message(RestMethodType.POST, base + "/esb/order", "x", 6)).getOutPut();
        assertTrue(tooMany, tooMany.endsWith("\"rtnCode\":\"-9999\",\"rtnMsg\":\"一次不能传输多余5个附件!\"}"));

        // Each of these invalid requests must throw with exactly the given message: a blank URI, a
        // clientId of the wrong form, a null method and an empty POST input.
        assertThrows("目标uri不可为空!", message(RestMethodType.GET, " ", "x", 0));
        MessageInfo badClient = message(RestMethodType.GET, base + "/esb/order", "x", 0);
        badClient.setClientId("foo.bar.1234");
        assertThrows("clientId 格式不正确!", badClient);
        assertThrows("请求类型不可为空!", message(null, base + "/esb/order", "x", 0));
        assertThrows("请求报文不可为空!", message(RestMethodType.POST, base + "/esb/order", "", 0));
    }

    /**
     * Any Exception subtype is accepted, so only the message tells the cases apart; nothing thrown
     * fails the test.
     */
    private static void assertThrows(String expected, MessageInfo messageInfo) {
        assertEquals(expected, Assert.assertThrows(Exception.class, () -> RestClientUtil4Media.invoke(messageInfo)).getMessage());
    }

    @Test
    public void mainPrintsThousandSixDigitCodes() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is restored in finally, so a failure in main cannot leave later tests
        // printing into the buffer.
        System.setOut(new PrintStream(buffer));
        try {
            RestClientUtil4Media.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the output must be exactly 1000 lines of six digits each.
        assertTrue(buffer.toString().matches("(\\d{6}\\R){1000}"));
    }
}
