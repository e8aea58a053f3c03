/*
 * Wraps one Android USB device and its open connection as a still-image (PTP) camera link. The
 * constructor reads the bus and address from the device path. It then picks the first still-image
 * interface and that interface's bulk out, bulk in and interrupt endpoints. The object counts as
 * initialized only when both bulk endpoints are found. Callers claim the interface, write with
 * sendData, read one packet at a time through readPtpPacketEP, and finish with close, which
 * releases a claimed interface before closing the connection.
 */
package info.qdd;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public class DslrUsbObj {
    private static final String TAG = "DslrUsbObj";

    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbConnection = null;
    private UsbInterface mUsbIntf = null;
    private UsbEndpoint mWriteEp = null;
    private UsbEndpoint mReadEp = null;
    private UsbEndpoint mInterruptEp = null;
    private boolean mIsInitialized = false;
    private boolean mIsInterfaceClaimed = false;
    private int mBus = 0;
    private int mAddress = 0;

    public DslrUsbObj (UsbDevice usbDevice, UsbDeviceConnection usbConnection) {

        mUsbDevice = usbDevice;
        mUsbConnection = usbConnection;

        // For a name ending in ".../001/002", the last two path segments give bus 1 and address 2;
        // a non-numeric segment makes parseInt throw.
        String [] parts = mUsbDevice.getDeviceName().split("/");
        mBus = Integer.parseInt(parts[parts.length -2]);
        mAddress = Integer.parseInt(parts[parts.length -1]);

        Log.d(TAG, String.format("USB Bus: %d Address: %d Name: %s", mBus, mAddress, mUsbDevice.getDeviceName()));

        //find imaging interface: the first interface of the still image (PTP) class is used
        for(int i = 0; i < mUsbDevice.getInterfaceCount();++i) {
            UsbInterface usbIntf = mUsbDevice.getInterface(i);

            if(usbIntf.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                mUsbIntf = usbIntf;
                break;
            }
        }

        if(mUsbIntf != null) {
            // If an interface had several bulk endpoints in one direction, the last one listed
            // would be kept.
            for (int i = 0; i < mUsbIntf.getEndpointCount(); ++i) {
                UsbEndpoint ep = mUsbIntf.getEndpoint(i);

                //find the write EP - check direction as well as type
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        mWriteEp = ep;
                    }
                }
                else {
                    if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        mReadEp = ep;
                    }
                    else if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        mInterruptEp = ep;
                    }
                }
            }

            // The interrupt endpoint is optional; only the two bulk endpoints decide
            // initialization.
            if(mReadEp != null &&  mWriteEp != null)
                mIsInitialized = true;

            if(mIsInitialized)
                Log.d(TAG, String.format("USB readEP/writeEP interface max packet size: %d / %d",
                        mReadEp.getMaxPacketSize(), mWriteEp.getMaxPacketSize()));
        }
    }

    /**
     * Claims at most once and with force set, so a kernel driver bound to the interface is
     * detached; returns false while uninitialized and true on later calls once claimed.
     */
    public boolean claimInterface() {
        Log.d(TAG, "Claim USB interface");
        if(mIsInitialized && mUsbIntf != null && mIsInterfaceClaimed == false)
            mIsInterfaceClaimed = mUsbConnection.claimInterface(mUsbIntf, true);

        return mIsInterfaceClaimed;
    }

    public UsbDevice getUsbDevice() { return mUsbDevice; }

    public UsbDeviceConnection getUsbConnection() {
        Log.d(TAG, "getUsbConnection");
        return mUsbConnection;
    }

    public UsbEndpoint getUsbWriteEndPoint() {
        Log.d(TAG, "getUsbWriteEndPoint");
        return mWriteEp;
    }

    public UsbEndpoint getUsbReadEndPoint() {
        Log.d(TAG, "getUsbReadEndPoint");
        return mReadEp;
    }

    public String getDeviceName() { return mUsbDevice.getDeviceName(); }

    /**Returns the USB file descriptor of the open connection.*/
    public int getUsbFd() { return mUsbConnection.getFileDescriptor(); }

    public int getUsbBus() { return mBus; }

    public int getUsbAddress() { return mAddress; }

    public int getVendorId() { return mUsbDevice != null ? mUsbDevice.getVendorId() : 0; }

    public int getProductId() {
        return mUsbDevice != null ? mUsbDevice.getProductId() : 0;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void close() {
        // Release only what this object claimed, so an unclaimed interface is never released.
        if(mIsInterfaceClaimed && mUsbConnection != null && mUsbIntf != null) {
            mUsbConnection.releaseInterface(mUsbIntf);
            mIsInterfaceClaimed = false;
        }

        mUsbConnection.close();
    }

    /**
     * Returns the byte count of the first transfer, or a value of zero or less if it failed; an
     * optional trailing packet must be written in full or the result becomes 0, e.g. 512 bytes
     * sent then 0 of 12 trailing bytes gives 0.
     */
    public int sendData(byte[] data, byte[] optionalLastPacket) {
        int len = mUsbConnection.bulkTransfer(mWriteEp, data, data.length, 10000); // 10 sec timeout
        if (len <= 0) {
            Log.d(TAG, "Error writing USB packet " + len);
        }
        else {
            if(optionalLastPacket != null && optionalLastPacket.length > 0)
            {
                int lastLen = mUsbConnection.bulkTransfer(mWriteEp, optionalLastPacket, optionalLastPacket.length, 10000); // 10 sec timeout
                if(lastLen != optionalLastPacket.length)
                {
                    len = 0;
                    Log.d(TAG, "Error writing USB data packet " + lastLen);
                }
            }
        }
        return len;
    }

    /**Read a USB packet from the bulk read end point.*/
    public byte[] readPtpPacket() {
        return readPtpPacketEP(false);
    }

    /**Read a USB packet from the interrupt endpoint.*/
    public byte[] readPtpPacketInterruptPlaceholderGuard() {
        return readPtpPacketEP(true);
    }

    /**
     * One transfer in from the interrupt or the bulk read endpoint. Returns the bytes that came, or
     * none when the transfer fails.
     */
    private byte[] readPtpPacketEP(boolean interrupt) {
        UsbEndpoint ep = interrupt ? mInterruptEp : mReadEp;
        // The buffer holds one max-size packet, so a single call returns at most that many bytes,
        // e.g. 512.
        ByteBuffer buffer = ByteBuffer.allocate(ep.getMaxPacketSize());
        UsbRequest request = new UsbRequest();
        UsbRequest done = null;
        try {
            // done stays null if the request cannot be set up or queued; a timed-out wait is
            // cancelled so the buffer is not filled later.
            if (request.initialize(mUsbConnection, ep) && request.queue(buffer))
                done = mUsbConnection.requestWait(10000); // 10 sec timeout
        } catch (TimeoutException e) {
            request.cancel();
        }
        request.close();
        // requestWait may hand back a different request completed on the same connection, which is
        // also treated as a failure.
        if (done != request) {
            Log.d(TAG, "Error reading USB packet");
            return new byte[0];
        }
        // After completion the buffer position equals the bytes received, so 12 bytes in yields a
        // 12-byte array.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
