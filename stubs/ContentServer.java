// STAND-IN for the product's content server, which cannot be had. JDK only; run it with
//   java stubs/ContentServer.java PORT
// It serves the articles in stubs/articles/<en|fr>/*.txt on localhost, doing the real work:
// searching them, turning their text into the tokens the app lays out, and listing categories.
//
// Requests (lang: 0 en, 1 fr), each answered 200 with a body written by DataOutputStream:
//   /search?lang=L&q=TEXT      int n, n x UTF "code|title" or "code|title|section"
//   /article?lang=L&title=T    UTF title, byte navType, Paragraph body, int n x (UTF term, UTF heading),
//                              Paragraph related, int pages x (int pngLength, png, Paragraph text); 404 if unknown
//   /hot?lang=L                6 x UTF category, 36 x UTF title (six per category, "" where there are fewer)
// Paragraph = int count, count x Token; Token = byte type, int flags, int line, UTF text, UTF link,
// and for type 1 the png bytes (flags = their length).
//
// Article file: "Name: value" header lines (Title, Category, Search: yes, Related: A; B,
// Picture: caption), a blank line, then the body. Body: paragraphs split by blank lines,
// "== Heading ==" and "=== Subheading ===", [[Title]] or [[Title|text]] links, '''bold''',
// {{picture}} for an inline picture.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ContentServer {

    static final String[] LANGUAGES = { "en", "fr" };

    static final Pattern INLINE = Pattern.compile("\\[\\[([^\\]|]+)(?:\\|([^\\]]+))?\\]\\]|'''(.+?)'''|\\{\\{picture\\}\\}");

    static final Pattern HEADING = Pattern.compile("^(==+)\\s*(.*?)\\s*\\1$");

    // One article, parsed from its file
    static class Article {
        String title;
        String category = "";
        boolean search;
        List<String> related = new ArrayList<>();
        List<String> pictures = new ArrayList<>();
        // Blocks: a heading ("== x ==") or a paragraph of body text
        List<String> blocks = new ArrayList<>();
    }

    static class Token {
        byte type;
        int flags;
        int line;
        String text;
        String link = "";
        byte[] png;
    }

    final List<List<Article>> articles = new ArrayList<>();

    ContentServer(File dir) throws IOException {
        for (String language : LANGUAGES) {
            List<Article> list = new ArrayList<>();
            File[] files = new File(dir, language).listFiles((d, name) -> name.endsWith(".txt"));
            java.util.Arrays.sort(files);
            for (File file : files)
                list.add(read(file));
            articles.add(list);
        }
    }

    static Article read(File file) throws IOException {
        Article article = new Article();
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r?\n");
        int i = 0;
        for (; i < lines.length && !lines[i].trim().isEmpty(); i++) {
            String name = lines[i].substring(0, lines[i].indexOf(':'));
            String value = lines[i].substring(lines[i].indexOf(':') + 1).trim();
            switch (name) {
                case "Title": article.title = value; break;
                case "Category": article.category = value; break;
                case "Search": article.search = value.equals("yes"); break;
                case "Related": for (String t : value.split(";")) article.related.add(t.trim()); break;
                case "Picture": article.pictures.add(value); break;
            }
        }
        StringBuilder paragraph = new StringBuilder();
        for (; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i].trim() : "";
            if (line.isEmpty() || HEADING.matcher(line).matches()) {
                if (paragraph.length() > 0)
                    article.blocks.add(paragraph.toString());
                paragraph.setLength(0);
                if (!line.isEmpty())
                    article.blocks.add(line);
            } else {
                paragraph.append(paragraph.length() > 0 ? " " : "").append(line);
            }
        }
        return article;
    }

    Article find(int language, String title) {
        for (Article article : articles.get(language))
            if (article.title.equalsIgnoreCase(title))
                return article;
        return null;
    }

    // Matches in the asked language first, then in the others; in each, title matches first
    List<String> search(int language, String query) {
        List<String> entries = new ArrayList<>();
        String q = query.trim().toLowerCase();
        for (int n = 0; n < LANGUAGES.length; n++) {
            int code = (language + n) % LANGUAGES.length;
            for (Article article : articles.get(code))
                if (article.title.toLowerCase().contains(q))
                    entries.add(code + "|" + article.title);
            for (Article article : articles.get(code)) {
                if (article.title.toLowerCase().contains(q))
                    continue;
                String section = null;
                for (String block : article.blocks) {
                    Matcher heading = HEADING.matcher(block);
                    if (heading.matches()) {
                        section = heading.group(2);
                    } else if (plain(block).toLowerCase().contains(q)) {
                        entries.add(code + "|" + article.title + (section != null ? "|" + section : ""));
                        break;
                    }
                }
            }
        }
        return entries;
    }

    // Body text without its markup
    static String plain(String text) {
        Matcher m = INLINE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find())
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(2) != null ? m.group(2) : m.group(1) != null ? m.group(1) : m.group(3) != null ? m.group(3) : ""));
        m.appendTail(out);
        return out.toString();
    }

    // Turns a run of marked-up text into tokens; spaces between tokens become the 0x4000 flag
    static void tokenise(String text, int line, List<Token> tokens) {
        Matcher m = INLINE.matcher(text);
        int at = 0;
        boolean space = false;
        while (true) {
            boolean found = m.find();
            String before = text.substring(at, found ? m.start() : text.length());
            if (!before.trim().isEmpty()) {
                space |= before.startsWith(" ");
                tokens.add(token(0, space ? 0x4000 : 0, line, before.trim(), ""));
                space = false;
            }
            space |= before.endsWith(" ") || (before.trim().isEmpty() && !before.isEmpty());
            if (!found)
                break;
            Token token;
            if (m.group(1) != null) {
                token = token(0, 0x202, line, m.group(2) != null ? m.group(2) : m.group(1), m.group(1));
            } else if (m.group(3) != null) {
                token = token(0, 1, line, m.group(3), "");
            } else {
                token = token(1, 0, line, "", "");
                token.png = picture(40, 30, 0x6688AA);
                token.flags = token.png.length;
            }
            if (space && token.type == 0)
                token.flags |= 0x4000;
            tokens.add(token);
            space = false;
            at = m.end();
        }
    }

    static Token token(int type, int flags, int line, String text, String link) {
        Token token = new Token();
        token.type = (byte)type;
        token.flags = flags;
        token.line = line;
        token.text = text;
        token.link = link;
        return token;
    }

    // A flat picture: the articles' art is not to be had
    static byte[] picture(int width, int height, int color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    static void write(DataOutputStream out, List<Token> tokens) throws IOException {
        out.writeInt(tokens.size());
        for (Token token : tokens) {
            out.writeByte(token.type);
            out.writeInt(token.flags);
            out.writeInt(token.line);
            out.writeUTF(token.text);
            out.writeUTF(token.link);
            if (token.type == 1)
                out.write(token.png);
        }
    }

    void article(Article article, DataOutputStream out) throws IOException {
        out.writeUTF(article.title);
        out.writeByte(article.search ? 1 : 0);
        List<Token> body = new ArrayList<>();
        List<String[]> sections = new ArrayList<>();
        int[] numbers = new int[8];
        for (String block : article.blocks) {
            Matcher heading = HEADING.matcher(block);
            if (heading.matches()) {
                int depth = heading.group(1).length() - 2;
                numbers[depth]++;
                for (int d = depth + 1; d < numbers.length; d++)
                    numbers[d] = 0;
                StringBuilder term = new StringBuilder();
                for (int d = 0; d <= depth; d++)
                    term.append(d > 0 ? "." : "").append(numbers[d]);
                sections.add(new String[] { term.toString(), heading.group(2) });
                body.add(token(0, 1 | 0x10, sections.size() - 1, term + " " + heading.group(2), ""));
            } else {
                tokenise(block, sections.size() - 1, body);
                // a picture's flags are its length, so only text ends a paragraph
                if (body.get(body.size() - 1).type == 0)
                    body.get(body.size() - 1).flags |= 0x2000;
            }
        }
        write(out, body);
        out.writeInt(sections.size());
        for (String[] section : sections) {
            out.writeUTF(section[0]);
            out.writeUTF(section[1]);
        }
        List<Token> related = new ArrayList<>();
        for (String title : article.related)
            related.add(token(0, 0x202 | 0x10, -1, title, title));
        write(out, related);
        out.writeInt(article.pictures.size());
        for (int i = 0; i < article.pictures.size(); i++) {
            byte[] png = picture(120, 80, 0x336699 + i * 0x202020);
            out.writeInt(png.length);
            out.write(png);
            List<Token> caption = new ArrayList<>();
            tokenise(article.pictures.get(i), -1, caption);
            write(out, caption);
        }
    }

    // Categories in the order their first article comes, six titles each
    void hot(int language, DataOutputStream out) throws IOException {
        Map<String, List<String>> categories = new LinkedHashMap<>();
        for (Article article : articles.get(language))
            categories.computeIfAbsent(article.category, c -> new ArrayList<>()).add(article.title);
        List<String> names = new ArrayList<>(categories.keySet());
        for (int i = 0; i < 6; i++)
            out.writeUTF(i < names.size() ? names.get(i) : "");
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 6; j++)
                out.writeUTF(i < names.size() && j < categories.get(names.get(i)).size() ? categories.get(names.get(i)).get(j) : "");
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int language = 0;
        try {
            language = Integer.parseInt(query.getOrDefault("lang", "0"));
        } catch (NumberFormatException e) { }
        if (language < 0 || language >= LANGUAGES.length)
            language = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/search": {
                List<String> entries = search(language, query.getOrDefault("q", ""));
                out.writeInt(entries.size());
                for (String entry : entries)
                    out.writeUTF(entry);
                break;
            }
            case "/article": {
                Article article = find(language, query.getOrDefault("title", ""));
                if (article == null)
                    status = 404;
                else
                    article(article, out);
                break;
            }
            case "/hot":
                hot(language, out);
                break;
            default:
                status = 404;
        }
        byte[] body = bytes.toByteArray();
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        ContentServer content = new ContentServer(new File("stubs", "articles"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                content.handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                exchange.close();
            }
        });
        server.start();
        System.out.println("content server stand-in on http://localhost:" + port);
    }
}
