/*
 * Runs the client end to end against a local StubGateway on a free port. It sends a GET whose
 * input travels with the request, then a POST with JSON input and two attachments. It prints the
 * text replies and the content of every returned file. The server is stopped in finally, so it is
 * released even when a call throws.
 */
package com.melvera.esbclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.melvera.esbclient.bean.MessageInfo;
import com.melvera.esbclient.bean.RestMethodType;
import com.melvera.esbclient.bean.ResultInfo;
import com.melvera.esbclient.remote.RestClientUtil4Media;
import com.sun.net.httpserver.HttpServer;
import gateway.StubGateway;

/**
 * <b>示例：对替身网关 GET 一次，POST 两个附件一次</b>
 *
 * @category 示例类
 */
public class Example {

    public static void main(String[] args) throws Exception {
        HttpServer server = StubGateway.start(0);
        // Port 0 let the system pick any free port, so the actual port is read back from the bound
        // address.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/esb/order";
        try {
            MessageInfo get = new MessageInfo();
            get.setClientId("foo.bar.client_info.esb-client.1234");
            get.setUri(uri);
            get.setRestMethodType(RestMethodType.GET);
            get.setInput("订单 42");
            System.out.println(RestClientUtil4Media.invoke(get).getOutPut());

            MessageInfo post = new MessageInfo();
            post.setClientId("foo.bar.client_info.esb-client.1234");
            post.setUri(uri);
            post.setRestMethodType(RestMethodType.POST);
            post.setInput("{\"order\":42}");
            // Each attachment goes into its own single-entry map of name to stream, the shape
            // fileList holds.
            for (String name : new String[]{"a.txt", "b.txt"}) {
                HashMap<String, InputStream> file = new HashMap<>();
                file.put(name, new ByteArrayInputStream(("content of " + name).getBytes(StandardCharsets.UTF_8)));
                post.getFileList().add(file);
            }
            ResultInfo result = RestClientUtil4Media.invoke(post);
            System.out.println(result.getOutPut());
            for (Map.Entry<String, InputStream> file : result.getFileMap().entrySet()) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token.
                System.out.println(file.getKey() + ": " + new Scanner(file.getValue(), "UTF-8").useDelimiter("\\A").next());
            }
        } finally {
            server.stop(0);
        }
    }
}
