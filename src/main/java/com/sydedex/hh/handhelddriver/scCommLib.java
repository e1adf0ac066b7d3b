/*
 * Sends command frames over a Bluetooth socket byte by byte and assembles incoming bytes into
 * complete reply frames. After initCommsLib stores the socket and its input stream, a caller sends
 * a command, then polls handleIncomingData: it first consumes the ACK or NACK byte while fCmdSent
 * is set, then gathers bytes in fPacketBytes, checks the five-byte header and copies the frame
 * into the public fReadBuffer. After COMM_HAVE_MSG, fParsing stays true and every poll returns
 * COMM_PARSING until setParsing(false), so the caller clears it after reading fReadBuffer.
 */
package com.sydedex.hh.handhelddriver;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class scCommLib
{
    private static final byte CMD_START = 42;
    private static final byte CMD_REPLY_ACK = 6;
    private static final byte CMD_REPLY_NACK = 21;

    public  static final byte CMD_START_WHITE_SCAN = 87;
    public  static final byte CMD_START_SAMPLE_SCAN = 83;
    public  static final byte CMD_START_STD_SAMPLE_SCAN = 82;
    public  static final byte CMD_GET_DEV_NAME = 78;
    public  static final byte CMD_GET_DEV_CALIB = 67;
    public  static final byte CMD_GET_DEV_SETTING = 68;
    /**
     * Same byte value as CMD_GET_DEV_SETTING; it is the main command placed at frame position 1 by
     * doSendActionCmd, with the real request carried as the one data byte.
     */
    private static final byte CMD_MAIN = 68;

    public static final byte MSG_START = 42;
    /**
     * Size of a header: start byte, command, length MSB, length LSB and header checksum; no frame
     * is judged until this many bytes are held.
     */
    public static final byte MSG_MIN_LEN = 5;

    public  static final byte COMM_NOTHING = 0;
    public  static final byte COMM_PARSING = 1;
    public  static final byte COMM_CMD_REPLY_SEEN = 2;
    public  static final byte COMM_FLUSHED = 3;
    public  static final byte COMM_HAVE_MSG = 4;
    public  static final byte COMM_EXCEPTION = 5;
    public  static final byte COMM_SCAN_TIMEOUT = 6;


    /**
     * Upper bound on bytes taken from the input stream in one read, matching the size of
     * fNewBytes.
     */
    private static final int NEW_MAX_LEN = 10240;
    /**
     * Capacity of fReadBuffer; possiblyProperMessage refuses any header whose computed total
     * length is larger, so copying never runs past the array.
     */
    private static final int MSG_MAX_LEN = 32777;

    /**
     * 3000 ms times 60 gives 180000 ms, so a scan is given three minutes before handleIncomingData
     * reports COMM_SCAN_TIMEOUT.
     */
    private static final long SCAN_TIME_OUT_MS = 3000L * 60L;

    /**
     * Holds the frame being assembled; after COMM_HAVE_MSG the valid bytes are indices 0 up to
     * fReadBufferPosition, header included.
     */
    public  byte fReadBuffer [] = new byte [MSG_MAX_LEN];

    public  int  fReadBufferPosition = 0;

    private boolean     fDebug = true;

    private BluetoothSocket    fSocketBT = null;
    private InputStream        fInputStreamBT = null;

    private String  fErrMsg = "";

    private boolean fIgnoreDevSettingRequest = false;
    private boolean fIgnoreMemoryInfo = false;
    /**
     * True once a valid header has been found and its frame is still being copied into
     * fReadBuffer; while set, any pending byte is enough to continue.
     */
    private boolean fHaveMsg = false;
    /**
     * Total frame length taken from the header by messageTotalLength, used as the stop point for
     * copying into fReadBuffer.
     */
    private int     fMsgLen = 0;

    private byte fCmdReply = 0;

    /**
     * Staging queue between raw stream reads and fReadBuffer; bytes past the end of one frame stay
     * here and start the next search.
     */
    private ArrayList <Byte> fPacketBytes = new ArrayList <Byte>();

    private byte fNewBytes [] = new byte [NEW_MAX_LEN];

    /**
     * Set while a reply byte is being read or a complete frame awaits processing; while true,
     * handleIncomingData reads nothing and returns COMM_PARSING.
     */
    private boolean fParsing = false;
    private boolean fCmdSent = false;
    private boolean fFlushBT = false;

    private boolean fScanInProgress = false;
    private long fScanStartTime = 0;

    /**
     * Starts the scan timer from the monotonic elapsed clock, so wall-clock changes cannot shorten
     * or stretch the timeout.
     */
    public void initScanTimeout(){
        fScanStartTime = SystemClock.elapsedRealtime();
        fScanInProgress = true;
    };

    public boolean scanInProgress(){
        return fScanInProgress;
    };

    public void doneScanTimeout(){
        fScanInProgress = false;
    };

    public scCommLib()
    {
    }

    public static String getCmdName(byte iCmd)
    {
        String rValue = "Unknown command= " + iCmd;

        if(iCmd == CMD_GET_DEV_CALIB )
            rValue = "Get device calib files";
        else if(iCmd == CMD_GET_DEV_NAME )
            rValue = "Get device name";
        else if(iCmd == CMD_GET_DEV_SETTING )
            rValue = "Get device settings";
        else if(iCmd == CMD_START_WHITE_SCAN )
            rValue = "Start white scan";
        else if(iCmd == CMD_START_STD_SAMPLE_SCAN )
            rValue = "Start std sample scan";
        else if(iCmd == CMD_START_SAMPLE_SCAN )
            rValue = "Start sample scan";

        return rValue;
    }

    private void sayLog(String iMethodName, String iMsg)
    {
        if( fDebug )
            Log.v( iMethodName, iMsg);
    }

    /**
     * Stores the socket and fetches its input stream; on failure returns false and keeps the
     * exception text for getErrMsg. Frame state is reset either way, but fPacketBytes is left as
     * it is.
     */
    public boolean initCommsLib(BluetoothSocket iSocketBT )
    {
        boolean        rOK = true;
        fSocketBT = iSocketBT;

        try
        {
            fInputStreamBT   = fSocketBT.getInputStream();
        }
        catch (Exception e)
        {
            rOK = false;
            fErrMsg = e.getMessage();
        }

        fHaveMsg = false;
        fMsgLen = 0;

        fReadBufferPosition = 0;

        return rOK;
    }

    /**
     * Resets the send, flush and parsing flags and both ignore flags; buffered bytes and frame
     * progress are not touched.
     */
    public void clearCommsClib()
    {
        fCmdSent = false;
        fFlushBT = false;
        fParsing = false;

        fIgnoreDevSettingRequest = false;
        fIgnoreMemoryInfo = false;
    }

    public String getErrMsg()
    {
        return fErrMsg;
    }

    public void setIgnoreDevSettingRequest( Boolean iValue )
    {
        fIgnoreDevSettingRequest = iValue;
    }

    public Boolean getIgnoreDevSettingRequest()
    {
        return fIgnoreDevSettingRequest;
    }

    public void setIgnoreMemoryInfo( Boolean iValue )
    {
        fIgnoreMemoryInfo = iValue;
    }

    public Boolean getIgnoreMemoryInfo()
    {
        return fIgnoreMemoryInfo;
    }

    /**
     * Drops staged bytes and restarts fReadBuffer at zero; fHaveMsg and fMsgLen keep their values.
     */
    public void handleLostSynch()
    {
        fPacketBytes.clear();
        fReadBufferPosition = 0;
    }

    public void setParsing( boolean iValue )
    {
        fParsing = iValue;
    }

    public boolean getParsing()
    {
        return fParsing;
    }

    public void setCmdSent( boolean iValue )
    {
        fCmdSent = iValue;
    }

    public void setFlush( boolean iValue )
    {
        fFlushBT = iValue;
    }

    public byte getCmdReply()
    {
        return fCmdReply;
    }

    /**
     * Sleeps 10 ms; an interrupt simply ends the sleep early.
     */
    private void briefDelay()
    {
        try
        {
            Thread.sleep(10);
        }
        catch(Exception iE)
        {
            // OK to ignore 
        }
    }

    /**
     * Wraps the socket output stream for each byte written; a write IOException is logged and the
     * method returns normally.
     */
    private void doSendRAW(byte iByte )
    {
        try
        {
            sayLog("sendRAW", "Send byte: " + iByte );
            OutputStream    lOutputStream = fSocketBT.getOutputStream();
            DataOutputStream lDataOutput = new DataOutputStream(lOutputStream);
            lDataOutput.writeByte(iByte);
        }
        catch(IOException iE)
        {
            sayLog("SendRAW", "Error writing to output stream: " + iE.getMessage() );
        }
    }   // doSendRAW()

    /**
     * With iPreMsgDelay the byte goes out only after the 10 ms sleep in briefDelay.
     */
    public void sendRAW(byte iByte, boolean iPreMsgDelay )
    {
        if( iPreMsgDelay )
        {
            sayLog("sendRAW", "Pre delay");
            briefDelay();

            doSendRAW(iByte );

            sayLog("sendRAW", "Post delay");
        }
        else
        {
            doSendRAW(iByte );
        }
    }

    public void sendRAW(byte iByte )
    {
        doSendRAW(iByte );
    }

    public void sendACK(boolean iPreMsgDelay )
    {
        sendRAW(CMD_REPLY_ACK, iPreMsgDelay);
    }

    public void sendACK()
    {
        sendRAW(CMD_REPLY_ACK);
    }

    public void sendNACK(boolean iPreMsgDelay )
    {
        sendRAW(CMD_REPLY_NACK, iPreMsgDelay);
    }

    public void sendNACK()
    {
        sendRAW(CMD_REPLY_NACK);
    }

    /**
     * Sends the array one byte at a time through the single-byte path, so each byte gets its own
     * stream lookup and write.
     */
    public void sendRAW(byte iBytes[] )
    {
        int i;

        for(i=0; i<iBytes.length; i++)
            sendRAW(iBytes[i] );
    }

    /**
     * For a no-data command the checksum equals the command byte, because the XOR of the command
     * with two zero length bytes leaves it unchanged.
     */
    private void doSendNoDataCmd(byte iCmd)
    {
        byte cmdA[] = {0,0,0,0,0};

        sayLog("doSendNoDataCmd", "Send command: " + iCmd);

        if(iCmd == CMD_GET_DEV_CALIB )
            fIgnoreDevSettingRequest = true;

        // Staged bytes from earlier traffic are dropped before the command goes out, so an old
        // fragment is not mistaken for the new reply.
        handleLostSynch();

        cmdA[0] = CMD_START;    // Start char
        cmdA[1] = iCmd;         // Cmd
        cmdA[2] = 0;            // data
        cmdA[3] = 0;            // data
        cmdA[4] = iCmd;         // checksum

        sendRAW(cmdA);

        sayLog("doSendNoDataCmd", "Cmd sent - Now wait for ACK or NACK");
        fCmdSent = true;
    }  // doSendNoDataCmd

    /**
     * Builds a seven-byte frame: a header declaring one data byte, then the sub-command and its
     * checksum, which is the sub-command itself since the XOR of one byte is that byte.
     */
    public void doSendActionCmd(byte iCmd)
    {
        byte cmdA[] = {0,0,0,0,0,0,0};

        sayLog("doSendActionCmd", "Send command: " + iCmd);

        // A calibration request sets both ignore flags; they are cleared again only by the setters
        // or clearCommsClib.
        if(iCmd == CMD_GET_DEV_CALIB ) {
            fIgnoreDevSettingRequest = true;
            fIgnoreMemoryInfo = true;
        }

        handleLostSynch();

        cmdA[0] = CMD_START;    // 0: Start char: '*'
        cmdA[1] = CMD_MAIN;     // 1: Main Cmd: 'D'
        cmdA[2] = 0;            // 2: data: MSB=0
        cmdA[3] = 1;            // 3: data: LSB=1
        cmdA[4] = 'E';          // 4: XOR of {D,0,1} = 'E'
        cmdA[5] = iCmd;         // 5: Sub Cmd
        cmdA[6] = iCmd;         // 6: checksum = Same sub cmd char

        sendRAW(cmdA);

        sayLog("doSendActionCmd", "Cmd sent - Now wait for data or NACK");
        fCmdSent = true;
    }  // doSendActionCmd

    /**
     * Logs up to iMax bytes in hex and, if the list is longer, appends the final byte after an
     * ellipsis.
     */
    private void showBytes(ArrayList <Byte> iBytes, int iMax )
    {
        String info = "";
        int len =  iBytes.size();

        if( len > iMax )
            len = iMax;

        int i;
        for(i=0; i<len; i++)
            info += String.format("[%02X]", iBytes.get(i));

        if( iBytes.size() > len )
            info += "..." + String.format("[%02X]", iBytes.get(iBytes.size()-1));

        sayLog("showBytes", "First " + len + " bytes (total=" + iBytes.size() + ")=" + info);
    }

    /**
     * Reads the big-endian length from positions 2 and 3, turning negative Java bytes into 0 to
     * 255. Example: MSB 0x01 and LSB byte -1 give 1 times 256 plus 255 = 511. Returns -1 when
     * fewer than five bytes are held.
     */
    private int messageDataLength(ArrayList <Byte> iMsg )
    {
        int nData = -1;

        if( iMsg.size() >= MSG_MIN_LEN )
        {
            int Msb = iMsg.get(2);
            if( Msb < 0 )
                Msb += 256;

            int Lsb = iMsg.get(3);
            if( Lsb < 0 )
                Lsb += 256;

            nData = (Msb * 256) + Lsb;

            sayLog("messageDataLength", "msb=" + Msb + ", lsb=" + Lsb + ", ndata=" + nData);
        }

        return nData;
    }

    /**
     * A zero length means a bare five-byte header; otherwise the header, the data and one trailing
     * data checksum. Example: length 258 gives 258 + 5 + 1 = 264 bytes.
     */
    private int messageTotalLength(ArrayList <Byte> iMsg )
    {
        int nTotal = -1;

        if( iMsg.size() >= MSG_MIN_LEN )
        {
            int nData = messageDataLength(iMsg);

            if( nData == 0 )
                nTotal = 5;  // header only: start, cmd, 2 length bytes, header checksum
            else
                nTotal = nData + 5 + 1; // 5 byte header + data + data checksum
        }

        return nTotal;
    }

    /**
     * XORs all bytes together; for {3, 5, 6}, 3 XOR 5 = 6 and 6 XOR 6 = 0. An empty array gives 0.
     */
    private byte XORArray(byte iValue[])
    {
        byte rVal = 0;

        if( iValue.length == 0 )
            rVal = 0;
        else if( iValue.length == 1 )
            rVal = iValue[0];
        else
        {
            rVal = iValue[0];

            int i;
            for(i = 1; i < iValue.length; i++)
                rVal = (byte)(rVal ^ iValue[i]);
        }

        return  rVal;
    }

    /**
     * Validates only the header: at least five bytes, the start byte first, a total length that
     * fits fReadBuffer, and a byte at position 4 equal to the XOR of positions 1 to 3. The data
     * checksum is not checked here.
     */
    private boolean possiblyProperMessage(ArrayList<Byte> iMsgBytes, boolean  iVerbose )
    {
        boolean rIsProperMsg = false;

        if( iVerbose )
            showBytes( iMsgBytes, 10 );

        if( iMsgBytes.size() >= MSG_MIN_LEN )      // Minimum length message
        {
            if (iMsgBytes.get(0) == MSG_START)
            {
                // A frame longer than fReadBuffer cannot be held, so its header is refused.
                if( messageTotalLength( iMsgBytes ) <= MSG_MAX_LEN )
                {
                    // Copies positions 1, 2 and 3 so XORArray can compare their XOR against
                    // position 4.
                    byte checkSum1A[] = new byte[3];

                    int i;
                    i = 1;
                    checkSum1A[0] = iMsgBytes.get(i++);
                    checkSum1A[1] = iMsgBytes.get(i++);
                    checkSum1A[2] = iMsgBytes.get(i++);

                    byte checkSum1 = XORArray(checkSum1A);
                    if (checkSum1 == iMsgBytes.get(i))  // checkSum1 is at this position
                    {
                        rIsProperMsg = true;
                        if( iVerbose )
                            sayLog("possiblyProperMessage", "Message found OK" );
                    }
                    else if( iVerbose )
                        sayLog("possiblyProperMessage", "Checksum1 not valid" );
                }
                else if( iVerbose )
                    sayLog("possiblyProperMessage", "Bad message data length" );
            }
            else if( iVerbose )
                sayLog("possiblyProperMessage", "First character is not *" );
        }

        return rIsProperMsg;
    }    // possiblyProperMessage()

    /**
     * Polls once without blocking on the stream: available() decides how much to read. The order
     * is scan timeout, parsing guard, reply byte, flush, then frame assembly; any exception
     * becomes COMM_EXCEPTION.
     */
    public byte handleIncomingData()
    {
        byte rResult = COMM_NOTHING;
        int bytesAvailable = 0;

        try
        {
            if (fScanInProgress && SystemClock.elapsedRealtime() - fScanStartTime > SCAN_TIME_OUT_MS) {
                return  COMM_SCAN_TIMEOUT;
            }else if (fParsing)
            {
                rResult = COMM_PARSING;
            }  // Currently parsing message from another listening loop
            else
            {
                bytesAvailable = fInputStreamBT.available();
                // Counts bytes still in the stream plus those staged and already copied; it
                // decides below whether frame assembly has enough to work with.
                int totalPending = bytesAvailable + fPacketBytes.size() + fReadBufferPosition;

                int nCopy = 0;

                // When cmd has been sent, the cmd reply (ACK or NACK) must be received
                if (bytesAvailable > 0)
                {
                    if (fCmdSent)   // cmd reply (ACK or NACK) must be read
                    {
                        fParsing = true;

                        sayLog("handleIncomingData", "Bytes available= " + bytesAvailable);

                        // Search first reply byte,
                        //      should not be first byte in queue
                        //      but could be in the queue
                        boolean cmdReplyFound = false;
                        // Bytes ahead of the ACK or NACK are consumed and discarded one at a time;
                        // if none is found, every available byte has been used and fCmdSent stays
                        // set for the next poll.
                        while (!cmdReplyFound && bytesAvailable > 0)
                        {
                            fInputStreamBT.read(fNewBytes, 0, 1);
                            bytesAvailable--;
                            totalPending--;

                            fCmdReply = fNewBytes[0];
                            sayLog("handleIncomingData", bytesAvailable + ": fCmdReply=" + String.format("[%02X]", fCmdReply));
                            if (fCmdReply == CMD_REPLY_ACK || fCmdReply == CMD_REPLY_NACK)
                                cmdReplyFound = true;
                        }   // while need cmd reply

                        if (cmdReplyFound)
                        {
                            sayLog("handleIncomingData", "Received cmd reply byte= " + fCmdReply);
                            rResult = COMM_CMD_REPLY_SEEN;
                            fCmdSent = false;
                        }   // Received a of cmd ack or nack
                        else
                        {
                            // Did not receive a ACK or NACK on top of the clean incoming buffer
                            sayLog("handleIncomingData", "Bad cmd reply, ACK or NACK not seen");
                        }   // Should have always seen a cmd reply wihin a few bytes of the command

                        fParsing = false;
                    }   // Incoming data was cmd reply (ACK or NACK)
                    else if (fFlushBT)
                    {
                        sayLog("handleIncomingData", "Flushing input, num bytes= " + bytesAvailable );

                        rResult = COMM_FLUSHED;

                        // Read all pending bytes into bit bucket
                        int bytesRemaining = bytesAvailable;
                        // Discards every byte available when the flush began, in reads of at most
                        // NEW_MAX_LEN; bytes arriving later are left for later polls.
                        while (bytesRemaining > 0)
                        {
                            int bytesFlush = bytesRemaining;
                            if (bytesFlush > NEW_MAX_LEN)
                                bytesFlush = NEW_MAX_LEN;

                            fInputStreamBT.read(fNewBytes, 0, bytesFlush);

                            bytesRemaining -= bytesFlush;
                        }   // while not all bytes have been flushed

                        fFlushBT = false;

                        // Zeroing this keeps the flushed bytes from being copied into fPacketBytes
                        // further down.
                        bytesAvailable = 0;
                    }   // Flush requested: discard pending input
                }   // Bytes available on BT

                boolean bytesEnoughForMsg = true;
                if (fHaveMsg)
                {
                    if( totalPending <= 0 )
                        bytesEnoughForMsg = false;
                }   // Received start of new message, so everything must go in read buffer
                else
                {
                    // Without a frame in progress, more than six bytes (MSG_MIN_LEN plus one) must
                    // be pending before a header search starts.
                    if (totalPending <= MSG_MIN_LEN + 1)
                        bytesEnoughForMsg = false;
                }   // Need more than a minimal message before looking for a new one

                // Enough bytes to look for or continue a message
                if( bytesEnoughForMsg )
                {
                    if(bytesAvailable > 0)
                    {
                        sayLog("handleIncomingData", "bytesAvailable=" + bytesAvailable + ", PacketBytes=" + fPacketBytes.size() + ", fReadBufferPos=" + fReadBufferPosition);

                        // Only up to NEW_MAX_LEN bytes are taken per poll; the rest stay in the
                        // stream for the next call.
                        nCopy = bytesAvailable;
                        if (nCopy > NEW_MAX_LEN)
                        {
                            nCopy = NEW_MAX_LEN;
                        }

                        fInputStreamBT.read(fNewBytes, 0, nCopy);

                        sayLog("handleIncomingData", "Got " + nCopy + " of " + bytesAvailable + " bytes");

                        String  info = "";
                        int     i;
                        for(i = 0; i<nCopy; i++)
                        {
                            fPacketBytes.add( fNewBytes[i] );

                            if( i < 10 )
                                info += String.format("[%02X]", fNewBytes[i]);
                        }

                        if( nCopy > 10 )
                            info += "..." + String.format("[%02X][%02x]", fNewBytes[nCopy-2], fNewBytes[nCopy-1]);

                        sayLog("handleIncomingData", "First 10=" + info);
                        sayLog("handleIncomingData", "Now have " + fPacketBytes.size()+ " bytes in packet");

                        // A lone 0x24 byte arriving by itself is answered with NACK and clears all
                        // frame assembly state.
                        if( nCopy == 1 && fNewBytes[0] == 0x24 )    // $
                        {
                            sayLog("handleIncomingData", "1 byte packet=0x24 ($) - reset listening");
                            sendNACK(false);

                            fHaveMsg = false;   // Flag msg seen off
                            fPacketBytes.clear();
                            fReadBufferPosition = 0;
                            bytesEnoughForMsg = false;
                        }   // Check single byte packet
                    }   // Bytes available, copy to fPacketBytes

                    if(  bytesEnoughForMsg && !fHaveMsg )
                    {
                        // Now have new byte(s)
                        fHaveMsg = possiblyProperMessage( fPacketBytes, true );

                        if (!fHaveMsg)    // Start of message not seen yet
                        {
                            int skipped = 0;    // Throw away any bytes until a length seems ok

                            // First byte might not be good
                            while( !fHaveMsg && fPacketBytes.size() > 0 && fPacketBytes.get(0) != MSG_START )
                            {
                                skipped++;
                                fPacketBytes.remove(0);
                                fHaveMsg = possiblyProperMessage( fPacketBytes, false );
                                if( fHaveMsg )
                                    possiblyProperMessage( fPacketBytes, true );
                            }   // Remove bytes until first byte seems ok

                            if( skipped > 0 )
                                sayLog("handleIncomingData", "Synch problem, removed "+ skipped + " bytes" );

                            if( ! fHaveMsg )
                            {
                                // Possible serious trouble, for example leftover from ACK or NACK
                                sayLog("handleIncomingData", "Synch problem unresolved, clear byte buffer" );
                                // With no valid header at the front, all staged bytes are dropped
                                // and the search starts again from new input.
                                fPacketBytes.clear();
                            }
                        }

                        if( fHaveMsg )
                        {
                            fMsgLen = messageTotalLength( fPacketBytes );

                            // The copy into fReadBuffer always begins at zero for a new frame,
                            // even if a partial earlier frame was there.
                            fReadBufferPosition = 0;  // Zero the read buffer

                            sayLog("handleIncomingData", "Start of message seen, length=" + fMsgLen );
                        }   // Check length of incoming message
                    }   // Did not yet have the start of a message

                    if( fHaveMsg )
                    {
                        if( fPacketBytes.size() > 0 )
                        {
                            // Copies staged bytes only until fMsgLen is reached; the loop index
                            // then marks how many to remove, so surplus bytes stay queued as the
                            // start of the next frame.
                            for(nCopy = 0; nCopy < fPacketBytes.size() && fReadBufferPosition < fMsgLen; nCopy++ )
                            {
                                fReadBuffer[fReadBufferPosition ++] = fPacketBytes.get(nCopy);
                            }   // loop through packet

                            fPacketBytes.subList(0, nCopy).clear(); // and remove from input
                        }   // PacketBytes contains data that must be copied into the read buffer

                        if( fReadBufferPosition == fMsgLen )
                        {
                            sayLog("handleIncomingData", "Have complete message: parse and process");

                            rResult = COMM_HAVE_MSG;
                            // fParsing is left true so later polls do not overwrite fReadBuffer
                            // before the caller has processed it and called setParsing(false).
                            fParsing = true;
                            fHaveMsg = false;
                        }
                    }
                }
            }   // Incoming data is command reply or there is a new full message
        } // Try / Expcetion in Connected Cyle
        catch (Exception e)
        {
            sayLog("handleIncomingData", "Exception error: "+e.getMessage());
            rResult = COMM_EXCEPTION;
        }   // Catch an exception in the connected cycle

        return rResult;
    }   // handleIncomingData

    /**
     * Compares a reply byte, such as the one from getCmdReply, with the ACK value.
     */
    public static boolean replyIsACK( byte iValue )
    {
        return (iValue == CMD_REPLY_ACK);
    }

    public static boolean replyIsNACK( byte iValue )
    {
        return (iValue == CMD_REPLY_NACK);
    }

    /**
     * Returns a fixed library version string.
     */
    public static String getVersion()
    {
        return "01.03 (20-10-2017)";
    }

}   // scCommLib
