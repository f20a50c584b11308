package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * STAND-IN for the HCX LED controller, the WiFi device that the app drives: not its firmware, a plain
 * peer on this machine that answers the app's UDP packets as the protocol says and prints one line per
 * packet with what it decoded. Start it alone with
 *   java stubs/LedController.java [--ssid NAME] [--apssid NAME] [--files N]
 * or in-process from a test (new LedController(...).start()).
 */
public class LedController {
	public static final int PORT = 4626;
	public static final int BROADCAST_PORT = 30977;
	final String ssid, apSsid;
	final int files;
	// false: settings packets are received but not acknowledged
	public volatile boolean ackSettings = true;
	// frame chunks to lose on the way, as a radio may: neither kept nor acknowledged
	public volatile int loseChunks;
	public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	final DatagramSocket socket, broadcast;
	final byte[] frame = new byte[65536 + 1024];
	int byteNum = 32 * 32 * 3, received;

	public LedController(String ssid, String apSsid, int files) throws IOException {
		this.ssid = ssid;
		this.apSsid = apSsid;
		this.files = files;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		// SettingActivity broadcasts to its subnet (127.0.0.255 here): only a socket on all local addresses gets it
		broadcast = new DatagramSocket(BROADCAST_PORT);
	}

	public LedController start() {
		new Thread(() -> serve(socket), "controller").start();
		new Thread(() -> serve(broadcast), "controller-broadcast").start();
		return this;
	}

	public void close() {
		socket.close();
		broadcast.close();
	}

	// waits for the next printed line that starts with prefix; null when none comes in time
	public String await(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
			if (line.startsWith(prefix))
				return line;
		return null;
	}

	void serve(DatagramSocket s) {
		byte[] buf = new byte[2048];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
				byte[] reply = answer(buf, p.getLength());
				if (reply != null)
					s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!s.isClosed())
					e.printStackTrace();
			}
		}
	}

	byte[] answer(byte[] b, int len) {
		int kind = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
		if (kind == 0xAB01) {
			byte[] r = new byte[70];
			r[0] = (byte) 0xAB;
			r[1] = 2;
			put(r, 2, ssid);
			put(r, 34, apSsid);
			r[68] = 1; // bin start
			r[69] = 1; // version
			print("discovery: answered ssid " + ssid + ", ap ssid " + apSsid);
			return r;
		} else if (kind == 0xFBC1 && len >= 9) {
			byteNum = (b[7] & 0xFF) | (b[8] & 0xFF) << 8;
			print("settings: speed " + b[3] + ", brightness " + b[4] + ", single " + b[5] + ", frame " + byteNum + " bytes");
			return ackSettings ? new byte[] { (byte) 0xFB, (byte) 0xC0 } : null;
		} else if (kind == 0xFBC5 && len >= 4) {
			print("play: file " + (b[3] & 0xFF) + " of " + files);
			return new byte[] { (byte) 0xFB, (byte) 0xC6, (byte) files };
		} else if (kind == 0xFBC2 && len >= 4) {
			if (loseChunks > 0) {
				loseChunks--;
				return null;
			}
			int n = b[3] & 0xFF;
			System.arraycopy(b, 4, frame, n * 1024, Math.min(len - 4, 1024));
			received = (n == 0 ? 0 : received) + Math.min(len - 4, 1024);
			if ((n + 1) * 1024 >= byteNum)
				printFrame();
			return new byte[] { (byte) 0xFB, (byte) 0xC3, 0, (byte) n };
		} else if (kind == 0xFBE1 && len >= 130) {
			print("config: ssid " + get(b, 2) + ", password " + get(b, 34) + ", ap ssid " + get(b, 66) + ", ap password " + get(b, 98));
		} else if (kind == 0x1101 && len >= 6) {
			print("broadcast: speed " + b[3] + ", brightness " + b[4] + ", single " + b[5]);
		} else {
			print("unknown packet of " + len + " bytes");
		}
		return null;
	}

	// a frame holds 3 bytes an LED, in the order the app sends them
	void printFrame() {
		int lit = 0, first = -1;
		for (int i = 0; i + 2 < byteNum; i += 3) {
			if (frame[i] != 0 || frame[i + 1] != 0 || frame[i + 2] != 0) {
				if (lit++ == 0)
					first = i / 3;
			}
		}
		String line = "frame: " + Math.min(received, byteNum) + " bytes, " + lit + " LEDs lit";
		if (first >= 0)
			line += String.format(", first LED %d: %02X %02X %02X", first, frame[first * 3], frame[first * 3 + 1], frame[first * 3 + 2]);
		print(line);
	}

	static void put(byte[] b, int at, String s) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, b, at, Math.min(t.length, 32));
	}

	static String get(byte[] b, int at) {
		int end = at;
		while (end < at + 32 && b[end] != 0)
			end++;
		return new String(b, at, end - at, StandardCharsets.UTF_8);
	}

	void print(String line) {
		System.out.println(line);
		lines.add(line);
	}

	public static void main(String[] args) throws IOException {
		String ssid = "HCX-LED", apSsid = "HomeAP";
		int files = 15;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--ssid"))
				ssid = args[i + 1];
			else if (args[i].equals("--apssid"))
				apSsid = args[i + 1];
			else if (args[i].equals("--files"))
				files = Integer.parseInt(args[i + 1]);
		}
		System.out.println("LED controller stand-in on 127.0.0.1:" + PORT + " and port " + BROADCAST_PORT);
		new LedController(ssid, apSsid, files).start();
	}
}
