package com.sydedex.hh.handhelddriver;

import com.sydedex.hh.handhelddriver.data.DeviceInfo;
import com.sydedex.hh.handhelddriver.data.EcData;
import com.sydedex.hh.handhelddriver.data.MemoryInfo;
import com.sydedex.hh.handhelddriver.data.SensorData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns the type byte and body of a received frame into a typed message. processMessage never
 * returns null: a type it does not know, or a body its parser refuses, gives an UNRECOGNIZED
 * message that carries a text and asks for no reply.
 */
public class HandheldInterpreter {

    /** Response 49 ('1') tells the device the message was taken; 0 sends nothing back. */
    static final byte RESPONSE_OK = 49;

    /**
     * The frame type letter of each device-to-app message. This is the one table of letters; the
     * device stand-in uses it too. Only 'I' for the interferogram is fixed by the device.
     */
    public enum HandheldMessageType {
        INTERFEROGRAM('I'),
        CALIB_FILES('C'),
        CORR_FILES('K'),
        SEND_MEMORY_INFO('M'),
        SEND_DEVICE_INFO('V'),
        EC_DATA('E'),
        SENSOR_DATA('T'),
        HANDHELD_STATUS('H'),
        GET_STATUS('G'),
        DEVICE_NAME('N'),
        SEND_DEVICE_SETTINGS('D'),
        RECEIVE_DEVICE_SETTINGS('R'),
        UNRECOGNIZED((char) 0);

        public final byte code;

        HandheldMessageType(char code) {
            // Casting the char to byte keeps its low 8 bits. ASCII letters pass unchanged, for
            // example 'I' becomes 73.
            this.code = (byte) code;
        }

        public static HandheldMessageType fromCode(byte code) {
            for (HandheldMessageType type : values()) {
                // A received 0 byte is not matched in the loop but still ends at UNRECOGNIZED
                // through the fallback. The search walks all 13 values for every frame.
                if (type.code == code && type != UNRECOGNIZED) {
                    return type;
                }
            }
            return UNRECOGNIZED;
        }
    }

    public static class HandheldMessage {
        /**
         * The counter is shared by every message and is thread-safe. Ids start at 1 and are unique
         * for the life of the process.
         */
        private static final AtomicInteger lastId = new AtomicInteger();

        public final int id = lastId.incrementAndGet();
        public final long time = System.currentTimeMillis();
        public HandheldMessageType messageType;
        public Object processedData;
        /**
         * RESPONSE_OK (49) asks for a reply to the device, and 0 asks for none.
         */
        public byte response;
    }

    public HandheldMessage createMessage(HandheldMessageType messageType, Object processedData, byte response) {
        HandheldMessage message = new HandheldMessage();
        message.messageType = messageType;
        message.processedData = processedData;
        message.response = response;
        return message;
    }

    public HandheldMessage createUnrecognizedMessage(Object data) {
        return createMessage(HandheldMessageType.UNRECOGNIZED, data, (byte) 0);
    }

    /**
     * body must not be null, because its length is read for unknown types and in the catch.
     */
    public HandheldMessage processMessage(byte messageType, byte[] body) {
        HandheldMessageType type = HandheldMessageType.fromCode(messageType);

        try {
            Object data;

            switch (type) {
                case SEND_MEMORY_INFO:
                    data = new MemoryInfo(body);
                    break;
                case SEND_DEVICE_INFO:
                    data = new DeviceInfo(body);
                    break;
                case EC_DATA:
                    // Returns the parsed list, not the raw bytes.
                    data = EcData.parseEcDataList(body);
                    break;
                case SENSOR_DATA:
                    data = SensorData.parseSensorDataList(body);
                    break;
                case HANDHELD_STATUS:
                case DEVICE_NAME:
                    // US-ASCII decoding, then trim. trim drops leading and trailing characters up
                    // to and including space, which covers NUL padding.
                    data = new String(body, StandardCharsets.US_ASCII).trim();
                    break;
                case UNRECOGNIZED:
                    return createUnrecognizedMessage(String.format("Unknown message type %d with %d bytes", messageType, body.length));
                default:
                    // interferogram parts and calibration payloads are parsed by the driver;
                    // settings and status bodies are kept as they came
                    data = body;
            }

            return createMessage(type, data, RESPONSE_OK);
        } catch (IOException e) {
            return createUnrecognizedMessage(String.format("%s body of %d bytes cannot be read: %s", type, body.length, e));
        }
    }
}
