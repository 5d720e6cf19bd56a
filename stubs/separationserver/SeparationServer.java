// Plain stand-in for the separation server, which cannot be had here: the JDK's HTTP server on
// localhost, at the port of ApiClient.BASE_URL. It stores an uploaded song, splits it with JLayer
// into two 16-bit WAV files, instrumental = the side signal (L-R)/2 and vocal = the mid signal
// (L+R)/2, and serves both. Start: mvn -q compile exec:java -Dexec.mainClass=separationserver.SeparationServer
package separationserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import vocal.remover.karaoke.instrumental.spleeter.ApiClient;

public class SeparationServer {
    private static final Pattern FILE_PART = Pattern.compile("name=\"fileName\"; filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "target/separation-server");
        start(URI.create(ApiClient.BASE_URL).getPort(), dir);
        System.out.println("Separation server on " + ApiClient.BASE_URL + ", files in " + dir.getAbsolutePath());
    }

    public static HttpServer start(int port, File dir) throws IOException {
        dir.mkdirs();
        String base = "http://localhost:" + port + "/files/";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", exchange -> {
            Map<String, Object> answer = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            Matcher matcher = FILE_PART.matcher(body);
            if (matcher.find() && !matcher.group(1).isEmpty()) {
                File song = new File(dir, new File(matcher.group(1)).getName());
                int start = body.indexOf("\r\n\r\n", matcher.end()) + 4;
                Files.write(song.toPath(), body.substring(start, body.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
                answer.put("error", false);
                answer.put("file_name", song.getName());
                answer.put("file_path", song.getAbsolutePath());
            } else {
                answer.put("error", true);
            }
            send(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/process", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            File song = new File(dir, new File(URLDecoder.decode(form.replaceAll(".*fileName=([^&]*).*", "$1"), "UTF-8")).getName());
            if (!song.isFile()) {
                send(exchange, 404, "text/plain", "no such song".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = song.getName().replaceAll("\\.[^.]*$", "");
            try {
                split(song, new File(dir, name + "_instrumental.wav"), new File(dir, name + "_vocal.wav"));
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("file_path", song.getAbsolutePath());
            answer.put("instrumental_path", base + URLEncoder.encode(name + "_instrumental.wav", "UTF-8").replace("+", "%20"));
            answer.put("vocal_path", base + URLEncoder.encode(name + "_vocal.wav", "UTF-8").replace("+", "%20"));
            answer.put("message", "Vocals removed");
            send(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /**
     * Plain mid/side arithmetic, unlike a learned separator such as Spleeter: in a mono frame
     * channels is 1, so left and right are the same sample, (L-R)/2 is 0 and the instrumental
     * comes out silent.
     */
    static void split(File mp3, File instrumental, File vocal) throws Exception {
        ByteArrayOutputStream side = new ByteArrayOutputStream(), mid = new ByteArrayOutputStream();
        int sampleRate = 44100;
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(mp3))) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                sampleRate = buffer.getSampleFrequency();
                short[] samples = buffer.getBuffer();
                int channels = buffer.getChannelCount();
                for (int i = 0; i + channels <= buffer.getBufferLength(); i += channels) {
                    int left = samples[i], right = samples[i + channels - 1];
                    writeSample(side, (left - right) / 2);
                    writeSample(mid, (left + right) / 2);
                }
                bitstream.closeFrame();
            }
        }
        writeWav(instrumental, side.toByteArray(), sampleRate);
        writeWav(vocal, mid.toByteArray(), sampleRate);
    }

    private static void writeSample(ByteArrayOutputStream out, int sample) {
        out.write(sample & 0xff);
        out.write((sample >> 8) & 0xff);
    }

    /** A mono 16-bit PCM WAV file. */
    private static void writeWav(File file, byte[] pcm, int sampleRate) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(header.array());
            out.write(pcm);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
