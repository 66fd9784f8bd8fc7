/*
 * Runs an Android background service that keeps a TCP connection to a local-control endpoint,
 * authenticates on it, reads framed records and passes each one to a dispatch object, and sends
 * device, group, state, status and command records back. Static helpers send intents whose
 * AGENT_ACTION extra becomes a message code on one HandlerThread. On that thread, WorkerHandler
 * runs the connection state machine and decides which requests are acted on. Each connection
 * attempt starts a reader thread that parses headers and payloads and queues a receipt for every
 * record that is not itself a receipt. All writes run on one single-thread executor, so frames go
 * out in the order they were submitted. When the reader ends, it reports DISCONNECTED and
 * schedules a reconnect after RESTART_TIMEOUT.
 */
package com.ralrevik.android.wink.projectone.localcontrol;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.message.protocol.RecordStore.Header;
import com.message.protocol.RecordStore.Record;
import com.message.protocol.LruIndex;
import com.message.protocol.MessageTypes;
import com.message.protocol.MessageTypes.AuthenticateMessage;
import com.message.protocol.MessageTypes.DeviceAttributeMessage;
import com.message.protocol.MessageTypes.DeviceBasicMessage;
import com.message.protocol.MessageTypes.DeviceIdMessage;
import com.message.protocol.MessageTypes.DeviceStateMessage;
import com.message.protocol.MessageTypes.DevicesMessage;
import com.message.protocol.MessageTypes.GroupMessage;
import com.message.protocol.MessageTypes.GroupsMessage;
import com.message.protocol.MessageTypes.LocalControlCommandMessage;
import com.message.protocol.MessageTypes.ReceiptMessage;
import com.message.protocol.MessageTypes.StatusMessage;
import com.cyteria.edisonservice.EdisonDevice;
import com.cyteria.edisonservice.EdisonGroup;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.util.PacketParcel;
import app.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Use the commands and constants in this class to communicate the shared
 * {@link LocalControlService} service. The service will not be started unless
 * {@link LocalControlService#start(Context)} is called.
 * 
 * Call the start commands to start this service. All subsequent calls to start
 * it are ignored.
 */
public class LocalControlService extends Service {
    public static final String TAG = "LocalControlService";

    /**
     * Key of the int extra that onStartCommand turns into the handler message code. An intent
     * without it yields 0, which no case in WorkerHandler handles, so that request does nothing.
     */
    public static final String AGENT_ACTION = "RelayLocalControlService.action";

    /** Const to start the agent service. */
    public static final int START_AGENT = 2;

    /** Const to stop the agent service. */
    public static final int STOP_AGENT = 3;
    
    /** Const to restart the Agent thread. */
    public final static int RESTART_AGENT = 7;

    /** Const used when a device state update is available. */
    public static final int UPDATE_DEVICE = 1;

    /** Const used when the device list is updated. */
    public static final int REFRESH_DEVICE_LIST = 4;

    /** Const used once the socket is open and the authenticate request is sent. */
    public static final int CONNECTED = 5;

    /** Const used when the socket is lost. */
    public static final int DISCONNECTED = 6;

    /** Device IDs up to this value are local attached devices. */
    public static final int MAX_LOCAL_ID = 5;

    /** For send packet message only. */
    public static final int SEND_PACKET = 8;

    // Reset LocalControl ids and tokens.
    private static final int RESET_LCI = 9;

    /**
     * Key of the PacketParcel extra read by the SEND_PACKET case from the intent's extras bundle.
     */
    public static final String EXTRA_PACKET = "RelayLocalControlService.packet";

    /** Key to the extras in {@link #UPDATE_DEVICE} message it check. */
    public static final String EXTRA_DEVICE_ID = "RelayLocalControlService.deviceid";

    /**
     * Created in onCreate on the worker thread's looper, so it is null before that; onStartCommand
     * and the reader thread check it before posting.
     */
    WorkerHandler workerHandler;
    HandlerThread worker;

    private static final int LOCAL_CONTROL_PORT = 9876;
    /**
     * Sent as the token of the authenticate record, which is the first frame written on every new
     * connection.
     */
    private static final String LOCAL_CONTROLACCESS_TOKEN = "aau";

    // A worker handler that processes all worker messages.
    class WorkerHandler extends Handler {
        /**
         * Read and written only inside handleMessage, so every transition happens on the single
         * worker thread and needs no locking.
         */
        private State mState = State.DISCONNECTED;

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PacketParcel pp;
            // Each case checks mState first, so a request that arrives in the wrong state is
            // dropped rather than deferred, except SEND_PACKET, which buffers.
            switch (msg.what) {
            case SEND_PACKET:
                // msg.obj is the whole extras bundle passed on by onStartCommand; the packet is
                // decrypted before it is either sent at once or buffered.
                pp = ((Bundle) msg.obj).getParcelable(EXTRA_PACKET);
                // While CONNECTING or DISCONNECTED, the decrypted record waits in
                // mAgentPacketQueue until onReceipt drains it; STOP_AGENT discards whatever is
                // still waiting.
                if (mState == State.CONNECTED) {
                    if (pp != null)
                        sendPacket(pp.decrypt());
                } else {
                    // Keep the packet until a receipt arrives
                    if (pp != null)
                        mAgentPacketQueue.add(pp.decrypt());
                }
                break;

            // Acts in CONNECTING as well as CONNECTED, because CONNECTING is set before the reader
            // thread has even opened the socket; sendPacket then drops the frame if the socket is
            // not ready yet.
            case UPDATE_DEVICE:
                // Check the states, don't update if 1) disconnected 2) wait for
                // AUTHENTICATION response
                if (mState != State.DISCONNECTED
                        && mState != State.TERMINATED) {
                    Bundle bundle = (Bundle) msg.obj;
                    if (bundle != null) {
                        // The id must be a decimal string, because sendDeviceState(String) parses
                        // it with Long.parseLong; a missing id is skipped there.
                        String deviceId = bundle.getString(EXTRA_DEVICE_ID);
                        sendDeviceState(deviceId);
                    }
                }
                break;
            case RESET_LCI:
                if (mState != State.DISCONNECTED
                        && mState != State.TERMINATED)
                    resetLocalControl();
                break;

            // Starting only from DISCONNECTED or TERMINATED means a repeated START while
            // connecting or connected never creates a second reader thread.
            case START_AGENT:
                if (mState == State.DISCONNECTED
                        || mState == State.TERMINATED) {
                    // Start a worker thread to communicate with
                    // local control
                    mState = State.CONNECTING;
                    new AgentSocketThread().start();
                }
                break;

            // TERMINATED blocks the later DISCONNECTED and RESTART_AGENT messages posted by the
            // reader's finally block, so the delayed reconnect does nothing after a stop. Closing
            // the socket makes the reader's blocking read throw, which ends that thread.
            case STOP_AGENT:
                // stop the worker thread and reset state
                mState = State.TERMINATED;
                closeSockets();
                mAgentPacketQueue.clear();
                break;

            // Unlike START_AGENT, this does not act from TERMINATED, so a reconnect scheduled
            // before a stop cannot revive a stopped service.
            case RESTART_AGENT:
                if (mState == State.DISCONNECTED) {
                    mState = State.CONNECTING;
                    new AgentSocketThread().start();
                }
                break;

            case REFRESH_DEVICE_LIST:
                // Check the states, don't update if wait for
                // AUTHENTICATION response. Do not refresh if the service
                // was stopped.
                if (mState != State.DISCONNECTED
                        && mState != State.TERMINATED)
                    refreshDeviceList();
                break;

            // Posted by the reader thread right after the authenticate frame is queued. Requiring
            // CONNECTING keeps a STOP that arrived in between in force, and removing pending
            // RESTART_AGENT messages cancels a reconnect left over from an earlier failure.
            case CONNECTED:
                // Socket opened and authenticate request sent. Check mState is
                // CONNECTING so a stopped service stays stopped
                if (mState == State.CONNECTING && workerHandler != null) {
                    mState = State.CONNECTED;
                    workerHandler.removeMessages(RESTART_AGENT);
                }
                break;
            // Posted by the reader's finally block and by sendPacket when it finds no usable
            // socket; TERMINATED is kept so that a stop is final.
            case DISCONNECTED:
                if (mState != State.TERMINATED)
                    mState = State.DISCONNECTED;
                break;
            }
        }
    }

    /**
     * Moves DISCONNECTED to CONNECTING on start or restart, CONNECTING to CONNECTED on the
     * CONNECTED message, and any state to DISCONNECTED on loss (except TERMINATED) or to
     * TERMINATED on stop.
     */
    private enum State {
        DISCONNECTED,

        CONNECTING,

        CONNECTED,

        TERMINATED,
    }

    /**
     * Tracks the sequence numbers of sent packets until their receipt arrives.
     */
    private LruIndex mReceptionist = new LruIndex();

    /**
     * One thread runs every sendPacket task and every receipt write in submission order, and keeps
     * socket writes off the handler thread and off callers.
     */
    private final ExecutorService mThreadPool = Executors
            .newSingleThreadExecutor();

    private LocalControlDispatch mDispatch;

    /**
     * A plain LinkedList: filled by SEND_PACKET while not connected, emptied in FIFO order by
     * onReceipt, and cleared by STOP_AGENT.
     */
    Queue<Record> mAgentPacketQueue = new LinkedList<Record>();

    /**
     * Number of bytes read before each payload and handed to MessageTypes.readHeader.
     */
    private final static int HEADER_SIZE = 20;

    /**
     * Size of the reusable read buffer. A payload no longer than this is read straight into it; a
     * longer one is gathered in chunks of at most this size.
     */
    private final static int INIT_BUFFER_SIZE = 1024;
    
    /**
     * Delay in milliseconds before the reader's finally block asks the handler to reconnect.
     */
    private final static int RESTART_TIMEOUT = 5000;

    /**
     * Process-wide flag changed only by the static start and stop helpers: start sends nothing
     * while it is true, and refreshDeviceList(Context) sends only while it is true.
     */
    private static boolean isRunning = false;

    /**
     * Set true once the authenticate frame is queued and false in closeSockets; it is not tied to
     * WorkerHandler's mState.
     */
    private static boolean isConnected = false;

    public LocalControlService() {
        // The dispatch object gets whatever getEdisonService returns when the service object is
        // constructed, and every received record is passed to it.
        mDispatch = new LocalControlDispatch(LocalControlService.this,
                ProjectOneApplication.getEdisonService());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper is called, because getLooper waits until the
        // thread has prepared its looper.
        worker = new HandlerThread("HubAgentWorker");
        worker.start();
        workerHandler = new WorkerHandler(worker.getLooper());
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // No binding required.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can redeliver a null intent; it is ignored, and so is an intent without
        // extras.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (workerHandler != null) {
                    int type = extras.getInt(AGENT_ACTION, 0);

                    // The whole extras bundle travels as msg.obj, which lets SEND_PACKET and
                    // UPDATE_DEVICE read their own extras from it.
                    Message msg = workerHandler.obtainMessage(type,
                            intent.getExtras());

                    workerHandler.sendMessage(msg);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // delivers no intent, so no START_AGENT is sent by it.
        return START_STICKY;
    }

    public static void start(Context context) {
        // Only the first call while the flag is false sends START_AGENT; the handler would also
        // ignore a second START while connecting or connected.
        if (!isRunning) {
            Intent serviceIntent = new Intent(context,
                    LocalControlService.class);

            serviceIntent.putExtra(LocalControlService.AGENT_ACTION,
                    LocalControlService.START_AGENT);

            context.startService(serviceIntent);
            isRunning = true;
        }
    }

    public static void stop(Context context) {
        // Always sent, even when start was never called; startService creates the service if
        // needed, and the handler then moves to TERMINATED.
        Intent serviceIntent = new Intent(context, LocalControlService.class);

        serviceIntent.putExtra(LocalControlService.AGENT_ACTION,
                LocalControlService.STOP_AGENT);

        context.startService(serviceIntent);
        isRunning = false;
    }

    public static boolean isConnected() {
        return isConnected;
    }

    private static Socket createSocket() {
        Socket localSocket = null;
                // Connects to the address InetAddress.getLocalHost returns on LOCAL_CONTROL_PORT.
                // Any failure is printed and null is returned, which makes the reader skip to its
                // finally block and schedule a reconnect.
                try {
                    localSocket = new Socket(InetAddress.getLocalHost(),
                                LOCAL_CONTROL_PORT);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        return localSocket;
    }

    /** The socket connected to local control. */
    Socket mSocket;

    /** The stream used to send messages via the mSocket. */
    OutputStream mOutSocket;

    /** The stream used to receive message via the mSocket. */
    private InputStream mInSocket;

    /**
     * Clears isConnected first. Closing the socket also closes its streams, and once it is closed
     * the two stream checks see isClosed true and skip. The fields are not set to null, so
     * sendPacket detects the loss through isClosed.
     */
    final void closeSockets() {
        isConnected = false;
        try {
            if (mSocket != null && !mSocket.isClosed())
                mSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mOutSocket != null && mSocket != null && !mSocket.isClosed())
                mOutSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mInSocket != null && mSocket != null && !mSocket.isClosed())
                mInSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loops until len bytes are in buf. It returns -1 on end of stream even after a partial read,
     * and those bytes are dropped. A len of 0 returns 0 without reading.
     */
    private int readFully(byte[] buf, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = mInSocket.read(buf, total, len - total);
            if (n == -1)
                return -1;
            total += n;
        }
        return total;
    }

    /**
     * One instance runs per connection attempt: it connects, authenticates, then reads header plus
     * payload frames until end of stream, a bad header or an I/O error.
     */
    private class AgentSocketThread extends Thread {
        @Override
        public void run() {
            // Reused for every header and every short payload, so it holds leftover bytes from
            // earlier frames past the current payload length.
            byte[] buffer = new byte[INIT_BUFFER_SIZE];
            int readLen = 0;
            try {
                mSocket = createSocket();
                if (mSocket != null) {
                    mOutSocket = mSocket.getOutputStream();
                    mInSocket = mSocket.getInputStream();

                    AuthenticateMessage authenticate = new AuthenticateMessage();
                    authenticate.token = LOCAL_CONTROLACCESS_TOKEN;
                    // The frame is queued on the executor, and mOutSocket is already set, so
                    // sendPacket's socket check passes when the task runs.
                    sendPacket(authenticate.createRecord("authenticate"));
                    isConnected = true;
                    
                    if (workerHandler != null)
                        workerHandler.sendEmptyMessage(CONNECTED);

                    do {
                        // Read the header of each command (the size is fixed)
                        readLen = readFully(buffer, HEADER_SIZE);

                        if (-1 == readLen) { //end of stream
                            return;
                        } else if (readLen == 0) {
                            Log.e(TAG, "Read packet returned 0 byte.");
                            continue;
                        }

                        // A null header is treated as a failed check. The thread returns, and the
                        // finally block closes the socket and schedules a reconnect.
                        Header header = MessageTypes.readHeader(buffer);
                        if (header == null) {
                            Log.e(TAG, "packet validateHash failed. Restart socket...");
                            return;
                        }

                        // header.offset is used as the payload length. It is cast to int, and a
                        // negative result ends the connection like a bad header.
                        if ((int) header.offset < 0) {
                            Log.e(TAG, "packet length invalid. Restart socket...");
                            return;
                        }

                        // For short payloads this is the shared buffer itself, so toRecord gets
                        // the full array and only the first header.offset bytes belong to this
                        // frame.
                        byte[] payload = buffer;
                        // For example, an offset of 3000 reads chunks of at most 1024, 1024 and
                        // 952 bytes, which ByteArrayOutputStream joins into one 3000-byte array.
                        if ((int) header.offset > INIT_BUFFER_SIZE) {

                            ByteArrayOutputStream ba = new ByteArrayOutputStream();
                            int total = 0; // accumulated

                            // Read the payload in chunks.
                            do {
                                // A raw read rather than readFully. On end of stream the loop
                                // stops with whatever was gathered, and the record is built from
                                // that shorter array.
                                readLen = mInSocket.read(buffer, 0,
                                        Math.min(INIT_BUFFER_SIZE, (int) header.offset - total));
                                if (-1 == readLen)
                                    break;
                                ba.write(buffer, 0, readLen);
                                total += readLen;
                            } while (readLen != 0
                                    && total < (int) header.offset);

                            // Nothing arrived for this long payload, so no record is built and
                            // reading moves on to the next header.
                            if (total == 0) {
                                Logger.d("Read header returned 0 byte.");
                                continue;
                            }
                            payload = ba.toByteArray();
                        } else {
                            // An offset of 0 makes readFully return 0 at once, so a frame with an
                            // empty payload is skipped by the check below.
                            readLen = readFully(buffer, (int) header.offset);
                            if (-1 == readLen) //end of stream
                                return;
                            if (readLen == 0) {
                                Logger.d("Read header returned 0 byte.");
                                continue;
                            }
                        }
                        // A null record from toRecord is ignored, and no receipt is sent for it.
                        Record command = header.toRecord(payload);
                        if (command != null) {
                            // The record is handled on this reader thread before its receipt is
                            // queued, so a slow handler delays reading of the next frame.
                            command.accept(mDispatch);

                            // Do not send server if its "receipt"
                            if (!command.key.equals("receipt")
                                    && command.header != null) {
                                final long topic = command.header.sequenceNumber;
                                // The receipt is written here rather than through sendPacket, so
                                // its sequence number is never inserted into mReceptionist.
                                mThreadPool.execute(new Runnable() {
                                    public void run() {
                                        ReceiptMessage receipt = new ReceiptMessage();
                                        receipt.receiptId = topic;
                                        byte[] frame = receipt.createRecord(
                                                "receipt").toBytes();
                                        synchronized (this) {
                                            if (mOutSocket == null || mSocket == null
                                                    || mSocket.isClosed()) {
                                                // With no usable socket the receipt is dropped, and
                                                // the handler is told the connection is gone.
                                                workerHandler.sendEmptyMessage(DISCONNECTED);
                                                return;
                                            }
                                            if (mSocket.isConnected()) { //validate socket
                                                try {
                                                    mOutSocket.write(frame);
                                                    mOutSocket.flush();
                                                } catch (Exception e) {
                                                    Log.e(TAG, "sendReceipt: write socket failure");
                                                    // Closing the socket makes the reader's next read
                                                    // fail, which leads to the finally block and a
                                                    // reconnect.
                                                    closeSockets();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } while (true);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit from run(). It closes the sockets and removes any queued
                // restart so that only one is pending, then posts one after RESTART_TIMEOUT. That
                // restart acts only if the state is still DISCONNECTED.
                if (workerHandler != null)
                    workerHandler.sendEmptyMessage(DISCONNECTED);
                closeSockets();
                if (workerHandler != null) {
                    workerHandler.removeMessages(RESTART_AGENT);
                    workerHandler.sendEmptyMessage(DISCONNECTED);
                    workerHandler.sendEmptyMessageDelayed(RESTART_AGENT, RESTART_TIMEOUT);
                }
            }
        }
    }

    public void onReceipt(ReceiptMessage message) {
        // Uses the same service lock as sendPacket's insert, so removals and inserts on
        // mReceptionist never overlap.
        synchronized (this) {
            mReceptionist.remove(message.receiptId);
        }

        // Adds any buffered packets to the send queue
        while (!mAgentPacketQueue.isEmpty()){
            Record r = mAgentPacketQueue.remove();
            sendPacket(r);
        }

    }

    public void sendStatus(long statusCode, int statusFlags,
            String statusDetail) {
        // statusText is always empty; only the code, flags and detail come from the caller.
        StatusMessage message = new StatusMessage();
        message.statusCode = statusCode;
        message.statusDetail = statusDetail;
        message.statusFlags = statusFlags;
        message.statusText = "";
        sendPacket(message.createRecord("status"));
    }

    /**
     * Generate a list of devices with name and type and send it to the LCI
     */
    public void sendDevices(long sequence) {
        // Nothing is sent at all when getEdisonService returns null.
        if (ProjectOneApplication.getEdisonService() != null) {
            List<DeviceBasicMessage> deviceList = new ArrayList<DeviceBasicMessage>();

            List<AttachedDevice> clist = LocalAttachedDevices
                    .getDevices(this);

            // Only attached devices whose manufacturer id is "1" or "2" are listed, with that id
            // as deviceId and type 4. Edison devices follow with type 0, so one such attached
            // device plus two Edison devices yields an array of three, with the attached device
            // first.
            for (AttachedDevice d : clist) {
                if ("1".equals(d.getManufacturerId())
                        || "2".equals(d.getManufacturerId())) {

                    DeviceBasicMessage device = new DeviceBasicMessage();
                    device.deviceId = Long.valueOf(d.getManufacturerId());
                    device.name = d.getName();
                    device.type = 4L;
                    deviceList.add(device);
                }
            }

            EdisonDevice[] devices = ProjectOneApplication.getEdisonService()
                    .getDevices();

            if (devices != null) {
                for (EdisonDevice d : devices) {
                    DeviceBasicMessage device = new DeviceBasicMessage();
                    device.deviceId = d.id;
                    device.name = d.name;
                    device.type = 0L;
                    deviceList.add(device);
                }
            }

            DevicesMessage devicesMessage = new DevicesMessage();
            // Echoes the caller's sequence; refreshDeviceList sends 0 for an update nobody asked
            // for.
            devicesMessage.sequence = sequence;
            devicesMessage.name = "";
            devicesMessage.devices = deviceList
                    .toArray(new DeviceBasicMessage[deviceList.size()]);
            sendPacket(devicesMessage.createRecord("devices"));
            deviceList.clear();
        }

    }

    /**
     * Only queues the work and returns. A null record throws inside the executor task, so the
     * caller never sees the exception.
     */
    public void sendPacket(final Record r) {
        mThreadPool.execute(new Runnable() {
            public void run() {
                Record frame = r;
                if (frame == null)
                    throw new IllegalStateException("Null frame");

                // Quick check if socket is good or not.
                if (mOutSocket == null || mSocket == null || mSocket.isClosed()) {
                    workerHandler.sendEmptyMessage(DISCONNECTED);
                    return;
                }

                final byte[] data = frame.toBytes();

                synchronized (LocalControlService.this) {
                    // The sequence number is recorded even if the socket turns out not to be
                    // connected or the write fails.
                    mReceptionist.insert(frame.header.sequenceNumber);

                    // Make sure socket still existed before sending out.
                    if (mSocket.isConnected()) {
                        try {
                            mOutSocket.write(data); 
                            mOutSocket.flush();
                        } catch (Exception ex) {
                            Log.e(TAG, "sendPacket write socket failure");
                            // Closing the socket ends the reader through a failed read, and its
                            // finally block schedules the reconnect.
                            closeSockets();
                        }
                    }
                }
            }
        });
    }

    /**
     * Send device state updates from the device (or group) ID
     */
    public void sendDeviceState(String deviceId) {
        // Only ids above MAX_LOCAL_ID are sent from here. For example, "7" sends the state of
        // Edison device 7, while "3" sends nothing, unlike the long overload.
        if (ProjectOneApplication.getEdisonService() != null && deviceId != null){ 
            long id = Long.parseLong(deviceId);
            if (id > MAX_LOCAL_ID) 
                sendDeviceStatePacket(null, EdisonUtil.attachedDeviceFromEdisonDevice(ProjectOneApplication.getEdisonService().getDevice(id)));
        }
    }

    public void sendDeviceState(long deviceId) {
        if (ProjectOneApplication.getEdisonService() != null) {
            // Any id up to MAX_LOCAL_ID sends the state of every attached device with manufacturer
            // id "1" or "2", whichever local id was given; for example, id 1 sends both when both
            // exist.
            if (deviceId > MAX_LOCAL_ID) 
                sendDeviceStatePacket(null, EdisonUtil.attachedDeviceFromEdisonDevice(ProjectOneApplication.getEdisonService().getDevice(deviceId)));
            else {
                List<AttachedDevice> clist = LocalAttachedDevices.getDevices(this);
                for (AttachedDevice d : clist)
                {
                    if ("1".equals(d.getManufacturerId())
                            || "2".equals(d.getManufacturerId()))
                        sendDeviceStatePacket(null, d);
                }
            }
        }
    }

    /**
     * A null record leaves the sequence unset, while a record echoes its sequence number. Flags
     * are the manufacturer id parsed as a Long, which throws for a non-numeric id, or 0 when there
     * is none. Value is always 1.
     */
    protected final void sendDeviceStatePacket(Record record,
            AttachedDevice device) {
        if (device != null) {
            DeviceStateMessage message = new DeviceStateMessage();
            if (record != null) {
                message.sequence = record.header.sequenceNumber;
            }
            if (device.getManufacturerId() != null) {
                message.flags = Long.valueOf(device.getManufacturerId());
            } else {
                // none specified.
                message.flags = 0L;
            }
            message.name = "";

            List<DeviceAttributeMessage> attributeMessages = device
                    .getAgentAttributes(this);

            message.value = 1L;
            // The array is sized to match the list, so toArray fills this same array in place.
            message.attributes = new DeviceAttributeMessage[attributeMessages
                    .size()];
            message.attributes = attributeMessages
                    .toArray(message.attributes);
            sendPacket(message.createRecord("deviceState"));
        }
    }

    /**
     * Generate a list of groups and itemized devices with ID, name and type
     * and send it to the LCI
     */
    public void sendGoups(long sequence) {
        // Like sendDevices, this sends nothing when getEdisonService returns null.
        if (ProjectOneApplication.getEdisonService() != null) {
            List<GroupMessage> groupList = new ArrayList<GroupMessage>();

            EdisonGroup[] groups = ProjectOneApplication.getEdisonService()
                    .getGroups();

            if (groups != null) {
                for (EdisonGroup g : groups) {
                    GroupMessage group = new GroupMessage();
                    group.groupId = g.id;
                    group.name = g.name;
                    group.flags = 0L;

                    // The list of devices ID for each group
                    List<DeviceIdMessage> deviceIds = new ArrayList<DeviceIdMessage>();

                    // Device ids are copied in the group's index order, from 0 to getDeviceCount()
                    // - 1.
                    for (int i = 0; i < g.getDeviceCount(); i++) {
                        DeviceIdMessage id = new DeviceIdMessage();
                        id.deviceId = g.getDeviceId(i);
                        deviceIds.add(id);
                    }

                    group.deviceIds = deviceIds
                            .toArray(new DeviceIdMessage[deviceIds.size()]);
                    groupList.add(group);
                }
            }

            GroupsMessage gmessage = new GroupsMessage();
            // Echoes the caller's sequence, and the groups keep the order returned by getGroups.
            gmessage.sequence = sequence;
            gmessage.name = "";
            gmessage.groups = groupList
                    .toArray(new GroupMessage[groupList.size()]);
            sendPacket(gmessage.createRecord("groups"));

            groupList.clear();
        }
    }

    /** Method for sending message to update AgentService. */
    public static void refreshDeviceList(Context context) {
        // Sends nothing unless start was called, so a refresh never starts the service by itself.
        if (isRunning) {
            Intent serviceIntent = new Intent(context,
                    LocalControlService.class);

            serviceIntent.putExtra(LocalControlService.AGENT_ACTION,
                    LocalControlService.REFRESH_DEVICE_LIST);

            context.startService(serviceIntent);
        }
    }

    public void refreshDeviceList() {
        // Sends the full device list with sequence 0, because no request is being answered.
        sendDevices(0l);
    }

    /** Sends the reset command as a LocalControlCommand message to the LCI. */
    public void resetLocalControl() {
        LocalControlCommandMessage message = new LocalControlCommandMessage();
        // The reset request travels in the arguments field; the command is empty and the id is 0.
        message.arguments = RESET_LCI_CMD;
        message.command = "";
        message.commandId = 0L;
        sendPacket(message.createRecord("localControlCommand"));
    }

    /** Asks the service to reset LocalControl. */
    public static void resetLocalControl(Context context) {
        // Unlike refreshDeviceList(Context), this does not check isRunning, so it can create the
        // service. The handler still ignores RESET_LCI unless it is CONNECTING or CONNECTED.
        Intent serviceIntent = new Intent(context, LocalControlService.class);
        serviceIntent.putExtra(LocalControlService.AGENT_ACTION,
                LocalControlService.RESET_LCI);
        context.startService(serviceIntent);
    }
    
    /**
     * Argument string sent by resetLocalControl in the localControlCommand record.
     */
    private final static String RESET_LCI_CMD = "resetIdAndTokens";
}
