/*
 * Runs an OBD-II adapter through a command queue. Each chunk of adapter text passed to takeMess is
 * split into the echoed command and its answer, which is checked or decoded, and takeMess returns
 * the next command to send. setCarProtocol fills the queue with setup commands, a protocol-select
 * command and a request list. takeMess walks the queue with indexQueue, later cycles only its
 * tail, and saves a ParamsRecord once per cycle. The protocol picks forOBD or forSamand for
 * decoding, while forAll handles the answers common to both. Decoded values go to slot 0 of the
 * float arrays, to VIN and to Errors, events go to the Handler as RECEIVE_* messages, and error
 * answers restart the queue at its first entry.
 */
package com.drarator.smartdrivingapp.managers;

import android.content.Context;
import android.os.Handler;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.trips.ParamsRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds all state kept between replies: the queue and its position, a partly parsed command, the
 * decoded values and a pending clear request.
 */
public class ElmManager {
    /**
     * Requests are written as the mode byte followed by the PID, in lower-case hex. forOBD matches
     * the echoed command against them with equals, so queue entries must be spelled exactly the
     * same, lower case included.
     */
    public static final String PIDs_supported = "0100";
    public static final String Engine_RPM = "010c";
    public static final String Vehicle_speed = "010d";
    public static final String Coolant_temperature = "0105";
    public static final String Intake_air_temperature = "010f";
    public static final String Timing_advance = "010e";
    public static final String MAF_air_flow_rate = "0110";
    public static final String Throttle_position = "0111";
    public static final String Oxygen_sensors_present = "0113";
    /**
     * Mode 03 reads stored trouble codes and 0902 reads the VIN; 1a80 is the VIN request on the
     * forSamand path.
     */
    public static final String req_Err_OBD = "03";
    public static final String req_VIN_OBD = "0902";
    public static final String req_VIN_SAMAND = "1a80";
    public static final String Fuel_system_status = "0103";
    public static final String Oxygen_sensors_B1_S1 = "0114";
    public static final String Oxygen_sensors_B1_S2 = "0115";
    public static final String Oxygen_sensors_B1_S3 = "0116";
    public static final String Oxygen_sensors_B1_S4 = "0117";
    public static final String Oxygen_sensors_B2_S1 = "0118";
    public static final String Oxygen_sensors_B2_S2 = "0119";
    public static final String Oxygen_sensors_B2_S3 = "011a";
    public static final String Oxygen_sensors_B2_S4 = "011b";
    public static final String Intake_manifold_absolute_pressure = "010b";
    public static final String Fuel_pressure = "010a";
    public static final String Engine_load = "0104";
    public static final String Engine_Runtime = "011f";
    public static final String Short_term_fuel_trim_Bank_1 = "0106";
    public static final String Short_term_fuel_trim_Bank_2 = "0108";
    public static final String Long_term_fuel_trim_Bank_1 = "0107";
    public static final String Long_term_fuel_trim_Bank_2 = "0109";
    private static final int MASS_N = 300;
    /**
     * The command takeMess returns: the next entry to send, or an empty string while the reply is
     * incomplete.
     */
    public String mainAnsver = "";
    /**
     * Position of the next queue entry to send. Failed setup checks and error answers set it to 0,
     * so the whole queue, setup included, is sent again.
     */
    int indexQueue;
    /**
     * The data request handled by forSamand; its answer carries the live values at fixed byte
     * numbers.
     */
    String req_Data = "2101";
    //		#list of float
    public float[] fVoltage = {0, 0, 0};
    public float[] fSpeed = {0, 0, 0};
    public float[] fRPM = {0, 0, 0};
    public float[] fCoolentTemp = {0, 0, 0};
    public float[] fAirTemp = {0, 0, 0};
    public float[] fInjPulsWidth = {0, 0, 0};
    public float[] fMAF = {0, 0, 0};
    public float[] fThrottlePos = {0, 0, 0};
    public float[] fOxigen = {0, 0, 0};
    public float[] fEngLoad = {0, 0, 0};
    public float[] fFuelPres = {0, 0, 0};
    public float[] fAbsPres = {0, 0, 0};
    public float[] fEngRuntime = {0, 0, 0};
    //#other vars
    public String recCode;
    public String recValue;
    public String verELM;
    /**
     * Stays as seventeen X until a VIN answer is decoded, and is passed to SdaManager along with a
     * ParamsRecord.
     */
    public String VIN = "XXXXXXXXXXXXXXXXX";
    /**
     * Null until the first trouble-code answer. Each such answer replaces it with a new list, and
     * a confirmed clear replaces it with an empty one.
     */
    public ArrayList<String> Errors = null;
    /**
     * Protocol numbers used as case labels with no Constants entry; the queue selects them with
     * atsp6 and atsp7.
     */
    private static final int OBD_11 = 6;
    private static final int OBD_29 = 7;
    /**
     * Clear requests are 04 on the OBD path and 14ff00 on the ISO 14230 path; 1800ff00 reads the
     * codes on that path.
     */
    public static final String req_ClearErr_OBD = "04";
    public static final String req_Err_SAMAND = "1800ff00";
    public static final String req_ClearErr_SAMAND = "14ff00";
    /**
     * Message codes posted to mHandler for a code list, the VIN, a confirmed clear, the car being
     * reached or lost, and the adapter's protocol text.
     */
    public static final int RECEIVE_ERR = 200;
    public static final int RECEIVE_VIN = 201;
    public static final int RECEIVE_CLEAR_ERR = 202;
    public static final int RECEIVE_CAR_ON = 203;
    public static final int RECEIVE_CAR_OFF = 204;
    public static final int RECEIVE_PROTOCOL = 205;
    /**
     * The four bitmap bytes A to D of the mode 01 PID 00 answer, where each bit marks one
     * supported PID.
     */
    private int PID_A, PID_B, PID_C, PID_D;
    private int carProtocol;
    private int mainMode, mainPage;
    /**
     * When true, the decoders replace the adapter's answer with fixed sample text before parsing
     * it.
     */
    private boolean isDebuggable = false;

    private Context mContext;
    Handler mHandler;

    /**
     * The context must be stored before setCarProtocol runs, because that method reads the request
     * arrays from the context's resources.
     */
    @SuppressWarnings("static-access")
    public ElmManager(int protocol, Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        setCarProtocol(protocol);
    }

    /**
     * Rebuilds the queue and restarts it at entry 0. The queue holds the setup array, then an atsp
     * command choosing the protocol, then the OBD request array, or the KWP array for the two ISO
     * 14230 protocols. A value that matches no case gets only the setup array, and a pending clear
     * request is kept.
     */
    @SuppressWarnings("static-access")
    public void setCarProtocol(int Protocol) {
        this.carProtocol = Protocol;
        indexQueue = 0;
        String[] array = mContext.getResources().getStringArray(
                R.array.requestAll_ELM);
        String[] array_PID = mContext.getResources().getStringArray(
                R.array.requestALL_OBD);
        String[] array_PID_KWP = mContext.getResources().getStringArray(
                R.array.requestAll_KWP);
        queue = new ArrayList<String>(Arrays.asList(array));
        switch (carProtocol) {
            case Constants.ELM.PROTOCOL_AUTO:
                queue.add("atsp0");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case Constants.ELM.PROTOCOL_SAE_J1850PWM:
                queue.add("atsp1");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case Constants.ELM.PROTOCOL_SAE_J1850VPW:
                queue.add("atsp2");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case Constants.ELM.PROTOCOL_ISO_9141:
                queue.add("atsp3");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case Constants.ELM.PROTOCOL_ISO_14230_5BAUD:
                queue.add("atsp4");
                queue.addAll(Arrays.asList(array_PID_KWP));
                break;
            case Constants.ELM.PROTOCOL_ISO_14230_FAST:
                queue.add("atsp5");
                queue.addAll(Arrays.asList(array_PID_KWP));
                break;
            case OBD_11:
                queue.add("atsp6");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case OBD_29:
                queue.add("atsp7");
                // Protocols 7 and 9 (29-bit CAN) set a CAN filter (atcf) and mask (atcm) before
                // any request.
                queue.add("atcf18daf100");
                queue.add("atcm18ffff00");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case Constants.ELM.PROTOCOL_ISO_15765_11BIT_250BAUD:
                queue.add("atsp8");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case Constants.ELM.PROTOCOL_ISO_15765_29BIT_250BAUD:
                queue.add("atsp9");
                queue.add("atcf18daf100");
                queue.add("atcm18ffff00");
                queue.addAll(Arrays.asList(array_PID));
                break;
            case Constants.ELM.PROTOCOL_SAE_J1939:
                queue.add("atspa"); // protocol 10 is "A" to the adapter
                queue.addAll(Arrays.asList(array_PID));
                break;
            default:
                break;
        }
    }

    /**
     * The echoed command and its answer as parsed by makeMass. They are cleared only after a full
     * pair is handled, so a command parsed in one call stays set while later calls wait for the
     * prompt.
     */
    private String comand = "";
    private String ansver = "";
    /**
     * When non-null, each cycle's record goes to SdaManager under this id instead of to the local
     * trip log.
     */
    private Integer serverID = null;

    //    "ANSVERS" with a function
    public String takeMess(String mes) { //#mes (message)
        mainAnsver = "";
        makeMass(mes);
        if (!comand.equals("") && !ansver.equals("")) {
//        #general requests
            forAll();
//        #some requests
            switch (carProtocol) {
                case Constants.ELM.PROTOCOL_AUTO:
                case Constants.ELM.PROTOCOL_SAE_J1850PWM:
                case Constants.ELM.PROTOCOL_SAE_J1850VPW:
                case Constants.ELM.PROTOCOL_ISO_9141:
                case OBD_11:
                case OBD_29:
                case Constants.ELM.PROTOCOL_ISO_15765_11BIT_250BAUD:
                case Constants.ELM.PROTOCOL_ISO_15765_29BIT_250BAUD:
                case Constants.ELM.PROTOCOL_SAE_J1939:
                    forOBD();
                    // indexQueue equals the queue size only once the last entry has been sent and
                    // answered, so this block runs once per pass. Moving back nine entries makes
                    // later passes repeat only the last nine requests: with 40 entries, entries 31
                    // to 39 run and then 31 comes again.
                    if (indexQueue == queue.size()) {
                        indexQueue = queue.size() - 9; //с какой позиции читаем параметры
                        // startParams may return null, and then this pass saves nothing.
                        ParamsRecord paramsRecord = TripLog.getInstance().startParams();
                        if (paramsRecord != null) {
                            paramsRecord.setSpeed((int) this.fSpeed[0]);
                            paramsRecord.setRpm((int) this.fRPM[0]);
                            // Each code is joined with a leading space, so P0133 and P0503 give "
                            // P0133 P0503"; a null or empty list gives an empty string.
                            String strErrors = "";
                            if (this.Errors != null && this.Errors.size() != 0) {
                                for (int i = 0; i < this.Errors.size(); i++) {
                                    strErrors += " " + this.Errors.get(i);
                                }
                            }
                            paramsRecord.setError(strErrors);
                            paramsRecord.setCoolantTemp((int) this.fCoolentTemp[0]);
                            paramsRecord.setIntakeAirTemp((int) this.fAirTemp[0]);
                            paramsRecord.setThrottlePos((int) this.fThrottlePos[0]);
                            paramsRecord.setEngineLoad(this.fEngLoad[0]);
                            paramsRecord.setMaf(this.fMAF[0]);
                            paramsRecord.setFuelPress(this.fFuelPres[0]);
                            paramsRecord.setManifoldAbsPress(this.fAbsPres[0]);
                            paramsRecord.setEngineRuntime((int) this.fEngRuntime[0]);
                            paramsRecord.setVoltage(this.fVoltage[0]);
                            // Seconds since the epoch.
                            paramsRecord.setDate(System.currentTimeMillis() / 1000);
                            if (serverID != null) {
                                SdaManager.getInstance().sendParamForOneTrip(serverID, VIN, paramsRecord);
                            } else {
                                // Marked with server 0 and stored locally through TripLog.
                                paramsRecord.setServer(0);
                                TripLog.getInstance().updateParams(paramsRecord);
                            }
                        }
                    }
                    break;
                case Constants.ELM.PROTOCOL_ISO_14230_5BAUD:
                case Constants.ELM.PROTOCOL_ISO_14230_FAST:
                    forSamand();
                    // Here the wrap goes back one entry only, so after the first pass just the
                    // last queue entry repeats: with 12 entries, entry 11 is sent after every
                    // answer.
                    if (indexQueue == queue.size()) {
                        indexQueue = queue.size() - 1; //с какой позиции читаем параметры
                        ParamsRecord paramsRecord = TripLog.getInstance().startParams();
                        if (paramsRecord != null) {
                            paramsRecord.setSpeed((int) this.fSpeed[0]);
                            paramsRecord.setRpm((int) this.fRPM[0]);
                            String strErrors = "";
                            if (this.Errors != null) {
                                if (this.Errors.size() != 0) {
                                    for (int i = 0; i < this.Errors.size(); i++) {
                                        strErrors += " " + this.Errors.get(i);
                                    }
                                }
                            }
                            paramsRecord.setError(strErrors);
                            paramsRecord.setCoolantTemp((int) this.fCoolentTemp[0]);
                            paramsRecord.setIntakeAirTemp((int) this.fAirTemp[0]);
                            paramsRecord.setThrottlePos((int) this.fThrottlePos[0]);
                            paramsRecord.setEngineLoad(this.fEngLoad[0]);
                            paramsRecord.setMaf(this.fMAF[0]);
                            paramsRecord.setFuelPress(this.fFuelPres[0]);
                            paramsRecord.setManifoldAbsPress(this.fAbsPres[0]);
                            paramsRecord.setEngineRuntime((int) this.fEngRuntime[0]);
                            paramsRecord.setVoltage(this.fVoltage[0]);
                            paramsRecord.setDate(System.currentTimeMillis() / 1000);
                            if (serverID != null) {
                                SdaManager.getInstance().sendParamForOneTrip(serverID, VIN, paramsRecord);
                            } else {
                                paramsRecord.setServer(0);
                                TripLog.getInstance().updateParams(paramsRecord);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            recCode = comand;
            recValue = ansver;
            // The lookup happens after the wrap or reset above, so a reset to 0 sends the first
            // setup command next. A pending clear request goes first, in the queue's turn.
            if (mClearRequest != null) {
                // indexQueue is left as it is, so the queue entry that was due is sent after the
                // clear command's answer.
                this.mainAnsver = mClearRequest;
                mClearRequest = null;
            } else {
                // After this step indexQueue points just past the entry now in flight.
                this.mainAnsver = queue.get(indexQueue); //#next messages
                indexQueue++;
            }
            // Clearing both lets makeMass take the next line as a new command.
            comand = "";
            ansver = "";
        }
        return mainAnsver;
    }

    //    "forOBD"
    private void forOBD() {
        if (comand.equals(PIDs_supported)) {
            if (isDebuggable) {
                ansver = "SEARCHING...86 F1 12 41 00 BF 9F A8 91 61 ";
            }
            if (testAnswer(ansver)) {
                if (ansver.contains("41 00")) {
                    String startPos = "41 00";
                    // getData with byte numbers 1 to 4 after "41 00" reads the bitmap bytes A to D
                    // in order.
                    String str = getData(1, 1, startPos, ansver);
                    PID_A = Integer.parseInt(str, 16);
                    str = getData(2, 1, startPos, ansver);
                    PID_B = Integer.parseInt(str, 16);
                    str = getData(3, 1, startPos, ansver);
                    PID_C = Integer.parseInt(str, 16);
                    str = getData(4, 1, startPos, ansver);
                    PID_D = Integer.parseInt(str, 16);
                    // The car counts as reached whenever a PID 00 answer parses.
                    this.mHandler.obtainMessage(RECEIVE_CAR_ON).sendToTarget();
                }
            }
        }
        if (comand.equals(req_Err_OBD)) {
            if (isDebuggable) {
                //7E8 02 43 00 7E9 02 43 00
                //87 F1 12 43 01 01 05 03 08 03 11 13 23 23 23 
                //7E8 06 43 02 04 01 03 4E 4E 7E9 06 43 01 03 4E 4E 4E 
                ansver = "7E8 02 43 00 7E9 02 43 00 ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            // A fresh list is made for every answer that passes testAnswer, so earlier codes are
            // dropped even when no 43 follows and no message is sent.
            Errors = new ArrayList<String>();
            if (ansver.contains("43")) {
                // An answer that starts with 87 is read as three fixed two-byte slots after 43,
                // and one that starts with 7E8 is read frame by frame with a count byte.
                String firstData = ansver.substring(0, ansver.indexOf(" "));
                if (firstData.equals("87")) {
                    // For 87 F1 12 43 01 01 05 03 08 03 11 the slots are 01 01, 05 03 and 08 03,
                    // which give P0101, P0503 and P0803; a slot of 00 00 is skipped.
                    int index = ansver.indexOf("43 ") + 3;
                    String oneErrCode = ansver.substring(index, index + 5);
                    if (!oneErrCode.equals("00 00")) {
                        Errors.add(decodeError(oneErrCode));
                    }
                    oneErrCode = ansver.substring(index + 6, index + 11);
                    if (!oneErrCode.equals("00 00")) {
                        Errors.add(decodeError(oneErrCode));
                    }
                    oneErrCode = ansver.substring(index + 12, index + 17);
                    if (!oneErrCode.equals("00 00")) {
                        Errors.add(decodeError(oneErrCode));
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_ERR, 0, 0, Errors));
                } else if (firstData.equals("7E8")) {
                    String ansver2 = "";
                    String[] frames;
                    // Splitting on 7E8 leaves the text before the first header in frames[0], so
                    // the frame texts start at frames[1].
                    frames = ansver.split("7E8");
                    int errorCount = 0;
                    if (!ansver.contains("7E9")) {
                        frames = ansver.split("7E8");
                        ansver2 = "";
                        // With more than one frame, the text after 43 is taken from the first
                        // frame, and each later frame loses its first four characters, the leading
                        // space and its first byte, before it is appended.
                        if (frames.length > 2) {
                            for (int i = 1; i < frames.length; i++) {
                                if (i == 1) {
                                    ansver2 = frames[i].substring(frames[i].indexOf("43") + 3);
                                } else {
                                    ansver2 = ansver2 + frames[i].substring(4);
                                }
                            }
                        } else {
                            ansver2 = frames[1].substring(frames[1].indexOf("43") + 3);
                        }

                        // The first byte after "43" is the code count, in hex. Codes then follow
                        // as "XX XX" groups at index 3, 9, 15 and so on.
                        errorCount = Integer.parseInt(ansver2.substring(0, 2), 16);
                        // For 7E8 06 43 02 04 01 03 4E 4E, ansver2 is "02 04 01 03 4E 4E ", so the
                        // count is 2 and the codes 04 01 and 03 4E give P0401 and P034E.
                        if (errorCount != 0) {
                            int index = 3;
                            for (int i = 0; i < errorCount; i++) {
                                String oneErrCode = ansver2.substring(index, index + 5);
                                Errors.add(decodeError(oneErrCode));
                                index = index + 6;
                            }
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_ERR, 0, 0, Errors));
                    } else {
                        // When a second ECU answers as 7E9, the engine unit's codes are read from
                        // its 7E8 frames before "7E9", then the second unit's from the text after
                        // "7E9", in the same layout as the branch above.
                        frames = ansver.split("7E9");
                        String[] engineFrames = frames[0].split("7E8");
                        ansver2 = engineFrames[1].substring(engineFrames[1].indexOf("43") + 3);
                        for (int i = 2; i < engineFrames.length; i++) {
                            ansver2 = ansver2 + engineFrames[i].substring(4);
                        }
                        // The first unit's codes sit at the same offsets, 3 + 6i to 8 + 6i, as in
                        // the index loop below.
                        errorCount = Integer.parseInt(ansver2.substring(0, 2), 16);
                        for (int i = 0; i < errorCount; i++) {
                            Errors.add(decodeError(ansver2.substring(3 + i * 6, 8 + i * 6)));
                        }
                        ansver2 = "";
                        if (frames.length > 2) {
                            for (int i = 1; i < frames.length; i++) {
                                if (i == 1) {
                                    ansver2 = frames[i].substring(frames[i].indexOf("43") + 3);
                                } else {
                                    ansver2 = ansver2 + frames[i].substring(4);
                                }
                            }
                        } else {
                            ansver2 = frames[1].substring(frames[1].indexOf("43") + 3);
                        }

                        errorCount = Integer.parseInt(ansver2.substring(0, 2), 16);
                        if (errorCount != 0) {
                            int index = 3;
                            for (int i = 0; i < errorCount; i++) {
                                String oneErrCode = ansver2.substring(index, index + 5);
                                Errors.add(decodeError(oneErrCode));
                                index = index + 6;
                            }
                        }
                        // A single RECEIVE_ERR carries the codes of both units in one list.
                        mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_ERR, 0, 0, Errors));
                    }
                }
            }

        }
        if (comand.equals(req_VIN_OBD)) {
            if (isDebuggable) {
                ansver = "87 F1 12 49 02 01 00 00 00 57 2D 87 F1 12 49 02 02 42 41 57 4E FF 87 F1 12 49 02 03 33 31 30 36 A2 87 F1 12 49 02 04 30 50 52 33 DE 87 F1 12 49 02 05 38 30 35 32 A9 ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            // 49 02 01 marks the first VIN frame, and all frames in the answer are read together.
            if (ansver.contains("49 02 01")) {
                StringBuilder sb = new StringBuilder();
                // This first pass keeps every two-character token followed by a space as "XX ". It
                // jumps four characters past a token of three or more characters, such as a 7E8
                // header, so the result is a run of three-character byte groups.
                for (int i = 0; i < ansver.length() - 2; i++) {
                    char char1 = ansver.charAt(i);
                    char char2 = ansver.charAt(i + 1);
                    char char3 = ansver.charAt(i + 2);
                    if (char3 == ' ') {
                        sb.append(char1);
                        sb.append(char2);
                        sb.append(char3);
                    } else {
                        if (char2 != ' ' && char1 != ' ') {
                            i = i + 3;
                        }
                    }
                }
                VIN = sb.toString();
                sb = new StringBuilder();
                // Each group becomes a byte value, kept as a character only when it is an ASCII
                // digit or a capital letter other than I, O and Q, so bytes such as F1 or 00 drop
                // out. Digits pass on the first test alone, since && binds tighter than ||.
                for (int i = 0; i < VIN.length() / 3; i++) {
                    int decimal = Integer.parseInt(VIN.substring(i * 3, i * 3 + 2), 16);
                    if (((decimal > 47) && (decimal < 58)) || ((decimal > 64) && (decimal < 91)) && (decimal != 73)
                            && (decimal != 79) && (decimal != 81) && (decimal < 255)) {
                        sb.append((char) decimal);
                    }
                }
                VIN = sb.toString();
                mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_VIN, VIN));
            }
        }
        // For 83 F1 12 41 0D 64 D4, getData reads 64 after 41 0D, so the speed is 0x64 = 100 km/h.
        if (comand.equals(Vehicle_speed)) {
            if (isDebuggable) {
                //83 F1 12 41 0D 64 D4 
                ansver = "83 F1 12 41 0D 64 D4";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 0D")) {
                String str = getData(1, 1, "41 0D", ansver);
                moveMass(str, this.fSpeed, 1, 0, 1);
            }
        }
        // Two bytes A B give (256A + B) / 4, so 0B 50 gives (2816 + 80) / 4 = 724 rpm.
        if (comand.equals(Engine_RPM)) {
            if (isDebuggable) {
                //84 F1 12 41 0C 0B 50 2F 
                ansver = "84 F1 12 41 0C 0B 50 2F ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 0C")) {
                String str = getData(1, 2, "41 0C", ansver);
                moveMass(str, this.fRPM, 2, 0, 0.25f);
            }
        }
        // One byte minus 40: 40 hex is 64, so 24 degrees.
        if (comand.equals(Coolant_temperature)) {
            if (isDebuggable) {
                //83 F1 12 41 05 64 CB 
                ansver = "83 F1 12 41 05 40 0C ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 05")) {
                String str = getData(1, 1, "41 05", ansver);
                moveMass(str, this.fCoolentTemp, 1, 40, 1);
            }
        }
        if (comand.equals(Intake_air_temperature)) {
            if (isDebuggable) {
                //83 F1 12 41 0F 29 CF 
                ansver = "83 F1 12 41 0F 34 0A ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 0F")) {
                String str = getData(1, 1, "41 0F", ansver);
                moveMass(str, this.fAirTemp, 1, 40, 1);
            }
        }
        // Scaled by 100/255 to a percentage: 21 hex is 33, which gives about 12.9.
        if (comand.equals(Throttle_position)) {
            if (isDebuggable) {
                //83 F1 12 41 11 1E F9 
                ansver = "83 F1 12 41 11 21 F9 ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 11")) {
                String str = getData(1, 1, "41 11", ansver);
                moveMass(str, this.fThrottlePos, 1, 0, 100f / 255);
            }
        }
        // Uses the same 100/255 scale: 47 hex is 71, which gives about 27.8.
        if (comand.equals(Engine_load)) {
            if (isDebuggable) {
                //83 F1 12 41 04 47 12 
                ansver = "83 F1 12 41 04 47 12 ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 04")) {
                String str = getData(1, 1, "41 04", ansver);
                moveMass(str, this.fEngLoad, 1, 0, 100f / 255);
            }
        }
        // (256A + B) / 100: 01 EA is 490, so 4.9.
        if (comand.equals(MAF_air_flow_rate)) {
            if (isDebuggable) {
                //84 F1 12 41 10 01 D9 C3 
                ansver = "84 F1 12 41 10 01 EA C3 ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 10")) {
                String str = getData(1, 2, "41 10", ansver);
                moveMass(str, this.fMAF, 2, 0, 1f / 100);
            }
        }
        // One byte times 3.
        if (comand.equals(Fuel_pressure)) {
            if (isDebuggable) {
                //83 F1 12 41 0A 00 09 
                ansver = "83 F1 12 7F 01 12 18 ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 0A")) {
                String str = getData(1, 1, "41 0A", ansver);
                moveMass(str, this.fFuelPres, 1, 0, 3);
            }
        }
        // One byte, used unscaled.
        if (comand.equals(Intake_manifold_absolute_pressure)) {
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 0B")) {
                String str = getData(1, 1, "41 0B", ansver);
                moveMass(str, this.fAbsPres, 1, 0, 1);
            }
        }
        // Only byte A, the sensor voltage, is read, at 1/200 per step: 64 hex is 100, which gives
        // 0.5.
        if (comand.equals(Oxygen_sensors_B1_S2)) {
            if (isDebuggable) {
                //84 F1 12 41 15 64 C8 C3 
                ansver = "84 F1 12 41 15 64 C8 C3 ";
            }

            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 15")) {
                String str = getData(1, 1, "41 15", ansver);
                moveMass(str, this.fOxigen, 1, 0, 1f / 200);
            }
        }
        // Two bytes read as 256A + B seconds: 00 23 is 35.
        if (comand.equals(Engine_Runtime)) {
            if (isDebuggable) {
                //замена реального ответа
                //83 F1 12 41 1F 00 EF
                ansver = "7E8 04 41 1F 00 23 ";
            }
            if (!testAnswer(ansver)) {
                return;
            }
            if (ansver.contains("41 1F")) {
                String str = getData(1, 2, "41 1F", ansver);
                moveMass(str, this.fEngRuntime, 2, 0, 1);
            }
        }
    }

    //    "decode Error"
    private String decodeError(String oneErrCode) {
        byte byte_P = 0b00000000;
        byte byte_C = 0b01000000;
        byte byte_B = (byte) 0b10000000;
        byte byte_U = (byte) 0b11000000;
        byte byte_Mask = 0b00111111;

        String errorCode = "";
        // Each value is two hex digits, as the adapter prints them.
        byte first = (byte) Integer.parseInt(oneErrCode.split(" ")[0], 16);
        // The four tests hold even for negative bytes, because first and each mask are
        // sign-extended alike when widened to int: 81 hex masked still equals byte_B.
        if ((first & byte_U) == byte_P) {
            errorCode = "P";
        } else if ((first & byte_U) == byte_C) {
            errorCode = "C";
        } else if ((first & byte_U) == byte_B) {
            errorCode = "B";
        } else if ((first & byte_U) == byte_U) {
            errorCode = "U";
        }
        errorCode = errorCode + String.format("%02X", first & byte_Mask);
        errorCode = errorCode + oneErrCode.split(" ")[1];
        return errorCode;
    }
    //"check test Answer on errors"

    private boolean testAnswer(String ansver) {
        if (ansver.contains("UNABLE TO CONNECT") || ansver.contains("CAN ERROR")
                || ansver.contains("DATA ERROR")) {
            indexQueue = 0;
            mHandler.obtainMessage(RECEIVE_CAR_OFF).sendToTarget();
            return false;
        }
        if (ansver.contains("NO DATA")) {
            if (!ansver.contains("7F 01 12"))
            {
                indexQueue = 0;
                mHandler.obtainMessage(RECEIVE_CAR_OFF).sendToTarget();
            }
        }
        return true;
    }

    //#for all devices
    @SuppressWarnings("static-access")
    private void forAll() {
        if (comand.equals("atz")) {
            verELM = ansver;
            // The adapter's reply to atz is kept as verELM, and a CONNECT_ON message is sent.
            mHandler.obtainMessage(BluetoothManager.CONNECT_ON).sendToTarget();
        }
        // atrv answers with a voltage such as 12.3V. The text before V is parsed, so 12.3V stores
        // 12.3, and text without a V is parsed whole after trimming.
        if (comand.equals("atrv")) {
            String volt;
            if (ansver.indexOf("V") == -1) {
                volt = ansver.trim();
            } else {
                volt = ansver.substring(0, ansver.indexOf("V"));
            }
            moveMass(volt, fVoltage);
        } else if (comand.contains("atsp")) {
            if (!ansver.equals("OK")) {
                indexQueue = 0;
            }
        } else if (comand.equals("ath1")) {
            if (!ansver.equals("OK")) {
                indexQueue = 0;
            }
        } else if (comand.equals("at@1")) {
            if (!ansver.equals("OBDII to RS232 Interpreter")) {
                indexQueue = 0;
            }
        } else if (comand.equals("atal")) {
            if (!ansver.equals("OK")) {
                indexQueue = 0;
            }
        } else if (comand.equals("atiia11")) {
            // the answer to atiia11 is not checked
        } else if (comand.contains("atcf")) {
            if (!ansver.equals("OK")) {
                indexQueue = 0;
            }
        } else if (comand.contains("atcm")) {
            if (!ansver.equals("OK")) {
                indexQueue = 0;
            }
        } else if (comand.contains("atat")) {
            if (!ansver.equals("OK")) {
                indexQueue = 0;
            }
        } else if (comand.contains("atst")) {
            if (!ansver.equals("OK")) {
                indexQueue = 0;
            }
        } else if (comand.equals(req_ClearErr_OBD) || comand.equals(req_ClearErr_SAMAND)) {
            // The positive answer is the request's service + 40: "44" for 04, "54 FF 00" for 14ff00.
            if ((" " + ansver).contains(comand.equals(req_ClearErr_OBD) ? " 44" : " 54 FF 00")) {
                // The space put before the answer lets a reply that starts with 44 match " 44", as
                // well as one where 44 follows a header. Any other answer leaves Errors as it was
                // and posts nothing.
                Errors = new ArrayList<String>();
                mHandler.obtainMessage(RECEIVE_CLEAR_ERR).sendToTarget();
            }
        } else if (comand.contains("atdp")) {
            // The trimmed answer is sent as the message object.
            mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_PROTOCOL, ansver.trim()));
        }

    }

    //    "for Samand"
    private void forSamand() {
        if (comand.equals("81")) {
            if (isDebuggable) {
                ansver = "BUS INIT: OK83 F1 11 C1 EF 8F C4";
            }
            // DATA ERROR posts car off without moving indexQueue, while an answer that lacks BUS
            // INIT: OK also restarts the queue.
            if (!ansver.contains("DATA ERROR")) {
                if (!ansver.contains("BUS INIT: OK")) {
                    indexQueue = 0;
                    mHandler.obtainMessage(RECEIVE_CAR_OFF).sendToTarget();
                } else {
                    mHandler.obtainMessage(RECEIVE_CAR_ON).sendToTarget();
                }
            } else {
                mHandler.obtainMessage(RECEIVE_CAR_OFF).sendToTarget();
            }
        } else if (comand.equals(req_VIN_SAMAND)) {
            if (!ansver.contains("F1 11 73 5A")) {
                indexQueue = 0;
            } else {
                // The VIN is kept as the hex text after 5A, minus its last three characters, and
                // is not turned into letters as it is on the OBD path.
                int index = ansver.indexOf("5A ") + 3;
                VIN = ansver.substring(index, ansver.length() - 3);
                mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_VIN, VIN));
            }
        } else if (comand.equals(req_Err_SAMAND)) {
            String str = "";
            if (!ansver.contains("F1 11 58")) {
                indexQueue = 0;
            } else {
                int index = ansver.indexOf("58 ") + 3;
                // The byte after "58" is read as hex and sent as the code count in arg1. The
                // remaining bytes, minus the last three characters, hold each code as two bytes
                // and a status byte; the decoded codes go as the message object.
                int numberErr = Integer.decode("0x" + ansver.substring(index, index + 2));
                // With str "01 33 E0 05 03 E0" and a count of 2, the codes at offsets 0 and 9 are
                // 01 33 and 05 03, which give P0133 and P0503.
                str = ansver.substring(index + 3, ansver.length() - 3);
                Errors = new ArrayList<String>();
                for (int i = 0; i < numberErr; i++) {
                    Errors.add(decodeError(str.substring(i * 9, i * 9 + 5)));
                }
                mHandler.sendMessage(mHandler.obtainMessage(RECEIVE_ERR, numberErr, 0, Errors));
            }
        } else if (comand.equals(req_Data)) {
            if (isDebuggable) {
                ansver = "80 F1 11 58 61 01 89 BD 9D 71 B5 62 15 00 00 15 82 AA 04 BE 1B 28 2C 7E 78 FA 04 EE 04 FF 00 17 00 00 00 BA BA BA BA 87 05 89 05 86 05 94 05 D3 05 4B 00 01 53 F1 7A EE BB FF 75 01 CB 00 89 A5 14 FD 00 00 89 00 00 00 00 9A 09 00 88 04 35 03 00 E7 A0 01 00 00 03 00 00 00 00 00 5D ";
            }
            if (!ansver.contains("DATA ERROR")) {
                if (!ansver.contains("80 F1 11 58 61")) {
                    indexQueue = 0;
                    mHandler.obtainMessage(RECEIVE_CAR_OFF).sendToTarget();
                } else {
                    String str;
                    // Each value is found by its byte number counted after 58 61, as getData
                    // counts, and moveMass reads two-byte values low byte first on this protocol.
                    String startPos = "58 61";

                    str = getData(20, 1, startPos, ansver);
                    moveMass(str, this.fSpeed, 1, 0, 1.0f);

                    str = getData(21, 2, startPos, ansver);
                    moveMass(str, this.fRPM, 2, 0, 1f);

                    str = getData(5, 1, startPos, ansver);
                    // Coolant and intake air both use (A - 55) * 0.78: A0 hex is 160, which gives
                    // 81.9.
                    moveMass(str, this.fCoolentTemp, 1, 55, 0.78f);

                    str = getData(7, 1, startPos, ansver);
                    moveMass(str, this.fAirTemp, 1, 55, 0.78f);

                    // Two bytes, low byte first, divided by 125: E8 03 make 1000, which gives 8.0.
                    str = getData(13, 2, startPos, ansver);
                    moveMass(str, this.fInjPulsWidth, 2, 0, 1f / 125);

                    str = getData(12, 1, startPos, ansver);
                    moveMass(str, this.fMAF, 1, 0, 0.0139f);

                    str = getData(8, 1, startPos, ansver);
                    moveMass(str, this.fThrottlePos, 1, 0, 0.6757f);

                    str = getData(27, 1, startPos, ansver);
                    moveMass(str, this.fOxigen, 1, 0, 0.00392f);
                }
            } else {
                // Unlike in the 81 branch, DATA ERROR here also restarts the queue.
                indexQueue = 0;
                mHandler.obtainMessage(RECEIVE_CAR_OFF).sendToTarget();
            }

        }
    }

//    "make Mass"

    private void makeMass(String mes) {
        String str = "";
        for (int i = 0; i < mes.length(); i++) {
            char ch = mes.charAt(i);
            if ((ch != '\r') && (ch != '\n') && (ch != '>')) {
                str = str + ch;
            } else if (comand.equals("")) {
                comand = str;
                str = "";
            } else if (ch == '>') {
                ansver = str;
            }
        }
    }

    // #find float charechteristics

    private void moveMass(String strParam, float[] floatParam) {
        // Stores the voltage text as a float in slot 0, so the text must be a plain number such as
        // 12.3.
        floatParam[0] = Float.parseFloat(strParam);
    }

    /**
     * Reads one or two hex bytes from text such as "0B" or "0B 50" and stores (value - modifyer1)
     * * modifyer2 in slot 0. Two bytes are joined high byte first on the OBD protocols and low
     * byte first on the two ISO 14230 ones. Any other length, or a protocol in no case, leaves the
     * slot unchanged.
     */
    private void moveMass(String strParam, float[] floatParam, int length, float modifyer1, float modifyer2) {
        int int1, int2;
        switch (length) {
            case 1:
                int1 = Integer.decode("0x" + strParam.substring(0, 2));
                floatParam[0] = (int1 - modifyer1) * modifyer2;
                break;
            case 2:
                int1 = Integer.decode("0x" + strParam.substring(0, 2));
                int2 = Integer.decode("0x" + strParam.substring(3, 5));
                switch (carProtocol) {
                    case Constants.ELM.PROTOCOL_AUTO:
                    case Constants.ELM.PROTOCOL_SAE_J1850PWM:
                    case Constants.ELM.PROTOCOL_SAE_J1850VPW:
                    case Constants.ELM.PROTOCOL_ISO_9141:
                    case OBD_11:
                    case OBD_29:
                    case Constants.ELM.PROTOCOL_ISO_15765_11BIT_250BAUD:
                    case Constants.ELM.PROTOCOL_ISO_15765_29BIT_250BAUD:
                    case Constants.ELM.PROTOCOL_SAE_J1939:
                        floatParam[0] = (int1 * 256 + int2 - modifyer1) * modifyer2;
                        break;
                    case Constants.ELM.PROTOCOL_ISO_14230_5BAUD:
                    case Constants.ELM.PROTOCOL_ISO_14230_FAST:
                        // Bytes 50 0B give 0x0B * 256 + 0x50 = 2896 here.
                        floatParam[0] = (int2 * 256 + int1 - modifyer1) * modifyer2;
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns length bytes starting at byte nByte after startPos, with each byte taking three
     * characters in "XX " form. Byte n starts 3n + 3 past startPos, and length 1 takes two
     * characters, length 2 five, any other length none. For 83 F1 12 41 0D 64 D4 and nByte 1, that
     * is 6 past index 9, giving 64.
     */
    private String getData(int nByte, int length, String startPos, String str) {
        int add = 0;
        switch (length) {
            case 1:
                add = 2;
                break;
            case 2:
                add = 5;
                break;
            default:
                break;
        }
        int pos = nByte * 3 + 3;
        // The position is looked up in the field ansver, so every caller passes ansver as str and
        // first checks that it contains startPos.
        return str.substring(ansver.indexOf(startPos) + pos, ansver.indexOf(startPos) + pos + add);
    }

    /**
     * Built by setCarProtocol and read by takeMess at indexQueue.
     */
    private ArrayList<String> queue = null;

    /** The trouble-code clear request of the car's protocol, sent before the next queue entry. */
    private String mClearRequest = null;

    /**
     * Only marks the clear command as due: takeMess sends it in place of the next queue entry
     * after the next complete answer, and forAll confirms it. The two ISO 14230 protocols use
     * 14ff00, and every other protocol uses 04.
     */
    public void clearErr() {
        mClearRequest = (carProtocol == Constants.ELM.PROTOCOL_ISO_14230_5BAUD || carProtocol == Constants.ELM.PROTOCOL_ISO_14230_FAST) ? req_ClearErr_SAMAND : req_ClearErr_OBD;
    }

    //	#clear index
    public void clearIndex() {
        // The next complete answer then sends the queue's first entry, so the setup runs again.
        this.indexQueue = 0;
    }


}
