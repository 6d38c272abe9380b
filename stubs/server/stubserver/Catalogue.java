// Stand-in for the content catalogue of the real API/CDN servers: the items listed in
// catalogue/catalogue.properties, each with its folder catalogue/<id>/.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;

final class Catalogue {
    static final class Item {
        final String id;
        final String title;
        final String description;
        final String screenTitle;
        final int tone;
        final int maxAge;
        /** link/title/body[/image], or null when the item can't be shared. */
        final Map<String, String> sharing;
        final File folder;

        Item(String id, Properties p, File folder) {
            this.id = id;
            this.title = p.getProperty(id + ".title");
            this.description = p.getProperty(id + ".description");
            this.screenTitle = p.getProperty(id + ".screenTitle", title);
            this.tone = Integer.parseInt(p.getProperty(id + ".tone").trim());
            this.maxAge = Integer.parseInt(p.getProperty(id + ".maxAge", "3600").trim());
            this.folder = folder;
            if (p.getProperty(id + ".sharing.link") != null) {
                sharing = new LinkedHashMap<String, String>();
                for (String key : new String[] { "link", "title", "body", "image" }) {
                    String value = p.getProperty(id + ".sharing." + key);
                    if (value != null)
                        sharing.put(key, value);
                }
            } else {
                sharing = null;
            }
        }
    }

    /** Items by id, in file order. */
    final Map<String, Item> items = new LinkedHashMap<String, Item>();
    /** Epoch seconds: server start - 1 day and server start + 30 days. */
    final long validFrom;
    final long validUntil;

    Catalogue(File dir) throws IOException {
        Properties p = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(new File(dir, "catalogue.properties")),
                StandardCharsets.UTF_8);
        try {
            p.load(reader);
        } finally {
            reader.close();
        }
        for (String id : p.getProperty("items", "").split(",")) {
            id = id.trim();
            if (id.isEmpty())
                continue;
            File folder = new File(dir, id);
            if (!new File(folder, "index.html").isFile())
                throw new IOException("Missing " + folder + "/index.html");
            items.put(id, new Item(id, p, folder));
        }
        long now = System.currentTimeMillis() / 1000;
        validFrom = now - 24 * 3600;
        validUntil = now + 30 * 24 * 3600;
    }

    /** ContentItem JSON. */
    Map<String, Object> contentItem(Item item) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", item.id);
        map.put("title", item.title);
        map.put("description", item.description);
        map.put("validFrom", validFrom);
        map.put("validUntil", validUntil);
        return map;
    }

    /** ItemMeta JSON, the meta-inf.json of the item's ZIP. */
    Map<String, Object> meta(Item item) {
        Map<String, Object> map = contentItem(item);
        map.put("screenTitle", item.screenTitle);
        if (item.sharing != null)
            map.put("sharing", item.sharing);
        return map;
    }

    /** Newest modification time of the item's files, in ms, cut to whole seconds. */
    long modified(Item item) throws IOException {
        long newest = 0;
        for (Path file : files(item))
            newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
        return newest / 1000 * 1000;
    }

    /** The item's files plus a generated meta-inf.json, zipped in memory. */
    byte[] zip(Item item, ObjectMapper mapper) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        Path root = item.folder.toPath();
        for (Path file : files(item)) {
            String name = root.relativize(file).toString().replace(File.separatorChar, '/');
            if (name.equals("meta-inf.json"))
                continue;
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(Files.getLastModifiedTime(file).toMillis());
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(file));
            zip.closeEntry();
        }
        zip.putNextEntry(new ZipEntry("meta-inf.json"));
        zip.write(mapper.writeValueAsBytes(meta(item)));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static List<Path> files(Item item) throws IOException {
        Stream<Path> walk = Files.walk(item.folder.toPath());
        try {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } finally {
            walk.close();
        }
    }
}
