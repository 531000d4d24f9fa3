/*
 * Serves every path under esb/ through Jersey on the JDK HTTP server. GET and DELETE read the
 * input from the last path segment, while POST and PUT read it from the multipart field "input". A
 * secret header that differs from the lowercase hex SHA-1 of that input gets 401. Otherwise the
 * reply is JSON echoing the method and input, wrapped in multipart with each "file" part returned
 * for multipart requests.
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import com.sun.net.httpserver.HttpServer;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * <b>Stand-in for the http统一认证网关, which can't be had here: checks the secret header against the
 * SHA-1 of the input and answers with JSON built from the request, sending attachments back</b>
 *
 * @category 测试类
 */
@Path("esb/{service: .*}")
public class StubGateway {

    /**
     * Starts the gateway on 127.0.0.1; port 0 takes a free port.
     */
    public static HttpServer start(int port) {
        ResourceConfig config = new ResourceConfig(StubGateway.class).register(MultiPartFeature.class);
        return JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config);
    }

    @Context
    private Request request;
    @HeaderParam("secret")
    private String secret;

    @GET
    public Response get(@Context UriInfo uriInfo) throws Exception {
        return inPath(uriInfo);
    }

    @DELETE
    public Response delete(@Context UriInfo uriInfo) throws Exception {
        return inPath(uriInfo);
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response post(FormDataMultiPart form) throws Exception {
        return inBody(form);
    }

    @PUT
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response put(FormDataMultiPart form) throws Exception {
        return inBody(form);
    }

    private Response inPath(UriInfo uriInfo) throws Exception {
        List<PathSegment> segments = uriInfo.getPathSegments();
        return reply(segments.get(segments.size() - 1).getPath(), null);
    }

    private Response inBody(FormDataMultiPart form) throws Exception {
        FormDataBodyPart input = form.getField("input");
        return reply(input == null ? "" : input.getValue(), form.getFields("file"));
    }

    private Response reply(String input, List<FormDataBodyPart> files) throws Exception {
        if (!sha1(input).equals(secret)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        String json = "{\"rtnCode\":\"0000\",\"method\":\"" + request.getMethod() + "\",\"input\":\"" + escape(input) + "\"}";
        if (files == null) {
            return Response.ok(json, MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
        }
        FormDataMultiPart out = new FormDataMultiPart().field("output", json);
        for (FormDataBodyPart file : files) {
            byte[] content = file.getValueAs(byte[].class);
            out.bodyPart(new StreamDataBodyPart("file", new ByteArrayInputStream(content), file.getContentDisposition().getFileName()));
        }
        return Response.ok(out, MediaType.MULTIPART_FORM_DATA_TYPE).build();
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        StringBuilder json = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.toString();
    }
}
