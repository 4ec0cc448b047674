/*
 * Shows a camera preview in a SurfaceView and serves it over two sockets: a page server that
 * returns one HTML page embedding the stream, and an MJPEG server that pushes JPEG frames as a
 * multipart response. Surface callbacks drive the camera's life: surfaceCreated opens and starts
 * the camera, surfaceChanged applies saved preferences, and surfaceDestroyed releases it. Each
 * preview frame is encoded to JPEG in onPreviewFrame and put on a shared bounded queue, from which
 * MJPEG client threads take frames. The server threads write the device address and ports into
 * outer fields that the frame callback and the page handler read, and all progress goes through
 * the CSListener.
 */
package com.cyvirix.camerastreamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Registered as its own surface callback in the constructor and as the camera's preview callback
 * in initCamera, so one object handles both surface events and frames.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	private Camera camera;
	private SurfaceHolder holder;
	private SharedPreferences prefs;
	private CSListener listener;
	private List<Camera.Size> supportedSizes;
	private List<String> supportedEffects;
	private HTTPServer http;
	private MJPEGServer mjpeg;
	/**
	 * Hand-off between the camera callback, which produces frames, and the MJPEG client threads,
	 * which consume them.
	 */
	private BlockingQueue<byte[]> queue;
	/**
	 * Written by the server threads when they start, then read by the frame callback's status line
	 * and by the page handler.
	 */
	private int httpPort;
	private int mjpegPort;
	private String ip;
	/**
	 * JPEG quality passed to the encoders, in the range 0 to 100; replaced from the ImageQuality
	 * preference in initParams.
	 */
	private int quality = 100;
	/**
	 * Reused for every frame and reset once that frame's bytes have been copied out.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	/**
	 * The angle applied in onPreviewFrame is this value times 5 degrees, and 0 skips rotation
	 * entirely.
	 */
	private int rotate = 0;

	private static String TAG = "CameraStreamer";
	
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG,"CameraPreview");
		prefs = context.getSharedPreferences("CameraStreamer",Context.MODE_PRIVATE);
		Log.d(TAG,"loaded preferences");
		holder = this.getHolder();
		Log.d(TAG,"loaded surface holder");
		holder.addCallback(this);
		Log.d(TAG,"added surface callback");
		// Capacity 100 bounds memory when no MJPEG client is draining frames.
		queue = new LinkedBlockingQueue<byte[]>(100);
		Log.d(TAG,"created preview queue");
	}
	
	public List<Camera.Size> getSupportedSizes() {
		return supportedSizes;
	}
	
	public List<String> getSupportedEffects() {
		return supportedEffects;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, falling back to
	 * the loopback literal if none exists or enumeration throws.
	 */
	public static String getDeviceIP() {
		Log.d(TAG,"getDeviceIP");
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface ni = en.nextElement();
				Log.d(TAG,"found interface "+ni.getDisplayName());
				for (Enumeration<InetAddress> enIp = ni.getInetAddresses(); enIp.hasMoreElements();) {
					InetAddress addr = enIp.nextElement();
					Log.d(TAG,"found internet address "+addr.getHostAddress());
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address)) {
						Log.d(TAG,"using "+addr.getHostAddress());
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception ex) { ex.printStackTrace(System.err); }
		Log.w(TAG,"no suitable IP, using 127.0.0.1");
		return "127.0.0.1";
	}
	
	public void setListener(CSListener listener) {
		Log.d(TAG,"setListener");
		this.listener = listener;
	}
	
	/**
	 * Each call creates and starts two new server threads; threads from an earlier call keep
	 * running unless stopServer was called first.
	 */
	public void startServer() {
		Log.d(TAG,"startServer");
		http = new HTTPServer();
		mjpeg = new MJPEGServer();
		Log.d(TAG,"initialized server");
		http.start();
		mjpeg.start();
		Log.d(TAG,"started server");
	}
	
	/**
	 * Closing each socket makes its blocked accept throw, which ends that server's run loop and
	 * fires its stopped callback. Threads that never started or have already ended are skipped.
	 */
	public void stopServer() {
		Log.d(TAG,"stopServer");
		if (http == null || !http.isAlive()) {
			Log.w(TAG,"server not alive, ignoring");
		} else {
			http.release();
			Log.d(TAG,"server released");
		}
		if (mjpeg == null || !mjpeg.isAlive()) {
			Log.w(TAG,"server not alive, ignoring");
		} else {
			mjpeg.release();
			Log.d(TAG,"server released");
		}
	}
	
	/**
	 * Needs setListener to have been called, because the listener is used without a null check.
	 * Each step returns at its first failure after reporting a status, and a camera already opened
	 * stays held until releaseCamera.
	 */
	void initCamera() {
		Log.d(TAG,"initCamera");
		listener.statusChanged("Initializing...");
		// Camera index from preferences, default 0. Camera.open throws for a bad index; the catch
		// turns that into null so the check below reports it.
		int cam = prefs.getInt("Camera",0);
		try {
			camera = Camera.open(cam);
		} catch (Exception ex) {
			camera = null;
			ex.printStackTrace(System.err);
		}
		if (camera == null) {
			listener.statusChanged("Error: Could not open camera (index "+cam+")");
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			Log.d(TAG,"set camera preview display");
		} catch (Exception ex) {
			listener.statusChanged("Error: Cannot set camera preview");
			ex.printStackTrace(System.err);
			return;
		}
		try {
			camera.setPreviewCallback(this);
			Log.d(TAG,"set camera preview callback");
		} catch (Exception ex) {
			listener.statusChanged("Error: Cannot set camera preview callback");
			ex.printStackTrace(System.err);
			return;
		}
		try {
			camera.startPreview();
			Log.d(TAG,"started camera preview");
		} catch (Exception ex) {
			listener.statusChanged("Error: Cannot start camera preview");
			ex.printStackTrace(System.err);
			return;
		}
		listener.statusChanged("Camera ready");
	}
	
	/**
	 * The preview callback is cleared before stopping so no frame arrives for a released camera.
	 * camera becomes null only if every step succeeds.
	 */
	void releaseCamera() {
		Log.d(TAG,"releaseCamera");
		if (camera == null) {
			Log.d(TAG,"camera not active, ignoring");
			return;
		}
		try {
			camera.setPreviewCallback(null);
			Log.d(TAG,"set camera preview callback to NULL");
			camera.stopPreview();
			Log.d(TAG,"stopped camera preview");
			camera.release();
			Log.d(TAG,"released camera");
			camera = null;
			Log.d(TAG,"set camera to NULL");
		} catch (Exception ex) {
			listener.statusChanged("Error: Cannot close camera");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs from surfaceChanged, after initCamera. If the camera failed to open, getParameters
	 * throws on null and the method returns after one toast. Each setting sits in its own try so
	 * one failure does not skip the rest, and the changes on params take effect together in
	 * setParameters at the end.
	 */
	void initParams() {
		Log.d(TAG,"initParams");

		Camera.Parameters params;
		try {
			params = camera.getParameters();
		} catch (Exception ex) {
			listener.toasted("Error opening camera parameters");
			return;
		}

		try {
			// Values 0 to 3 select 0, 90, 180 or 270 degrees; any other value leaves the display
			// orientation unchanged.
			switch(prefs.getInt("PreviewRotation",0)) {
			case 0:
				Log.d(TAG,"set preview rotation = 0");
				camera.setDisplayOrientation(0);
				break;
			case 1:
				Log.d(TAG,"set preview rotation = 90");
				camera.setDisplayOrientation(90);
				break;
			case 2:
				Log.d(TAG,"set preview rotation = 180");
				camera.setDisplayOrientation(180);
				break;
			case 3:
				Log.d(TAG,"set preview rotation = 270");
				camera.setDisplayOrientation(270);
				break;
			}
		} catch (Exception ex) {
			listener.toasted("Error setting preview rotation");
		}
		
		rotate = prefs.getInt("FrameRotation",0);
		Log.d(TAG,"frame rotation = "+rotate);
		
		try {
			supportedSizes = params.getSupportedPreviewSizes();
			if (supportedSizes == null || supportedSizes.isEmpty()) {
				listener.toasted("No supported preview sizes - using default");
			} else {
				// The Size preference is an index into the supported list, and an out-of-range
				// index throws into the catch. The view is then sized to the preview's pixels and
				// centred, so a 640 x 480 preview gives a 640 by 480 pixel view.
				int sz = prefs.getInt("Size", 0);
				int w = supportedSizes.get(sz).width;
				int h = supportedSizes.get(sz).height;
				params.setPreviewSize(w,h);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,h);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				this.setLayoutParams(lp);
				Log.d(TAG,"set preview size: "+w+" x "+h);
			}
		} catch (Exception ex) {
			listener.toasted("Error setting preview size ");
		}
		
		try {
			// Must match the NV21 format that onPreviewFrame passes to YuvImage.
			params.setPreviewFormat(ImageFormat.NV21);
			Log.d(TAG,"set preview format: "+ImageFormat.NV21);
		} catch (Exception ex) {
			listener.toasted("Error setting preview format");
		}
		
		try {
			supportedEffects = params.getSupportedColorEffects();
			if (supportedEffects == null || supportedEffects.isEmpty()) {
				listener.toasted("No supported color effects - using default");
			} else {
				// Index into the supported effects; an out-of-range value throws and is reported
				// by the catch.
				int fx = prefs.getInt("Effect", 0);
				params.setColorEffect(supportedEffects.get(fx));
				Log.d(TAG,"set color effect: "+supportedEffects.get(fx));
			}
		} catch (Exception ex) {
			listener.toasted("Error setting color effect");
		}
		
		try {
			quality = prefs.getInt("ImageQuality",100);
			Log.d(TAG,"set image quality: "+quality);
		} catch (Exception ex) {
			listener.toasted("Error setting image quality");
		}

		try {
			camera.setParameters(params);
		} catch (Exception ex) {
			listener.toasted("Error saving camera parameters");
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG,"surfaceChanged");
		Log.d(TAG,"format is "+format);
		Log.d(TAG,"width is "+width);
		Log.d(TAG,"height is "+height);
		initParams();	
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,"surfaceCreated");
		initCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG,"surfaceDestroyed");
		releaseCamera();
	}

	/**
	 * Drops frames until both servers hold open sockets, so nothing is encoded while nothing can
	 * serve it. The camera parameter hides the field, and width and height are read from the
	 * field's parameters on every frame.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null) return;
		if (camera == null) return;
		if (http == null || !http.isListening()) return;
		if (mjpeg == null || !mjpeg.isListening()) return;
		int w = this.camera.getParameters().getPreviewSize().width;
		int h = this.camera.getParameters().getPreviewSize().height;
		try {
			YuvImage img = new YuvImage(data, ImageFormat.NV21, w, h, null);
			if (rotate > 0) {
				// encode at full quality first, then rotate and re-encode at the configured quality
				img.compressToJpeg(new Rect(0,0,w,h),100,baos);
				Matrix matrix = new Matrix();
				// For example, a stored FrameRotation of 18 gives 18 times 5, which is 90 degrees.
				matrix.postRotate(rotate * 5);
				byte[] tmp = baos.toByteArray();
				Bitmap bmp = BitmapFactory.decodeByteArray(tmp,0,tmp.length);
				baos.reset();
				// The matrix yields a rotated copy, whose width and height swap for 90 or 270
				// degrees. That copy is compressed back into the emptied buffer at the configured
				// quality.
				Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),matrix,true).compress(Bitmap.CompressFormat.JPEG,quality,baos);
			} else {
				img.compressToJpeg(new Rect(0,0,w,h),quality,baos);
			}
			// toByteArray gives the queue its own copy so the buffer can be reset. offer returns
			// false and drops the frame when 100 frames are already waiting.
			queue.offer(baos.toByteArray());
			// Status shows the page address, the number of queued frames, the frame's byte size
			// and the quality.
			listener.statusChanged("http://"+ip+":"+httpPort+" (s: "+queue.size()+"% | f: "+baos.size()+" | q: "+quality+"%)");
			baos.reset();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			listener.statusChanged("Frame error: "+ex.getMessage());
		}
	}
	
	/**
	 * Accept loop for the page server; each connection gets its own HTTPClientHandler thread.
	 */
	class HTTPServer extends Thread {

		private ServerSocket ss;
		
		HTTPServer() { }
		
		void release() {
			Log.d(TAG,"release");
			if (ss == null) return;
			try {
				ss.close();
				Log.d(TAG,"closed server socket");
			} catch (Exception ex) {
				Log.e(TAG,"could not close server socket");
				ex.printStackTrace(System.err);
			}
		}
		
		/**
		 * True from socket creation in run until the socket is closed, and this gates frame
		 * encoding in onPreviewFrame.
		 */
		boolean isListening() {
			return (ss != null && !ss.isClosed());
		}
		
		public void run() {
			try {
				ip = getDeviceIP();
				Log.d(TAG,"device IP is "+ip);
				httpPort = prefs.getInt("HTTPPort",8080);
				Log.d(TAG,"http port is "+httpPort);
				// Binding throws IOException if the port is taken, or IllegalArgumentException if
				// the preference is outside 0 to 65535. Both reach the catch and end the thread.
				ss = new ServerSocket(httpPort);
				Log.d(TAG,"created server socket");
				listener.httpStarted();
				// Ends only when accept throws, which release causes by closing the socket.
				while(true) {
					Socket s = ss.accept();
					(new HTTPClientHandler(s)).start();
				}
			} catch (IOException | IllegalArgumentException ex) {
				listener.httpStopped();
				Log.e(TAG,"server error: "+ex.getMessage());
				ex.printStackTrace(System.err);
			} finally {
				// Runs on every exit, including a failed bind where ss is still null.
				listener.statusChanged("Closing server");
				if (ss != null) {
					try {
						ss.close();
						Log.d(TAG,"closed server socket");
					} catch (Exception ex) {
						Log.e(TAG,"could not close server socket: "+ex.getMessage());
						ex.printStackTrace(System.err);
					}
				}
				listener.statusChanged("Server closed");
			}
		}
		
	}
	
	/**
	 * Writes one fixed HTML page and closes. The request is never read, so any path or method gets
	 * the same response.
	 */
	class HTTPClientHandler extends Thread {
		
		private Socket client;
		
		public HTTPClientHandler(Socket client) {
			Log.d(TAG,"HTTPClientHandler");
			this.client = client;
		}
		
		public void run() {
			Log.d(TAG,"run");
			BufferedOutputStream out = null;
			
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append("  <head>");
				sb.append("    <title>Camera Streamer</title>");
				sb.append("  </head>");
				sb.append("  <body>");
				sb.append("    <center>");
				// The image points the browser at the MJPEG port, so the page shows video only
				// while MJPEGServer is serving.
				sb.append("      <img src='http://"+ip+":"+mjpegPort+"'/>");
				sb.append("      <p>");
				sb.append("      Stream: http://"+ip+":"+mjpegPort);
				sb.append("    </center>");
				sb.append("  </body>");
				sb.append("</html>");
				
				listener.toasted("New connection from "+client.getInetAddress().getHostName()+":"+client.getPort());
				Log.d(TAG,"connection from "+client.getInetAddress().getHostName()+":"+client.getPort());
				out = new BufferedOutputStream(client.getOutputStream());
				out.write("HTTP/1.1 200 OK\r\n".getBytes("UTF-8"));
				out.write("Server: camera-streamer/2.1.0\r\n".getBytes("UTF-8"));
				out.write(("Date: "+getDateHeader(new Date())+"\r\n").getBytes("UTF-8"));
				out.write("Cache-Control: private, must-revalidate, max-age=0\r\n".getBytes("UTF-8"));
				out.write("Connection: close\r\n".getBytes("UTF-8"));
				out.write("Content-Type: text/html\r\n".getBytes("UTF-8"));
				// Counts the string's chars, which equals its UTF-8 byte count while the page
				// stays ASCII.
				out.write(("Content-Length: "+sb.length()+"\r\n").getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
				out.write(sb.toString().getBytes("UTF-8"));
				out.flush();
			} catch (Exception ex) {
				Log.e(TAG,"client error: "+ex.getMessage());
				ex.printStackTrace(System.err);
			} finally {
				Log.d(TAG,"closing client connection");
				try { out.close();
					Log.d(TAG,"closed client connection"); }
				catch (Exception ex) {
					Log.d(TAG,"error closing client connection: "+ex.getMessage());
					ex.printStackTrace(System.err); }
			}
		}
		
		// RFC 1123 style date in GMT for the HTTP Date header
		private String getDateHeader(Date date) {
			// A new formatter per call keeps handler threads from sharing one SimpleDateFormat,
			// which is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.format(date);
		}
	}
	
	/**
	 * Same accept loop as HTTPServer, but on the MJPEG port and spawning MJPEGClientHandler
	 * threads.
	 */
	class MJPEGServer extends Thread {

		private ServerSocket ss;
		
		MJPEGServer() { }
		
		void release() {
			Log.d(TAG,"release");
			if (ss == null) return;
			try {
				ss.close();
				Log.d(TAG,"closed server socket");
			} catch (Exception ex) {
				Log.e(TAG,"could not close server socket");
				ex.printStackTrace(System.err);
			}
		}
		
		boolean isListening() {
			return (ss != null && !ss.isClosed());
		}
		
		public void run() {
			try {
				ip = getDeviceIP();
				Log.d(TAG,"device IP is "+ip);
				// default is port 8081
				mjpegPort = prefs.getInt("MJPEGPort",8081);
				Log.d(TAG,"mjpeg port is "+mjpegPort);
				// The same bind failures as the page server end this thread and fire mjpegStopped.
				ss = new ServerSocket(mjpegPort);
				Log.d(TAG,"created server socket");
				listener.mjpegStarted();
				while(true) {
					Socket s = ss.accept();
					(new MJPEGClientHandler(s)).start();
				}
			} catch (IOException | IllegalArgumentException ex) {
				listener.mjpegStopped();
				Log.e(TAG,"server error: "+ex.getMessage());
				ex.printStackTrace(System.err);
			} finally {
				listener.statusChanged("Closing server");
				if (ss != null) {
					try {
						ss.close();
						Log.d(TAG,"closed server socket");
					} catch (Exception ex) {
						Log.e(TAG,"could not close server socket: "+ex.getMessage());
						ex.printStackTrace(System.err);
					}
				}
				listener.statusChanged("Server closed");
			}
		}
		
	}
	
	/**
	 * Streams queued frames as one multipart/x-mixed-replace response until the MJPEG server stops
	 * or a write fails, for example when the client disconnects.
	 */
	class MJPEGClientHandler extends Thread {
		
		private Socket client;
		
		public MJPEGClientHandler(Socket client) {
			Log.d(TAG,"MJPEGClientHandler");
			this.client = client;
		}
		
		public void run() {
			Log.d(TAG,"run");
			BufferedOutputStream out = null;
			
			try {
				listener.toasted("New connection from "+client.getInetAddress().getHostName()+":"+client.getPort());
				Log.d(TAG,"connection from "+client.getInetAddress().getHostName()+":"+client.getPort());
				out = new BufferedOutputStream(client.getOutputStream());
				out.write("HTTP/1.1 200 OK\r\n".getBytes("UTF-8"));
				out.write("Server: camera-streamer/2.1.0\r\n".getBytes("UTF-8"));
				out.write(("Date: "+getDateHeader(new Date())+"\r\n").getBytes("UTF-8"));
				out.write("Cache-Control: private, must-revalidate, max-age=0\r\n".getBytes("UTF-8"));
				out.write("Connection: close\r\n".getBytes("UTF-8"));
				// The boundary declared here must match the --xcsb delimiter written before each
				// part.
				out.write("Content-Type: multipart/x-mixed-replace; boundary=xcsb\r\n".getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
				// Because poll waits at most one second, the loop exits within about a second of
				// release closing the socket. Each poll removes its frame, so with several clients
				// connected each frame goes to only one of them.
				while(mjpeg != null && mjpeg.isListening()) {
					// A 25 ms pause before each poll caps the stream at about 1000 / 25 = 40
					// frames per second, before write time.
					sleep(25);
					byte[] frame = queue.poll(1, TimeUnit.SECONDS);
					if (frame == null) continue;
					// Each part is a line break, the boundary, its own headers, a blank line and
					// the JPEG bytes. It is flushed at once so the browser replaces the previous
					// image.
					out.write("\r\n".getBytes("UTF-8"));
					out.write("--xcsb\r\n".getBytes("UTF-8"));
					out.write("Content-Type: image/jpeg\r\n".getBytes("UTF-8"));
					out.write(("Content-Length: "+frame.length+"\r\n").getBytes("UTF-8"));
					out.write("\r\n".getBytes("UTF-8"));
					out.write(frame);
					out.write("\r\n".getBytes("UTF-8"));
					out.flush();
				}
			} catch (Exception ex) {
				Log.e(TAG,"client error: "+ex.getMessage());
				ex.printStackTrace(System.err);
			} finally {
				Log.d(TAG,"closing client connection");
				// Runs whether the loop ended normally or by an exception, so the client socket's
				// stream is closed in both cases.
				try { out.close();
					Log.d(TAG,"closed client connection"); }
				catch (Exception ex) {
					Log.d(TAG,"error closing client connection: "+ex.getMessage());
					ex.printStackTrace(System.err); }
			}
		}
		
		// RFC 1123 style date in GMT for the HTTP Date header
		private String getDateHeader(Date date) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.format(date);
		}
	}
	
}
