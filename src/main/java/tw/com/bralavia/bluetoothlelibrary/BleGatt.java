/*
 * Serializes GATT operations for one Bluetooth LE device and passes its GATT events to a
 * BluetoothLe.BluetoothLeCallback. The public read, write and notification methods wrap each
 * operation in a bleRequest and put it on procQueue under the lock. A worker thread started by
 * initialize() takes requests one at a time in executeQueue and issues them through the send
 * methods. A blocking request becomes curBleRequest: its send method spins until the matching GATT
 * callback clears the blocking flag, and the caller spins on pollForStatusofRequest until the
 * request is done or timed out. Non-blocking writes wait in nonBlockQueue until their write
 * callback removes them, and connect() must run first because it opens the BluetoothGatt and
 * starts the worker.
 */
package tw.com.bralavia.bluetoothlelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleGatt {
    private final static String TAG = "GATT";
    /**
     * Bounds both waits: a send method gives up after 151 one-millisecond sleeps, and executeQueue
     * marks the current request timed out after 151 ticks of at least 10 ms each, which is about
     * 1.5 s.
     */
    public static final int GATT_TIMEOUT = 150;
    /**
     * The standard Client Characteristic Configuration descriptor; sendBlockingNotifySetting
     * writes it to make the peripheral start or stop sending notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Listener for connection and data events; each callback below checks it for null, so events
     * that arrive before setCallback are not passed on.
     */
    private BluetoothLe.BluetoothLeCallback mCallback;
    /**
     * Set only by connect(). checkGatt reports false while it is null, but disconnect() and
     * close() call it directly.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mGattCallback;
    private final BluetoothDevice mDevice;
    private final Context mContext;
    /**
     * Read here only by abortTimedDisconnect, which cancels it when it is set; disconnectTimerTask
     * is a task that can run on such a timer.
     */
    public Timer disconnectionTimer;
    /**
     * Guards procQueue, nonBlockQueue and curBleRequest across callers, the worker and the GATT
     * callbacks. executeQueue holds it through a whole blocking send of up to about 150 ms, so
     * pollForStatusofRequest and addRequestToQueue wait that long.
     */
    private final Lock lock;
    /**
     * Set by the send* methods before issuing a GATT call and cleared by that request's read,
     * write or descriptor write callback. While it is true, checkGatt refuses new operations.
     */
    private volatile boolean blocking;
    /**
     * The callback writes this before it clears blocking; because both fields are volatile, a send
     * method that sees blocking false also sees this status.
     */
    private volatile int lastGattStatus;

    /**
     * Queue of BLE requests
     */
    private volatile LinkedList<bleRequest> procQueue;
    /**
     * Holds non-blocking writes after they are sent; the read and write callbacks mark done and
     * remove the first entry whose characteristic is the same object.
     */
    private volatile LinkedList<bleRequest> nonBlockQueue;
    /**
     * The blocking request in progress. executeQueue sets it and, while it is set, only ticks its
     * timeout; pollForStatusofRequest clears it once it is done or timed out, which lets the next
     * request start.
     */
    private volatile bleRequest curBleRequest;
    /** The request worker; close() or the next initialize() ends it. */
    private volatile Thread requestThread;

    /**
     * A blocking caller returns 0 on done and -3 on timeout; failed or processing keeps it polling
     * until the worker's tick turns the status into timeout.
     */
    public enum bleRequestStatus {
        not_queued, queued, processing, timeout, done, no_such_request, failed
    }

    /**
     * executeQueue acts on rdBlocking, wr, wrBlocking and nsBlocking; a request with rd is taken
     * off the queue and no GATT call is made for it.
     */
    public enum bleRequestOperation {
        wrBlocking, wr, rdBlocking, rd, nsBlocking
    }

    /**
     * Only builds the GATT callback and stores the device and context; nothing talks to the device
     * until connect().
     */
    public BleGatt(Context context, BluetoothDevice device) {
        mCallback = null;
        mGatt = null;

        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // The status argument is not checked, and only the connected and disconnected
                // states reach the listener.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to GATT server:" + gatt.getDevice());
                    if (mCallback != null) mCallback.onConnected(gatt.getDevice());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server.");
                    if (mCallback != null) mCallback.onDisonnected(gatt.getDevice());
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // A failed discovery goes to onError instead of onServicesDiscovered.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mCallback != null) mCallback.onServicesDiscovered(gatt, status);
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                    if (mCallback != null) mCallback.onError(gatt.getDevice());
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The blocking flag is cleared before the lock below is taken, because the worker
                // holds the lock while it spins on that flag; taking the lock first would stall
                // this callback until the send method timed out.
                if (blocking && isCurrentRequest(characteristic)) {
                    unlockBlockingThread(status);
                }

                /* Remove finished non-blocking requests */
                if (nonBlockQueue.size() > 0) {
                    lock.lock();
                    for (int i = 0; i < nonBlockQueue.size(); i++) {
                        bleRequest bleReq = nonBlockQueue.get(i);
                        // Matches by object identity, so an entry is found only when the callback
                        // delivers the same characteristic object that was queued.
                        if (bleReq.characteristic == characteristic) {
                            // Non-blocking request is done!
                            bleReq.status = bleRequestStatus.done;
                            nonBlockQueue.remove(i);
                            break;
                        }
                    }
                    lock.unlock();
                }

                // Forwarded for every read, failed ones included; the value is whatever the
                // characteristic holds now.
                if (mCallback != null)
                    mCallback.onCharacteristicRead(mDevice
                            , characteristic.getUuid().toString()
                            , characteristic.getValue(), status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Same order as in onCharacteristicRead: the waiting send method is released
                // before the lock is taken.
                if (blocking && isCurrentRequest(characteristic)) {
                    unlockBlockingThread(status);
                }
                if (nonBlockQueue.size() > 0) {
                    lock.lock();
                    for (int i = 0; i < nonBlockQueue.size(); i++) {
                        bleRequest bleReq = nonBlockQueue.get(i);
                        if (bleReq.characteristic == characteristic) {
                            // Non-blocking write is done!
                            bleReq.status = bleRequestStatus.done;
                            nonBlockQueue.remove(i);
                            break;
                        }
                    }
                    lock.unlock();
                }

                if (mCallback != null)
                    mCallback.onCharacteristicWrite(mDevice
                            , characteristic.getUuid().toString()
                            , characteristic.getValue(), status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Answers the descriptor write issued by sendBlockingNotifySetting, matched
                // through the descriptor's characteristic.
                if (blocking && isCurrentRequest(descriptor.getCharacteristic())) {
                    unlockBlockingThread(status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Notifications leave the queues alone, and 0 is passed as the status.
                if (mCallback != null)
                    mCallback.onCharacteristicChanged(mDevice
                            , characteristic.getUuid().toString()
                            , characteristic.getValue(), 0);
            }
        };

        this.lock = new ReentrantLock();
        this.blocking = false;
        lastGattStatus = 0;
        curBleRequest = null;
        mDevice = device;
        mContext = context;
    }

    public void connect() {
        // autoConnect is false, so this is a direct connection attempt. initialize() then creates
        // fresh queues and starts a worker thread in place of the one before.
        mGatt = mDevice.connectGatt(mContext, false, getCallback());
        initialize();
    }

    public void setCallback(BluetoothLe.BluetoothLeCallback b) {
        mCallback = b;
    }

    public BluetoothGattCallback getCallback() {
        return mGattCallback;
    }

    /**
     * Needs connect() first, because mGatt is set only there.
     */
    public void disconnect() {
        mGatt.disconnect();
    }

    /**
     * With requestThread cleared, the worker leaves its loop once no request is current.
     */
    public void close() {
        requestThread = null;
        mGatt.close();
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * True when an answer is for the characteristic of the request in hand, so answers to other
     * operations leave a blocking wait alone.
     */
    private boolean isCurrentRequest(BluetoothGattCharacteristic characteristic) {
        // Read once into a local, so that a concurrent pollForStatusofRequest clearing
        // curBleRequest cannot null it between the check and the compare.
        bleRequest request = curBleRequest;
        return request != null && request.characteristic == characteristic;
    }

    /**
     * Called from the GATT callbacks. Clearing blocking ends the spin loop of the waiting send
     * method, which then reads lastGattStatus.
     */
    private void unlockBlockingThread(int status) {
        lastGattStatus = status;
        blocking = false;
    }

    /**
     * Returns true only when a GATT is open and no blocking operation is in flight.
     */
    public boolean checkGatt() {
        if (mGatt == null) {
            return false;
        }

        if (blocking == true) {
            Log.d(TAG, "Cannot start operation : Blocked");
            return false;
        }
        return true;
    }

    /**
     * Requests still in the old queues are not carried over to the new ones. The method returns
     * true in every case.
     */
    public boolean initialize() {
        procQueue = new LinkedList<>();
        nonBlockQueue = new LinkedList<>();
        //Start the request processing process
        Thread request_thread = new Thread() {
            @Override
            public void run() {
                // Runs until close() or the next initialize(), and ends the request in hand first.
                // Each pass sleeps 100,000 ns, which is 0.1 ms.
                while (requestThread == this || curBleRequest != null) {
                    executeQueue();
                    try {
                        Thread.sleep(0L, 100000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        requestThread = request_thread;
        request_thread.start();
        return true;
    }

    /* Blocking routine to read a characteristic */
    public int readCharacteristic(BluetoothGattCharacteristic characteristic) {
        bleRequest bleReq = new bleRequest();
        bleReq.status = bleRequestStatus.not_queued;
        bleReq.characteristic = characteristic;
        bleReq.operation = bleRequestOperation.rdBlocking;
        addRequestToQueue(bleReq);
        // Spins without sleeping. The status is no_such_request until the worker makes this
        // request current, and a failed request keeps spinning until the worker's tick marks it
        // timed out, so only done (0) or timeout (-3) ends the loop.
        while (true) {
            bleRequestStatus retStatus = pollForStatusofRequest(bleReq);
            if (retStatus == bleRequestStatus.done) {
                //data ready!
                return 0;
            }
            if (retStatus == bleRequestStatus.timeout) {
                return -3;
            }
        }
    }

    /* Blocking routine to write a single byte value to the characteristic */
    public int writeCharacteristic(BluetoothGattCharacteristic charact, byte val) {
        // The byte goes into the characteristic now but is sent only when the worker reaches this
        // request, so a later setValue on the same object before then changes what is written.
        byte[] b = {val};
	    charact.setValue(b);
        bleRequest bleReq = new bleRequest();
        bleReq.status = bleRequestStatus.not_queued;
        bleReq.characteristic = charact;
        bleReq.operation = bleRequestOperation.wrBlocking;
        addRequestToQueue(bleReq);
        while (true) {
            bleRequestStatus retStatus = pollForStatusofRequest(bleReq);
            if (retStatus == bleRequestStatus.done) {
                //data transmitted!
                return 0;
            }
            if (retStatus == bleRequestStatus.timeout) {
                return -3;
            }
        }
    }

    //Blocking write
    public int writeCharacteristic(BluetoothGattCharacteristic charact) {
        // Writes whatever value charact holds when the worker issues the request; it gives the
        // same 0 or -3 results as the one-byte version.
        bleRequest bleReq = new bleRequest();
        bleReq.status = bleRequestStatus.not_queued;
        bleReq.characteristic = charact;
        bleReq.operation = bleRequestOperation.wrBlocking;
        addRequestToQueue(bleReq);
        while (true) {
            bleRequestStatus retStatus = pollForStatusofRequest(bleReq);
            if (retStatus == bleRequestStatus.done) {
                //data transmitted!
                return 0;
            }
            if (retStatus == bleRequestStatus.timeout) {
                return -3;
            }
        }
    }

    //Non-blocking write
    public boolean writeCharacteristicNonBlock(BluetoothGattCharacteristic charact) {
        bleRequest bleReq = new bleRequest();
        bleReq.status = bleRequestStatus.not_queued;
        bleReq.characteristic = charact;
        bleReq.operation = bleRequestOperation.wr;
        addRequestToQueue(bleReq);
        // Returns true without waiting; the outcome arrives only through onCharacteristicWrite.
        return true;
    }

    /* Blocking routine to request characteristic update notification from the GATT server*/
    public int setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bleRequest bleReq = new bleRequest();
        bleReq.status = bleRequestStatus.not_queued;
        bleReq.characteristic = characteristic;
        bleReq.operation = bleRequestOperation.nsBlocking;
        bleReq.notifyenable = enabled;
        addRequestToQueue(bleReq);
        // Returns -3 as well when notification setup fails outright, because
        // sendBlockingNotifySetting then leaves the status at processing until the worker's tick
        // times it out.
        while (true) {
            bleRequestStatus retStatus = pollForStatusofRequest(bleReq);
            if (retStatus == bleRequestStatus.done) {
                //success
                return 0;
            }
            if (retStatus == bleRequestStatus.timeout) {
                return -3;
            }
        }
    }

    /**
     * Sleeps about i milliseconds in 1 ms steps; an interrupt is printed and the loop goes on, and
     * an i of 0 or less returns at once.
     */
    public void waitIdle(int i) {
        while (i-- > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /* Cancel the pending timed disconnect */
    public void abortTimedDisconnect() {
        // A cancelled Timer cannot be scheduled again, so the next timed disconnect needs a new
        // one.
        if (disconnectionTimer != null) {
            disconnectionTimer.cancel();
        }
    }

    /* Maintenance for the BLE request queue */
    public class bleRequest {
        /**
         * The packet ID
         */
        public int id;
        /**
         * Request status
         */
        public volatile bleRequestStatus status;
        /**
         * The operation to be performed on the BLE bus
         */
        public bleRequestOperation operation;
        /**
         * Characteristic to be accessed
         */
        public BluetoothGattCharacteristic characteristic;
        /**
         * characteristic notification setting
         */
        public boolean notifyenable;
        /**
         * time out value for this request
         */
        public int timeout;
        /**
         * Current time out
         */
        public int curTimeout;
    }

    /**
     * The id comes from the request at the head. An empty queue gives 0; otherwise the new request
     * takes the head's id and the head's id is then raised by one, so a head id of 4 gives the new
     * request 4 and leaves the head at 5. The lock keeps this in step with the worker's
     * removeFirst.
     */
    public boolean addRequestToQueue(bleRequest bleReq) {
        lock.lock();
        if (this.procQueue.peekLast() != null) {
            bleReq.id = this.procQueue.peek().id++;
        } else {
            bleReq.id = 0;
        }
        this.procQueue.add(bleReq);

        lock.unlock();
        return true;
    }

    /**
     * @param bleReq The request assigned previously by addRequestToQueue()
     * @return The status of the request
     */
    public bleRequestStatus pollForStatusofRequest(bleRequest bleReq) {
        // Only the current request reports a real status; a request still queued, or one already
        // cleared, gets no_such_request. Reporting done or timeout clears curBleRequest, so each
        // final status is returned once and the worker can start the next request.
        lock.lock();
        if (bleReq == curBleRequest) {
            bleRequestStatus retStatus = curBleRequest.status;
            if (retStatus == bleRequestStatus.done) {
                curBleRequest = null;
            }
            if (retStatus == bleRequestStatus.timeout) {
                curBleRequest = null;
            }
            lock.unlock();
            return retStatus;
        }
        lock.unlock();
        return bleRequestStatus.no_such_request;
    }

    /**
     * Runs on the worker on each pass and holds the lock throughout. While a blocking request is
     * current it only counts ticks toward that request's timeout; otherwise it takes the next
     * queued request and starts it.
     */
    private void executeQueue() {
        lock.lock();
        if (curBleRequest != null) {
            //Poll for ongoing requests by timeout
            Log.d(TAG, "executeQueue, curBleRequest running:" + curBleRequest.curTimeout);
            try {
                // Pre-increment, so the 151st tick is the first one past GATT_TIMEOUT, about 1.5 s
                // with the 10 ms sleep. This is also what ends a request that its send method left
                // failed or processing.
                if (++curBleRequest.curTimeout > GATT_TIMEOUT) {
                    //Time out!
                    curBleRequest.status = bleRequestStatus.timeout;
                }
                // The sleep holds the lock, so pollers and addRequestToQueue wait up to 10 ms on
                // each tick.
                Thread.sleep(10, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lock.unlock();
            return;
        }

        // procQueue stays null until initialize() has run.
        if (this.procQueue == null) {
            lock.unlock();
            return;
        }
        if (this.procQueue.size() == 0) {
            lock.unlock();
            return;
        }

        bleRequest bleReq = this.procQueue.removeFirst();

        switch (bleReq.operation) {
            case rdBlocking:
                if (bleReq.timeout == 0) {
                    bleReq.timeout = GATT_TIMEOUT;
                }
                // Only the read resets curTimeout; the other kinds rely on a fresh bleRequest
                // starting at the int default of 0.
                bleReq.curTimeout = 0;
                // Made current before sending, so that isCurrentRequest in the blocking callback
                // can match it.
                curBleRequest = bleReq;
                //Start the gatt read blocking operation
                int err = sendBlockingReadRequest(bleReq);
                // On -2 or an error status, curBleRequest stays set with status failed. The tick
                // branch above then marks it timed out after GATT_TIMEOUT ticks.
                if (-2 == err) {
                    // error, BLE was busy or device disconnected
                    Log.d(TAG, "executeQueue rdBlocking: error, BLE was busy or device disconnected");
                    lock.unlock();
                    return;
                }
                break;
            case wr:
                //Start the gatt non-blocking write operation
                nonBlockQueue.add(bleReq);
                sendNonBlockingWriteRequest(bleReq);
                break;
            case wrBlocking:
                if (bleReq.timeout == 0) {
                    bleReq.timeout = GATT_TIMEOUT;
                }
                // Made current before the send for the same reason as a read; a send timeout
                // leaves the status at timeout and a non-zero GATT status leaves it failed.
                curBleRequest = bleReq;
                //Start the gatt write blocking operation
                err = sendBlockingWriteRequest(bleReq);
                if (-2 == err) {
                    // error, BLE was busy or device disconnected
                    Log.d(TAG, "executeQueue wrBlocking: error, BLE was busy or device disconnected");
                    lock.unlock();
                    return;
                }
                break;
            case nsBlocking:
                if (bleReq.timeout == 0) {
                    bleReq.timeout = GATT_TIMEOUT;
                }
                curBleRequest = bleReq;
                // Like -2, the results -1 and -3 (missing characteristic or failed setup) leave
                // this request current with status processing.
                err = sendBlockingNotifySetting(bleReq);
                if (-2 == err) {
                    Log.d(TAG, "executeQueue nsBlocking: error, BLE was busy or device disconnected");
                    lock.unlock();
                    return;
                }
                break;
            default:
                break;
        }
        lock.unlock();
    }

    /**
     * Sets the status and issues the read without waiting and without adding it to nonBlockQueue;
     * returns -2 when checkGatt refuses.
     */
    public int sendNonBlockingReadRequest(bleRequest bleReq) {
        bleReq.status = bleRequestStatus.processing;
        if (false == checkGatt()) {
            bleReq.status = bleRequestStatus.failed;
            return -2;
        }
        mGatt.readCharacteristic(bleReq.characteristic);
        return 0;
    }

    /**
     * Issues the write and returns at once; when checkGatt refuses it returns -2 and sets the
     * status to failed.
     */
    public int sendNonBlockingWriteRequest(bleRequest bleReq) {
        bleReq.status = bleRequestStatus.processing;
        if (false == checkGatt()) {
            bleReq.status = bleRequestStatus.failed;
            return -2;
        }
        mGatt.writeCharacteristic(bleReq.characteristic);
        return 0;
    }

    /**
     * Returns -2 when no GATT is open or the link is busy (status failed), and -1 after about 150
     * one-millisecond waits. Otherwise it returns the GATT status from the callback, where 0 is
     * GATT_SUCCESS; any other status leaves the request failed.
     */
    public int sendBlockingReadRequest(bleRequest bleReq) {
        bleReq.status = bleRequestStatus.processing;
        if (false == checkGatt()) {
            bleReq.status = bleRequestStatus.failed;
            return -2;
        }
        // Set before the GATT call, since the callback may arrive before the loop starts and must
        // find the flag true to pass back its status.
        blocking = true;
        mGatt.readCharacteristic(bleReq.characteristic);
        int timeout = 0;
        while (blocking) {
            timeout++;
            waitIdle(1);
            if (timeout > GATT_TIMEOUT) {
                blocking = false;
                bleReq.status = bleRequestStatus.timeout;
                return -1;
            }
        }
        // A status of 0 (GATT_SUCCESS) gives done and any other gives failed; either way the
        // status is returned.
        bleReq.status = lastGattStatus == BluetoothGatt.GATT_SUCCESS ? bleRequestStatus.done : bleRequestStatus.failed;
        return lastGattStatus;
    }

    /**
     * Same flow as sendBlockingReadRequest, with the write callback ending the wait; returns -2,
     * -1 or the GATT status.
     */
    public int sendBlockingWriteRequest(bleRequest bleReq) {
        bleReq.status = bleRequestStatus.processing;
        if (false == checkGatt()) {
            bleReq.status = bleRequestStatus.failed;
            return -2;
        }
        blocking = true;
        mGatt.writeCharacteristic(bleReq.characteristic);
        int timeout = 0;
        while (blocking) {
            timeout++;
            waitIdle(1);
            if (timeout > GATT_TIMEOUT) {
                blocking = false;
                bleReq.status = bleRequestStatus.timeout;
                return -1;
            }
        }
        bleReq.status = lastGattStatus == BluetoothGatt.GATT_SUCCESS ? bleRequestStatus.done : bleRequestStatus.failed;
        return lastGattStatus;
    }

    /**
     * Returns -1 for a null characteristic or a timeout, -2 when checkGatt refuses, and -3 when
     * local enabling fails or the characteristic has no configuration descriptor; otherwise it
     * returns the descriptor write's GATT status. Only a timeout or a finished write moves the
     * status off processing.
     */
    public int sendBlockingNotifySetting(bleRequest bleReq) {
        bleReq.status = bleRequestStatus.processing;
        if (bleReq.characteristic == null) {
            return -1;
        }

        if (false == checkGatt()) {
            return -2;
        }

        // Local enabling only lets this side receive notifications; the descriptor write below
        // asks the peripheral to send them.
        if (mGatt.setCharacteristicNotification(bleReq.characteristic, bleReq.notifyenable)) {
            BluetoothGattDescriptor clientConfig = bleReq.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig != null) {
                if (bleReq.notifyenable) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                // Set just before the descriptor write so that onDescriptorWrite can clear it.
                blocking = true;
                mGatt.writeDescriptor(clientConfig);
                int timeout = 0;
                while (blocking) {
                    timeout++;
                    waitIdle(1);
                    if (timeout > GATT_TIMEOUT) {
                        blocking = false;
                        bleReq.status = bleRequestStatus.timeout;
                        return -1;
                    }
                }
            } else {
                return -3;
            }
        } else {
            return -3;
        }
        bleReq.status = lastGattStatus == BluetoothGatt.GATT_SUCCESS ? bleRequestStatus.done : bleRequestStatus.failed;
        return lastGattStatus;
    }

    /**
     * When a Timer runs it, it disconnects the given BleGatt but does not close it.
     */
    class disconnectTimerTask extends TimerTask {
        BleGatt g;

        public disconnectTimerTask(BleGatt g) {
            this.g = g;
        }

        @Override
        public void run() {
            g.disconnect();
        }
    }
}
