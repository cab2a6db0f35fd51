/*
 * Treats ElmManager as a command-and-answer state machine: each takeMess call takes the adapter's
 * raw answer, updates parsed readings or posts a message, and returns the next command to send.
 * The drive helper plays both sides synchronously against an Elm327Adapter wrapping a
 * SimulatedCar, so the commands the adapter saw can be compared exactly. Messages the manager
 * posts reach the main looper and are copied into mMessages, which each case clears first; CarHost
 * is reset before and after every test.
 */
package com.drarator.smartdrivingapp.managers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarator.smartdrivingapp.CarHost;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.trips.ParamsRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elm.Elm327Adapter;
import elm.SimulatedCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** ElmManager's queue per protocol and its parsing of the adapter's answers. */
@RunWith(RobolectricTestRunner.class)
public class ElmManagerTest {

    /**
     * Copies of the posted messages; Message.obtain(msg) is needed because the looper recycles the
     * original once handleMessage returns.
     */
    private final List<Message> mMessages = new ArrayList<Message>();
    private Handler mHandler;

    @Before
    public void setUp() {
        CarHost.reset();
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        CarHost.reset();
    }

    /** Plays the link synchronously: each command the manager returns goes to the adapter. */
    private List<String> drive(ElmManager elm, Elm327Adapter adapter, int rounds) {
        // atz is always the first command. With rounds = n the adapter sees n + 1 commands, and
        // the command returned by the last round is never sent.
        String next = elm.takeMess(adapter.answer("atz"));
        for (int i = 0; i < rounds; i++) {
            next = elm.takeMess(adapter.answer(next));
        }
        // Idling delivers the messages takeMess posted to mHandler before the caller looks at
        // mMessages.
        TestHost.idle();
        return adapter.getCommands();
    }

    private Message message(int what) {
        // Returns the first message with that what code, or null if none was posted.
        for (Message m : mMessages) if (m.what == what) return m;
        return null;
    }

    @Test
    public void protocolPicksTheQueueAndAGoodAdapterReachesThePollingLoop() {
        // With stored protocol 0 and the car on bus 6, the commands after atsp0 match those
        // protocol 6 sends after atsp6 in the polling test, and they end with the loop wrapping
        // back to 010d 010c.
        String[][] cases = {
                // stored protocol, car's bus, commands after the adapter setup
                {"0", "6", "atsp0 0100 atdp 0902 03 011f 010d 010c 0105 010f 0111 0104 0110 010a atrv 010d 010c"},
                {"5", "5", "atsp5 atiia11 81 2101 2101"},
                {"9", "9", "atsp9 atcf18daf100 atcm18ffff00 0100 atdp"},
        };
        for (String[] c : cases) {
            mMessages.clear();
            SimulatedCar car = new SimulatedCar().setProtocol(Integer.parseInt(c[1])).setEngineRunning(true);
            ElmManager elm = new ElmManager(Integer.parseInt(c[0]), RuntimeEnvironment.getApplication(), mHandler);
            // The expected list holds every command, including the five shared setup commands. For
            // protocol 5 that is 10 entries, so drive runs 9 rounds.
            List<String> expected = Arrays.asList(("atz at@1 ath1 atal atrv " + c[2]).split(" "));
            List<String> sent = drive(elm, new Elm327Adapter(car), expected.size() - 1);
            assertEquals("protocol " + c[0], expected, sent);
            // Each protocol must post both a connection message and a car-on message, whatever its
            // queue.
            assertNotNull("protocol " + c[0], message(BluetoothManager.CONNECT_ON));
            assertNotNull("protocol " + c[0], message(ElmManager.RECEIVE_CAR_ON));
        }
    }

    @Test
    public void pollingRoundStoresOneParamsRowOfTheCarsReadings() {
        // The trip is started first so that the params row written during the polling round can be
        // read back under its id.
        TripRecord trip = TripLog.getInstance().startTrip();
        SimulatedCar car = new SimulatedCar().setTroubleCodes("P0133", "C0035", "U0100")
                .setEngineRunning(true).freezeAt(20.0);
        // 5 + 1 + 5 + 9 - 1 = 19 rounds send 20 commands, so the last answer handled is atrv, the
        // ninth of the first polling round, and exactly one params row exists.
        ElmManager elm = new ElmManager(6, RuntimeEnvironment.getApplication(), mHandler);
        // setup (5), atsp6, 0100 atdp 0902 03 011f, one polling round of nine
        drive(elm, new Elm327Adapter(car), 5 + 1 + 5 + 9 - 1);

        assertEquals("1HGCM82633A004352", message(ElmManager.RECEIVE_VIN).obj);
        assertEquals(Arrays.asList("P0133", "C0035", "U0100"), message(ElmManager.RECEIVE_ERR).obj);
        List<ParamsRecord> rows = TripLog.getInstance().readAllParamsRecords(trip.getID());
        assertEquals(1, rows.size());
        ParamsRecord row = rows.get(0);
        // The stored error field puts a space before each code, hence the leading space.
        assertEquals(" P0133 C0035 U0100", row.getError());
        assertEquals(car.speed(), row.getSpeed(), 1);
        assertEquals(car.rpm(), row.getRpm(), 1);
        assertEquals(car.coolantTemp(), row.getCoolantTemp(), 1);
        assertEquals(300, row.getFuelPress(), 1);
        assertEquals(14.1, row.getVoltage(), 0.2);
    }

    @Test
    public void canTroubleCodesOfEveryControlUnitAreReadWhateverTheirCount() {
        String[] ten = {"P0A1F", "P0133", "P0300", "P0301", "P0302", "P0303", "P0304", "C0035", "B1A2B", "U0100"};
        SimulatedCar[] cars = {new SimulatedCar().setTroubleCodes(ten),
                new SimulatedCar().setTroubleCodes("P0700").setSecondUnitTroubleCodes(ten)};   // engine and a second unit
        // The second car splits its codes over two control units, so the expected list is the
        // engine codes followed by the second unit's codes, in that order.
        for (SimulatedCar car : cars) {
            mMessages.clear();
            ElmManager elm = new ElmManager(6, RuntimeEnvironment.getApplication(), mHandler);
            // Nine rounds after atz end by handling the answer to 03, the tenth command, so
            // RECEIVE_ERR must already hold every code: ten in one case, eleven in the other.
            drive(elm, new Elm327Adapter(car.setEngineRunning(true)), 4 + 1 + 4);   // through the 03 answer
            List<String> codes = car.getTroubleCodes();
            codes.addAll(car.getSecondUnitTroubleCodes());
            assertEquals(codes, message(ElmManager.RECEIVE_ERR).obj);
        }
    }

    @Test
    public void clearRequestOfTheStoredProtocolTakesTheQueuesTurnAndIsConfirmed() {
        String[][] cases = {
                // protocol, its clear request, the queue entry it went before
                {"6", "04", "010d"},
                {"5", "14ff00", "2101"},
        };
        for (String[] c : cases) {
            mMessages.clear();
            SimulatedCar car = new SimulatedCar().setProtocol(Integer.parseInt(c[0]))
                    .setTroubleCodes("P0133", "C0035").setEngineRunning(true);
            ElmManager elm = new ElmManager(Integer.parseInt(c[0]), RuntimeEnvironment.getApplication(), mHandler);
            Elm327Adapter adapter = new Elm327Adapter(car);
            String next = elm.takeMess(adapter.answer("atz"));
            // After nine rounds, next holds the first command not yet sent: 011f for protocol 6,
            // 2101 for protocol 5.
            for (int i = 0; i < 9; i++) {   // into the polling loop
                next = elm.takeMess(adapter.answer(next));
            }
            // The clear request is not sent by clearErr. It comes back as the next command from
            // takeMess, and once its answer is taken the queue resumes with the entry given in the
            // case.
            elm.clearErr();
            next = elm.takeMess(adapter.answer(next));
            assertEquals("protocol " + c[0], c[1], next);
            assertEquals("protocol " + c[0], c[2], elm.takeMess(adapter.answer(next)));
            // Idling delivers RECEIVE_CLEAR_ERR. The car's own code list is empty because the
            // adapter passed the clear request on to it.
            TestHost.idle();
            assertTrue(car.getTroubleCodes().isEmpty());
            assertNotNull("protocol " + c[0], message(ElmManager.RECEIVE_CLEAR_ERR));
        }
    }

    @Test
    public void answersAreParsedAsTheAdapterPrintsThem() {
        ElmManager elm = new ElmManager(3, RuntimeEnvironment.getApplication(), mHandler);
        // Each answer holds the echoed command, the reply with its header and length byte, and the
        // > prompt. 0C 80 is 3200, and RPM is that divided by 4, so 800.
        elm.takeMess("010c\r7E8 04 41 0C 0C 80 \r\r>");
        // 01 F4 is 500, and MAF is that divided by 100, so 5.
        elm.takeMess("0110\r7E8 04 41 10 01 F4 \r\r>");
        // 5A is 90, and coolant temperature is that minus 40, so 50.
        elm.takeMess("0105\r7E8 03 41 05 5A \r\r>");
        elm.takeMess("atrv\r12.6V\r\r>");
        // After the 43 byte, each pair of bytes is one code. 01 33 gives P0133; 83 00, whose top
        // two bits select B, gives B0300; the 00 00 pair and the trailing byte add no code.
        elm.takeMess("03\r87 F1 12 43 01 33 83 00 00 00 F4 \r\r>");
        TestHost.idle();
        assertEquals(800, elm.fRPM[0], 0.01);
        assertEquals(5, elm.fMAF[0], 0.01);
        assertEquals(50, elm.fCoolentTemp[0], 0.01);
        assertEquals(12.6, elm.fVoltage[0], 0.01);
        assertEquals(Arrays.asList("P0133", "B0300"), message(ElmManager.RECEIVE_ERR).obj);

        // An adapter that cannot reach the car sends the queue back to its start, car off.
        assertEquals("at@1", elm.takeMess("0902\rSEARCHING...\rUNABLE TO CONNECT\r\r>"));
        TestHost.idle();
        assertNotNull(message(ElmManager.RECEIVE_CAR_OFF));
    }
}
