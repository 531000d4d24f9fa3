package com.melvera.esbclient.bean;

/**
 * <b>HTTP请求方式</b>
 *
 * @category 通用类
 */
public enum RestMethodType {
    /**
     * The four HTTP verbs the client can send; invoke puts input in the URL path for GET and
     * DELETE and in a multipart body for PUT and POST.
     */
    GET, PUT, DELETE, POST
}
