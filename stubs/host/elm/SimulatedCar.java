// Stand-in for a car (device side): the vehicle that the ELM327 adapter stand-in (Elm327Adapter)
// talks to. Its speed, rpm, temperatures and the rest move over time while the engine runs; its
// bus protocol (an ELM327 protocol number), VIN and stored trouble codes are configurable.
package elm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimulatedCar {

    private int mProtocol = 6;                 // ISO 15765-4 CAN (11 bit ID, 500 kbaud)
    private String mVin = "1HGCM82633A004352";
    private final List<String> mCodes = new ArrayList<String>();
    private final List<String> mSecondUnitCodes = new ArrayList<String>();
    private boolean mIgnition;
    private boolean mEngineRunning;
    private long mEngineStartNanos;
    private Double mFrozenRuntime;

    /** The bus protocol the car's ECU speaks, as an ELM327 protocol number (1..9, A=10). */
    public synchronized SimulatedCar setProtocol(int elmProtocol) {
        mProtocol = elmProtocol;
        return this;
    }

    public synchronized int getProtocol() {
        return mProtocol;
    }

    public synchronized SimulatedCar setVin(String vin) {
        mVin = vin;
        return this;
    }

    public synchronized String getVin() {
        return mVin;
    }

    /** Stored diagnostic trouble codes, e.g. "P0133", "C0035", "U0100". */
    public synchronized SimulatedCar setTroubleCodes(String... codes) {
        mCodes.clear();
        mCodes.addAll(Arrays.asList(codes));
        return this;
    }

    public synchronized List<String> getTroubleCodes() {
        return new ArrayList<String>(mCodes);
    }

    /** Stored codes of a second control unit, which answers mode 03 beside the engine's on CAN. */
    public synchronized SimulatedCar setSecondUnitTroubleCodes(String... codes) {
        mSecondUnitCodes.clear();
        mSecondUnitCodes.addAll(Arrays.asList(codes));
        return this;
    }

    public synchronized List<String> getSecondUnitTroubleCodes() {
        return new ArrayList<String>(mSecondUnitCodes);
    }

    /** Mode 04: the ECUs forget their stored codes. */
    public synchronized void clearTroubleCodes() {
        mCodes.clear();
        mSecondUnitCodes.clear();
    }

    /** Ignition on: the ECU answers. Off also stops the engine; the ECU then stays silent. */
    public synchronized SimulatedCar setIgnition(boolean on) {
        mIgnition = on;
        if (!on) mEngineRunning = false;
        return this;
    }

    /** Engine running (turns the ignition on too): the car idles and then drives around. */
    public synchronized SimulatedCar setEngineRunning(boolean running) {
        if (running) setIgnition(true);
        if (running && !mEngineRunning) mEngineStartNanos = System.nanoTime();
        mEngineRunning = running;
        return this;
    }

    /** Holds the running car at this many seconds after its engine started, or moves on (null). */
    public synchronized SimulatedCar freezeAt(Double runtimeSeconds) {
        mFrozenRuntime = runtimeSeconds;
        return this;
    }

    public synchronized boolean isIgnitionOn() {
        return mIgnition;
    }

    public synchronized boolean isEngineRunning() {
        return mEngineRunning;
    }

    /** Seconds since the engine started, 0 while it is off. */
    public synchronized double runtime() {
        if (!mEngineRunning) return 0;
        return mFrozenRuntime != null ? mFrozenRuntime : (System.nanoTime() - mEngineStartNanos) / 1e9;
    }

    /** km/h: pulls away from standstill, then cruises between about 30 and 80. */
    public synchronized double speed() {
        if (!mEngineRunning) return 0;
        double t = runtime();
        return Math.min(t * 12, 55 + 25 * Math.sin(t / 6));
    }

    /** rpm: 800 at idle, rising with speed (a gear ratio that changes every 20 km/h). */
    public synchronized double rpm() {
        if (!mEngineRunning) return 0;
        double v = speed();
        double gear = Math.min(5, 1 + Math.floor(v / 20));
        return 800 + v * 110 / gear + 60 * Math.sin(runtime() * 3);
    }

    /** °C: warms from 20 towards 90 while the engine runs. */
    public synchronized double coolantTemp() {
        return mEngineRunning ? Math.min(90, 20 + runtime() * 2) : 20;
    }

    public synchronized double intakeAirTemp() {
        return mEngineRunning ? 25 + 5 * Math.sin(runtime() / 30) : 20;
    }

    /** % */
    public synchronized double throttle() {
        return mEngineRunning ? Math.min(100, 12 + speed() / 3 + 5 * Math.sin(runtime())) : 0;
    }

    /** % */
    public synchronized double engineLoad() {
        return mEngineRunning ? Math.min(100, 20 + speed() / 2) : 0;
    }

    /** g/s */
    public synchronized double maf() {
        return mEngineRunning ? rpm() * engineLoad() / 12000 : 0;
    }

    /** kPa */
    public synchronized double fuelPressure() {
        return mEngineRunning ? 300 : 0;
    }

    /** kPa */
    public synchronized double manifoldPressure() {
        return mEngineRunning ? 30 + engineLoad() * 0.6 : 101;
    }

    /** degrees before TDC */
    public synchronized double timingAdvance() {
        return mEngineRunning ? 10 + speed() / 10 : 0;
    }

    /** V, oxygen sensor output */
    public synchronized double oxygenVoltage() {
        return mEngineRunning ? 0.45 + 0.4 * Math.sin(runtime() * 5) : 0;
    }

    /** ms, injector pulse width */
    public synchronized double injectorPulse() {
        return mEngineRunning ? 2 + engineLoad() / 20 : 0;
    }

    /** V at the OBD socket: the battery, charged while the engine runs. */
    public synchronized double batteryVoltage() {
        if (mEngineRunning) return 14.1 + 0.1 * Math.sin(runtime());
        return mIgnition ? 12.4 : 12.6;
    }
}
