/*
 * Sends one SOAP call and returns the text inside the method's Result element. The method name
 * becomes the body element, and each parameter becomes a child element with its value escaped. The
 * envelope is posted with OkHttp and the reply body is trimmed to the Result contents. An empty
 * Result element or an IOException gives "", and a reply with no Result tags is returned whole.
 */
package com.melrivan.asonsvendorportal;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class WebRequestHandler {

    /**
     * Content type for the SOAP 1.1 style envelope built below.
     */
    private static final MediaType XML = MediaType.parse("text/xml;charset=UTF-8");

    static String ReturnStringFromService(String method, LinkedHashMap<String, String> parameters){
        String result = "";
        try {
            String envelope = "";
            envelope = envelope + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<soap:Body>\n";
            envelope = envelope + "<" + method + " xmlns=\"http://tempuri.org/\">\n";
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Keys are written as element names without escaping; a null value comes back null
                // from escapeXml, and concatenation then writes it as the text "null".
                envelope = envelope + "<" + entry.getKey() + ">" + escapeXml(entry.getValue()) + "</" + entry.getKey() + ">\n";
            }
            envelope = envelope + "</" + method + ">\n";
            envelope = envelope + "</soap:Body>\n</soap:Envelope>\n";
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(XML, envelope);
            Request request = new Request.Builder()
                    .url(System.getProperty("portal.data.url", "https://workorders.example/PortalData.asmx"))
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            result = response.body().string();
            if (result.contains("<" + method + "Result />"))
            {
                result = "";
            }
            else if (result.contains("<" + method + "Result>") && result.contains("</" + method + "Result>"))
            {
                // The opening tag is method.length() + 8 characters long, since "<" adds 1 and
                // "Result>" adds 7; for "GetX" the tag "<GetXResult>" has 12 characters, so the
                // substring starts right after it.
                result = result.substring(result.indexOf("<" + method + "Result>") + method.length() + 8);
                result = result.substring(0, result.indexOf("</" + method + "Result>"));
            }
        } catch (IOException e) {
        }
        return result;
    }

    // Escapes markup characters so parameter values cannot alter the SOAP envelope
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so that the "&" in the later "&lt;" and "&gt;" is not escaped
        // again; quote characters are not changed.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
