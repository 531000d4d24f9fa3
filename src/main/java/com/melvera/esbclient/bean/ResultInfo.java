/*
 * Holds one response: the returned text plus a map from file name to stream for files sent back.
 * Neither has a default value, so fileMap is exactly what the constructor or setter was given.
 */
package com.melvera.esbclient.bean;

import java.io.InputStream;
import java.util.HashMap;

/**
 * <b>返回报文和文件流</b>
 *
 * @category 通用类
 */
public class ResultInfo {
    private String outPut;
    /**
     * 返回的文件，文件名 -> 文件流
     */
    private HashMap<String, InputStream> fileMap;

    public ResultInfo(String outPut, HashMap<String, InputStream> fileMap) {
        this.outPut = outPut;
        this.fileMap = fileMap;
    }

    public String getOutPut() {
        return outPut;
    }

    public void setOutPut(String outPut) {
        this.outPut = outPut;
    }

    public HashMap<String, InputStream> getFileMap() {
        return fileMap;
    }

    public void setFileMap(HashMap<String, InputStream> fileMap) {
        this.fileMap = fileMap;
    }
}
