// The server replacement's uploads: images (cover, screenshots, post images) and files
// posted as multipart forms, and the cloud storage (the BS2 wire format of com.yy.yycloud.bs2:
// whole objects, or uploads in parts, with a token from /bs2Token/userResource); each kept in the
// files folder and served back at the address answered.
package com.selbezo.server;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Uploads {
    static final String BUCKET = "mcresource";

    static void register(LocalServer s) {
        // images: /pub/app/uploadImages(Temporary), parts "uploadImages"
        s.post("/pub/app/uploadImages(Temporary)?", r -> {
            if (r.user() == null) return Json.err(401, "请先登录");
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (Req.Part p : r.parts) {
                if (!p.name.equals("uploadImages")) continue;
                int w = 0, h = 0;
                try {
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.data));
                    if (img != null) {
                        w = img.getWidth();
                        h = img.getHeight();
                    }
                } catch (Exception ignored) {
                    // not an image the JDK reads: its size stays unknown
                }
                if (w == 0) return Json.err(400, "不是图片: " + p.fileName);
                items.add(Json.obj("bigImageUrl", s.saveFile(p.fileName, p.data), "imageTitle", p.fileName,
                        "imageWidth", w, "imageHeight", h, "imageCreateTime", String.valueOf(System.currentTimeMillis())));
            }
            return items.isEmpty() ? Json.err(400, "没有图片") : Json.ok(Json.obj("dataItems", items));
        });
        // files: /pub/app/uploadCommonFilesTemporary, parts "uploadCommonFiles"
        s.post("/pub/app/uploadCommonFiles(Temporary)?", r -> {
            if (r.user() == null) return Json.err(401, "请先登录");
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (Req.Part p : r.parts) {
                if (p.name.equals("uploadCommonFiles")) {
                    items.add(Json.obj("url", s.saveFile(p.fileName, p.data), "objectSize", p.data.length));
                }
            }
            return items.isEmpty() ? Json.err(400, "没有文件") : Json.ok(Json.obj("dataItems", items));
        });

        // the cloud storage: a token for one key, then the object's requests
        s.get(LocalServer.V6 + "/bs2Token/userResource", r -> {
            String token = UUID.randomUUID().toString();
            s.store.add("bs2Tokens", Json.obj("token", token, "key", r.param("fileName", "")));
            return Json.ok(Json.obj("bs2Token", token));
        });
        s.plain(null, "/" + BUCKET + "/(.+)", r -> bs2(s, r));
    }

    private static Object bs2(LocalServer s, Req r) throws Exception {
        String key = r.group(1);
        File object = new File(s.files, BUCKET + "_" + key.replaceAll("[^A-Za-z0-9._-]", "_"));
        if (r.method.equals("GET") && !r.params.containsKey("listparts")) {
            return object.isFile() ? object : status(r, 404, "{}");
        }
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || s.store.first("bs2Tokens", t -> auth.equals(Json.str(t, "token")) && key.equals(Json.str(t, "key"))) == null) {
            return status(r, 403, "{\"error\":\"bad token\"}");
        }
        String upload = r.param("uploadid");
        if (r.method.equals("DELETE")) {
            return object.delete() ? "{}" : status(r, 404, "{}");
        }
        if (r.params.containsKey("uploads")) {
            JsonObject u = s.store.add("bs2Uploads", Json.obj("key", key));
            return Json.obj("uploadid", String.valueOf(Json.num(u, "id")));
        }
        JsonObject u = upload == null ? null : s.store.byId("bs2Uploads", Req.num(upload, -1));
        if (upload != null && (u == null || !key.equals(Json.str(u, "key")))) return status(r, 404, "{\"error\":\"no such upload\"}");
        if (r.params.containsKey("listparts")) {
            return Json.obj("parts", Json.arr(parts(s, upload).keySet()));
        }
        if (r.param("partnumber") != null) {
            Files.write(new File(s.files, "bs2part_" + upload + "_" + r.paramInt("partnumber", 0)).toPath(), r.body);
            return "{}";
        }
        if (r.params.containsKey("complete")) {
            TreeMap<Integer, File> parts = parts(s, upload);
            if (parts.size() != r.paramInt("partcount", -1) || !parts.isEmpty() && parts.lastKey() != parts.size() - 1) {
                return status(r, 400, "{\"error\":\"parts missing\"}");
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (File f : parts.values()) {
                all.write(Files.readAllBytes(f.toPath()));
                f.delete();
            }
            Files.write(object.toPath(), all.toByteArray());
            s.store.remove("bs2Uploads", o -> o == u);
            return "{}";
        }
        if (r.method.equals("PUT")) {
            Files.write(object.toPath(), r.body);
            return "{}";
        }
        return status(r, 400, "{}");
    }

    private static TreeMap<Integer, File> parts(LocalServer s, String upload) {
        TreeMap<Integer, File> parts = new TreeMap<Integer, File>();
        File[] fs = s.files.listFiles();
        String prefix = "bs2part_" + upload + "_";
        for (File f : fs == null ? new File[0] : fs) {
            if (f.getName().startsWith(prefix)) parts.put(Integer.parseInt(f.getName().substring(prefix.length())), f);
        }
        return parts;
    }

    private static Object status(Req r, int code, String body) {
        r.status = code;
        return body;
    }
}
