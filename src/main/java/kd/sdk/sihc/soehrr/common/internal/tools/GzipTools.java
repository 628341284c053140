/*
 * Turns spreadsheet JSON into the compressed text the *_tag fields and the client exchange
 * (UTF-8, gzip, Base64) and back, and does the same for serialized Java objects passed as custom
 * parameters or kept in a page cache.
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;

public class GzipTools {

    private GzipTools() {
    }

    /** Compresses JSON text; null or empty text is returned as it is. */
    public static String compressJson(String json) {
        if (json == null || json.isEmpty()) {
            return json;
        }
        return Base64.getEncoder().encodeToString(gzip(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** Restores JSON text from compressed text; text that is already plain JSON is returned as it is. */
    public static String uncompressJson(String compressed) {
        if (compressed == null || compressed.isEmpty() || compressed.startsWith("{") || compressed.startsWith("[")) {
            return compressed;
        }
        return new String(gunzip(Base64.getDecoder().decode(compressed)), StandardCharsets.UTF_8);
    }

    /** The workbook in the compressed form sent to the client control. */
    public static String transObjToSpreadJson(JSONObject workbook) {
        return compressJson(workbook.toJSONString());
    }

    /** A Serializable object as compressed text. */
    public static String toByteSerialized(Object object) {
        return Base64.getEncoder().encodeToString(gzip(SerializationUtils.serialize((Serializable) object)));
    }

    /** The object written by toByteSerialized. */
    public static Object deSerializedBytes(String serialized) {
        return SerializationUtils.deserialize(gunzip(Base64.getDecoder().decode(serialized)));
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
