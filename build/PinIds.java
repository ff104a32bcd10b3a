/*
 * Reads R.java into a map from "type/name" keys to decimal ids, then scans each res dir to learn
 * which resources exist. It records one resource per file outside values folders, one per named
 * entry in values XML, and every @+id name seen in any XML file. The @+id names that no values
 * entry defines are declared as ids first, so they join the defined set. Each defined key that
 * R.java also holds then becomes a public line with its number in hex. Both collections are sorted
 * trees, so the output follows key order.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Writes values/public.xml so that aapt gives every resource the id the first commit's R.java holds.
 * Args: R.java, the public.xml to write, then the res dirs. Each resource defined in a res dir that
 * R.java names is pinned; each @+id that no values file defines gets an item of type id.
 */
public class PinIds {
    public static void main(String[] args) throws IOException {
        // Keys are "class/field" and values keep the decimal text as R.java writes it. A field
        // seen before any class header gets the prefix "null/", because type is still null there.
        Map<String, String> ids = new HashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        Pattern field = Pattern.compile("public static final int (\\w+)\\s*=\\s*(\\d+);");
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            // A class header only switches the current type. The fields that follow are filed
            // under it until the next header.
            if (c.find()) type = c.group(1);
            else if (f.find() && !"styleable".equals(type)) ids.put(type + "/" + f.group(1), f.group(2));
        }
        // Keys use R.java's spelling with dots turned into underscores. Values keep the name as
        // the resource file spells it, for the name attribute of the public line.
        Map<String, String> defined = new TreeMap<>();
        Set<String> plusIds = new TreeSet<>();
        // Group 2 is the rest of the opening tag, and the name and type attributes are searched
        // only within it.
        Pattern value = Pattern.compile("<(string|color|dimen|style|bool|integer|array|string-array|integer-array|attr|plurals|drawable|item)\\b([^>]*)>");
        Pattern nameAttr = Pattern.compile("\\bname=\"([^\"]+)\""), typeAttr = Pattern.compile("\\btype=\"([^\"]+)\"");
        Pattern plusId = Pattern.compile("@\\+id/(\\w+)");
        for (int i = 2; i < args.length; i++) {
            Path res = Paths.get(args[i]);
            // Arguments that are not directories are skipped without error.
            if (!Files.isDirectory(res)) continue;
            List<Path> files;
            // Files.walk descends into every subfolder. The try block closes the stream once the
            // list is collected.
            try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            for (Path file : files) {
                // kind is the parent folder name up to its first '-', so "layout-land" and
                // "layout" both give "layout". Qualified variants of one file therefore share a
                // single key.
                String dir = file.getParent().getFileName().toString(), kind = dir.split("-")[0];
                String name = file.getFileName().toString();
                // Non-XML files such as images are not read. Their empty text adds no @+id.
                String text = name.endsWith(".xml") ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
                Matcher p = plusId.matcher(text);
                while (p.find()) plusIds.add(p.group(1));
                if (!kind.equals("values")) {
                    // base stops at the first dot, so "btn.9.png" gives "btn".
                    String base = name.substring(0, name.indexOf('.'));
                    defined.put(kind + "/" + base, base);
                    continue;
                }
                Matcher v = value.matcher(text);
                while (v.find()) {
                    Matcher n = nameAttr.matcher(v.group(2));
                    // Entries with no name, or with a prefixed name like "android:x", define
                    // nothing here.
                    if (!n.find() || n.group(1).contains(":")) continue;
                    String t = v.group(1);
                    if (t.equals("item")) {
                        Matcher ta = typeAttr.matcher(v.group(2));
                        // An item tag with no type attribute is skipped, since its type can't be
                        // known.
                        if (!ta.find()) continue;
                        t = ta.group(1);
                    } else if (t.endsWith("-array")) t = "array";
                    // For example, the style "Theme.App" gets the key "style/Theme_App" and keeps
                    // "Theme.App" as its name.
                    defined.put(t + "/" + n.group(1).replace('.', '_'), n.group(1));
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // putIfAbsent returns null only when no values file defined this id. Only then is an item
        // line written, and the id is added to the defined set so that it is pinned below.
        for (String id : plusIds)
            if (defined.putIfAbsent("id/" + id, id) == null)
                out.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        for (Map.Entry<String, String> d : defined.entrySet()) {
            String v = ids.get(d.getKey());
            // Resources that R.java does not name are left out, so aapt assigns their ids freely.
            if (v == null) continue;
            // For example, 2131165184 is formatted as 0x7f070000.
            out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                    d.getKey().split("/")[0], d.getValue(), Long.parseLong(v)));
        }
        // The target file is overwritten with the whole document in UTF-8.
        Files.write(Paths.get(args[1]), out.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
