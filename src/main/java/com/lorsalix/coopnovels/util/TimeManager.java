/*
 * Supplies a network-adjusted clock and a small tagged binary codec. getSyncedTime asks syncTime
 * for a server-minus-device offset, which comes from a per-server cache held in the static synced*
 * fields or, on a cache miss, from queryNtpServer. That method starts an NtpReceiveThread and
 * polls its flags until a reply arrives or timeoutMillis runs out. The thread sends the local time
 * over UDP to serverHost:serverPort and decodes the reply with blobToObject. objectToBlob and
 * blobToObject share one format: a one-byte type tag followed by little-endian payload bytes.
 */
package com.lorsalix.coopnovels.util;

import android.accounts.NetworkErrorException;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.InvalidParameterException;

public class TimeManager
{
    public static final int INVALID_TIME    = -1;

    /**
     * Total budget in milliseconds for one queryNtpServer call, measured on the elapsed-realtime
     * clock so wall-clock changes do not stretch or cut it.
     */
    private static int timeoutMillis = 15000;
    private static final int MAX_ATTEMPTS = 5;
    /**
     * While this is empty, or the port is -1, getSyncedTime skips the network entirely and returns
     * the local clock.
     */
    private static String serverHost = "";
    private static int serverPort = 12351;

    /**
     * Cache of the last successful query: the value queryNtpServer returned, the local and elapsed
     * clock readings taken at that moment, and the host it came from. A zero or null in any of the
     * four means there is no cache (see hasSync).
     */
    public static long syncedNetworkTime;
    public static long syncedLocalTime;
    public static long syncedElapsedRealtime;
    public static String syncedServer;

    /**
     * ONE_CHAR and TWO_CHAR double as packet markers: each request starts with two ONE_CHAR bytes,
     * and a reply is parsed only when its first byte is TWO_CHAR.
     */
    private static final char ZERO_CHAR = (char)0;
    private static final char ONE_CHAR = (char)1;
    private static final char TWO_CHAR = (char)2;
    private static final int INVALID_RESULT = -1;
    /**
     * Tags written as the first byte by objectToBlob and switched on by blobToObject, so both
     * sides must use the same numbers.
     */
    private static final byte TYPE_BOOLEAN    = 0;     //Boolean
    private static final byte TYPE_BYTE       = 1;     //Byte
    private static final byte TYPE_SHORT      = 2;     //Short
    private static final byte TYPE_INTEGER    = 3;     //Integer
    private static final byte TYPE_LONG       = 4;     //Long
    private static final byte TYPE_FLOAT      = 5;     //Float
    private static final byte TYPE_DOUBLE     = 6;     //Double
    private static final byte TYPE_BYTE_ARRAY = 7;     //byte[]
    private static final byte TYPE_STRING     = 8;     //String

    private static final String EXCEPTION_PREFIX = "TimeManager.Exception.";

    /**
     * Synchronized on the class, so concurrent callers wait for a single lookup. If syncTime
     * throws, the stack trace is printed and the starting value of syncedOffset goes into the sum.
     */
    public static synchronized long getSyncedTime()
    {
        if(serverHost == null || serverHost.isEmpty() || serverPort == -1)
            return System.currentTimeMillis();

        long syncedOffset = -1;

        try
        {
            syncedOffset = syncTime();
        }
        catch(NetworkErrorException e)
        {
            e.printStackTrace();
        }

        return (syncedOffset + System.currentTimeMillis());
    }

    public static synchronized long getLocalTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * The server is queried only on a cache miss, and only a result other than -1 is stored,
     * together with fresh local and elapsed readings. The exception is thrown only when both the
     * cache and the query give nothing.
     */
    public static long syncTime() throws NetworkErrorException
    {
        long syncedNetworkTime = getCachedTime(serverHost);

        if ( syncedNetworkTime == -1 )
        {
            syncedNetworkTime = queryNtpServer( serverHost, serverPort );

            if ( syncedNetworkTime != -1 )
            {
                TimeManager.syncedNetworkTime = syncedNetworkTime;
                TimeManager.syncedLocalTime = System.currentTimeMillis();
                TimeManager.syncedElapsedRealtime = getElapsedRealtime();
                TimeManager.syncedServer = serverHost;
            }
        }

        if ( syncedNetworkTime == -1) {
            throw new NetworkErrorException("time get error");
        }

        return syncedNetworkTime;
    }

    /**
     * Returns the cached value only when the cache is complete, belongs to the same host, and
     * neither clock has moved backwards since it was stored. Every other case clears it, so the
     * next syncTime queries again. The age of a cached value is never checked.
     */
    private static long getCachedTime(String server)
    {
        if( !hasSync() )
            clearSync();
        else if( !stringsEqual(syncedServer, server) )
            clearSync();
        else
        {
            long now = getElapsedRealtime();
            // Both clocks are compared because the wall clock can be set back by hand, and the
            // elapsed clock counts from boot, so a smaller reading means the stored one predates a
            // restart.
            if( System.currentTimeMillis() < syncedLocalTime )  // local clock went backwards
                clearSync();
            else if( now < syncedElapsedRealtime )              // elapsed clock went backwards
                clearSync();
            else
                return syncedNetworkTime;
        }

        return -1;
    }

    public static void clearSync()
    {
        syncedElapsedRealtime = 0;
        syncedLocalTime = 0;
        syncedNetworkTime = 0;
        syncedServer = null;
    }

    /**
     * Zero is the "unset" marker, so a stored offset of exactly 0 counts as no sync and triggers a
     * new query on every call.
     */
    private static boolean hasSync()
    {
        if ( syncedElapsedRealtime == 0 ) return false;
        if ( syncedLocalTime == 0 )       return false;
        if ( syncedNetworkTime == 0 )     return false;
        if ( syncedServer == null )       return false;
        return true;
    }

    /**
     * Returns the thread's offset, or -1 when no reply arrives within timeoutMillis or the waiting
     * thread is interrupted. The caller's thread polls the worker's received flag every
     * millisecond instead of blocking on the socket itself.
     */
    private static long queryNtpServer(String ntpHost, int port)
    {
        long start = getElapsedRealtime();
        long offset = -1;

        boolean busy = true;

        // The inner loop ends only on a reply or when the budget is spent, and either one also
        // ends this loop, so each call starts one worker thread.
        while ( ((getElapsedRealtime() - start) < TimeManager.timeoutMillis) && busy )
        {
            NtpReceiveThread recvThread = new NtpReceiveThread( ntpHost, port );

            recvThread.start();

            while ( (getElapsedRealtime() - start) < TimeManager.timeoutMillis )
            {
                if( recvThread.received )
                {
                    busy    = false;
                    offset  = recvThread.offset;
                    break;
                }
                else
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        return  -1;
                    }
                }
            }

            // Setting cancelled stops the worker's receive loop at its next check. join then
            // waits, which can include the socket's 10-second receive timeout if the worker is
            // blocked in receive.
            recvThread.cancelled = true;

            try
            {
                recvThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                return  -1;
            }
        }

        return offset;
    }

    public static long getElapsedRealtime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null string.
     */
    public static boolean stringsEqual(String s1, String s2)
    {
        if(s1 == null && s2 == null)
            return true;

        if(s1 == null || s2 == null)
            return false;

        if(!s1.equals(s2))
            return false;

        return true;
    }

    /**
     * 功能：将一个Object转换成字节数组
     *
     * 参数：o，连接好的数据，可以包括：
     * Boolean
     * Byte
     * Short
     * Integer
     * Long
     * Float
     * Double
     * byte[]
     * String
     *
     * 返回值：转换为byte[]的数据，如果转换过程中出现异常返回null
     */
    public static byte[] objectToBlob(Object o)
    {
        if(o == null)
            throw new InvalidParameterException(EXCEPTION_PREFIX + "objectToBlob's parameter o is null!");

        // Each encoding is a tag followed by the value's bytes, lowest byte first. For example,
        // Short 0x1234 becomes {2, 0x34, 0x12}, and Integer 258 becomes {3, 0x02, 0x01, 0x00,
        // 0x00}.
        if(o instanceof Boolean)
        {
            Boolean oo = (Boolean)o;
            return new byte[]{TYPE_BOOLEAN, oo?(byte)ONE_CHAR:(byte)ZERO_CHAR};
        }
        else if(o instanceof  Byte)
        {
            Byte oo = (Byte)o;
            return new byte[]{TYPE_BYTE, oo};
        }
        else if(o instanceof Short)
        {
            Short oo = (Short)o;
            byte[] bt = new byte[1 + Short.BYTES];
            bt[0] = TYPE_SHORT;
            bt[1] = (byte)(oo & 0xff);
            bt[2] = (byte)((oo >>> 8) & 0xff);
            return bt;
        }
        else if(o instanceof Integer)
        {
            Integer oo = (Integer)o;
            byte[] bt = new byte[1 + Integer.BYTES];
            bt[0] = TYPE_INTEGER;
            bt[1] = (byte)(oo & 0xff);
            bt[2] = (byte)((oo >>> 8) & 0xff);
            bt[3] = (byte)((oo >>> 16) & 0xff);
            bt[4] = (byte)((oo >>> 24) & 0xff);
            return bt;
        }
        else if(o instanceof Long)
        {
            Long oo = (Long)o;
            // Long values are not encoded
            return new byte[]{};
        }
        else if(o instanceof Float)
        {
            Float oo = (Float)o;
            byte[] bt = new byte[1 + Float.BYTES];
            bt[0] = TYPE_FLOAT;

            // The raw bit pattern is stored so that intBitsToFloat in blobToObject restores the
            // exact value. floatToIntBits folds every NaN into one pattern.
            int f = Float.floatToIntBits(oo);

            bt[1] = (byte)(f & 0xff);
            bt[2] = (byte)((f >>> 8) & 0xff);
            bt[3] = (byte)((f >>> 16) & 0xff);
            bt[4] = (byte)((f >>> 24) & 0xff);
            return bt;
        }
        else if(o instanceof Double)
        {
            Double oo = (Double)o;
            byte[] bt = new byte[1 + Double.BYTES];
            bt[0] = TYPE_DOUBLE;

            long f = Double.doubleToLongBits(oo);

            bt[1] = (byte)(f & 0xff);
            bt[2] = (byte)((f >>> 8) & 0xff);
            bt[3] = (byte)((f >>> 16) & 0xff);
            bt[4] = (byte)((f >>> 24) & 0xff);
            bt[5] = (byte)((f >>> 32) & 0xff);
            bt[6] = (byte)((f >>> 40) & 0xff);
            bt[7] = (byte)((f >>> 48) & 0xff);
            bt[8] = (byte)((f >>> 56) & 0xff);
            return bt;
        }
        else if(o instanceof byte[])
        {
            // An empty byte[] or empty String produces a lone tag byte, which blobToObject rejects
            // as too small.
            byte[] oo = (byte[])o;
            byte[] bt = new byte[oo.length + 1];
            bt[0] = TYPE_BYTE_ARRAY;
            System.arraycopy(oo, 0, bt, 1, oo.length);
            return bt;
        }
        else if(o instanceof String)
        {
            String oo = (String)o;
            try
            {
                // Encoding errors are logged and give null rather than an exception. The send loop
                // in NtpReceiveThread stops when it sees null.
                byte[] origBt = oo.getBytes("UTF-8");
                byte[] bt = new byte[origBt.length + 1];
                bt[0] = TYPE_STRING;
                System.arraycopy(origBt, 0, bt, 1, origBt.length);
                return bt;
            }
            catch (Exception ex)
            {
                com.lorsalix.coopnovels.util2.Logger.error(EXCEPTION_PREFIX, "objectToBlob can't generate string utf8 bytes!");
            }
            return null;
        }

        throw new InvalidParameterException(EXCEPTION_PREFIX + "objectToBlob's parameter o is a invalid object(not support)!");
    }

    /**
     * 功能：将字节数组转换成一个Object
     *
     * 参数：bt，连接好的数据，可以包括：
     * Boolean
     * Byte
     * Short
     * Integer
     * Long
     * Float
     * Double
     * byte[]
     * String
     *
     * 返回值：转换为Object格式的数据
     */
    public static Object blobToObject(byte[] bt)
    {
        if(bt == null)
            throw new InvalidParameterException(EXCEPTION_PREFIX + "blobToObject's parameter bt is null!");

        // Only the one-byte minimum is checked. An array shorter than its type needs, such as {3,
        // 1}, throws ArrayIndexOutOfBoundsException when the missing bytes are read.
        if(bt.length <= 1)
            throw new InvalidParameterException(EXCEPTION_PREFIX + "blobToObject's parameter bt too small!");

        Object ret = null;

        switch (bt[0])
        {
            case TYPE_BOOLEAN:
            {
                ret = bt[1] == (byte)ONE_CHAR;
                break;
            }
            case TYPE_BYTE:
            {
                ret = bt[1];
                break;
            }
            case TYPE_SHORT:
            {
                // Every byte is masked with 0xff before the OR so that a negative byte does not
                // sign-extend over the higher bits. For example, {2, (byte)0xFF, 0x00} decodes to
                // 255, not -1.
                ret = (short)(((short)bt[1] & 0xff) | (((short)bt[2] << 8) & 0xff00));
                break;
            }
            case TYPE_INTEGER:
            {
                ret = bt[1] & 0xff | ((bt[2] << 8) & 0xff00) | ((bt[3] << 16) & 0xff0000) | ((bt[4] << 24) & 0xff000000);
                break;
            }
            case TYPE_LONG:
            {
                ret = bt[1] & 0xffL | (((long)bt[2] << 8) & 0xff00L) | (((long)bt[3] << 16) & 0xff0000L) | (((long)bt[4] << 24) & 0xff000000L) |
                        (((long)bt[5] << 32) & 0xff00000000L) | (((long)bt[6] << 40) & 0xff0000000000L) | (((long)bt[7] << 48) & 0xff000000000000L) | (((long)bt[8] << 56) & 0xff00000000000000L);
                break;
            }
            case TYPE_FLOAT:
            {
                ret = Float.intBitsToFloat(bt[1] & 0xff | ((bt[2] << 8) & 0xff00) | ((bt[3] << 16) & 0xff0000) | ((bt[4] << 24) & 0xff000000));
                break;
            }
            case TYPE_DOUBLE:
            {
                ret = Double.longBitsToDouble(bt[1] & 0xffL | (((long)bt[2] << 8) & 0xff00L) | (((long)bt[3] << 16) & 0xff0000L) | (((long)bt[4] << 24) & 0xff000000L) |
                        (((long)bt[5] << 32) & 0xff00000000L) | (((long)bt[6] << 40) & 0xff0000000000L) | (((long)bt[7] << 48) & 0xff000000000000L) | (((long)bt[8] << 56) & 0xff00000000000000L));
                break;
            }
            case TYPE_BYTE_ARRAY:
            {
                byte[] origBt = new byte[bt.length - 1];
                System.arraycopy(bt, 1, origBt, 0, origBt.length);
                ret = origBt;
                break;
            }
            case TYPE_STRING:
            {
                // Decoded with the platform default charset.
                ret = new String(bt, 1, bt.length - 1);
                break;
            }
            default:
                throw new InvalidParameterException(EXCEPTION_PREFIX + "blobToObject's parameter bt had a invalid data type!");
        }

        return ret;
    }

    /**
     * Worker for one query. It writes offset before setting received, so the polling thread reads
     * offset only after it sees the flag. offset stays -1 if no usable reply is parsed.
     */
    private static class NtpReceiveThread extends Thread
    {
        String host;
        int port;
        public long offset = -1;
        boolean received = false;
        public boolean cancelled = false;

        public NtpReceiveThread( String ntpHost, int port )
        {
            super("NTPReceiveThread");
            host = ntpHost;
            this.port = port;
        }

        @Override
        public void run()
        {
            super.run();

            DatagramSocket socket = null;

            try
            {
                socket = new DatagramSocket();
                InetAddress address = InetAddress.getByName(host);

                // All MAX_ATTEMPTS requests go out back to back before any listening starts. Each
                // is two ONE_CHAR bytes followed by the encoded time with its type tag dropped.
                for(int i=0; i<MAX_ATTEMPTS; i++)
                {
                    long curTime = System.currentTimeMillis();
                    byte[] bt = objectToBlob(curTime);
                    if(bt == null)
                        return;

                    byte[] sndBuffer = new byte[bt.length + 1];
                    sndBuffer[0] = ONE_CHAR;
                    sndBuffer[1] = ONE_CHAR;
                    System.arraycopy(bt, 1, sndBuffer, 2, bt.length - 1);
                    DatagramPacket sndPacket = new DatagramPacket(sndBuffer, sndBuffer.length, address, port);
                    socket.send(sndPacket);
                }

                // Each receive blocks for up to 10 seconds. A timeout raises an exception that
                // lands in the catch, which sets cancelled and leaves the socket to the finally
                // block.
                socket.setSoTimeout(10000);

                for(int i=0; i<MAX_ATTEMPTS; i++)
                {
                    if(cancelled)
                        break;

                    byte[] rcvBuffer = new byte[200];

                    DatagramPacket rcvPacket = new DatagramPacket(rcvBuffer, rcvBuffer.length);

                    socket.receive(rcvPacket);

                    if(rcvPacket.getLength() > 0)
                    {
                        rcvBuffer = rcvPacket.getData();

                        // Reply layout: byte 0 is TWO_CHAR, bytes 2–9 are the echoed device time
                        // as a little-endian long, bytes 10–13 are an int multiplied by 1000, and
                        // bytes 14–17 are an int divided by 1000. For example, echoed 1000 with
                        // fields 2 and 500000 gives 2000 + 500 = 2500, so offset = 1500.
                        if(rcvBuffer[0] == TWO_CHAR)
                        {
                            // The buffer is reused for all three decodes by rewriting the tag and
                            // payload. For the int fields, blobToObject reads only the first five
                            // bytes.
                            byte[] db = new byte[Long.BYTES + 1];
                            db[0] = TYPE_LONG;
                            System.arraycopy(rcvBuffer, 2, db, 1, 8);
                            long device = (long)blobToObject(db);

                            long response;
                            db[0] = TYPE_INTEGER;
                            System.arraycopy(rcvBuffer, 10, db, 1, 4);
                            response = ((int)blobToObject(db)) * 1000L;

                            db[0] = TYPE_INTEGER;
                            System.arraycopy(rcvBuffer, 14, db, 1, 4);
                            response += ((int)blobToObject(db)) / 1000L;

                            offset = response - device;
                            received = true;
                        }
                    }

                    Thread.sleep(1);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                cancelled = true;
            }
            finally
            {
                // Runs on every exit path, including the early return on a null blob, so the
                // socket is always released.
                if(socket != null)
                    socket.close();
            }
        }
    }
}
