/*
 * Checks that HttpRequest fails cleanly when a transfer breaks off. A one-shot server on a free
 * local port answers 200 with a chunked body, sends a single chunk and closes without the
 * zero-length end chunk. execute must return false, report status 91 and leave no target file
 * behind.
 */
package de.mivalin.bewussttv.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;

import de.mivalin.bewussttv.TestApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	@Test
	public void aTransferCutOffMidwayFailsAndLeavesNoFile() throws Exception {
		TestApp.startConfig();
		File file = new File(TestApp.context().getCacheDir(), "cut");
		try (ServerSocket server = new ServerSocket(0)) {
			// Answers 200 with the first chunk of the body, then drops the connection.
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					// Reads the request headers up to the blank line before answering, so the full
					// request has arrived.
					while ((line = in.readLine()) != null && !line.isEmpty()) { }
					// No terminating zero-length chunk follows, so the body is cut off partway.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) { }
			}).start();
			HttpRequest request = new HttpRequest(TestApp.context(), "http://127.0.0.1:" + server.getLocalPort() + "/", new ContentValues(), file);
			assertFalse(request.execute());
			// The server sent 200, so 91 is a value HttpRequest sets itself for this failure.
			assertEquals(91, request.getStatusCode());
			assertFalse(file.exists());
		}
	}
}
