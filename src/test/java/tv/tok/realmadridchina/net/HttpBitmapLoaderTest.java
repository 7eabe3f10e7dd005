package tv.tok.realmadridchina.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's and the SDK's HttpBitmapLoaders, with pictures from a server in the test that answers when told to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpBitmapLoaderTest {

    /** A callback that notes what it is told, in told. */
    private static HttpBitmapLoader.BitmapCallback noting(final List<String> told) {
        return new HttpBitmapLoader.BitmapCallback() {
            @Override
            public void onLoaded(String url, Bitmap bitmap) {
                told.add("loaded " + url.substring(url.lastIndexOf('/') + 1));
            }

            @Override
            public void onFailure(String url) {
                told.add("failed " + url.substring(url.lastIndexOf('/') + 1));
            }
        };
    }

    /** A 4x4 picture as a PNG file. */
    private static ByteArrayOutputStream png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        return png;
    }

    /**
     * Answers the first `failing` downloads with a 404, then holds the next one (counting down held)
     * until answer, sends it the picture and counts down answered.
     */
    private static Thread serve(ServerSocket server, int failing, ByteArrayOutputStream png,
                                CountDownLatch held, CountDownLatch answer, CountDownLatch answered) {
        Thread serving = new Thread(() -> {
            try {
                for (int downloads = 0; ; downloads++) {
                    try (Socket socket = server.accept()) {
                        BufferedReader head = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                        for (String line = head.readLine(); line != null && !line.isEmpty(); line = head.readLine()) {
                        }
                        OutputStream out = socket.getOutputStream();
                        if (downloads < failing) {
                            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                            continue;
                        }
                        held.countDown();
                        answer.await();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
                                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                        png.writeTo(out);
                    }
                    answered.countDown();
                }
            } catch (Exception closed) {
                // the server is closed at the test's end
            }
        });
        serving.start();
        return serving;
    }

    /**
     * Loads a picture with load, which returns its cancel; cancels it while the server holds its
     * download, lets the server send it, and returns what the callback was told in the next 2 s.
     */
    private static List<String> toldWhenCancelledDuringTheDownload(int failing, BiFunction<String, List<String>, Runnable> load) throws Exception {
        CountDownLatch held = new CountDownLatch(1), answer = new CountDownLatch(1), answered = new CountDownLatch(1);
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread serving = serve(server, failing, png(), held, answer, answered);
        List<String> told = new CopyOnWriteArrayList<>();
        try {
            Runnable cancel = load.apply("http://127.0.0.1:" + server.getLocalPort() + "/" + UUID.randomUUID() + "/d.png", told);
            assertTrue("the download reaches the server", held.await(15, TimeUnit.SECONDS));
            cancel.run();
            answer.countDown();
            assertTrue("the picture is sent", answered.await(15, TimeUnit.SECONDS));
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            answer.countDown();
            server.close();
            serving.join(5000);
        }
        return told;
    }

    @Test
    public void aPictureCancelledDuringItsSecondTryIsNotDelivered() throws Exception {
        // the first try gets a 404, so the picture goes to the second queue, whose download is held
        assertEquals(Arrays.asList(), toldWhenCancelledDuringTheDownload(1,
                (url, told) -> HttpBitmapLoader.load(RuntimeEnvironment.getApplication(), url, 0, 0, noting(told))::cancel));
    }

    @Test
    public void anSdkPictureCancelledDuringItsDownloadIsNotDelivered() throws Exception {
        // the SDK's first stage reads only the HTTP cache, so the download is its second stage
        assertEquals(Arrays.asList(), toldWhenCancelledDuringTheDownload(0,
                (url, told) -> tv.tok.net.HttpBitmapLoader.load(RuntimeEnvironment.getApplication(), url, 0, 0,
                        new tv.tok.net.HttpBitmapLoader.BitmapCallback() {
                            @Override
                            public void onBitmap(String url, Bitmap bitmap) {
                                told.add("loaded");
                            }

                            @Override
                            public void onFailure(String url) {
                                told.add("failed");
                            }
                        })::cancel));
    }

    @Test
    public void cancellingOneOfTwoRequestsForAQueuedPictureStillLoadsItForTheOther() throws Exception {
        final ByteArrayOutputStream png = png();
        final CountDownLatch held = new CountDownLatch(2);
        final CountDownLatch answer = new CountDownLatch(1);
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        // holds the first two downloads until answer, then answers each at once
        Thread serving = new Thread(() -> {
            List<Socket> waiting = new ArrayList<>();
            try {
                while (true) {
                    Socket socket = server.accept();
                    BufferedReader head = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    for (String line = head.readLine(); line != null && !line.isEmpty(); line = head.readLine()) {
                    }
                    waiting.add(socket);
                    held.countDown();
                    if (held.getCount() > 0) continue;
                    answer.await();
                    for (Socket s : waiting) {
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
                                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                        png.writeTo(out);
                        s.close();
                    }
                    waiting.clear();
                }
            } catch (Exception closed) {
                // the server is closed at the test's end
            }
        });
        serving.start();
        Context context = RuntimeEnvironment.getApplication();
        String base = "http://127.0.0.1:" + server.getLocalPort() + "/" + UUID.randomUUID() + "/";
        List<String> told = new CopyOnWriteArrayList<>();
        try {
            // both workers of the queue wait on a download, so the next picture stays queued
            HttpBitmapLoader.load(context, base + "a.png", 0, 0, noting(told));
            HttpBitmapLoader.load(context, base + "b.png", 0, 0, noting(told));
            assertTrue("both downloads reach the server", held.await(15, TimeUnit.SECONDS));
            HttpBitmapLoader.load(context, base + "c.png", 0, 0, noting(told));
            HttpBitmapLoader.load(context, base + "c.png", 0, 0, noting(told)).cancel();
            answer.countDown();

            for (long end = System.currentTimeMillis() + 15000; told.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            answer.countDown();
            server.close();
            serving.join(5000);
        }
        told.sort(null);
        assertEquals(Arrays.asList("loaded a.png", "loaded b.png", "loaded c.png"), told);
    }
}
