/*
 * Submits a score to the server and turns the reply into screen changes. sendRequest serializes
 * the player, game and score fields into a binary body, stores it in pendingRequest and starts a
 * thread. That thread's run posts the body up to five times through postRequest, which opens the
 * connection, writes the body and reads a 2xx reply into responseBody. handleResponse then parses
 * the reply. A negative first byte is an error passed to reportError, and 11 is an entry list
 * stored in responseItems, after which GameScreen.navigateAfterChoice is called. busy blocks new
 * requests until handleResponse, which clears it on each of its paths.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerConnection implements Runnable {

	/**
	 * retryCount, mode and serverUrl are set in startApp; the first two and the score fields are
	 * written into every request.
	 */
	public static int retryCount;
	public static int mode;
	public static String serverUrl;
	public static int score;
	public static byte rank;
	public static byte level;

	private static ServerConnection instance;

	private byte[] pendingRequest;
	private byte[] responseBody;

	private byte busy = 0;
	/**
	 * Kept until the reply arrives, so that its negation can be passed to navigateAfterChoice.
	 */
	private boolean sendFlag;
	/**
	 * After an entry list, four elements per entry: Integer, Byte, name String, and an int as
	 * String. After error -6, one message string.
	 */
	public Vector responseItems;

	public static final ServerConnection getInstance() {
		if (instance == null) {
			instance = new ServerConnection();
		}
		return instance;
	}

	/**
	 * Field order and widths form the wire format; writeUTF writes a two-byte length before the
	 * modified UTF-8 bytes.
	 */
	public final void sendRequest(boolean showResults) {
		byte[] bytes = null;
		ByteArrayOutputStream byteStream = null;

		if (busy == 0) {
			busy = 10; // mark connection as busy
			sendFlag = showResults;
			byteStream = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(byteStream);

			try {
				writer.writeByte(1);
				writer.writeInt(6);
				writer.writeByte(1);
				writer.writeByte(10);

				writer.writeUTF(GameUtil.getPlayerName());
				writer.writeUTF(GameScreen.getName());
				writer.writeUTF(GameScreen.getCode());
				writer.writeInt(mode);
				writer.writeInt(retryCount);
				writer.writeInt(14);
				writer.writeBoolean(showResults);
				writer.writeInt(score);
				writer.writeByte(level);
				writer.writeByte(rank);
				writer.writeByte(3);
				writer.writeByte(3);

				bytes = byteStream.toByteArray();
				writer.close();
				byteStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If serialization threw, this is null; postRequest then fails on body.length and run
			// counts it as status -2.
			pendingRequest = bytes;
			new Thread(this).start();
		}
	}

	public final void run() {
		int retryAttempts = 0;
		int statusCode = 0;

		// An IOException counts as -1 and any other exception as -2, each using one of five
		// attempts. Any returned status ends the loop, even a non-2xx one.
		while (retryAttempts < 5) {
			try {
				statusCode = postRequest();
			} catch (IOException e) {
				retryAttempts++;
				statusCode = -1;
				continue;
			} catch (Exception e) {
				retryAttempts++;
				statusCode = -2;
				continue;
			}
			break;
		}

		// The request body is kept until all attempts are done so retries can resend it
		pendingRequest = null;
		handleResponse(statusCode);
	}

	private int postRequest() throws IOException {
		HttpConnection connection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputBuffer = null;

		byte[] body = pendingRequest;

		int statusCode;

		// The lock keeps two posts on this shared instance from overlapping.
		synchronized (this) {
			try {
				OutputStream httpOutput;
				(httpOutput = (connection = openConnection(body.length)).openOutputStream()).write(body);
				httpOutput.close();

				int response = connection.getResponseCode();

				// Only a 2xx reply is read, and an empty body turns the status into -3.
				if (isSuccessCode(response)) {
					inputStream = connection.openDataInputStream();
					outputBuffer = new ByteArrayOutputStream();
					int b;

					while ((b = inputStream.read()) != -1) {
						outputBuffer.write(b);
					}

					responseBody = outputBuffer.toByteArray();
					if (responseBody.length == 0) {
						response = -3;
					}
				}

				statusCode = response;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputBuffer != null) {
					outputBuffer.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
		}

		return statusCode;
	}

	private HttpConnection openConnection(int contentLength) throws IOException {
		HttpConnection connection = null;

		// Up to 3 opens with a 3 s pause after a failure, so one request can reach 15 opens.
		for (int retries = 0; retries < 3; retries++) {
			try {
				connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Language", "en-US");
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestProperty("Connection", "close");

				if (connection != null) {
					break;
				}

				try {
					Thread.sleep(3000L);
				} catch (InterruptedException ignored) {
				}
			} catch (Exception e) {
				e.printStackTrace();

				try {
					Thread.sleep(3000L);
				} catch (InterruptedException ignored) {
				}
			}
		}

		// Three failed opens end in an IOException, which run counts as status -1.
		if (connection == null) {
			throw new IOException("Erro ao tentar estabelecer conexao");
		}

		return connection;
	}

	private boolean isSuccessCode(int code) {
		return code >= 200 && code < 300;
	}

	/**
	 * Failure statuses and any non-2xx code, such as 404, go straight to reportError(-1).
	 * Otherwise the body is read as a packet. A first byte of 11 is an entry list, and a negative
	 * one is an error packet whose second byte is the code. Any other byte, or a truncated body,
	 * reports -1.
	 */
	public final void handleResponse(int statusCode) {
		if (responseBody == null || statusCode == -1 || statusCode == -2 || statusCode == -3
				|| !isSuccessCode(statusCode)) {
			busy = 0;
			reportError((byte) -1);
			return;
		}

		ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
		DataInputStream dataInput = new DataInputStream(inputStream);

		try {
			byte packetType;
			if ((packetType = dataInput.readByte()) < 0) {
				// Error packet
				byte errorCode = dataInput.readByte();
				busy = 0;

				// Only error -6 carries a message string, which is then left in responseItems.
				if (errorCode == -6) {
					responseItems = new Vector(1);
					responseItems.addElement(dataInput.readUTF());
					responseItems.trimToSize();
				}

				reportError(errorCode);
			} else if (packetType == 11) {
				// Entry list packet
				GameUtil.setPlayerName(dataInput.readUTF());
				GameUtil.setSecondaryName(dataInput.readUTF());

				// The count is a signed byte, so a count above 127 reads as negative; the Vector
				// constructor then throws, and the catch reports -1.
				byte entryCount = dataInput.readByte();

				responseItems = null;
				responseItems = new Vector(entryCount * 4);

				for (int i = 0; i < entryCount; i++) {
					responseItems.addElement(new Integer(dataInput.readInt()));
					responseItems.addElement(new Byte(dataInput.readByte()));
					responseItems.addElement(dataInput.readUTF());
					responseItems.addElement(String.valueOf(dataInput.readInt()));
				}

				responseItems.trimToSize();
				busy = 0;

				GameScreen.navigateAfterChoice(!sendFlag);
			} else {
				reportError((byte) -1);
			}
		} catch (Exception e) {
			busy = 0;
			reportError((byte) -1);
		}
	}

	/**
	 * Clears busy in every case, then queues screen 14 with the code as its argument.
	 */
	private void reportError(byte errorCode) {
		busy = 0;
		MIDletController.getInstance().canvas.queueScreen(0, 14, errorCode);
	}
}
