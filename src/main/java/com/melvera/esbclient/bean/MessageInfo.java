/*
 * Carries one outgoing request: the caller's client id, target URI, HTTP method, text input and
 * attachments, all filled through setters before the object is passed to the client. Only fileList
 * has a starting value, an empty ArrayList, so attachments can be added without calling
 * setFileList first.
 */
package com.melvera.esbclient.bean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <b>请求报文和附件</b>
 *
 * @category 通用类
 */
public class MessageInfo {
    private String clientId;
    private String uri;
    private String input;
    private RestMethodType restMethodType;
    /**
     * 附件列表，每个Map为 文件名 -> 文件流
     */
    private List<HashMap<String, InputStream>> fileList = new ArrayList<>();

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public RestMethodType getRestMethodType() {
        return restMethodType;
    }

    public void setRestMethodType(RestMethodType restMethodType) {
        this.restMethodType = restMethodType;
    }

    /**
     * Returns the list itself rather than a copy, so adding to it, as the tests and example do,
     * changes this request directly.
     */
    public List<HashMap<String, InputStream>> getFileList() {
        return fileList;
    }

    public void setFileList(List<HashMap<String, InputStream>> fileList) {
        this.fileList = fileList;
    }
}
