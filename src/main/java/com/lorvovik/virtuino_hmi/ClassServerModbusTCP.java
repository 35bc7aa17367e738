package com.lorvovik.virtuino_hmi;


import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

import java.util.ArrayList;
import java.util.List;

/**
 * A Modbus TCP device at ipAddress:port, through j2mod. A pin is a register or coil address,
 * unitID the unit and functionID the function code: 1, 5 and 15 address coils, 2 discrete inputs,
 * 3, 6 and 16 holding registers, 4 input registers. A read asks for multipleRegisters addresses
 * from pin (1 for a single read) and stores each under its own address; registerFormat 0 reads a
 * register as signed 16-bit, 1 as unsigned, anything else as 1.65656e-10. A write goes to a coil
 * (function 5) or a holding register (function 6) as the function code implies.
 *
 * Writes are sent at the next tick, the widgets' reads every refreshTime. One request cycle at a
 * time runs on its own thread; its values and status come back to the main thread.
 */
public class ClassServerModbusTCP extends ClassServer {
    transient ModbusTCPMaster master;
    transient final ArrayList<ClassCommandMini> writes = new ArrayList<>(), reads = new ArrayList<>();

    public ClassServerModbusTCP(int id) {
        super(id);
    }

    /** The register table a function code addresses: 1 coils, 2 discrete inputs, 3 holding, 4 input registers, 0 none. */
    static int table(int functionID) {
        switch (functionID) {
            case 1: case 5: case 15: return 1;
            case 2: return 2;
            case 3: case 6: case 16: return 3;
            case 4: return 4;
            default: return 0;
        }
    }

    /** A register is one value whatever pin mode or function code a widget names it with: its table stands for the pin mode. */
    @Override
    String pinKey(int pinMode, int pin, int unitID, int functionID) {
        return table(functionID) + "/" + pin + "/" + unitID;
    }

    @Override
    public void addInfoCommands(ArrayList<ClassCommandMini> commands) {
        reads.addAll(commands);
    }

    @Override
    public void addCommand(ClassCommandMini cmd) {
        writes.add(cmd);
    }

    @Override
    public void serverTick() {
        if (wait || responseInActive) return;
        if (isTimeToSend()) {
            lastConnectionTime = System.currentTimeMillis();
            ActivityMain.addInfoCommandsToServerBuffer(this, 0);
        }
        if (!writes.isEmpty() || !reads.isEmpty()) send();
    }

    /** Runs the queued writes, then the reads, on a thread of their own. */
    @Override
    public void send() {
        ArrayList<ClassCommandMini> sendWrites = new ArrayList<>(writes), sendReads = new ArrayList<>(reads);
        writes.clear();
        reads.clear();
        responseInActive = true;
        setStatusIconImage(2);
        new Thread(() -> {
            ArrayList<Object[]> values = new ArrayList<>();   // {read, address, value}
            int written = 0;
            String error = null;
            try {
                if (master == null) {
                    master = new ModbusTCPMaster(ipAddress, port);
                    master.connect();
                }
                for (ClassCommandMini cmd : sendWrites) {
                    write(cmd);
                    written++;
                }
                for (ClassCommandMini cmd : sendReads) read(cmd, values);
            } catch (Exception e) {
                error = e.toString();
                if (master != null) master.disconnect();
                master = null;
            }
            String message = error;
            int done = written;
            mainHandler.post(() -> onResponse(values, sendWrites.subList(done, sendWrites.size()), message));
        }).start();
    }

    private void write(ClassCommandMini cmd) throws Exception {
        int t = table(cmd.functionID);
        if (t == 1) master.writeCoil(cmd.unitID, cmd.pin, cmd.value != 0);
        else if (t == 3) master.writeSingleRegister(cmd.unitID, cmd.pin, new SimpleRegister((int) cmd.value));
    }

    private void read(ClassCommandMini cmd, ArrayList<Object[]> values) throws Exception {
        int count = Math.max(1, cmd.multipleRegisters), t = table(cmd.functionID);
        if (t == 1 || t == 2) {
            BitVector bits = t == 1 ? master.readCoils(cmd.unitID, cmd.pin, count) : master.readInputDiscretes(cmd.unitID, cmd.pin, count);
            for (int i = 0; i < count; i++) values.add(new Object[]{cmd, cmd.pin + i, bits.getBit(i) ? 1.0 : 0.0});
        } else if (t == 3 || t == 4) {
            InputRegister[] regs = t == 3 ? master.readMultipleRegisters(cmd.unitID, cmd.pin, count) : master.readInputRegisters(cmd.unitID, cmd.pin, count);
            for (int i = 0; i < regs.length; i++) {
                double v = cmd.registerFormat == 0 ? regs[i].toShort() : cmd.registerFormat == 1 ? regs[i].toUnsignedShort() : ActivityMain.noNumerialValue;
                values.add(new Object[]{cmd, cmd.pin + i, v});
            }
        }
    }

    /**
     * On the main thread: stores the values read, then the status. A failed cycle keeps its unsent
     * writes for the next one; after communicationAttempts failures in a row they are dropped and
     * the error is logged.
     */
    void onResponse(ArrayList<Object[]> values, List<ClassCommandMini> unsent, String error) {
        for (Object[] v : values) {
            ClassCommandMini cmd = (ClassCommandMini) v[0];
            double value = (double) v[2];
            ActivityMain.setPinValue(cmd.pinMode, (int) v[1], ID, cmd.unitID, cmd.functionID, value, value == ActivityMain.noNumerialValue ? "" : null);
        }
        responseInActive = false;
        if (error != null) writes.addAll(0, unsent);
        onRequestResult(error, () -> writes.removeAll(unsent));
    }
}
