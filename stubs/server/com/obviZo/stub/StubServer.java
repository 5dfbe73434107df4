package com.obviZo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the servers of the remote tracks, feeds and live stream, on localhost: serves the
 * files of a folder under /files/, the live stream (a file of it played on) under /live, and the
 * live stream's status page /7.html from the listeners it really has.
 */
public final class StubServer
{
	public static final int PORT = Integer.getInteger("stub.port", 8089);
	private static final int MAX_LISTENERS = 32;

	private final File folder;
	private final HttpServer server;
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peak = new AtomicInteger();
	private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

	public StubServer(File folder, int port) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/files/", this::serveFile);
		server.createContext("/live", this::serveLive);
		server.createContext("/7.html", this::serveStatus);
	}

	/** Starts a server on the project's files and port, once. */
	public static synchronized StubServer startDefault() throws IOException
	{
		if (running == null)
		{
			running = new StubServer(new File(System.getProperty("stub.files", "stubs/server/files")), PORT);
			running.server.start();
		}
		return running;
	}

	private static StubServer running;

	private void serveFile(HttpExchange exchange) throws IOException
	{
		File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
		{
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** The stream is the live file; each client counts as a listener while it is served. */
	private void serveLive(HttpExchange exchange) throws IOException
	{
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		try
		{
			send(exchange, 200, "audio/wav", Files.readAllBytes(liveFile().toPath()));
		}
		finally
		{
			listeners.decrementAndGet();
		}
	}

	private File liveFile()
	{
		return new File(folder, "remote.wav");
	}

	/** "current, status, peak, max, unique, bitrate, song title", as a status page gives them. */
	private void serveStatus(HttpExchange exchange) throws IOException
	{
		byte[] wav = Files.readAllBytes(liveFile().toPath());
		int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
		String body = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
			+ uniqueListeners.size() + "," + (byteRate * 8 / 1000) + "," + liveFile().getName() + "</body></html>";
		send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		startDefault();
		System.out.println("stand-in server on http://localhost:" + PORT + "/");
	}
}
