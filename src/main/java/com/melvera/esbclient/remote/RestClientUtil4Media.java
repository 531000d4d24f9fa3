/*
 * Sends one request through an HTTP authentication gateway with Jersey and turns the reply into a
 * ResultInfo. invoke builds a serial number from the client id, checks and normalizes the message
 * with validateMessageInfo, and sets the auth headers. It then sends GET/DELETE with the input in
 * the path, or PUT/POST as multipart with attached streams. Failures in sending or parsing become
 * a "-9999" JSON output, and the serial number is spliced into any non-empty result. Validation
 * errors are thrown to the caller, because validateMessageInfo runs before the try block.
 */
package com.melvera.esbclient.remote;

import com.melvera.esbclient.bean.MessageInfo;
import com.melvera.esbclient.bean.RestMethodType;
import com.melvera.esbclient.bean.ResultInfo;
import com.melvera.esbclient.util.SHAUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;

/**
 * 用于Rest 解析媒体文件（文档）
 *
 * @category 远程服务调用类
 */
public class RestClientUtil4Media {


	/**
	 * Charset for URL-encoding the GET/DELETE input into the path.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Seventeen-digit timestamp, down to milliseconds, used in the serial number.
	 */
	private static final String DEFAULT_PATTERN = "yyyyMMddHHmmssSSS";

	/**
	 * <b>  用于 http统一认证网关 报文下发和返回  </b>
	 *
	 * @param messageInfo 请求和返回的报文和文件流
	 * @return 请求和返回的报文和文件流
	 * @throws Exception 异常信息
	 */
	public static ResultInfo invoke(MessageInfo messageInfo) throws Exception {
		//返回值的对象
		ResultInfo resultInfo = new ResultInfo("", new HashMap<>());
		// sn is built before validation, so it stays null when the client id does not have five
		// dot-separated parts.
		String clientId = messageInfo.getClientId();
		String sn = null;
		if (isClientId(clientId)) {
			// For "a.b.c.d.1234" the prefix is "1234", so sn is "1234" plus 17 timestamp digits
			// plus 6 random digits.
			String prefix = clientId.substring(clientId.lastIndexOf(".") + 1);
			String date = new SimpleDateFormat(DEFAULT_PATTERN).format(new Date());
			String random = generateRandomCode();
			sn = prefix + date + random;
		}
		//判断报文是否合法，不合法返回Exception信息
		validateMessageInfo(messageInfo);
		// Read after validation, which may have added or removed a trailing slash on the uri.
		String uri = messageInfo.getUri();
		String input = messageInfo.getInput() == null ? "" : messageInfo.getInput();
		RestMethodType requestType = messageInfo.getRestMethodType();
		Client client;
		//返回的json格式的 接口返回的json
		String result = null;
		client = ClientBuilder.newBuilder().register(MultiPartFeature.class).build();
		Response response = null;
		FormDataMultiPart part = null;
		//构建请求
		try {
			WebTarget target = null;
			List<HashMap<String, InputStream>> fileList = null;
			//设置报文头中的认证信息
			MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
			headers.add("ClientId", clientId);
			headers.add("sn", sn);
			headers.add("uri", uri);
			// The digest covers the raw input (empty when null), before any URL-encoding below.
			headers.add("secret", SHAUtil.shaEncode(input));
			switch (requestType) {
				case GET:
					// URLEncoder turns spaces into '+', so each '+' is swapped for %20 to suit a
					// path segment; a literal '+' was already encoded as %2B.
					input = URLEncoder.encode(input, DEFAULT_ENCODING).replaceAll("\\+", "%20");
					// Validation ensured the uri ends with '/', so the encoded input becomes the
					// last path segment.
					target = client.target(uri + input);
					response = target.request().headers(headers).get();
					break;
				case DELETE:
					input = URLEncoder.encode(input, DEFAULT_ENCODING).replaceAll("\\+", "%20");
					target = client.target(uri + input);
					response = target.request().headers(headers).delete();
					break;
				case POST:
					part = new FormDataMultiPart();
					fileList = messageInfo.getFileList();

					// More than five maps is rejected; the count is of maps, not of streams inside
					// them.
					if (fileList.size() > 5) {
						throw new Exception("一次不能传输多余5个附件!");
					}
					for (HashMap<String, InputStream> fileMap : fileList) {
						for (String fileName : fileMap.keySet()) {
							InputStream is = fileMap.get(fileName);
							// available() must not exceed 3145728 bytes (3 × 1024 × 1024).
							if (is.available() > 3145728) {
								throw new Exception("附件大小不能超过3M!");
							}
							// Every attachment uses the field name "file", with the map key as its
							// file name.
							part.bodyPart(new StreamDataBodyPart("file", is, fileName));
						}
					}
					// Sends the raw input; validation already rejected an empty input for POST and
					// PUT.
					part.bodyPart(new FormDataBodyPart("input", messageInfo.getInput()));
					target = client.target(uri);
					response = target.request().headers(headers).buildPost(Entity.entity(part, MediaType.MULTIPART_FORM_DATA_TYPE)).invoke();
					break;
				case PUT:
					part = new FormDataMultiPart();
					fileList = messageInfo.getFileList();
					if (fileList.size() > 5) {
						throw new Exception("一次不能传输多余5个附件!");
					}
					for (HashMap<String, InputStream> fileMap : fileList) {
						for (String fileName : fileMap.keySet()) {
							InputStream is = fileMap.get(fileName);
							if (is.available() > 3145728) {
								throw new Exception("附件大小不能超过3M!");
							}
							part.bodyPart(new StreamDataBodyPart("file", is, fileName));
						}
					}
					part.bodyPart(new FormDataBodyPart("input", messageInfo.getInput()));
					target = client.target(uri);
					response = target.request().headers(headers).buildPut(Entity.entity(part, MediaType.MULTIPART_FORM_DATA_TYPE)).invoke();
					break;
			}

			if (response.getStatus() == 200) {
				// Without a content type the body is read as plain text and gets sn added at the
				// end.
				if (response.getMediaType() == null) {
					result = response.readEntity(String.class);
				} else {
					if (response.getMediaType().toString().indexOf("multipart/form-data") != -1) {
						FormDataMultiPart resultForm = response.readEntity(FormDataMultiPart.class);
						//解析body内容
						Map<String, List<FormDataBodyPart>> bodyMap = resultForm.getFields();
						for (String fieldName : bodyMap.keySet()) {
							// Each part of the "output" field overwrites result, so the last
							// part's value is kept.
							if (fieldName.equalsIgnoreCase("output")) {
								List<FormDataBodyPart> dataList = bodyMap.get(fieldName);
								for (FormDataBodyPart p : dataList) {
									result = p.getValueAs(String.class);
								}
								resultInfo.setOutPut(result);
							} else {
								List<FormDataBodyPart> dataList = bodyMap.get(fieldName);
								// Streams of other fields are keyed by their disposition file
								// name; each such field passes a new map to setFileMap.
								HashMap<String, InputStream> fileMap = new HashMap<>();
								for (FormDataBodyPart p : dataList) {
									InputStream is = p.getValueAs(InputStream.class);
									FormDataContentDisposition detail = p.getFormDataContentDisposition();
									fileMap.put(detail.getFileName(), is);
								}
								resultInfo.setFileMap(fileMap);
							}
						}
					} else {
						// Any other type is read as text and gets sn added after the try block.
						result = response.readEntity(String.class);
					}

				}
			} else {
				// Non-200 replies become an error JSON that carries the HTTP status code.
				result = "{\"rtnCode\":\"-9999\",\"rtnMsg\":\"httpStatus=" + response.getStatus() + "\"}";
				resultInfo.setOutPut(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null message into "null". Backslashes and quotes are escaped
			// so the text stays valid inside the JSON string.
			result = "{\"rtnCode\":\"-9999\",\"rtnMsg\":\"" + String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
			resultInfo.setOutPut(result);
		} finally {
			// Closed in finally so the connection, the multipart and the client are freed on every
			// path, including exceptions.
			if (response != null) {
				response.close();
			}
			if (part != null) {
				part.close();
			}
			client.close();
		}
		// The result must start with '{' so sn can be inserted as the first JSON field; an empty
		// or null result leaves the output as it is.
		if (!isEmpty(result)) {
			// With result {"a":1}, the output becomes {"sn":"…","a":1}; a null sn is written as
			// the text null.
			resultInfo.setOutPut(result.substring(0, 1) + "\"sn\":\"" + sn + "\"," + result.substring(1, result.length()));
		}
		return resultInfo;
	}

	/**
	 * <b>  用于 判断此次请求的报文是否合法  </b>
	 *
	 * @param messageInfo 请求和返回的报文和文件流
	 * @throws Exception 异常信息
	 */

	private static void validateMessageInfo(MessageInfo messageInfo) throws Exception {
		// Besides checking, this normalizes the uri on messageInfo, which invoke then reads back.
		String uri = messageInfo.getUri();
		RestMethodType restMethodType = messageInfo.getRestMethodType();
		if (isEmpty(uri)) {
			throw new Exception("目标uri不可为空!");
		}
		if (!isUrl(uri)) {
			throw new Exception("目标uri格式不正确!");
		}
		if (restMethodType == null) {
			throw new Exception("请求类型不可为空!");
		}
		// GET and DELETE need a trailing slash because the input is appended to the path. PUT and
		// POST lose one trailing slash.
		if (restMethodType.toString().equals("GET") || restMethodType.toString().equals("DELETE")) {
			if (!uri.endsWith("/")) {
				messageInfo.setUri(uri + "/");
			}
		} else {
			if (uri.endsWith("/")) {
				messageInfo.setUri(uri.substring(0, uri.length() - 1));
			}
		}

		String clientId = messageInfo.getClientId();
		if (isEmpty(clientId)) {
			throw new Exception("服务消费者唯一标识不能为空!");
		}
		if (!isClientId(clientId)) {
			throw new Exception("clientId 格式不正确!");
		}
		String input = messageInfo.getInput();
		// Only PUT and POST need an input; GET and DELETE may send an empty path segment.
		if (isEmpty(input) && !restMethodType.toString().equals("GET") && !restMethodType.toString().equals("DELETE")) {
			throw new Exception("请求报文不可为空!");
		}

	}

	/**
	 * <b>  用于 进行字符串非空校验  </b>
	 *
	 * @param param 待验证的字符串
	 * @return 是否为空
	 */
	private static boolean isEmpty(String param) {
		// Blank strings, such as "   ", count as empty.
		return param == null || "".equals(param.trim());
	}

	/**
	 * <b>  用于 进行url合法性校验  </b>
	 *
	 * @param str 选项内容
	 * @return 是否为合法的URL
	 */
	private static boolean isUrl(String str) {
		// Needs a scheme of letters followed by "://" and no whitespace anywhere; matches() tests
		// the whole string.
		String regex = "[a-zA-z]+://[^\\s]*";
        return matchRegex(str, regex);
	}

	/**
	 * <b>  用于 判断客户端唯一标识 foo.bar.client_info.esb-client.1234  </b>
	 *
	 * @param str 客户端唯一标识
	 * @return 是否为合法
	 */
	private static boolean isClientId(String str) {
		if (str == null) {
			return false;
		}
		// Only the count of parts is checked. "a.b.c.d.e" passes, and "a.b.c.d." fails because
		// split drops trailing empty strings.
		String[] clientIds = str.split("\\.");
		if (clientIds.length != 5) {
			return false;
		}
		return true;
	}

	/**
	 * <b>  用于 使用正则表达式 进行字符串匹配  </b>
	 *
	 * @param value 原始字符串
	 * @param regex 正则表达式
	 * @return 是否匹配
	 */
	private static boolean matchRegex(String value, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * <b>  用于 生成随机六位数字  </b>
	 *
	 * @return 六位随机数字
	 */
	private static String generateRandomCode() {
		// nextInt(899999) gives 0 to 899998, so the code ranges from 100000 to 999998 and always
		// has six digits.
		return String.valueOf(new Random().nextInt(899999) + 100000);
	}

	/**
	 * For test
	 */
	public static void main(String[] args) {
		// Prints 1000 codes so their range and length can be checked by eye.
		for (int i = 0; i < 1000; i++) {
			System.out.println(generateRandomCode());
		}
	}
}
