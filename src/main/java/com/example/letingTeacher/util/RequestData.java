/*
 * Wraps request fields in a fixed TransData XML envelope and returns it gzip-compressed and
 * Base64-encoded by ZipCompress.
 */
package com.example.letingTeacher.util;

import java.io.IOException;

public class RequestData {

    public static String getBase64ZipXml(String imei, String TransCode, String SubTransCode,
                                         String phone, String InputData) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TransData><BaseInfo>" +
                "<TransType>%s</TransType><TransCode>%s</TransCode><SubTransCode>%s</SubTransCode>" +
                "<UserName>%s</UserName><Password></Password><ResultCode></ResultCode><ResultMsg></ResultMsg></BaseInfo>" +
                "<InputData>%s</InputData></TransData>";
        // The five arguments fill the placeholders in order, so imei goes into TransType and phone
        // into UserName, while Password, ResultCode and ResultMsg stay empty.
        String gzip = ZipCompress.zipCompressBase64Encoding(String.format(xml,imei,TransCode,SubTransCode,phone,InputData));
        return gzip;
    }

}
