package com.pelrinor.v2xemulator;

import com.esotericsoftware.minlog.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.TimeLimitExceededException;
import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * WebSocket client endpoint that replays a trajectory as CAM messages. Every way the process ends
 * goes through System.exit with one of the ReturnCode values.
 */
@ClientEndpoint
public class CAMDeamon {

	/**
	 * The int values are the process exit codes given to System.exit.
	 */
	private enum ReturnCode {
		OK(0),
		MISSING_ARGUMENTS(1),
		OPEN_JSON_FILE_EXCEPTION(2),
		JSON_SYNTHAX_EXCEPTION(3),
		URI_SYNTHAXE_EXCEPTION(4),
		THREAD_INTERRUPTION_EXCEPTION(5),
		SENDING_MESSAGE_IOEXCEPTION(6),
		SERVER_CONNECTION_TIMEOUT(7),
		SESSION_CLOSED(8),
		END_OF_TRAJECTORY_REACHED(9);

		private final int intValue;
		ReturnCode(int value){
			this.intValue = value;
		}
	}

	// Gson object to parse and generate JSON.
	private final static Gson gson = new Gson();

	// Constants
	private final static int defaultReconnectInterval = 1000;
	/**
	 * A decay of 1 keeps every reconnect wait at 1000 ms.
	 */
	private final static double defaultIntervalDecay = 1;

	// Self explanatory
	private static boolean _overrideTimestamp = false;

	// Flag turned true when the end of the trajectory has been reached,
	private static boolean lastPointOfTrajectoryReached = false;

	// WebSocket connexion handler
	private Session _session = null;

	// Server address
	private URI _serverURI = null;

	// Sent message to the server
	private CreationTrigger _creationTrigger = null;
	private CAMMessage _msgCAM = null;
	private Trajectory _trajectory;


	/**
	 * Entry point of the application.
	 * 
	 * @param args Path of the JSON file to load and URI of the server. Optional flag : '-overrideTimestamp'
	 */
	public static void main(String[] args) {
		// At this level every Log call below, including errors, prints nothing.
		Log.set(Log.LEVEL_NONE);

		// System.exit does not return, so the code below only runs with at least two arguments.
		if(args.length < 2) {
			Log.error("Missing arguments. Expected arguments : jsonFilepath & serverURI");
			System.exit(ReturnCode.MISSING_ARGUMENTS.intValue);
		}

		// Parse optional arguments
		for(int i = 2; i < args.length; ++i) {
			// The flag may appear anywhere after the first two arguments and must match exactly,
			// case included. Repeating it changes nothing.
			_overrideTimestamp |= args[i].equals("-overrideTimestamp");
		}

		CAMDeamon deamon = new CAMDeamon();

		try {
			// setCreationTrigger reads _overrideTimestamp, so the flag loop above must run first.
			deamon.setCreationTrigger(LoadFromJson(args[0], CreationTrigger.class));
			deamon.setServerURI(new URI(args[1]));
		} catch (FileNotFoundException e) {
			Log.error(String.format("Impossible to open %1$s", args[0]));
			System.exit(ReturnCode.OPEN_JSON_FILE_EXCEPTION.intValue);
		} catch (JsonSyntaxException e) {
			Log.error(String.format("Error in json file format %1$s", args[0]));
			System.exit(ReturnCode.JSON_SYNTHAX_EXCEPTION.intValue);
		} catch (URISyntaxException e) {
			Log.error("Error in server URI synthax");
			System.exit(ReturnCode.URI_SYNTHAXE_EXCEPTION.intValue);
		}

		// Make the deamon live
		try {
			deamon.live();
		} catch (InterruptedException e) {
			Log.error("Thread interruption error. " + e.toString());
			System.exit(ReturnCode.THREAD_INTERRUPTION_EXCEPTION.intValue);
		} catch (IOException e) {
			Log.error("Error while sending message to server. " + e.toString());
			System.exit(ReturnCode.SENDING_MESSAGE_IOEXCEPTION.intValue);
		} catch (TimeLimitExceededException e) {
			System.exit(ReturnCode.SERVER_CONNECTION_TIMEOUT.intValue);
		}

		// live() returns once the session is closed
		System.exit(ReturnCode.SESSION_CLOSED.intValue);
	}

	/**
	 * Connects to the server and sends CAM messages while the connection is open.
	 * @throws TimeLimitExceededException 
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	private void live() throws InterruptedException, IOException, TimeLimitExceededException {

		// With -1 attempts, connectToServer retries every 1000 ms until it succeeds. So false only
		// comes back with a positive attempt limit.
		if(connectToServer(_serverURI, -1, defaultReconnectInterval, defaultIntervalDecay)) {
			boolean isShortMessage = false;

			// Only the first pass sends the full message; later passes send the short form.
			while(isConnected()) {
				String data = null;
				if((data = GenerateData(isShortMessage)) != null) {
					sendStringMessage(data);
				}
				// At a 1 ms pause the position is checked up to about 1000 times a second. A
				// message only goes out when lat, lon or speed changed.
				Thread.sleep(1);
				isShortMessage = true;
				// Checked after sending, so the final position with speed 0 is sent before the
				// process exits.
				if(lastPointOfTrajectoryReached) {
					System.exit(ReturnCode.END_OF_TRAJECTORY_REACHED.intValue);
				}
			}
		} else {
			throw new TimeLimitExceededException();
		}
	}

	/*
	 * Generates the JSON of the CAM message at the current position, or null if nothing changed.
	 */
	@SuppressWarnings("boxing")
	private String GenerateData(boolean shortJson) {

		// Time of start of the trajectory
		final long startTime = _creationTrigger.cam.timestamp;

		// Actual time
		final long currentTime = new Date().getTime();

		// Speed in cm/s to m/ms
		final double speed = _creationTrigger.cam.speed * 0.00001;

		// Distance since the beginning of the trajectory, in meters
		final double distance = Math.max(0, speed * (currentTime - startTime));

		// Position at trajectory at given distance from the start point
		Position p = _trajectory.getPositionAtLinearDistance(distance);

		// Cm/s times 0.00001 gives m/ms: 1000 cm/s is 0.01 m/ms, and 5000 ms after start gives 50
		// m. Before the start time the distance clamps to 0, which is the first point.
		_msgCAM.setPosition(p);

		// Once the distance reaches the total length, the trajectory returns its own last point
		// object, so from then on this is true.
		lastPointOfTrajectoryReached = p.equals(_trajectory.getLastPoint());
		if(lastPointOfTrajectoryReached) {
			// A speed of 0 counts as a change, so the stop is always reported.
			_msgCAM.setSpeed(0);
		}

		String json = null;

		if(_msgCAM.hasAnyChange()) {
			if(lastPointOfTrajectoryReached) {
				// At the end, even the short form carries speed, so receivers see the stop.
				json = shortJson ? gson.toJson(_msgCAM.toShortCAMMessageWithSpeed()) : gson.toJson(_msgCAM);
			} else {
				json = shortJson ? gson.toJson(_msgCAM.toShortCAMMessage()) : gson.toJson(_msgCAM);
			}
		}

		// Cleared even when nothing was sent, so each change is reported once.
		_msgCAM.setHasAnyChange(false);
		
		return json;
	}

	private boolean isConnected() {
		return _session != null && _session.isOpen();
	}

	/**
	 * Connect to the server. Can attempt to reconnect if connexion failed.
	 * 
	 * @param serverURI URI of the server.
	 * @param maxConnectAttempts Max attempt to reconnect to the server if connexion failed. Set a value below 1 to infinite reconnexion.
	 * @param reconnectInterval Time between two attempts for the first try (in ms).
	 * @param intervalDecay Factor applied to the time interval after each failed attempt.
	 * @return True if the connexion succeed, false if it failed.
	 * @throws InterruptedException 
	 */
	private boolean connectToServer(URI serverURI, int maxConnectAttempts, long reconnectInterval, double intervalDecay) throws InterruptedException {

		WebSocketContainer container = ContainerProvider.getWebSocketContainer();

		boolean waitingForServer = true;

		while(true) {
			try {
				// Passing this instance makes the container call the annotated callbacks below on
				// it.
				_session = container.connectToServer(this, serverURI);
				return true;
			} catch (DeploymentException | IOException e) {

				// Below 1 the limit is infinite and waitingForServer stays true. Otherwise, with 3
				// attempts: fail, sleep, fail, sleep, fail, and the counter reaches 0, so the loop
				// stops without a third sleep.
				if(maxConnectAttempts < 1 || (waitingForServer = --maxConnectAttempts > 0)) {
					Thread.sleep(reconnectInterval);
					// The compound assignment truncates back to long, e.g. 1000 * 1.5 gives 1500.
					reconnectInterval *= intervalDecay;
				}

				if(!waitingForServer) break;
			}
		} 
		return false;
	}

	/**
	 * Sends data to open socket.
	 */
	private void sendStringMessage(String message) throws IOException {
		_session.getBasicRemote().sendText(message);
	}

	/*
	 * Init this object from a JSON object.
	 */
	private void setCreationTrigger(CreationTrigger creationTrigger) {
		_creationTrigger = creationTrigger;
		try {
			// Midnight 2004-01-01 local time, in ms since the epoch. File timestamps below it are
			// read as offsets from that date.
			final long timestamp20040101 = new SimpleDateFormat("yyyy-MM-dd").parse("2004-01-01").getTime();
			if(_overrideTimestamp) {
				// Stored as an offset so the check below converts it back, as long as it is below
				// the origin. The trajectory then starts 100 ms from now.
				_creationTrigger.cam.timestamp = new Date().getTime() + 100 - timestamp20040101;
			}
			if(_creationTrigger.cam.timestamp < timestamp20040101) {
				_creationTrigger.cam.timestamp += timestamp20040101;
			}
		} catch(ParseException e){}

		// The trajectory needs at least two points.
		this._trajectory = new Trajectory(_creationTrigger.cam.trajectory);

		// The message starts at 0,0 with its change flag set. The first GenerateData moves it to
		// the real position and sends it.
		_msgCAM = _creationTrigger.cam.toCAMMessage();
	}

	private void  setServerURI(URI serverURI) {
		_serverURI = serverURI;
	}

	/**
	 * Instantiates object T and init it from the JSON file at given filepath.
	 * @param <T> 
	 * @param filepath 
	 * @param t Reflection trick to know the object to init
	 * @return T init object
	 * @throws FileNotFoundException
	 * @throws JsonSyntaxException
	 */
	private static<T> T LoadFromJson(String filepath, Class<T> t) throws FileNotFoundException, JsonSyntaxException {
		FileReader jsonFile = new FileReader(filepath);
		return gson.fromJson(jsonFile, t);
	}

	@OnOpen
	public void onOpen(Session session) {
		Log.debug("open");		
	}

	@OnClose
	public void onClose(Session session, CloseReason reason) {
		Log.debug("close");
		// A close ends the whole process, which also ends the send loop in live().
		System.exit(ReturnCode.SESSION_CLOSED.intValue);
	}

	@OnError
	public void onError(Throwable t) {
		Log.error(t.toString());
		// Errors exit with the same code as a normal close.
		System.exit(ReturnCode.SESSION_CLOSED.intValue);
	}

	@OnMessage
	public void onMessage(String message, Session session) {
		Log.debug("message", message);		
	}
}
