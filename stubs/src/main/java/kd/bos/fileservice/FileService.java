/*
 * Stand-in for the platform's file service: the bytes of each uploaded file are kept under a folder
 * of the system temp directory (standin-files/<kind>), at the path the upload names. upload returns
 * the path that getInputStream and delete take back; when attachment paths are encrypted
 * (AttachmentServiceImpl.isEncrptyPath), it returns an encoded form that getRealPath turns back.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import kd.bos.service.attachment.AttachmentServiceImpl;

public class FileService {
    private static final String ENCRYPTED_PREFIX = "/encrypted/";
    private final File root;

    FileService(String kind) {
        this.root = new File(System.getProperty("java.io.tmpdir"), "standin-files" + File.separator + kind);
    }

    /** Stores the item's bytes under its path and returns the path (or its encrypted form) to read them back by. */
    public String upload(FileItem item) {
        String path = item.getPath();
        if (item.isCreateNewFileWhenExists()) {
            path = freePath(path);
        }
        File target = file(path);
        target.getParentFile().mkdirs();
        try (InputStream in = item.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (new AttachmentServiceImpl().isEncrptyPath()) {
            return ENCRYPTED_PREFIX + Base64.getUrlEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(file(getRealPath(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(getRealPath(path)).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored path behind a path upload returned (an encrypted one decoded, a plain one as it is). */
    public String getRealPath(String path) {
        if (path.startsWith(ENCRYPTED_PREFIX)) {
            byte[] decoded = Base64.getUrlDecoder().decode(path.substring(ENCRYPTED_PREFIX.length()));
            return new String(decoded, StandardCharsets.UTF_8);
        }
        return path;
    }

    private File file(String path) {
        return new File(root, path.startsWith("/") ? path.substring(1) : path);
    }

    /** The path itself when nothing is stored there yet, else the first "name(n).ext" beside it that is free. */
    private String freePath(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String stem = dot > slash ? path.substring(0, dot) : path;
        String ext = dot > slash ? path.substring(dot) : "";
        String candidate = path;
        for (int n = 1; file(candidate).exists(); n++) {
            candidate = stem + "(" + n + ")" + ext;
        }
        return candidate;
    }
}
