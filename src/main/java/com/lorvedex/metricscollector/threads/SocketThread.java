/*
 * Serves one local-socket client at a time: run() binds a LocalServerSocket, accepts a connection,
 * checks the peer's uid, then hands the client to readFromSocket. readFromSocket reads int command
 * codes and does one of three things with each: replies on the shared DataOutputStream, starts a
 * worker thread given that same stream, or posts a message to the Handler. When a session ends, a
 * stop message is posted to the handler at most once, and the client is closed before the next
 * accept. The handler and context are used without null checks, so both must be set before run()
 * starts.
 */
package com.lorvedex.metricscollector.threads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.lorvedex.metricscollector.protobuf.ErrorPBMessage;
import com.lorvedex.metricscollector.utils.DaemonUtil;
import com.lorvedex.metricscollector.utils.ProcessUtils;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SocketThread extends Thread
{

    public static final int TIMEOUT = 50;
    public static final String TAG = "GBSERVICE";
    /**
     * Only used for log text.
     */
    private String connectionStatus = null;
    private SocketListener listener;
    private Context mContext;
    private Handler handler;
    private LocalServerSocket server = null;
    private LocalSocket client;
    private DataOutputStream dataOutputStream;
    /**
     * Makes the stop message go out at most once per session; readFromSocket clears it when each
     * session starts.
     */
    private boolean stopProfilingSent;
    /**
     * Keeps the command loop running and gates sendMessage, so outside writes are dropped while no
     * session is active.
     */
    private boolean connected = false;
    /**
     * Set by closeSockets or by an accept failure, and checked only between sessions.
     */
    private boolean stopSocketThread;



    public SocketListener getListener()
    {
        return listener;
    }

    public void setListener(final SocketListener listener)
    {
        this.listener = listener;
    }

    public Context getmContext()
    {
        return mContext;
    }

    public void setmContext(final Context mContext)
    {
        this.mContext = mContext;
    }

    public Handler getHandler()
    {
        return handler;
    }

    public void setHandler(final Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Returns false if binding fails, for example when the name is already bound; run then skips
     * its loop and the thread ends at once.
     */
    private boolean startServerSocket()
    {
        try
        {
            server = new LocalServerSocket("maingbsocket");
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void readFromSocket()
    {
        // Cleared here so the stop message can be posted again for this new session.
        stopProfilingSent = false;
        if (client != null)
        {
            connected = true;
            connectionStatus = "Connection was succesful!";
            Log.e(TAG, connectionStatus);
        }

        DataInputStream dataInputStream = null;
        try
        {
            dataInputStream = new DataInputStream(client.getInputStream());
            dataOutputStream = new DataOutputStream(client.getOutputStream());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // If either stream could not be opened, no commands are read and the method returns.
        if (dataInputStream != null && dataOutputStream != null)
        {
            connectionStatus = "Start Reading data";
            Log.e(TAG, connectionStatus);
            while (connected)
            {
                // Stays -1 when readInt throws, for example on EOF after the client hangs up, so
                // the switch falls to default, replies -2 and ends the loop.
                int message = -1;
                try
                {
                    message = dataInputStream.readInt();
                    if (listener != null)
                    {
                        // The listener sees every code that was read successfully, before it is
                        // dispatched, including unknown ones.
                        listener.messageSent(message);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                connectionStatus = "Line read";
                Log.e(TAG, connectionStatus);

                switch (message)
                {
                    case 1:
                    {
                        // Starts the worker and goes back to reading without waiting for it, so
                        // further commands can arrive while it runs.
                        ListAppsThread listAppsThread = new ListAppsThread();
                        listAppsThread.setmContext(mContext);
                        listAppsThread.setDataOutputStream(dataOutputStream);
                        listAppsThread.start();
                        break;
                    }
                    case 2:
                    {
                        // Queried before the package name is read, and its value is passed on as
                        // arg1; a zero value makes the reply -1.
                        int helpDaemonRunning = ProcessUtils.helperDaemonRunning();
                        try
                        {
                            // readUTF expects a two-byte length followed by modified UTF-8.
                            String packageName = dataInputStream.readUTF();
                            boolean appExists = false;
                            try
                            {
                                // getPackageInfo throws NameNotFoundException for a package that
                                // is not installed, which gives the -1 reply below.
                                mContext.getPackageManager().getPackageInfo(packageName, 0);
                                appExists = true;
                            }
                            catch (PackageManager.NameNotFoundException e)
                            {
                                appExists = false;
                            }

                            if (appExists == false)
                            {
                                dataOutputStream.writeInt(-1);
                                // Leaves the switch only, so the loop goes on reading the next
                                // command.
                                break;
                            }

                            if (packageName != null && helpDaemonRunning != 0)
                            {
                                Message hndlmsg = new Message();
                                hndlmsg.what = 2;
                                hndlmsg.arg1 = helpDaemonRunning;
                                hndlmsg.obj = packageName;
                                // The handler receives what=2 with the helper value in arg1 and
                                // the package name in obj; the client gets 1 after the post.
                                this.handler.sendMessage(hndlmsg);
                                Log.e(TAG, "Start Message Received");
                                dataOutputStream.writeInt(1);
                            }
                            else
                            {
                                dataOutputStream.writeInt(-1);
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // A read or write failure here ends the session.
                            connected = false;
                        }
                        break;
                    }
                    case 33:
                    {
                        int daemonVersion = DaemonUtil.getDaemonVersion();
                        // The reply is the bare version int, with no command code in front of it,
                        // unlike the host-time reply.
                        sendDaemonVersion(daemonVersion);
                        break;
                    }
                    case 32:
                    {
                        sendHostTime();
                        break;
                    }
                    case 45:
                    {
                        Log.d(TAG, "Stop Message Received");
                        stopRecordingThreads();
                        break;
                    }
                    case 3 :
                    {
                        DeviceInfoThread deviceInfoThread = new DeviceInfoThread();
                        deviceInfoThread.setmContext(mContext);
                        deviceInfoThread.setDataOutputStream(dataOutputStream);
                        deviceInfoThread.start();
                        break;
                    }
                    case 5 :
                    {
                        Log.d(TAG, "Start Splash Message Received");
                        // Holds the same lock as stopRecordingThreads, so splash and stop posts to
                        // the handler do not interleave.
                        synchronized (handler)
                        {
                                handler.sendEmptyMessage(5);
                                Log.d(TAG, "Start splash Command Sent");
                        }
                        break;
                    }
                    case 34 :
                    {
                        Log.i("LorveDex1","Got command to close connection");
                        // Ends the loop; run then posts the stop message and closes the client.
                        connected = false;
                        break;
                    }
                    default:
                    {
                        // An unrecognised code gets -2 and the session is ended.
                        sendUnknownCommand();
                        connected = false;
                        break;
                    }
                }
            }
            connectionStatus = "Finished Reading data";
            Log.e(TAG, connectionStatus);
        }
    }

    public void run()
    {
        // Names the thread after the class, so log output can be told apart from other threads.
        Thread.currentThread().setName(getClass().getSimpleName());
        stopSocketThread = false;
        boolean serverSocketStarted = this.startServerSocket();
        // Exits when binding failed, when closeSockets set the stop flag, or after an IOException
        // from accept or the peer check.
        while (!stopSocketThread && serverSocketStarted)
        {
            try
            {
                Log.i("LorveDex1", "Waiting to accept a connection on app " + this);
                client = server.accept();
                if (!isTrustedPeer(client))
                {
                    Log.i("LorveDex1", "Rejected connection from untrusted peer " + this);
                    // The rejected client is closed before any read, and the loop waits for the
                    // next connection.
                    closeClient();
                    continue;
                }
                Log.i("LorveDex1", "Accepted1 connection from Desktop " + this);
                this.readFromSocket();
                Log.i("LorveDex1", "Client disconnected " + this);
                // Has no effect if a stop message was already posted during this session.
                stopRecordingThreads();
                closeClient();
            }
            catch (IOException e)
            {
                Log.i("LorveDex1", "IO Exception raised in socket");
                Log.e(TAG, "Unexpected exception in server socket");
                // Any IOException here stops the whole accept loop, not just the current client.
                stopSocketThread = true;
            }
        }
        Log.i("LorveDex1","Socket thread closed " + this);

    }

    /**
     * Accepts system uids, meaning those below FIRST_APPLICATION_UID, and this app's own uid. For
     * example, another app running as uid 10123 is refused unless that is also Process.myUid().
     */
    private boolean isTrustedPeer(final LocalSocket socket) throws IOException
    {
        int uid = socket.getPeerCredentials().getUid();
        return uid < Process.FIRST_APPLICATION_UID || uid == Process.myUid();
    }

    /**
     * Uses the same object lock as closeSockets and sendMessage, and nulls client so a second
     * close does nothing.
     */
    private synchronized void closeClient()
    {
        if (client != null)
        {
            try
            {
                client.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            client = null;
        }
    }

    /**
     * -2 is the reply for an unrecognised command.
     */
    private void sendUnknownCommand()
    {
        try
        {
            dataOutputStream.writeInt(-2);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void sendDaemonVersion(final int daemonVersion)
    {
        try
        {
            dataOutputStream.writeInt(daemonVersion);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void sendHostTime()
    {
        try
        {
            dataOutputStream.writeInt(32);
            // Echoes code 32, then writes monotonic milliseconds rather than wall-clock time; for
            // example, 5,123,456,789 ns becomes 5123.
            dataOutputStream.writeLong(System.nanoTime()/1000000L);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    public void sendError(String module, String message, boolean warning)
    {
        ErrorPBMessage.ErrorMessage errorMessage = ErrorPBMessage.ErrorMessage.newBuilder()
            .setErrorModule(module)
            .setExceptionContents(message)
            .setWarning(warning)
            .build();
            // Error reports always go out under message id 99.
            sendMessage(99, errorMessage);
    }

    /**
     * Frames a message as an int id, then an int byte length and the serialized bytes; a null
     * payload writes only the id. The method is synchronized so frames from different callers do
     * not interleave on the stream.
     */
    public synchronized void sendMessage(int msgId, MessageLite messagePayload)
    {
        if(this.isConnected())
        {
            try
            {
                dataOutputStream.writeInt(msgId);
                if(messagePayload != null)
                {
                    int messageSize = messagePayload.getSerializedSize();
                    dataOutputStream.writeInt(messageSize);
                    dataOutputStream.write(messagePayload.toByteArray());
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // A failed write also posts the stop message, once per session.
                stopRecordingThreads();
            }
        }
    }

    /**
     * Locks on the handler because it is called both from the socket thread and from any thread
     * that uses sendMessage.
     */
    private void stopRecordingThreads()
    {
        synchronized (handler)
        {
            if (!stopProfilingSent)
            {
                handler.sendEmptyMessage(45);
                stopProfilingSent = true;
                Log.d(TAG, "Stop Command Sent");
            }
        }
    }

    public void sendEOFMessage()
    {
        try
        {
            // Writes -1 without checking the connected flag.
            dataOutputStream.writeInt(-1);
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public synchronized void closeSockets()
    {
        // The flag is read only between sessions, so an active command loop keeps running until
        // its client closes.
        stopSocketThread = true;
        if(client != null )
        {
            try
            {
                client.close();
                client = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if(server != null)
        {
            try
            {
                // Connect once to unblock the pending accept() before closing the server
                LocalSocket socket = new LocalSocket();
                // The accept loop sees this self-connection from its own uid, reads EOF and ends
                // that session, then finds the stop flag set.
                socket.connect(new LocalSocketAddress("maingbsocket"));
                socket.close();
                server.close();
                server = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    public boolean isConnected()
    {
        return connected;
    }


    /**
     * Called with each command code as soon as it is read.
     */
    public static interface SocketListener
    {
        void messageSent(int message);
    }
}
