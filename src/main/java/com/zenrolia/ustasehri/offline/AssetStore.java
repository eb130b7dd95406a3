package com.zenrolia.ustasehri.offline;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssetStore {
    private final Context context;
    private final File root;
    private final int build;
    private final Map<String, JSONObject> known = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private final AtomicBoolean updating = new AtomicBoolean();

    AssetStore(Context context) throws Exception {
        this.context = context;
        root = new File(context.getNoBackupFilesDir(), "mastercity-assets");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
        JSONObject baseline = new JSONObject(read(context.getAssets().open("game/asset-manifest.json"), 2_000_000));
        build = baseline.getInt("codeBuild");
        if (build != 458 || baseline.getInt("schema") != 1) throw new IOException();
        // Make sure the bundled core files are present
        for (String path : new String[] { "index.html", "world.mjs", "vendor/three.mjs", "istanbul/data/manifest.json" }) {
            InputStream stream = context.getAssets().open("game/" + path);
            if (stream != null) stream.close();
        }
        JSONArray assets = baseline.getJSONArray("assets");
        Map<String, JSONObject> byPath = new HashMap<>();
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (known.put(asset.getString("id"), asset) != null) throw new IOException();
            byPath.put(asset.optString("localPath"), asset);
        }
        File indexFile = new File(root, "index.json");
        if (!indexFile.isFile()) return;
        JSONObject index = new JSONObject(read(new FileInputStream(indexFile), 2_000_000));
        // Only keep downloaded files that are still valid and whose content matches their hash
        for (Iterator<String> it = index.keys(); it.hasNext();) {
            String path = it.next();
            String sha = index.getString(path);
            JSONObject asset = byPath.get(path);
            if (asset != null && !asset.getBoolean("executable") && allowed(path) && sha.matches("[a-f0-9]{64}") && new File(root, sha).isFile() && hashFile(new File(root, sha)).equals(sha)) active.put(path, sha);
        }
    }

    static boolean allowed(String path) {
        return path.length() < 300 && !path.startsWith("/") && !path.contains("..") && !path.contains("\\") && !path.contains("%") && !path.contains(":") && !path.contains("\u0000") && path.matches(".*\\.(glb|gltf|bin|json|gz|png|jpg|jpeg|webp|ktx2|mp3|wav|ogg|m4a|mp4|woff2)$");
    }

    synchronized InputStream open(String path) throws IOException {
        String sha = active.get(path);
        if (sha != null) return new FileInputStream(new File(root, sha));
        return context.getAssets().open("game/" + path);
    }

    synchronized long size(String path) throws IOException {
        String sha = active.get(path);
        if (sha != null) return new File(root, sha).length();
        JSONObject asset = known.get(path);
        if (asset != null) return asset.optLong("size", 0);
        try (InputStream input = open(path)) {
            return input.available();
        }
    }

    private static String read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IOException("Content too large");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    private static HttpsURLConnection connect(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://game.example/" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("No compatible update");
        }
        return connection;
    }

    private static String hashFile(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder sha = new StringBuilder();
        for (byte b : digest.digest()) sha.append(String.format("%02x", b & 255));
        return sha.toString();
    }

    int update() throws Exception {
        if (!updating.compareAndSet(false, true)) return 0;
        try {
            return performUpdate();
        } finally {
            updating.set(false);
        }
    }

    private int performUpdate() throws Exception {
        HttpsURLConnection connection = connect("native-assets/manifest.json");
        JSONObject manifest;
        try {
            manifest = new JSONObject(read(connection.getInputStream(), 2_000_000));
        } finally {
            connection.disconnect();
        }
        if (manifest.getInt("codeBuild") != build || manifest.getInt("schema") != 1) throw new IOException();
        JSONArray assets = manifest.getJSONArray("assets");
        if (assets.length() > 5_000) throw new IOException();
        // Validate the whole remote manifest against the bundled one before downloading anything
        Set<String> ids = new HashSet<>();
        long total = 0;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject remote = assets.getJSONObject(i);
            JSONObject expected = known.get(remote.getString("id"));
            String path = remote.getString("localPath");
            long size = remote.getLong("size");
            if (expected == null || !ids.add(remote.getString("id")) || expected.getBoolean("executable") || remote.getBoolean("executable") || !allowed(path) || !expected.getString("localPath").equals(path) || !expected.getString("chunk").equals(remote.getString("chunk")) || !expected.getString("lod").equals(remote.getString("lod")) || size < 1 || size > 64 * 1024 * 1024L || !remote.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException();
            total += size;
            if (total > 512 * 1024 * 1024L) throw new IOException();
        }
        Map<String, String> next;
        synchronized (this) {
            next = new HashMap<>(active);
        }
        int updated = 0;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject remote = assets.getJSONObject(i);
            String path = remote.getString("localPath");
            String sha = remote.getString("sha256");
            // Same as the bundled asset: drop any override
            if (sha.equals(known.get(remote.getString("id")).getString("sha256"))) {
                if (next.remove(path) != null) updated++;
                continue;
            }
            if (sha.equals(next.get(path))) continue;
            File temp = File.createTempFile("download-", ".tmp", root);
            HttpsURLConnection download = connect(path);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long bytes = 0;
            try {
                try (InputStream input = download.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        bytes += read;
                        if (bytes > remote.getLong("size")) throw new IOException();
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                    output.getFD().sync();
                }
            } catch (Exception e) {
                temp.delete();
                throw e;
            } finally {
                download.disconnect();
            }
            StringBuilder computed = new StringBuilder();
            for (byte b : digest.digest()) computed.append(String.format("%02x", b & 255));
            if (bytes != remote.getLong("size") || !sha.equals(computed.toString())) {
                temp.delete();
                throw new IOException("Hash mismatch");
            }
            // Files are stored under their hash, so an existing file already has this content
            File destination = new File(root, sha);
            if (!destination.isFile()) Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            else temp.delete();
            next.put(path, sha);
            updated++;
        }
        File index = new File(root, "index.tmp");
        try (FileOutputStream output = new FileOutputStream(index)) {
            output.write(new JSONObject(next).toString().getBytes("UTF-8"));
            output.getFD().sync();
        }
        Files.move(index.toPath(), new File(root, "index.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        synchronized (this) {
            active = next;
        }
        // Remove files no longer referenced by the index
        File[] files = root.listFiles();
        if (files != null) for (File file : files) if (!file.getName().equals("index.json") && !next.containsValue(file.getName())) file.delete();
        return updated;
    }
}
