/*
 * Runs a one-client HTTP server on the loopback address that streams the queue's current file
 * while that file is still growing. start binds the server socket and runs run() on a new thread.
 * run waits for a single connection, retrying each 40-second accept timeout while running holds,
 * then hands the socket to a ProxyClientTask on the shared pool and returns. The task writes fixed
 * audio headers, then repeatedly reopens the file, skips what it has already sent, and forwards
 * any new bytes. When it ends, it closes the sockets and calls stop, so each start serves one
 * client.
 */
package com.dalrelix.colorseverywhere.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerSwitchManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class StreamProxy implements Runnable {

    public static final int SERVER_PORT = 4000;
    private static final String TAG = "StreamProxy";
    private ServerSocket serverSocket;
    /**
     * Volatile because stop writes it from another thread while the accept loop and the client
     * task read it.
     */
    private volatile boolean running;
    /**
     * Upper bound on bytes the task will send, about 2 GiB. In practice the send loop ends when
     * running turns false or the socket closes.
     */
    private static final long FILE_SIZE = Integer.MAX_VALUE;
    private Thread serverThread;
    private static StreamProxy instance;

    private boolean firstConnection = true;

    private StreamProxy() {
    }

    public static StreamProxy getInstance() {
        if (instance == null) {
            instance = new StreamProxy();
        }
        return instance;
    }

    public void start() {
        try {
            InetAddress addr = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            // Port 4000, or 4010 while the new server is on (ServerSwitchManager.getProxyPort).
            serverSocket = new ServerSocket(ServerSwitchManager.getInstance().getProxyPort(), 0, addr);
            // Each 40000 ms accept timeout is logged and the loop checks running again.
            serverSocket.setSoTimeout(40000);
        } catch (Exception ex) {
            // If binding fails, the thread still starts; accept then throws on the null socket and
            // run ends by logging it.
            ErrorLogger.logException(TAG, ex);
        }
        serverThread = new Thread(this);
        serverThread.start();
    }

    public void stop() {
        ErrorLogger.logMessage("StreamProxy stop called");
        running = false;
        // Closing the server socket frees the port for the next start() and ends a pending
        // accept().
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ex) {
                ErrorLogger.logException(TAG, ex);
            }
        }
        if (serverThread != null) {
            // run returns right after launching the client task, so this join usually finishes
            // quickly; it waits at most 5000 ms.
            serverThread.interrupt();
            try {
                serverThread.join(5000);
            } catch (InterruptedException ex) {
                ErrorLogger.logException(TAG, ex);
            }
        }
    }

    @Override
    public void run() {
        boolean clientConnected = false;
        Socket socket = null;
        try {
            running = true;
            // Leaves after the first accepted connection; later clients are not served until start
            // is called again.
            while (running && !clientConnected) {
                try {
                    if (firstConnection) {
                        firstConnection = false;
                    }
                    socket = serverSocket.accept();
                    if (socket == null) {
                        break;
                    }
                    clientConnected = true;
                } catch (SocketTimeoutException ex) {
                    ErrorLogger.logException(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(TAG, ex);
        }

        try {
            if (clientConnected) {
                ProxyClientTask task = new ProxyClientTask(socket);
                // resolveFilePath throws if the queue has no current file; that is logged below
                // and no task runs.
                if (task.resolveFilePath()) {
                    task.executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
                }
            } else {
                ErrorLogger.logMessage("StreamProxy - client is not Connected");
            }
        } catch (Exception ex) {
            ErrorLogger.logException(TAG, ex);
        }
    }

    private String buildHeaders() {

        // The length comes from the player manager, not from the file on disk, which may still be
        // downloading.
        String contentLengthHeader = "Content-Length: " + PlayerManager.getInstance().getTotalLength() + "\r\n";

        String httpString =
                "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: audio/mpeg\r\n" +
                        "Connection: close\r\n" +
                        "Accept-Ranges: bytes\r\n" +
                        contentLengthHeader +
                        "Content-Disposition: inline; filename=xxxxx.mp3\r\n\r\n";
        return httpString;
    }

    private class ProxyClientTask extends NetworkExecutors<String, Void, Integer> {
        Socket socket;
        String filePath;
        /**
         * Offset into the file already forwarded. Each reopen skips this many bytes so nothing is
         * sent twice.
         */
        int bytesSent = 0;

        private ProxyClientTask(Socket socket) {
            this.socket = socket;
        }

        private boolean resolveFilePath() {

            filePath = StoragePaths.getInstance().getVideoPath(PlaylistQueue.getInstance().getCurrentFile().getId());
            return true;
        }

        @Override
        protected Integer doInBackground(String... params) {
            ErrorLogger.logMessage("StreamProxy - doInBackground called ");
            long size = FILE_SIZE;
            int count = 0;
            long total = size - bytesSent;
            byte[] data = new byte[1024 * 2];
            int read = 0;
            OutputStream output = null;
            try {
                output = new BufferedOutputStream(socket.getOutputStream(), 1024 * 2);
                String headers = buildHeaders();
                output.write(headers.getBytes());

                while (running && total > 0 && !socket.isClosed()) {
                    File downloadedVideoFile = new File(filePath);
                    int bytesRead = 0;
                    if (downloadedVideoFile.exists()) {
                        FileInputStream inputStream = new FileInputStream(downloadedVideoFile);
                        inputStream.skip(bytesSent);
                        // For a file stream this is the bytes left past the skip. For example,
                        // with the file at 10000 bytes and 6000 sent, 4000 remain: chunks of 2048
                        // and 1952 go out.
                        read = inputStream.available();
                        while (read > 0) {
                            count = inputStream.read(data, 0, Math.min(read, data.length));
                            // End of file before the expected count: wait a second and try again.
                            if (count == -1) {
                                Thread.sleep(1000);
                                continue;
                            }
                            read -= count;
                            total -= count;
                            try {
                                output.write(data, 0, count);
                                output.flush();
                            } catch (Exception ex) {
                                ErrorLogger.logException(TAG, ex);
                                StreamProxy.this.stop();
                                PlayerManager.getInstance().playLastFileFromPosition();
                                break;
                            }
                            bytesRead += count;
                            bytesSent += count;
                        }
                        inputStream.close();
                    }
                    // nothing new in the file yet: wait for the download to grow
                    if (bytesRead == 0) {
                        Thread.sleep(1000);
                    }

                }

            } catch (Exception ex) {
                ErrorLogger.logException(TAG, ex);
            }

            try {
                if (output != null) {
                    output.close();
                    ErrorLogger.logMessage("StreamProxy - OutputStream closed");
                }
                socket.close();
                ErrorLogger.logMessage("StreamProxy - Socket closed");
            } catch (Exception ex) {
                ErrorLogger.logException(TAG, ex);
            }

            // Called from the task's thread. By now run has returned, so the join inside stop does
            // not wait on this thread.
            StreamProxy.this.stop();

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    ErrorLogger.logMessage("StreamProxy - ServerSocket closed");
                }catch (Exception ex){
                    ErrorLogger.logException(TAG, ex);
                }
                // Cleared so a later stop finds no socket to close.
                serverSocket = null;
            }

            return 1;
        }
    }
}
