package com.pelrinor.v2xemulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Runs the daemon in a child JVM against the stand-in server of stubs/, with the trigger.json of the README.
 */
class CAMDeamonTest {

	private final JsonObject cam = JsonParser.parseString(Files.readString(Path.of("trigger.json"))).getAsJsonObject().getAsJsonObject("cam");
	private final JsonArray trajectory = cam.getAsJsonArray("trajectory");
	private final List<Process> processes = new ArrayList<>();

	@TempDir
	Path dir;

	// What the stand-in server prints: one received message a line
	private Path serverOutput;
	private Process server;

	/**
	 * Declared only so the field initializers can read trigger.json from the working directory; a
	 * missing file fails every test.
	 */
	CAMDeamonTest() throws IOException {}

	@AfterEach
	void stopProcesses() {
		// Kills every child JVM, so a failed assertion leaves no daemon or server running.
		processes.forEach(Process::destroy);
	}

	private Process java(Redirect output, String mainClass, String... args) throws IOException {
		// The child runs the same java binary and classpath as the tests, so it finds both the
		// daemon and the stub server.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		// Standard error is discarded so an unread pipe never fills and stalls the child.
		Process process = new ProcessBuilder(command).redirectOutput(output).redirectError(Redirect.DISCARD).start();
		processes.add(process);
		return process;
	}

	private Process startDeamon(String... args) throws IOException {
		return java(Redirect.DISCARD, CAMDeamon.class.getName(), args);
	}

	private static int exitCode(Process deamon) throws InterruptedException {
		// The 30 s bound turns a hanging daemon into a failure instead of a blocked build.
		assertTrue(deamon.waitFor(30, TimeUnit.SECONDS), "the daemon did not exit");
		return deamon.exitValue();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; closing the socket releases it for the child.
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts the stand-in server on the given port and waits until it listens.
	 * @return its URI
	 */
	private String startServer(int port) throws Exception {
		serverOutput = dir.resolve("server.out");
		server = java(Redirect.to(serverOutput.toFile()), "com.pelrinor.v2xemulator.stubs.CAMServer", String.valueOf(port));
		// Tries up to 100 times, 100 ms apart (about 10 s); if nothing listens by then, it returns
		// anyway.
		for(int i = 0; i < 100; ++i) {
			try(Socket socket = new Socket("localhost", port)) {
				break;
			} catch(IOException e) {
				Thread.sleep(100);
			}
		}
		return "ws://localhost:" + port + "/cam";
	}

	/**
	 * @return the messages the server received, once one of them holds the given text (or after 5 s)
	 */
	private List<JsonObject> receivedMessages(String awaited) throws Exception {
		// Up to 50 polls of 100 ms; all lines read so far are returned even if the awaited text
		// never came.
		for(int i = 0; i < 50 && !Files.readString(serverOutput).contains(awaited); ++i) {
			Thread.sleep(100);
		}
		// Every line of the server's output must be one JSON object, or parsing throws.
		return Files.readAllLines(serverOutput).stream().map(line -> JsonParser.parseString(line).getAsJsonObject()).collect(Collectors.toList());
	}

	private Position position(int index) {
		JsonObject point = trajectory.get(index).getAsJsonObject();
		return new Position(point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble());
	}

	private void assertAtLastPoint(JsonObject message) {
		Position lastPoint = position(trajectory.size() - 1);
		assertEquals(lastPoint.latitude, message.get("lat").getAsDouble());
		assertEquals(lastPoint.longitude, message.get("lon").getAsDouble());
	}

	@Test
	void sendsTheTripUntilItsLastPoint() throws Exception {
		String serverURI = startServer(freePort());
		long start = System.nanoTime();
		// Both trips that end at their last point expect exit code 9.
		assertEquals(9, exitCode(startDeamon("trigger.json", serverURI, "-overrideTimestamp")));

		// the trip starts once the daemon runs, and lasts its length at cam.speed (cm/s)
		double length = 0, west = position(0).longitude, east = west;
		for(int i = 1; i < trajectory.size(); ++i) {
			length += GeographicalDistance.haversineDistance(position(i - 1), position(i));
			west = Math.min(west, position(i).longitude);
			east = Math.max(east, position(i).longitude);
		}
		// The elapsed seconds must be at least length / (speed × 0.01); for example, 1000 m at 500
		// cm/s needs 200 s.
		assertTrue((System.nanoTime() - start) * 1e-9 >= length / (cam.get("speed").getAsDouble() * 0.01));

		// Only the final message carries speed 0.0, so waiting for it waits for the whole trip.
		List<JsonObject> messages = receivedMessages("\"speed\":0.0");
		JsonObject first = messages.get(0);
		// The first message repeats every cam field except timestamp and trajectory.
		for(String key : cam.keySet()) {
			if(!key.equals("timestamp") && !key.equals("trajectory")) {
				assertEquals(cam.get(key), first.get(key), key);
			}
		}

		// trigger.json goes north: each message after the first one is further, between the trajectory's longitudes
		assertTrue(messages.size() > 2);
		double latitude = first.get("lat").getAsDouble();
		// The first and last messages are left out; the ones in between hold only lat and lon.
		for(JsonObject message : messages.subList(1, messages.size() - 1)) {
			assertEquals(Set.of("lat", "lon"), message.keySet());
			assertTrue(message.get("lat").getAsDouble() > latitude);
			assertTrue(message.get("lon").getAsDouble() >= west && message.get("lon").getAsDouble() <= east);
			latitude = message.get("lat").getAsDouble();
		}

		JsonObject last = messages.get(messages.size() - 1);
		assertEquals(Set.of("lat", "lon", "speed"), last.keySet());
		assertEquals(0, last.get("speed").getAsDouble());
		assertAtLastPoint(last);
	}

	@Test
	void endsAtOnceWhenTheTripIsPast() throws Exception {
		// trigger.json's timestamp 0 is 2004-01-01: the trip is long over
		assertEquals(9, exitCode(startDeamon("trigger.json", startServer(freePort()))));

		List<JsonObject> messages = receivedMessages("\"speed\":0.0");
		assertEquals(1, messages.size());
		assertEquals(0, messages.get(0).get("speed").getAsDouble());
		assertEquals(cam.get("gear"), messages.get(0).get("gear"));
		assertAtLastPoint(messages.get(0));
	}

	@Test
	void exitsWithTheCodeOfEachError() throws Exception {
		// Each wrong input gets its own code: one argument gives 1, a missing file 2, malformed
		// JSON 3, a host with a space 4.
		assertEquals(1, exitCode(startDeamon("trigger.json")));
		assertEquals(2, exitCode(startDeamon(dir.resolve("missing.json").toString(), "ws://localhost/cam")));
		Path malformed = Files.writeString(dir.resolve("malformed.json"), "{\"cam\": {\"speed\": ");
		assertEquals(3, exitCode(startDeamon(malformed.toString(), "ws://localhost/cam")));
		assertEquals(4, exitCode(startDeamon("trigger.json", "ws://local host/cam")));

		// A vehicle that stands still: the daemon, whose first connection is refused, retries until it connects,
		// sends its first message, then waits until the server closes the session
		cam.addProperty("speed", 0);
		Path standing = Files.writeString(dir.resolve("standing.json"), "{\"cam\": " + cam + "}");
		int port = freePort();
		Process deamon = startDeamon(standing.toString(), "ws://localhost:" + port + "/cam", "-overrideTimestamp");
		// Waiting 2 s ensures the daemon's first connection attempts are refused before the server
		// exists.
		Thread.sleep(2000);
		startServer(port);
		assertEquals(1, receivedMessages("lat").size());
		server.destroy();
		assertEquals(8, exitCode(deamon));
	}
}
